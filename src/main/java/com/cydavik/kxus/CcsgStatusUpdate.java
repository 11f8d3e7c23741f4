package com.cydavik.kxus;

import java.util.List;

import org.freedesktop.dbus.DBusInterface;
import org.freedesktop.dbus.DBusSignal;
import org.freedesktop.dbus.UInt32;
import org.freedesktop.dbus.exceptions.DBusException;

/**
 * Proxy for a D-Bus service, where each Java method maps to the D-Bus member with the same name.
 * Names such as open_connection must therefore stay exactly as in the XML above them, underscores
 * included. Arguments travel by position, not by Java parameter name. A method with several out
 * args returns one tuple whose type parameters follow the out args in order. For example,
 * open_connection's (ss), i and as become Struct5, Integer and List<String>.
 */
public interface CcsgStatusUpdate extends DBusInterface {

	// 	<method name="open_connection">
	//	  <arg name="username" type="s" direction="in"/>
	//	  <arg name="password" type="s" direction="in"/>
	//	  <arg name="is_hub" type="b" direction="in"/>
	//	  <arg type="(ss)" direction="out"/>
	//	  <arg type="i" direction="out"/>
	//	  <arg type="as" direction="out"/>
	//	</method>
	Triplet<Struct5, Integer, List<String>> open_connection( String username, 
			                                                 String password, 
			                                                 boolean is_hub );

	//	<method name="get_cc_session_id">
	//	  <arg name="id" type="s" direction="in"/>
	//	  <arg type="s" direction="out"/>
	//	</method>
	String get_cc_session_id( String id );

	//	<method name="close_connection">
	//	  <arg name="cc_session_id" type="s" direction="in"/>
	//	</method>
	void close_connection( String cc_session_id );

	//	<method name="verify_password">
	//	  <arg name="cc_session_id" type="s" direction="in"/>
	//	  <arg name="password" type="s" direction="in"/>
	//	  <arg type="i" direction="out"/>
	//	  <arg type="as" direction="out"/>
	//	</method>
	Pair<Integer, List<String>> verify_password( String cc_session_id, 
			                                     String password );

	//	<method name="is_ssl_session">
	//	  <arg name="cc_session_id" type="s" direction="in"/>
	//	  <arg type="b" direction="out"/>
	//	</method>
	boolean is_ssl_session( String cc_session_id );

	//	<method name="last_logout_signal">
	//	  <arg name="login" type="s" direction="in"/>
	//	  <arg type="i" direction="out"/>
	//	  <arg type="b" direction="out"/>
	//	  <arg type="x" direction="out"/>
	//	  <arg type="s" direction="out"/>
	//	</method>
	Quad<Integer, Boolean, Long, String> last_logout_signal( String login );

	//	<method name="start_monitoring">
	//	  <arg name="cc_session_id" type="s" direction="in"/>
	//	  <arg name="interval" type="i" direction="in"/>
	//	</method>
	void start_monitoring( String cc_session_id, 
			               int interval);

	//	<method name="update_all">
	//	  <arg name="cc_session_id" type="s" direction="in"/>
	//	</method>
	void update_all( String cc_session_id );

	//	<method name="request_connection_info">
	//	  	<arg name="kx_installation_id" type="s" direction="in"/>
	//      <arg name="port_id" type="i" direction="in"/>
	//      <arg type="s" direction="out"/>
	//      <arg type="i" direction="out"/>
	//      <arg type="as" direction="out"/>
	//  </method>
	Triplet<String, Integer, List<String>> request_connection_info ( String kx_installation_id,
			                                                         int port_id );
	
	//	<method name="request_connection_info2">
	//	  <arg name="port_id" type="i" direction="in"/>
	//	  <arg name="conn_type" type="i" direction="in"/>
	//	  <arg type="s" direction="out"/>
	//	  <arg type="i" direction="out"/>
	//	  <arg type="as" direction="out"/>
	//	</method>
	Triplet<String, Integer, List<String>> request_connection_info2 ( int port_id,
			                                                          int conn_type );
	
	//	<method name="cancel_connection_info_request">
	//	  <arg name="request_id" type="s" direction="in"/>
	//	  <arg name="username" type="s" direction="in"/>
	//	</method>
	void cancel_connection_info_request ( String request_id,
			                              String username );

	//	<method name="get_status">
	//	  <arg name="login" type="s" direction="in"/>
	//	  <arg type="u" direction="out"/>
	//	</method>
	UInt32 get_status ( String login );

	//	<signal name="logout">
	//	  <arg name="login" type="s"/>
	//	  <arg name="type" type="i"/>
	//	  <arg name="countdown" type="x"/>
	//	  <arg name="message" type="s"/>
	//	</signal>
	class logout extends DBusSignal {
		/**
		 * The nested class name is the signal name and must match what the emitter sends. The
		 * enclosing interface supplies the D-Bus interface name.
		 */
		public final String login;
		public final int type;
		/**
		 * countdown is a D-Bus x (64-bit signed), so it is long; an int would not hold values past
		 * 2147483647.
		 */
		public final long countdown;
		public final String message;
		/**
		 * Received signals are built through this constructor, so the parameter types after the
		 * path must follow the signature s, i, x, s.
		 */
		public logout(final String _inPath, final String _login, final int _type,
				      final long _countdown, final String _message) throws DBusException {
			// The first argument is the object path. The rest form the signal body and must stay
			// in XML order.
			super(_inPath, _login, _type, _countdown, _message);
			this.login = _login;
			this.type = _type;
			this.countdown = _countdown;
			this.message = _message;
		}
	}

	//	<signal name="cancel_logout">
	//	  <arg name="login" type="s"/>
	//	  <arg name="type" type="i"/>
	//	  <arg name="message" type="s"/>
	//	</signal>
	class cancel_logout extends DBusSignal {
		public final String login;
		public final int type;
		public final String message;
		/**
		 * There is no countdown here, so the body is s, i, s; copying logout's constructor shape
		 * would not match this signal.
		 */
		public cancel_logout(final String _inPath, final String _login, final int _type,
				      		 final String _message) throws DBusException {
			super(_inPath, _login, _type, _message);
			this.login = _login;
			this.type = _type;
			this.message = _message;
		}
	}

	//	<signal name="connection_info_response">
	//	  <arg name="request_id" type="s" direction="out"/>
	//	  <arg name="conn_info" type="s" direction="out"/>
	//	  <arg name="error_code" type="i" direction="out"/>
	//	  <arg name="error_parameters" type="as" direction="out"/>
	//	</signal>
	class connection_info_response extends DBusSignal {
		public final String request_id;
		public final String conn_info;
		public final int error_code;
		/**
		 * The field holds the same List object that was passed in; nothing is copied here.
		 */
		public final List<String> error_parameters;
		public connection_info_response(final String _inPath, final String _request_id, final String _conn_info,
				      		            final int _error_code, final List<String> _error_parameters) throws DBusException {
			// Body order is request_id, conn_info, error_code, error_parameters, giving the
			// signature s, s, i, as.
			super( _inPath, _request_id, _conn_info, _error_code, _error_parameters );
			this.request_id = _request_id;
			this.conn_info = _conn_info;
			this.error_code = _error_code;
			this.error_parameters = _error_parameters;
		}
	}

	//	<signal name="connection_info_response2">
	//	  <arg name="request_id" type="s" direction="out"/>
	//    <arg name="conn_info" type="(sibb(ssb)b(sss)a(sssiii))" direction="out"/>
	//	  <arg name="error_code" type="i" direction="out"/>
	//	  <arg name="error_parameters" type="as" direction="out"/>
	//	</signal>
	class connection_info_response2 extends DBusSignal {
		public final String request_id;
		/**
		 * Unlike connection_info_response, conn_info arrives as the struct (sibb(ssb)b(sss)a(sssiii)) rather
		 * than a plain string. A listener must subscribe to the right one of the two signals.
		 */
		public final Struct6 conn_info;
		public final int error_code;
		public final List<String> error_parameters;
		public connection_info_response2(final String _inPath, final String _request_id, final Struct6 _conn_info,
				      		            final int _error_code, final List<String> _error_parameters) throws DBusException {
			// Same ordering rule as connection_info_response. Only the second body value changes
			// type, to a struct.
			super( _inPath, _request_id, _conn_info, _error_code, _error_parameters );
			this.request_id = _request_id;
			this.conn_info = _conn_info;
			this.error_code = _error_code;
			this.error_parameters = _error_parameters;
		}
	}
}
