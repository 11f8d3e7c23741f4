package com.cydavik.kxusgui.api.dbus;

import com.cydavik.kxus.KvmClientRegistry;
import com.cydavik.kxusgui.api.ClientRegistry;
import com.cydavik.kxusgui.api.RpcException;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;

/**
 *
 * Client of the KVM client registry on the D-Bus. Forwards client events to
 * the registry and passes its signals on to the listeners.
 *
 *
 */
public class KvmClientRegistryProxy
        extends ListenerProxy<KvmClientRegistry, ClientRegistry.ClientListener>
        implements ClientRegistry {

    /**
     *
     * Dummy constructor. Does not register anything on a D-Bus.
     *
     */
    public KvmClientRegistryProxy() {
        // Fixed bus name and object path. The constructor registers nothing; the connection opens
        // on the first method call.
        super(
                DBusConnection.SYSTEM,
                "com.cydavik.kxus.kvm_client_registry",
                "/com/raritan/kxus/KvmClientRegistry/0",
                KvmClientRegistry.class);
    }

    @Override
    public final void register(
            String busName,
            String objectPath) throws RpcException {
        try {
            // Every method calls connect() first, so whichever method is called first opens the
            // connection and subscribes to signals. Later calls reuse them.
            this.connect();
            this.remoteObject.onstart(busName, objectPath);
        } catch (Throwable ex) {
            throw new RpcException(ex);
        }
    }

    @Override
    public final void reportFocus() throws RpcException {
        try {
            this.connect();

            // onfocus is sent from a separate thread. reportFocus() returns before onfocus has been
            // sent. A failure inside the thread is not turned into RpcException and never reaches
            // the caller.
            new Thread(() -> this.remoteObject.onfocus()).start();
        } catch (Throwable ex) {
            throw new RpcException(ex);
        }
    }

    @Override
    public final void reportClose() throws RpcException {
        try {
            this.connect();
            this.remoteObject.onclose();
        } catch (Throwable ex) {
            throw new RpcException(ex);
        }
    }

    /**
     * Sends {@code onportchanged} to the registry.
     *
     * @param portId the port instance id
     * @throws com.cydavik.kxusgui.api.RpcException if the call fails
     */
    @Override
    public final void reportPortChanged(
            String portId) {
        try {
            this.connect();
            this.remoteObject.onportchanged(portId);
        } catch (Throwable ex) {
            // reportPortChanged declares no checked exception, yet RpcException still escapes through
            // sneakyThrow. Callers must catch it without the compiler asking for it.
            throw sneakyThrow(new RpcException(ex));
        }
    }

    @Override
    public final void setRuntimeFlags(
            boolean appIsKvmOnly,
            boolean localCursorsHidden,
            boolean remoteCursorsHidden,
            boolean cursorDrawn,
            boolean appCanAccessStorage) throws RpcException {
        try {
            this.connect();
            this.remoteObject.set_media_connections(
                    appIsKvmOnly,
                    localCursorsHidden,
                    remoteCursorsHidden,
                    cursorDrawn,
                    appCanAccessStorage);
        } catch (Throwable ex) {
            throw new RpcException(ex);
        }
    }

    @Override
    public final String sendRequest(
            int userId,
            String accessId,
            Map<String, String> options) throws RpcException {
        try {
            this.connect();
            return remoteObject.bringup(userId, accessId, options);
        } catch (Throwable ex) {
            throw new RpcException(ex);
        }
    }

    @Override
    public final void log(
            Level logLevel,
            String message) throws RpcException {
        try {
            this.connect();

            // SEVERE maps to 3, WARNING to 2 and INFO to 1. Every other level, such as FINE or
            // CONFIG, is sent as 0.
            int severity = 0;
            if (logLevel == Level.OFF) {
                // OFF sends nothing, but connect() has already run, so the connection is still
                // opened.
                return;
            } else if (logLevel == Level.SEVERE) {
                severity = 3;
            } else if (logLevel == Level.WARNING) {
                severity = 2;
            } else if (logLevel == Level.INFO) {
                severity = 1;
            }

            this.remoteObject.kvm_client_log(severity, message);
        } catch (Throwable ex) {
            throw new RpcException(ex);
        }
    }

    @Override
    public final void reportScanStarted(List<String> instanceIds) {
        try {
            this.connect();
            // An empty list sends nothing. A null list throws NullPointerException, which is
            // wrapped like any other failure.
            if (!instanceIds.isEmpty()) {
                remoteObject.onscanstarted(instanceIds);
            }
        } catch (Throwable ex) {
            throw sneakyThrow(new RpcException(ex));
        }
    }

    @Override
    public final void reportScanClosed(List<String> instanceIds) {
        try {
            this.connect();
            if (!instanceIds.isEmpty()) {
                this.remoteObject.onscanclosed(instanceIds);
            }
        } catch (Throwable ex) {
            throw sneakyThrow(new RpcException(ex));
        }
    }

    @Override
    protected final void subscribe() throws DBusException {
        this.addSignalHandler(
                KvmClientRegistry.reregister_client.class,
                (KvmClientRegistry.reregister_client signal) -> {
                    // This runs on the event thread through addSignalHandler. It loops over a
                    // copy, so a listener may remove itself here.
                    for (ClientListener l : super.getListeners()) {
                        l.reregisterClient();
                    }
                });
    }

    /**
     * Throws a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the checked exception is rethrown as is. The return
        // type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
