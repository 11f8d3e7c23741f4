package com.cydavik.kxusgui.api.dbus;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import com.cydavik.kxusgui.api.Observable;

import nn.pp.logging.ErrorLog;
import nn.pp.loader.Dispatcher;

import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.DBusInterface;
import org.freedesktop.dbus.DBusSigHandler;
import org.freedesktop.dbus.DBusSignal;
import org.freedesktop.dbus.exceptions.DBusException;

/**
 *
 * Base class for locating singleton objects on a D-Bus. Those objects are
 * expected to exist only once and a client may attach to an existing instance.
 * Signals of the remote object can be handled and listeners can be registered.
 *
 *
 *
 * @param <IT> the interface type
 * @param <LT> the listener type
 */
abstract class ListenerProxy<IT extends DBusInterface, LT extends Observable.Listener> extends RemoteObjectProxy<IT>
        implements Observable<LT> {

    /**
     * Insertion order is kept, and signals reach listeners in the order they were added.
     */
    final private List<LT> listeners;

    private boolean initialized = false;

    /**
     * Creates a client for an existing D-Bus service.
     *
     * @param busIndex ignored, the system bus is always used
     * @param busName the name of the service
     * @param objectPath the path to the object
     * @param remoteClass the interface
     */
    protected ListenerProxy(
            int busIndex,
            String busName,
            String objectPath,
            Class<IT> remoteClass) {
        // Every listener proxy uses the system bus whatever busIndex the subclass passes.
        super(DBusConnection.SYSTEM, busName, objectPath, remoteClass);
        this.listeners = new ArrayList<>();
    }

    /**
     * Adds a listener.
     *
     * @param listener the listener to add
     */
    @Override
    public final synchronized void addListener(LT listener) {
        // Adding the same listener twice has no effect, so each listener is notified at most once
        // per signal.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a listener.
     *
     * @param listener the listener to remove
     */
    @Override
    public final synchronized void removeListener(LT listener) {
        listeners.remove(listener);
    }

    /**
     * Removes all listeners.
     */
    @Override
    public synchronized void removeAllListeners() {
        // Signals keep arriving after this, but they reach no one until listeners are added again.
        listeners.clear();
    }

    /**
     * Returns all listeners.
     *
     * @return list of listeners
     */
    public synchronized List<LT> getListeners() {
        // A copy is returned so handlers can loop over it without holding the lock, and listeners
        // may add or remove themselves during the loop.
        List<LT> list = new ArrayList<>();
        list.addAll(listeners);
        return list;
    }

    /**
     *
     * Connects to the remote D-Bus service and subscribes to its signals once.
     *
     * @throws org.freedesktop.dbus.exceptions.DBusException
     */
    @Override
    protected final synchronized void connect() throws DBusException {
        // The parent connect() must run first, because subscribe() uses connection and
        // remoteObject.
        super.connect();

        // initialized is set only after subscribe() returns, so if subscribe() throws it runs
        // again on the next connect().
        if (!initialized) {
            this.subscribe();
            initialized = true;
        }
    }

    /**
     *
     * Registers the signal handlers; called once after the first connection.
     *
     * @throws org.freedesktop.dbus.exceptions.DBusException
     */
    protected abstract void subscribe() throws DBusException;

    /**
     * Registers a handler for a signal of the remote object. The handler is
     * run on the event thread.
     *
     * @param <S> the signal type
     * @param signalClass class of the signal
     * @param handler handler to process the signal
     * @throws org.freedesktop.dbus.exceptions.DBusException exception
     */
    protected final <S extends DBusSignal> void addSignalHandler(
            Class<S> signalClass,
            DBusSigHandler<S> handler) throws DBusException {
        // Requires a completed connect(). connection and remoteObject are read here and must not
        // be null, which is why this is called from subscribe().
        this.connection.addSigHandler(
                signalClass,
                this.remoteObject,
                signal -> {
                    Runnable r = () -> {
                        // Throwable is caught so that a failing handler is only logged and the
                        // failure never reaches the D-Bus signal thread.
                        try {
                            handler.handle(signal);
                        } catch (Throwable ex) {
                            ErrorLog.getLogger().log(Level.SEVERE, "Could not dispatch signal", ex);
                        }
                    };

                    Dispatcher dispatcher = Dispatcher.getCurrent();

                    // On the event thread the handler runs at once. From any other thread it is
                    // queued and runs after this method returns.
                    if (dispatcher.isEventThread()) {
                        r.run();
                    } else {
                        dispatcher.post(r);
                    }
                });
    }
}
