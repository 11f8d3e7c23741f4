package com.cydavik.kxusgui.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public interface ClientRegistry extends Observable<ClientRegistry.ClientListener> {
    void register(String clientId, String clientType) throws RpcException;

    void connect2() throws RpcException;

    void disconnect2() throws RpcException;

    void unregister(String clientId);

    void setRuntimeFlags(boolean appIsKvmOnly, boolean localCursorsHidden, boolean remoteCursorsHidden, boolean cursorDrawn, boolean appCanAccessStorage) throws RpcException;

    String sendRequest(int requestId, String clientId, Map<String, String> parameters) throws RpcException;

    void log2(Level level, String message) throws RpcException;

    void setTags(List<String> tags);

    void setSubscriptions(List<String> subscriptions);

    /**
     * Sends the flag as the string "true" or "false" through sendRequest, with numVideo as the
     * request id. It goes through the factory singleton, not through this instance.
     */
    static void setCurrentFlag(String clientId, int numVideo, boolean isCurrent) throws RpcException {
        RpcFactory.getInstance().getClientRegistry().sendRequest(numVideo, clientId, new HashMap<String, String>() {{
            put("current", isCurrent + "");
        }});
    }

    static void setPrimaryFlag(String clientId, int numVideo, boolean isPrimary) throws RpcException {
        RpcFactory.getInstance().getClientRegistry().sendRequest(numVideo, clientId, new HashMap<String, String>() {{
            put("primary", isPrimary + "");
        }});
    }

    /**
     * Passes setSubscriptions a list that holds exactly one client.
     */
    default void subscribe(String clientToListenTo) {
        setSubscriptions(new ArrayList<String>() {{
            add(clientToListenTo);
        }});
    }

    interface ClientListener extends Listener2 {
        void reregisterClient();
    }
}
