package com.cydavik.kxus;

import java.util.List;
import java.util.Map;

import org.freedesktop.dbus.DBusInterface;
import org.freedesktop.dbus.DBusSignal;
import org.freedesktop.dbus.exceptions.DBusException;

/**
 * Registry proxy; method names must match the D-Bus members exactly. Only argument position counts
 * on the wire, so Java parameter names may differ from the XML names, as in onstart and
 * onportchanged. set_media_connections takes five unnamed booleans whose meaning rests only on
 * order: audio, video, usb, vMedia, printer. Swapping two still compiles and is still accepted by
 * the service. In client_closed the trailing int is unnamed in the XML and sits after hub_id.
 * bringup passes its options as an a{ss} dictionary.
 */
public interface KvmClientRegistry extends DBusInterface {

	//	<method name="onstart">
	//	  <arg name="client_id" type="s" direction="in" />
	//	  <arg name="instance_id" type="s" direction="in" />
	//	</method>
	void onstart(String clientId, String portId);
	
	//	<method name="onfocus" />
	void onfocus();
	
	//	<method name="onclose" />
	void onclose();
	
	//	<method name="onportchanged">
	//	  <arg name="instance_id" type="s" direction="in" />
	//	</method>
	void onportchanged(String portId); 

	//	<method name="get_sender_id">
	//	  <arg name="pid" type="i" direction="in" />
	//	  <arg name="tty" type="s" direction="in" />
	//    <arg type="s" direction="out" />
	//	</method>
	String get_sender_id(int pid, String tty);

	//	<method name="get_spare_id">
	//	  <arg name="user_id" type="i" direction="in" />
	//    <arg type="s" direction="out" />
	//	</method>
	String get_spare_id(int userID);

	//	<method name="set_media_connections">
	//	  <arg type="b" direction="in" />
	//	  <arg type="b" direction="in" />
	//	  <arg type="b" direction="in" />
	//	  <arg type="b" direction="in" />
	//	  <arg type="b" direction="in" />
	//	</method>
	void set_media_connections(boolean audio, boolean video, boolean usb, boolean vMedia, boolean printer);

	//	<method name="get_connected_access_points_and_media_connections">
	//	  <arg name="user_id" type="i" direction="in"/>
	//	  <arg  type="a{sas}" direction="out"/>
	//	</method>
	Map<String, List<String>> get_connected_access_points_and_media_connections(int user_id);
	
	//	<method name="bringup">
	//	  <arg name="user_id" type="i" direction="in"/>
	//	  <arg name="access_id" type="s" direction="in"/>
	//	  <arg type="a{ss}" direction="in"/>
	//	  <arg type="s" direction="out"/>
	//	</method>
	String bringup(int user_id, String access_id, Map<String, String> options);
	
	//	<method name="close_client">
	//	  <arg name="user_id" type="i" direction="in"/>
	//	  <arg name="access_id" type="s" direction="in"/>
	//	  <arg type="s" direction="out"/>
	//	</method>
	String close_client(int user_id, String access_id);
	
	//	<method name="close_spares">
	//	  <arg name="user_id" type="i" direction="in"/>
	//	  <arg name="sender_id" type="a{ss}" direction="in"/>
	//	  <arg type="s" direction="out"/>
	//	</method>
	String close_spares(int user_id, Map<String, String> sender_id);
	
	//	<method name="kvm_client_log">
	//	  <arg name="user_id" type="i" direction="in"/>
	//	  <arg name="log_id" type="s" direction="in"/>
	//	</method>
	void kvm_client_log(int user_id, String log_id);
	
	//	<method name="minimize_client_windows"/>
	void minimize_client_windows();
	
	//	<method name="unminimize_client_windows"/>
	void unminimize_client_windows();
	
	//	<method name="tile_client_windows"/>
	void tile_client_windows();
	
	//	<method name="untile_client_windows"/>
	void untile_client_windows();
	
	//	<method name="close_client_windows"/>
	void close_client_windows();
	
	//	<method name="save_named_scene">
	//	  <arg name="user_id" type="i" direction="in"/>
	//	  <arg name="scene_name" type="s" direction="in"/>
	//	</method>
	void save_named_scene(int user_id, String scene_name);
	
	//	<method name="restore_named_scene">
	//	  <arg name="user_id" type="i" direction="in"/>
	//	  <arg name="scene_name" type="s" direction="in"/>
	//	</method>
	void restore_named_scene(int user_id, String scene_name);
	
	//	<method name="onscanstarted">
	//	  <arg type="as" direction="in"/>
	//	</method>
	void onscanstarted(List<String> instances);
	
	//	<method name="onscanclosed">
	//	  <arg type="as" direction="in"/>
	//	</method>
	void onscanclosed( List<String> instances);
	
	//	<method name="client_closed">
	//	  <arg name="client" type="s" direction="in"/>
	//	  <arg name="id" type="s" direction="in"/>
	//	  <arg name="hub_id" type="s" direction="in"/>
	//	  <arg type="i" direction="in"/>
	//	</method>
	void client_closed(String client, String id, String hub_id, int status);
	
	//	<signal name="reregister_client"></signal>
	class reregister_client extends DBusSignal {
		/**
		 * The signal carries no arguments, so only the object path goes to the superclass and the
		 * body is empty.
		 */
		public reregister_client(String _inPath) throws DBusException {
			super(_inPath);
		}
	}
}
