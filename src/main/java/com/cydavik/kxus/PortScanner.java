package com.cydavik.kxus;

import org.freedesktop.dbus.DBusInterface;

/**
 * Window-control proxy with the same member names as KvmClient but no monitor argument. Its XML
 * arguments are unnamed, so left/top/width/height are defined by position alone. Each getter
 * returns a leading boolean before the int values, in the order listed in its XML.
 */
public interface PortScanner extends DBusInterface {

	//	 <method name="close"/>
	void close();
	
	//	 <method name="focus"/>
	void focus();
	
	//	 <method name="setLocation">
	//       <arg type="i" direction="in"/>
	//       <arg type="i" direction="in"/>
	//	 </method>
	void setLocation(int left, int top);
	
	//	 <method name="getLocation">
	//       <arg type="b" direction="out"/>
	//       <arg type="i" direction="out"/>
	//       <arg type="i" direction="out"/>
	//	 </method>
	Triplet<Boolean, Integer, Integer> getLocation();
	
	//	 <method name="setSize">
	//       <arg type="i" direction="in"/>
	//       <arg type="i" direction="in"/>
	//	 </method>
	void setSize(int width, int height);
	
	//	 <method name="getSize">
	//       <arg type="b" direction="out"/>
	//       <arg type="i" direction="out"/>
	//       <arg type="i" direction="out"/>
	//	 </method>
	Triplet<Boolean, Integer, Integer> getSize();
	
	//	 <method name="setBounds">
	//       <arg type="i" direction="in"/>
	//       <arg type="i" direction="in"/>
	//       <arg type="i" direction="in"/>
	//       <arg type="i" direction="in"/>
	//	 </method>
	void setBounds(int left, int top, int width, int height);
	
	//	 <method name="getBounds">
	//       <arg type="b" direction="out"/>
	//       <arg type="i" direction="out"/>
	//       <arg type="i" direction="out"/>
	//       <arg type="i" direction="out"/>
	//       <arg type="i" direction="out"/>
	//	 </method>
	Quintuple<Boolean, Integer, Integer, Integer, Integer> getBounds();
	
	//	 <method name="setRelativeLocation">
	//       <arg type="i" direction="in"/>
	//       <arg type="i" direction="in"/>
	//	 </method>
	void setRelativeLocation(int left, int top);
	
	//	 <method name="setMaximized">
	//       <arg type="b" direction="in"/>
	//	 </method>
	void setMaximized(boolean flag);
	
	//	 <method name="isMaximized">
	//       <arg type="b" direction="out"/>
	//	 </method>
	boolean isMaximized();
	
	//	 <method name="setMinimized">
	//       <arg type="b" direction="in"/>
	//	 </method>
	void setMinimized(boolean flag);
	
	//	 <method name="isMinimized">
	//       <arg type="b" direction="out"/>
	//	 </method>
	boolean isMinimized();
}
