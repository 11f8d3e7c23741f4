package com.cydavik.kxusgui.api.dbus;

import com.cydavik.kxusgui.api.RpcException;

import org.freedesktop.DBus;
import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.DBusInterface;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.exceptions.DBusExecutionException;

/**
 *
 * Base class for locating singleton objects on a D-Bus. Those objects are
 * expected to exist only once and a client may attach to an existing instance.
 *
 *
 *
 * @param <IT> the interface type
 */
abstract class RemoteObjectProxy<IT extends DBusInterface> extends DbusClient<IT> {

    private Class<IT> remoteClass;
    protected IT remoteObject = null;
    private DBus.Introspectable introspectable;

    /**
     * Creates a client for an existing D-Bus service.
     *
     * @param busIndex the bus number to connect to
     * @param busName the name of the service
     * @param objectPath the path to the object
     * @param remoteClass the interface
     */
    public RemoteObjectProxy(
            int busIndex,
            String busName,
            String objectPath,
            Class<IT> remoteClass) {
        super(busIndex, busName, objectPath);
        this.remoteClass = remoteClass;
    }

    /**
     *
     * Connects to the bus and looks up the remote object and its
     * introspection interface.
     *
     * @throws org.freedesktop.dbus.exceptions.DBusException
     */
    protected synchronized void connect() throws DBusException {
        // The native library is loaded before any bus connection is opened, on every call
        // including those that find the connection already open.
        loadNativeLibrary();

        // Each step fills only what is still null, so a later connect() after a partial failure
        // resumes at the missing step and reuses what earlier calls obtained.
        if (connection == null) {
            connection = DBusConnection.getConnection(
                    busIndex);
        }

        if (remoteObject == null) {
            remoteObject = connection.getRemoteObject(
                    busName,
                    objectPath,
                    remoteClass);
        }

        // Introspect() is a method call on the service itself, so an unreachable service fails
        // here. The field then stays null and the next connect() repeats the check.
        if (introspectable == null) {
            DBus.Introspectable remoteIntrospectable
                    = connection.getRemoteObject(
                            busName,
                            objectPath,
                            DBus.Introspectable.class);
            // Only keep the introspectable once introspection succeeded
            remoteIntrospectable.Introspect();
            introspectable = remoteIntrospectable;
        }
    }

    /**
     * Connects to the remote D-Bus service.
     *
     * @throws RpcException if connecting fails
     */
    public void connectChecked() throws RpcException {
        try {
            this.connect();
        } catch (DBusException | DBusExecutionException ex) {
            throw new RpcException(ex);
        }
    }
}
