package com.cydavik.kxusgui.api.dbus;

import com.cydavik.kxusgui.api.ObjectProxy;
import com.cydavik.kxusgui.api.Payload;
import com.cydavik.kxusgui.api.RpcException;

import java.util.concurrent.Callable;

import nn.pp.loader.Dispatcher;

import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.DBusInterface;

/**
 *
 * Base class for objects exported on a D-Bus under a bus name and an object
 * path. Calls are delegated to a payload.
 *
 *
 *
 * @param <IT> the interface type
 * @param <PT> the payload type
 */
abstract class ExportedObject<IT extends DBusInterface, PT extends Payload> extends DbusClient<IT>
        implements ObjectProxy<PT> {

    /**
     * Becomes true only after exportObject succeeds. A failed attach() leaves it false, so
     * attach() may be tried again.
     */
    private boolean exported;
    protected PT payload;

    /**
     * Creates a singleton-creating client.
     *
     * @param busIndex ignored, the system bus is always used
     * @param busName the name of the service
     * @param objectPath the path to the object
     */
    protected ExportedObject(
            int busIndex,
            String busName,
            String objectPath) {
        // The object is always exported on the system bus, whatever busIndex the subclass passes.
        super(DBusConnection.SYSTEM, busName, objectPath);
    }

    /**
     * Returns the object to export on the D-Bus.
     *
     * @return the instance to register on the D-Bus
     */
    protected abstract IT createExportObject();

    /**
     * Exports the current singleton.
     *
     * @param payload the payload for calling the service in its scope
     * @throws RpcException if registration fails
     */
    @Override
    public final void attach(PT payload) throws RpcException {
        // A second attach() fails here, outside the try, so it is an IllegalStateException and is
        // not wrapped in RpcException.
        if (exported) {
            throw new IllegalStateException("D-Bus service already exported");
        }

        try {
            // The payload is set before exporting, so calls that arrive right after exportObject
            // already find it. If export fails, the payload stays set even though exported stays
            // false.
            this.payload = payload;

            loadNativeLibrary();

            if (connection == null) {
                connection = DBusConnection.getConnection(
                        busIndex);
            }

            // With a null busName no well-known name is requested. The object can then be reached
            // only through the connection's own name.
            if (busName != null) {
                connection.requestBusName(busName);
            }

            connection.exportObject(
                    objectPath,
                    createExportObject());

            exported = true;
        } catch (Throwable ex) {
            throw new RpcException(ex);
        }
    }

    /**
     * Replaces the payload of the exported object.
     *
     * @param payload the payload for calling the service in its scope
     * @throws RpcException if the object is not exported
     */
    @Override
    public final void replacePayload(PT payload) throws RpcException {
        // Detaching does not unexport the object. It only swaps the payload that later calls are
        // delegated to.
        if (!exported) {
            throw new RpcException("D-Bus service not exported");
        }

        this.payload = payload;
    }

    @Override
    public boolean isAttached() {
        return exported;
    }

    /**
     *
     * Runs a task on the event thread without waiting.
     *
     * @param runnable task
     */
    protected static void runAsync(Runnable runnable) {
        // Returns without waiting, so the D-Bus caller gets no result and no failure from the
        // task.
        Dispatcher.runSafely(runnable);
    }

    /**
     * Runs a task on the event thread and waits for it.
     *
     * @param runnable task
     */
    protected static void runSync(Runnable runnable) {
        Dispatcher.runBlocking(runnable);
    }

    /**
     * Calls a task on the event thread and returns its result.
     *
     * @param <V> return type of callable
     * @param callable task
     * @return object of the requested returning type
     */
    protected static <V> V callSync(Callable<V> callable) {
        // The calling D-Bus thread blocks until the event thread has produced the value.
        return Dispatcher.callAndWait(callable);
    }
}
