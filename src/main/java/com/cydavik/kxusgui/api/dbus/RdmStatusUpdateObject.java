/*
 * Client proxy for a remote RdmStatusUpdate on the system bus. formatValue fetches session info on
 * demand and returns its id and key as a JSON pair. subscribe relays signals to the listeners:
 * connection_established sends the same JSON pair through onValueSet, and connection_failed sends
 * the error through onValueCleared.
 */
package com.cydavik.kxusgui.api.dbus;

import com.cydavik.kxus.RdmStatusUpdate;
import com.cydavik.kxus.Struct4;
import com.cydavik.kxusgui.api.JsonApi;
import com.cydavik.kxusgui.api.RpcException;

import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;

public class RdmStatusUpdateObject extends ListenerProxy<RdmStatusUpdate, JsonApi.ValueListener> implements JsonApi {

	public RdmStatusUpdateObject() {
		super(DBusConnection.SYSTEM, "com.cydavik.kxus.rdm_status_update",
				"/com/raritan/kxus/RdmStatusUpdate/0",
				RdmStatusUpdate.class);
	}

	@Override
	public final String formatValue(int userId, int kxId, boolean refresh) throws RpcException  {
		try {
			// Connects before each request, and any Throwable, including a failure to connect,
			// reaches the caller wrapped in RpcException.
			connect();
			Struct4 val = remoteObject.get_session_info(userId, kxId, refresh);
			return JsonApi.toJsonPair(val.sessionId, val.sessionKey);
		} catch (Throwable ex) {
			throw new RpcException(ex);
		}
	}

	@Override
	protected final void subscribe() throws DBusException {
		addSignalHandler(RdmStatusUpdate.connection_established.class, info -> {
			String v = JsonApi.toJsonPair(info.session_id, info.session_key);
			for (var l : super.getListeners()) {
				l.onValueSet(info.uid, info.kxid, v);
			}
		});
		addSignalHandler(RdmStatusUpdate.connection_failed.class, info -> {
			for (var l : super.getListeners()) {
				l.onValueCleared(info.uid, info.kxid, info.error);
			}
		});
	}
}
