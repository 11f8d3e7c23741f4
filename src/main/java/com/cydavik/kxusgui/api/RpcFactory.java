/*
 * Process-wide factory for RPC clients. getInstance builds the singleton lazily from rpcType, as a
 * DbusFactory for DBUS or a StubFactory for EMULATED, and returns that same object on every later
 * call, so setRpcType must be called before the first getInstance. Subclasses implement the
 * abstract getters through getClient or getOrCreateClient. These create clients by reflection and
 * cache them by class and index, so each getter returns the same object until closeAll. closeAll
 * disconnects every cached client and empties the cache, and the factory singleton itself is kept.
 */
package com.cydavik.kxusgui.api;

import com.cydavik.kxusgui.api.dbus.DbusFactory;
import com.cydavik.kxusgui.api.stub.StubFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class RpcFactory {
    /**
     * EMULATED unless setRpcType replaces it while no instance exists yet.
     */
    private static RpcType rpcType = RpcType.EMULATED;
    private static RpcFactory instance = null;

    protected RpcFactory() {
    }

    public static void setRpcType(RpcType type) {
        // Once the singleton exists the backend is fixed, and any attempt to change it throws
        // IllegalStateException.
        if (instance != null) {
            throw new IllegalStateException("Cannot change RPC type when a factory is already created.");
        }
        rpcType = type;
    }

    private static RpcType detectRpcType() {
        // Detection runs only when the type is null, which, given the EMULATED default, happens
        // only after setRpcType(null). It starts from EMULATED, so a missing file or any read
        // failure below leaves that value.
        if (rpcType == null) {
            rpcType = RpcType.EMULATED;

            final File productIdFile = new File("/etc/cydavik/product");

            if (productIdFile.exists()) {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(productIdFile)));
                    final String productId = reader.readLine();

                    // DBUS is chosen only when the first line equals this id exactly. An empty
                    // file makes readLine return null, and other text does not match, so both keep
                    // EMULATED.
                    if ("KX3UST".equals(productId)) {
                        rpcType = RpcType.DBUS;
                    }
                } catch (final IOException ignored) {
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (final IOException ignored) {
                        }
                    }
                }
            }
        }

        return rpcType;
    }

    public static RpcFactory getInstance() {
        if (instance == null) {
            switch (detectRpcType()) {
                case DBUS:
                    instance = new DbusFactory();
                    break;

                case EMULATED:
                    instance = new StubFactory();
                    break;
                default:
                    break;
            }
        }
        return instance;
    }

    /**
     * Cache keyed by client class, where a list position is the client index and a null entry is a
     * slot that is not yet filled.
     */
    private HashMap<Class<? extends Disconnectable>, List<Disconnectable>> clientsByType = new HashMap<>();

    /**
     * With index null the slot is 0 and the no-argument constructor is used. Two callers, one
     * passing null and one passing 0, share the same slot, and whichever comes first decides which
     * constructor builds the client. Synchronization keeps a slot from being filled twice by
     * concurrent callers.
     */
    protected final synchronized <
            CT extends Disconnectable
            > CT getOrCreateClient(Class<CT> clientType, Integer index) {
        final int i = index != null ? index : 0;
        List<Disconnectable> clientsOfThisType;
        if (clientsByType.containsKey(clientType)) {
            clientsOfThisType = clientsByType.get(clientType);
        } else {
            clientsOfThisType = new ArrayList<>();
            clientsByType.put(clientType, clientsOfThisType);
        }

        if (clientsOfThisType.size() <= i || clientsOfThisType.get(i) == null) {
            // Pads the gap with nulls. For example, a list of size 1 asked for index 3 gets null
            // at positions 1 and 2, and the new client is then appended at 3.
            for (int j = clientsOfThisType.size(); j < i; ++j) {
                clientsOfThisType.add(null);
            }

            try {
                Disconnectable client;

                // Reflection requires an accessible no-argument constructor when the index is
                // null, and a public constructor taking an int otherwise.
                if (index == null) {
                    client = clientType.newInstance();
                } else {
                    client = clientType.getConstructor(int.class).newInstance(index);
                }

                // the slot may already exist (as null) when a higher index was created first
                if (clientsOfThisType.size() > i) {
                    clientsOfThisType.set(i, client);
                } else {
                    clientsOfThisType.add(client);
                }
                return (CT) client;
            } catch (final ReflectiveOperationException | SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return (CT) clientsOfThisType.get(i);
        }
    }

    // If you have a class that does not have the 'index' constructor, use this
    protected final <CT extends Disconnectable> CT getClient(Class<CT> clientType) {
        return getOrCreateClient(clientType, null);
    }

    public abstract ConfigApi getConfig();

    public abstract ClientRegistry getClientRegistry();

    public abstract JsonApi getJsonApi();

    public abstract ConnectionInfoApi getConnectionInfo();

    public abstract ObjectProxy<ViewStateApi> getViewStateProxy();

    public abstract ObjectProxy<ViewStateApi> getViewStateProxy(int monitorIndex);

    public abstract ObjectProxy<PanelApi> getPanelStateProxy();

    /**
     * Disconnects each non-null client and then clears the map, so every later getter builds a
     * fresh client.
     */
    public final synchronized void closeAll() {
        for (final List<Disconnectable> clients : clientsByType.values()) {
            for (final Disconnectable client : clients) {
                if (client != null) {
                    client.disconnect();
                }
            }
        }
        clientsByType.clear();
    }
}
