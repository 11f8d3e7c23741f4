/*
 * Owns one smart-card connector and at most one session at a time, and relays the session's
 * callbacks to four lists of external listeners. connect opens the session and passes this manager
 * as all four listener arguments, so every session callback enters one of the synchronized
 * on-methods below and is forwarded in registration order. An internal listener, registered first,
 * tracks the connected flag and tears the session down. disconnect clears the session and then
 * posts a termination callback through the dispatcher.
 */
package com.cydavik.kxusgui.listeners;

import com.cydavik.smartcard.ConnectionException;
import com.cydavik.smartcard.ConnectionListener;
import com.cydavik.smartcard.Connector;
import com.cydavik.smartcard.ConnectorFactory;
import com.cydavik.smartcard.ErrorListener;
import com.cydavik.smartcard.Session;
import com.cydavik.smartcard.StatusListener;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;

import nn.pp.text.ErrorInfo;
import nn.pp.text.Localization;
import nn.pp.text.Listener2;
import nn.pp.loader.Dispatcher;

public final class ConnectionManager implements ConnectionListener, StatusListener, ErrorListener, Listener2 {
	private final Connector connector;

    /**
     * The constructor registers this listener first in every list, so it reacts before any
     * external listener sees the same callback.
     */
    private NoOpListener internalListener = new NoOpListener() {

    	@Override
		public final void onConnected(String host) {
			connected = true;
		}

		@Override
		public final void onInterrupted(String reason) {
			connected = false;
		}

		@Override
		public final void onClosed(String reason) {
			// A close reported by the session runs the full disconnect, so external error
			// listeners also receive onTerminated(null).
			disconnect();
		}

		@Override
		public final void onEvent(ErrorInfo error) {
            // Only fatal events end the session, and others pass through untouched. Because this
            // listener comes first, the session is already closed when later listeners see a fatal
            // event.
            if (error.isFatal()) {
    			disconnect();
            }
		}

		@Override
		public final void onTerminated(Exception e) {
			// Reached both from the session and from the post in disconnect. closeSession accepts
			// a null session, so the second call only resets the flags.
			closeSession();
		}

	};

	/**
	 * Non-null from connect until closeSession. connect checks this field, not connected, when it
	 * refuses a second session.
	 */
	private Session session = null;

	/**
	 * Written only by the internal listener and closeSession. It is true after onConnected and
	 * false after onInterrupted or teardown, so it can be false while a session exists and is
	 * still starting.
	 */
	private boolean connected = false;

	/**
	 * Field initializers, including the four lists declared further down, run before this body, so
	 * the lists exist when the internal listener is registered.
	 */
	private ConnectionManager(Connector connector) {
		this.connector = connector;

		addConnectionListener(internalListener);
		addSessionListener(internalListener);
		addStatusListener(internalListener);
		addErrorListener(internalListener);
	}

	public static ConnectionManager create(Logger logger) {
		return new ConnectionManager(ConnectorFactory.createConnector());
	}

	public final List<String> listDevices() {
		return connector.listDevices();
	}

	public final void selectDevice(String name) {
		connector.selectDevice(name);
	}

	public final void setSocketFactory(SSLSocketFactory socketFactory, boolean useSni) {
		connector.setSocketFactory(socketFactory, useSni);
	}

	public final void connect(String devIpOrHostId, int devPort, boolean devSSL, String username, int networkTimeout,
			int pollInterval, String password, String osType, String versionString, String language) throws ConnectionException {
		if (session != null) {
			throw new ConnectionException(Localization.translate("Already connected"));
		}

		// The session is stored before start is called. From here on, connect refuses until
		// closeSession clears it.
		session = connector.connect(language, devIpOrHostId, devPort, devSSL, networkTimeout, pollInterval, password, osType,
				versionString, username);

		session.start(this, this, this, this, null);
	}

	public final void connect(String devIpOrHostId, int devPort, boolean devSSL, String password, int networkTimeout,
			int pollInterval, String osType, String versionString) throws ConnectionException {
		if (session != null) {
			throw new ConnectionException(Localization.translate("Already connected"));
		}

		// This overload passes eight arguments in a different order and sends no username or
		// language.
		session = connector.connect(versionString, devIpOrHostId, devPort, devSSL, networkTimeout, pollInterval, osType, password);

		session.start(this, this, this, this, null);
	}

	/**
	 * Resets both fields even when no session exists, so repeated calls do no harm.
	 */
	private void closeSession() {
		if (session != null) {
			session.close();
		}

		connected = false;
		session = null;
	}

	public final void disconnect() {
		// closeSession runs at once, so isConnected is already false when this returns. The posted
		// onTerminated(null) later reaches the internal listener too, whose closeSession then
		// finds no session.
		closeSession();

		// notify the error listeners asynchronously that the session has ended
		Dispatcher.getCurrent().post(() -> onTerminated(null));
	}

	/**
	 * Does nothing without a session and leaves connected as it is.
	 */
	public final void suspend() {
		if (session != null) {
			session.suspend();
		}
	}

	public final boolean isConnected() {
		return connected;
	}

	/**
	 * Each list keeps duplicates and is read and changed only under this manager's lock.
	 */
	private List<StatusListener> statusListeners = new ArrayList<StatusListener>();
	private List<ConnectionListener> connectionListeners = new ArrayList<ConnectionListener>();
	private List<Listener2> sessionListeners = new ArrayList<Listener2>();
	private List<ErrorListener> errorListeners = new ArrayList<ErrorListener>();

	/**
	 * Null is ignored. Adding the same listener twice makes it receive each callback twice, and
	 * each remove call drops one occurrence.
	 */
	public final synchronized void addStatusListener(StatusListener listener) {
		if (listener != null) {
			statusListeners.add(listener);
		}
	}

	public final synchronized void removeStatusListener(StatusListener listener) {
		statusListeners.remove(listener);
	}

	public final synchronized void addConnectionListener(ConnectionListener listener) {
		if (listener != null) {
			connectionListeners.add(listener);
		}
	}

	public final synchronized void removeConnectionListener(ConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	public final synchronized void addSessionListener(Listener2 listener) {
		if (listener != null) {
			sessionListeners.add(listener);
		}
	}

	public final synchronized void removeSessionListener(Listener2 listener) {
		sessionListeners.remove(listener);
	}

	public final synchronized void addErrorListener(ErrorListener listener) {
		if (listener != null) {
			errorListeners.add(listener);
		}
	}

	public final synchronized void removeErrorListener(ErrorListener listener) {
		errorListeners.remove(listener);
	}

	/**
	 * Every relay method holds the manager lock while it iterates. A listener must not add or
	 * remove listeners on this manager from inside a callback, because the same thread re-enters
	 * the lock and would change the list during the loop.
	 */
	@Override
	public final synchronized void onConnected(String status) {
		for (StatusListener listener : statusListeners) {
			listener.onConnected(status);
		}
	}

	@Override
	public final synchronized void onInterrupted(String status) {
		for (StatusListener listener : statusListeners) {
			listener.onInterrupted(status);
		}
	}

	@Override
	public final synchronized void onClosed(String status) {
		for (StatusListener listener : statusListeners) {
			listener.onClosed(status);
		}
	}

	@Override
	public final synchronized void onNotification(String status) {
		for (ConnectionListener listener : connectionListeners) {
			listener.onNotification(status);
		}
	}

	/**
	 * Relays both fatal and non-fatal events, and the internal listener's fatal check runs first.
	 */
	@Override
	public final synchronized void onEvent(ErrorInfo errorInfo) {
		for (Listener2 listener : sessionListeners) {
			listener.onEvent(errorInfo);
		}
	}

	@Override
	public final synchronized void onMessage(String message) {
		for (Listener2 listener : sessionListeners) {
			listener.onMessage(message);
		}
	}

	@Override
	public final synchronized void onError(String message) {
		for (ErrorListener listener : errorListeners) {
			listener.onError(message);
		}
	}

	/**
	 * Called by the session and by the post in disconnect, which passes a null exception.
	 */
	@Override
	public final synchronized void onTerminated(Exception exception) {
		for (ErrorListener listener : errorListeners) {
			listener.onTerminated(exception);
		}
	}
}
