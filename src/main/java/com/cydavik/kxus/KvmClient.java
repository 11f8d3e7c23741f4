package com.cydavik.kxus;

import java.util.List;

import org.freedesktop.dbus.DBusInterface;

/**
 * Methods for the KvmClient.
 */
public interface KvmClient extends DBusInterface {

	//	<method name="switchToTarget">
	//	  <arg name="host" type="s" direction="in"/>
	//	  <arg name="tcpPort" type="i" direction="in"/>
	//	  <arg name="useSsl" type="b" direction="in"/>
	//	  <arg name="instanceId" type="s" direction="in"/>
	//	  <arg name="portType" type="s" direction="in"/>
	//	  <arg name="userName" type="s" direction="in"/>
	//	  <arg name="password" type="s" direction="in"/>
	//	  <arg name="idleTimeout" type="s" direction="in"/>
	//	  <arg name="hidePort" type="b" direction="in"/>
	//	  <arg name="isExternal" type="s" direction="in"/>
	//	  <arg name="isNotCC" type="s" direction="in"/>
	//	  <arg name="serverInterface" type="s" direction="in"/>
	//	  <arg name="audio" type="s" direction="in"/>
	//	  <arg name="localMouseThreshold" type="s" direction="in"/>
	//	  <arg name="localmouseAcceleration" type="b" direction="in"/>
	//	  <arg name="localMouseAcceleration" type="s" direction="in"/>
	//	  <arg name="serverMouseThreshold" type="s" direction="in"/>
	//	  <arg name="serverMouseAcceleration" type="s" direction="in"/>
	//	</method>
	void switchToTarget ( String host,
			              int tcpPort,
			              boolean useSsl,
			              String instanceId,
			              String portType,
			              String userName,
			              String password,
			              String idleTimeout,
			              boolean hidePort,
			              String isExternal,
			              String isNotCC,
			              String serverInterface,
			              String audio,
			              String localMouseThreshold,
			              boolean localmouseAcceleration,
			              String localMouseAcceleration,
			              String serverMouseThreshold,
			              String serverMouseAcceleration );
	
	//	<method name="switchToMultiMonitorTarget">
	//	  <arg name="host" type="s" direction="in"/>
	//	  <arg name="tcpPort" type="i" direction="in"/>
	//	  <arg name="useSsl" type="b" direction="in"/>
	//	  <arg name="instanceId" type="s" direction="in"/>
	//	  <arg name="portType" type="s" direction="in"/>
	//	  <arg name="userName" type="as" direction="in"/>
	//	  <arg name="password" type="as" direction="in"/>
	//	  <arg name="idleTimeout" type="as" direction="in"/>
	//	  <arg name="hidePort" type="ab" direction="in"/>
	//	  <arg name="isExternal" type="s" direction="in"/>
	//	  <arg name="isNotCC" type="s" direction="in"/>
	//	  <arg name="serverInterface" type="as" direction="in"/>
	//	  <arg name="audio" type="as" direction="in"/>
	//	  <arg name="localMouseThreshold" type="as" direction="in"/>
	//	  <arg name="localmouseAcceleration" type="ab" direction="in"/>
	//	  <arg name="localMouseAcceleration" type="as" direction="in"/>
	//	  <arg name="serverMouseThreshold" type="as" direction="in"/>
	//	  <arg name="serverMouseAcceleration" type="as" direction="in"/>
	//	  <arg name="monitorIndexes" type="ai" direction="in"/>
	//	  <arg name="leftOffsets" type="ai" direction="in"/>
	//	  <arg name="topOffsets" type="ai" direction="in"/>
	//	</method>
	void switchToMultiMonitorTarget ( String host,
				                      int tcpPort,
				                      boolean useSsl,
				                      String instanceId,
				                      String portType,
				                      List<String> userName,
				                      List<String> password,
				                      List<String> idleTimeout,
				                      List<Boolean> hidePort,
				                      String isExternal,
				                      String isNotCC,
				                      List<String> serverInterface,
				                      List<String> audio,
				                      List<String> localMouseThreshold,
				                      List<Boolean> localmouseAcceleration,
				                      List<String> localMouseAcceleration,
				                      List<String> serverMouseThreshold,
				                      List<String> serverMouseAcceleration,
				                      List<Integer> monitorIndexes,
				                      List<Integer> leftOffsets,
				                      List<Integer> topOffsets );
	
	//	<method name="switchToVncServer">
	//	  <arg name="host" type="s" direction="in"/>
	//	  <arg name="port" type="i" direction="in"/>
	//	  <arg name="password" type="s" direction="in"/>
	//	  <arg name="macroElements" type="s" direction="in"/>
	//	  <arg name="shortcutKeys" type="s" direction="in"/>
	//	</method>
	void switchToVncServer ( String host,
			                 int port,
			                 String password,
			                 String macroElements,
			                 String shortcutKeys );
	
	//	<method name="close"/>
	void close ( );
	
	//	<method name="focus"/>
	void focus ( );
	
	//	<method name="setLocation">
	//		<arg name="monitor" type="i" direction="in"/>
	//  	<arg name="left" type="i" direction="in"/>
	//  	<arg name="top" type="i" direction="in"/>
	//	</method>
	void setLocation ( int monitor, int left, int top );

	//	<method name="getLocation">
	//		<arg name="monitor" type="i" direction="in"/>
	//  	<arg type="b" direction="out"/>
	//  	<arg type="i" direction="out"/>
	//  	<arg type="i" direction="out"/>
	//	</method>
	Triplet<Boolean, Integer, Integer> getLocation ( int monitor );

	//	<method name="setSize">
	//		<arg name="monitor" type="i" direction="in"/>
	//  	<arg name="width" type="i" direction="in"/>
	//  	<arg name="height" type="i" direction="in"/>
	//	</method>
	void setSize ( int monitor,
			       int width,
			       int height );

	//	<method name="getSize">
	//		<arg name="monitor" type="i" direction="in"/>
	//  	<arg type="b" direction="out"/>
	//  	<arg type="i" direction="out"/>
	//  	<arg type="i" direction="out"/>
	//	</method>
	Triplet<Boolean, Integer, Integer> getSize ( int monitor );

	//	<method name="setBounds">
	//		<arg name="monitor" type="i" direction="in"/>
	//  	<arg name="left" type="i" direction="in"/>
	//  	<arg name="top" type="i" direction="in"/>
	//  	<arg name="width" type="i" direction="in"/>
	//  	<arg name="height" type="i" direction="in"/>
	//	</method>
	void setBounds ( int monitor,
			         int left,
			         int top,
			         int width,
			         int height );

	//	<method name="getBounds">
	//		<arg name="monitor" type="i" direction="in"/>
	//  	<arg type="b" direction="out"/>
	//  	<arg type="i" direction="out"/>
	//  	<arg type="i" direction="out"/>
	//  	<arg type="i" direction="out"/>
	//  	<arg type="i" direction="out"/>
	//	</method>
	Quintuple<Boolean, Integer, Integer, Integer, Integer> getBounds ( int monitor );

	//	<method name="setRelativeLocation">
	//	  <arg name="left" type="i" direction="in"/>
	//	  <arg name="top" type="i" direction="in"/>
	//	</method>
	void setRelativeLocation ( int left,
			                   int top);

	//	<method name="setFullScreen">
	//	  <arg name="flag" type="b" direction="in"/>
	//	</method>
	void setFullScreen ( boolean flag );
	
	//	<method name="isFullScreen">
	//	  <arg type="b" direction="out"/>
	//	</method>
	boolean isFullScreen ( );
	
	//	<method name="setMaximized">
	//	  <arg name="flag" type="b" direction="in"/>
	//	</method>
	void setMaximized ( boolean flag );
	
	//	<method name="isMaximized">
	//	  <arg type="b" direction="out"/>
	//	</method>
	boolean isMaximized ( );
	
	//	<method name="setMinimized">
	//	  <arg name="flag" type="b" direction="in"/>
	//	</method>
	void setMinimized ( boolean flag );
	
	//	<method name="isMinimized">
	//	  <arg type="b" direction="out"/>
	//	</method>
	boolean isMinimized ( );
	
	//	<method name="setScaleVideo">
	//		<arg name="monitor" type="i" direction="in"/>
	//	  <arg name="flag" type="b" direction="in"/>
	//	</method>
	void setScaleVideo ( int monitor,
			             boolean flag );
	
	//	<method name="isScaleVideo">
	//		<arg name="monitor" type="i" direction="in"/>
	//	  <arg type="b" direction="out"/>
	//	</method>
	boolean isScaleVideo ( int monitor) ;
	
	//	<method name="setShowWindowDecorations">
	//	  <arg name="flag" type="b" direction="in"/>
	//	</method>
	void setShowWindowDecorations ( boolean flag );

	//	<method name="isShowWindowDecorations">
	//	  <arg type="b" direction="out"/>
	//	</method>
	boolean isShowWindowDecorations ( );
	
	//	<method name="setSingleMouseMode">
	//	  <arg name="flag" type="b" direction="in"/>
	//	</method>
	void setSingleMouseMode ( boolean flag );

	//	<method name="isSingleMouseMode">
	//	  <arg type="b" direction="out"/>
	//	</method>
	boolean isSingleMouseMode ( );
	
	//	<method name="setTransparentCursor">
	//	  <arg name="flag" type="b" direction="in"/>
	//	</method>
	void setTransparentCursor ( boolean flag );

	//	<method name="isTransparentCursor">
	//	  <arg type="b" direction="out"/>
	//	</method>
	boolean isTransparentCursor ( );
	
	//	<method name="setRetainSize">
	//	  <arg name="flag" type="b" direction="in"/>
	//	</method>
	void setRetainSize ( boolean flag );

	//	<method name="isRetainSize">
	//	  <arg type="b" direction="out"/>
	//	</method>
	boolean isRetainSize ( );
	
	//	<method name="adjustWindowSize"/>
	void adjustWindowSize ( );
	
	//	<method name="getNumberOfMonitorsForTarget">
	//	  <arg type="i" direction="out"/>
	//	</method>
	int getNumberOfMonitorsForTarget ( );
	
	//	<method name="getHost">
	//	  <arg type="s" direction="out"/>
	//	</method>
	String getHost ( );

	//	<method name="getTcpPort">
	//	  <arg type="i" direction="out"/>
	//	</method>
	int getTcpPort ( );

	//	<method name="isSsl">
	//	  <arg type="b" direction="out"/>
	//	</method>
	boolean isSsl ( );

	//	<method name="getPortInstanceId">
	//	  <arg type="s" direction="out"/>
	//	</method>
	String getPortInstanceId ( );
	
	//	<method name="getPortDatabaseId">
	//	  <arg type="s" direction="out"/>
	//	</method>
	String getPortDatabaseId ( );

	//	<method name="getPortName">
	//	  <arg type="s" direction="out"/>
	//	</method>
	String getPortName ( );

	//	<method name="getConnectionInfo">
	//	  <arg type="s" direction="out"/>
	//	  <arg type="i" direction="out"/>
	//	  <arg type="b" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	</method>
	Sextuple<String, Integer, Boolean, String, String, String> getConnectionInfo ( );

	//	<method name="getConnectionState">
	//	  <arg type="b" direction="out"/>
	//	  <arg type="b" direction="out"/>
	//	  <arg type="b" direction="out"/>
	//	</method>
	Triplet<Boolean, Boolean, Boolean> getConnectionState ( );
}
