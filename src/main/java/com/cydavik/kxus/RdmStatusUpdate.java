package com.cydavik.kxus;

import java.util.List;

import org.freedesktop.dbus.DBusInterface;
import org.freedesktop.dbus.DBusSignal;
import org.freedesktop.dbus.exceptions.DBusException;

/**
 * handle_kx_update returns the signature (i(ias)s) as one Struct2: kxId, then a Struct10 of
 * errorCode and errorParameters, then connectionInfo. The inner parentheses are why errorDetail is
 * a nested struct rather than two flat fields. get_session_info returns (ss) as Struct4, and
 * get_status_all returns one (isi) struct per list element. The unnamed int inputs come after
 * KXID.
 */
public interface RdmStatusUpdate extends DBusInterface {

	//	<method name="handle_kx_update">
	//	  <arg name="KXID" type="i" direction="in" />
	//	  <arg type="i" direction="in" />
	//	  <arg type="(i(ias)s)" direction="out" />
	//	</method>
	Struct2 handle_kx_update (int KXID, int userId);
	
	//	<method name="remove_kx_update">
	//	  <arg name="KXID" type="i" direction="in" />
	//	  <arg type="i" direction="in" />
	//	</method>
	void remove_kx_update (int KXID, int userId);
	
	//	<method name="remove_all_updates">
	//	  <arg type="i" direction="in" />
	//	</method>
	void remove_all_updates (int userId);
	
	//	<method name="get_status_all">
	//	  <arg type="i" direction="in" />
	//	  <arg type="a(isi)" direction="out" />
	//	</method>
	List<Struct3> get_status_all(int userId);
	
	//	<method name="prune_all"/>
	void prune_all ();
	
	//	<method name="get_session_info">
	//	  <arg name="uid" type="i" direction="in" />
	//	  <arg name="KXID" type="i" direction="in" />
	//	  <arg type="b" direction="in" />
	//	  <arg type="(ss)" direction="out" />
	//	</method>
	Struct4 get_session_info ( int uid,
			                   int KXID,
			                   boolean refresh);
	
	//	<signal name="connection_established">
	//	    <arg name="uid" type="i" direction="out" />
	//	    <arg name="kxid" type="i" direction="out" />
	//	    <arg name="session_id" type="s" direction="out" />
	//	    <arg name="session_key" type="s" direction="out" />
	//	</signal>
	class connection_established extends DBusSignal {
		public final int uid;
		public final int kxid;
		public final String session_id;
		public final String session_key;
		/**
		 * The body order uid, kxid, session_id, session_key gives i, i, s, s. Both pairs share a
		 * type, so a swap would go unnoticed at runtime.
		 */
		public connection_established(final String _inPath, final int _uid, final int _kxid, 
				                      final String _session_id, final String _session_key) throws DBusException {
			super( _inPath, _uid, _kxid, _session_id, _session_key );
			this.uid = _uid;
			this.kxid = _kxid;
			this.session_id = _session_id;
			this.session_key = _session_key;
		}
	}
	
	//	<signal name="connection_failed">
	//	    <arg name="uid" type="i" direction="out" />
	//	    <arg name="kxid" type="i" direction="out" />
	//	    <arg name="error" type="s" direction="out" />
	//	</signal>
	class connection_failed extends DBusSignal {
		public final int uid;
		public final int kxid;
		public final String error;
		public connection_failed(final String _inPath, final int _uid, 
				                 final int _kxid, final String _error) throws DBusException {
			// The body is i, i, s. error is a plain string here, not the (ias) detail used by
			// handle_kx_update.
			super( _inPath, _uid, _kxid, _error );
			this.uid = _uid;
			this.kxid = _kxid;
			this.error = _error;
		}
	}
}
