/*
 * Base for the D-Bus clients. It keeps the bus index, bus name and object path of a remote object,
 * along with a protected connection field that is null until a subclass fills it. disconnect
 * closes that connection and forgets it. loadNativeLibrary loads libunix-java once per process
 * and, after a recorded failure, makes later callers fail at once.
 */
package com.cydavik.kxusgui.api.dbus;

import java.io.IOException;
import java.util.logging.Level;

import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.DBusInterface;
import org.freedesktop.dbus.exceptions.DBusException;

import nn.pp.logging.ErrorLog;
import nn.pp.loader.NativeLoader;

abstract class DbusClient<IT extends DBusInterface> {
    static {
        // Set when the class loads, so the property is in place before any subclass can open a
        // connection.
        System.setProperty("cx.ath.matthew.dontLoadLibraries", "True");
    }

    protected final int busIndex;
    protected final String busName;
    protected final String objectPath;
    protected DBusConnection connection = null;

    protected DbusClient (int busIndex, String busName, String objectPath) {
        this.busIndex = busIndex;
        this.busName = busName;
        this.objectPath = objectPath;
    }

    /**
     * Any Throwable from closing is ignored and the field is nulled anyway, so a second call does
     * nothing.
     */
    public void disconnect() {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (final Throwable ignored) {
            }
            connection = null;
        }
    }

    private static Boolean nativeLoaded = null;

    /**
     * Loads the native library libunix-java once; later calls reuse the outcome of the first attempt.
     *
     * @throws DBusException if the native library could not be loaded
     */
    protected static synchronized void loadNativeLibrary() throws DBusException {
        // null means no attempt has been made yet. Only an IOException records a failure; any
        // other exception propagates and leaves the value null, so the next call tries again.
        if (nativeLoaded == null) {
            try {
                NativeLoader.loadLibrary("libunix-java");
                nativeLoaded = true;
            } catch (final IOException ex) {
                ErrorLog.getLogger().log(Level.SEVERE, "Cannot load native library 'libunix-java'", ex);
                nativeLoaded = false;
            }
        }
        if (!nativeLoaded) {
            throw new DBusException("Cannot load native code of libunix-java");
        }
    }
}
