package com.cydavik.kxus;

import java.util.List;
import java.util.Map;

import org.freedesktop.dbus.DBusInterface;

public interface Config extends DBusInterface {

	//	<method name="get_keyboard_macros">
	//	  <arg type="a{ss}" direction="out"/>
	//	</method>
	Map<String,String> get_keyboard_macros();

	//	<method name="get_port_settings">
	//	  <arg name="id" type="s" direction="in"/>
	//	  <arg type="b" direction="out"/>
	//	  <arg type="b" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="b" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="i" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="b" direction="out"/>
	//	  <arg type="i" direction="out"/>
	//	  <arg type="i" direction="out"/>
	//	  <arg type="i" direction="out"/>
	//	  <arg type="i" direction="out"/>
	//	  <arg type="b" direction="out"/>
	//	  <arg type="i" direction="out"/>
	//	  <arg type="i" direction="out"/>
	//	  <arg type="i" direction="out"/>
	//	  <arg type="i" direction="out"/>
	//	  <arg type="b" direction="out"/>
	//	</method>
	NTuple23<Boolean, Boolean,
	         String, String, Boolean,
	         String, String, Integer,
	         String, String,String,
	         String,Boolean, Integer,
	         Integer,Integer,Integer,
	         Boolean,Integer,Integer,
	         Integer,Integer,Boolean > get_port_settings(String in_port_id);

	//	<method name="set_port_settings">
	//	  <arg name="id" type="s" direction="in"/>
	//	  <arg name="port_enabled" type="b" direction="in"/>
	//	  <arg name="auto_connect" type="b" direction="in"/>
	//	  <arg name="name" type="s" direction="in"/>
	//	  <arg name="description" type="s" direction="in"/>
	//	  <arg name="hotkeys_enabled" type="b" direction="in"/>
	//	  <arg name="hotkey_1" type="s" direction="in"/>
	//	  <arg name="hotkey_2" type="s" direction="in"/>
	//	  <arg name="port_type" type="i" direction="in"/>
	//	  <arg name="tgt_host" type="s" direction="in"/>
	//	  <arg name="user_name" type="s" direction="in"/>
	//	  <arg name="password" type="s" direction="in"/>
	//	  <arg name="ext_ssh_identity_file" type="s" direction="in"/>
	//	  <arg name="use_ssl" type="b" direction="in"/>
	//	  <arg name="ssl_port" type="i" direction="in"/>
	//	  <arg name="connect_all_ports" type="i" direction="in"/>
	//	  <arg name="tcp_port" type="i" direction="in"/>
	//	  <arg name="udp_port" type="i" direction="in"/>
	//	  <arg name="single_cursor_mode" type="b" direction="in"/>
	//	  <arg name="local_mouse_acceleration" type="i" direction="in"/>
	//	  <arg name="server_mouse_acceleration" type="i" direction="in"/>
	//	  <arg name="local_mouse_threshold" type="i" direction="in"/>
	//	  <arg name="server_mouse_threshold" type="i" direction="in"/>
	//	  <arg name="scale_video" type="b" direction="in"/>
	//	</method>
	void set_port_settings(String in_port_id,
			boolean in_port_enabled, boolean in_auto_connect,
			String in_name, String in_description,
			boolean in_hotkeys_enabled,
			String in_hotkey_1, String in_hotkey_2, int in_port_type,
			String in_tgt_host,
			String in_user_name, String in_password, String in_ext_ssh,
			boolean in_use_ssl, int in_ssl_port,
			int in_connect_all_ports, int in_tcp_port, int in_udp_port,
			boolean in_single_cursor_mode, int in_local_mouse_accel, int in_server_mouse_accel,
			int in_local_mouse_threshold, int in_server_mouse_threshold,
			boolean in_scale_video);

	//	<method name="get_privileges">
	//	  <arg name="user_id" type="i" direction="in"/>
	//	  <arg type="as" direction="out"/>
	//	</method>
	List<String> get_privileges(int user_id);

	//	<method name="get_user_ids">
	//	  <arg type="ai" direction="out"/>
	//	</method>
	List<Integer> get_user_ids();

	//	<method name="authenticate">
	//	  <arg name="user_name" type="s" direction="in"/>
	//	  <arg name="password" type="s" direction="in"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	</method>
	Pair<String, String> authenticate(String user_name, String password);

	//	<method name="authenticate_and_service_adjust">
	//	  <arg name="user_name" type="s" direction="in"/>
	//	  <arg name="password" type="s" direction="in"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	</method>
	Pair<String, String> authenticate_and_service_adjust(String user_name, String password);

	//	<method name="start_remote_authentication">
	//	  <arg name="user_name" type="s" direction="in"/>
	//	  <arg name="password" type="s" direction="in"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	</method>
	Pair<String, String> start_remote_authentication(String user_name, String password);

	//	<method name="remote_authentication_info">
	//	  <arg name="auth_srvc_id" type="s" direction="in"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	</method>
	Pair<String, String> remote_authentication_info(String auth_srvc_id);

	//	<method name="get_desktop_settings">
	//	  <arg name="user_id" type="i" direction="in"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="b" direction="out"/>
	//	  <arg type="b" direction="out"/>
	//	</method>
	NTuple20<String, String, String, String,
	         String, String, String, String,
	         String, String, String, String,
	         String, String, String, String,
	         String, String, Boolean, Boolean > get_desktop_settings(int in_user_id);

	//	<method name="set_desktop_settings">
	//	  <arg name="user_id" type="i" direction="in"/>
	//	  <arg name="backgroundColor" type="s" direction="in"/>
	//	  <arg name="backgroundStyle" type="s" direction="in"/>
	//	  <arg name="backgroundImg" type="s" direction="in"/>
	//	  <arg name="alphaEnterpriseIcon" type="s" direction="in"/>
	//	  <arg name="alphaEnterpriseTitle" type="s" direction="in"/>
	//	  <arg name="alphaEnterpriseDesc" type="s" direction="in"/>
	//	  <arg name="alphaAddSrvrIcon" type="s" direction="in"/>
	//	  <arg name="alphaAddSrvrTitle" type="s" direction="in"/>
	//	  <arg name="alphaAddSrvrDesc" type="s" direction="in"/>
	//	  <arg name="alphaKVMPortsIcon" type="s" direction="in"/>
	//	  <arg name="alphaKVMPortsTitle" type="s" direction="in"/>
	//	  <arg name="alphaKVMPortsDesc" type="s" direction="in"/>
	//	  <arg name="alphaServerIcon" type="s" direction="in"/>
	//	  <arg name="alphaServerTitle" type="s" direction="in"/>
	//	  <arg name="alphaServerDesc" type="s" direction="in"/>
	//	  <arg name="alphaFavoritesIcon" type="s" direction="in"/>
	//	  <arg name="alphaFavoritesTitle" type="s" direction="in"/>
	//	  <arg name="alphaFavoritesDesc" type="s" direction="in"/>
	//	  <arg name="isPresetImage" type="b" direction="in"/>
	//	  <arg name="isFallbackImage" type="b" direction="in"/>
	//	</method>
	void set_desktop_settings(int in_user_id,
			String in_backgroundColor, String in_backgroundStyle, String in_backgroundImg,
			String in_alphaEnterpriseIcon, String in_alphaEnterpriseTitle, String in_alphaEnterpriseDesc,
			String in_alphaAddSrvrIcon, String in_alphaAddSrvrTitle, String in_alphaAddSrvrDesc,
			String in_alphaKVMPortsIcon, String in_alphaKVMPortsTitle, String in_alphaKVMPortsDesc,
			String in_alphaServerIcon, String in_alphaServerTitle, String in_alphaServerDesc,
			String in_alphaFavoritesIcon, String in_alphaFavoritesTitle,
			String in_alphaFavoritesDesc, boolean isPresetImage, boolean isFallbackImage);

	//	<method name="get_screensaver_settings">
	//	  <arg type="i" direction="out"/>
	//	  <arg type="b" direction="out"/>
	//	</method>
	Pair<Integer, Boolean> get_screensaver_settings();

	//	<method name="get_scaling_settings">
	//	  <arg type="i" direction="out"/>
	//	</method>
	int get_scaling_settings();

	//	<method name="get_certificate_settings">
	//	  <arg type="b" direction="out"/>
	//	  <arg type="b" direction="out"/>
	//	</method>
	Pair<Boolean, Boolean> get_certificate_settings();
	
	//	<method name="get_auth_service_info">
	//	  <arg name="all" type="b" direction="in"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="b" direction="out"/>
	//	  <arg type="a{ss}" direction="out"/>
	//	</method>
	Triplet<String, Boolean, Map<String, String>> get_auth_service_info(boolean all);
	
	//	<method name="get_user_type">
	//	  <arg name="user_id" type="i" direction="in"/>
	//	  <arg type="s" direction="out"/>
	//	</method>
	String get_user_type(int user_id);

	//	<method name="get_user_login">
	//	  <arg name="user_id" type="i" direction="in"/>
	//	  <arg type="s" direction="out"/>
	//	</method>
	String get_user_login(int user_id);
	
	//	<method name="get_system_prefs_db">
	//	  <arg type="b" direction="out"/>
	//	  <arg type="i" direction="out"/>
	//	  <arg type="b" direction="out"/>
	//	  <arg type="b" direction="out"/>
	//	  <arg type="b" direction="out"/>
	//	</method>
	Quintuple<Boolean, Integer, Boolean, Boolean, Boolean> get_system_prefs_db();
	
	//	<method name="get_scanner_items_and_ports">
	//	  <arg type="a{ss}" direction="out"/>
	//	  <arg type="a{ss}" direction="out"/>
	//	  <arg type="a{ss}" direction="out"/>
	//	  <arg type="a{si}" direction="out"/>
	//	  <arg type="a{sb}" direction="out"/>
	//	  <arg type="a{sa{ss}}" direction="out"/>
	//	  <arg type="a{sa{ss}}" direction="out"/>
	//	  <arg type="a{sa{ss}}" direction="out"/>
	//	</method>
	NTuple8<Map<String,String>,Map<String,String>,Map<String,String>,Map<String,Integer>,Map<String,Boolean>,
	        Map<String,Map<String,String>>,Map<String,Map<String,String>>,
	        Map<String,Map<String,String>>> get_scanner_items_and_ports();
		
	//	<method name="get_scanner_settings">
	//	  <arg type="i" direction="out"/>
	//	  <arg type="i" direction="out"/>
	//	  <arg type="i" direction="out"/>
	//	  <arg type="b" direction="out"/>
	//	</method>
	Quad<Integer, Integer, Integer, Boolean> get_scanner_settings();
	
	//	<method name="set_scanner_settings">
	//	  <arg name="port_scan_interval" type="i" direction="in"/>
	//	  <arg name="port_scan_timeout" type="i" direction="in"/>
	//	  <arg name="port_scan_retries" type="i" direction="in"/>
	//	  <arg name="port_skip_occupied" type="b" direction="in"/>
	//	</method>
	void set_scanner_settings(int portScanInterval, int portScanTimeout, int portScanRetries, boolean portSkipOccupied);
	
	//	<method name="get_kvm_port_hotkeys">
	//	  <arg name="max_port_num" type="i" direction="in"/>
	//	  <arg type="a{ss}" direction="out"/>
	//	</method>
	Map<String, String> get_kvm_port_hotkeys(int max_port_num);
	
	//	<method name="get_named_scenes">
	//	  <arg name="user_id" type="i" direction="in"/>
	//	  <arg type="a{i(bbbbb)}"  direction="out"/>
	//	</method>
	Map<Integer, Struct1> get_named_scenes(int user_id );
	
	//	<method name="get_kvm_connection_settings">
	//	  <arg type="b" direction="out"/>
	//	</method>
	boolean get_kvm_connection_settings();
	
	//	<method name="get_user_id_cookie">
	//	  <arg type="s" direction="out"/>
	//	</method>
	String get_user_id_cookie();
}
