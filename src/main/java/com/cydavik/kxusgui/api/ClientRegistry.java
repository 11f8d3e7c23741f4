/*
 * Describes the remote client registry. A client registers its bus name and object path, reports
 * focus, close, port changes and scan start and end, sets runtime flags, writes log lines and
 * sends per-user requests that carry a string option map. The static helpers fetch the registry
 * from the RpcFactory singleton and send a request with a single option. Listeners are reached
 * through reregisterClient.
 */
package com.cydavik.kxusgui.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public interface ClientRegistry extends Observable<ClientRegistry.ClientListener> {
    void register(String busName, String objectPath) throws RpcException;

    void reportFocus() throws RpcException;

    void reportClose() throws RpcException;

    void reportPortChanged(String clientId);

    void setRuntimeFlags(boolean appIsKvmOnly, boolean localCursorsHidden, boolean remoteCursorsHidden, boolean cursorDrawn, boolean appCanAccessStorage) throws RpcException;

    String sendRequest(int userId, String accessId, Map<String, String> options) throws RpcException;

    void log(Level level, String message) throws RpcException;

    void reportScanStarted(List<String> tags);

    void reportScanClosed(List<String> subscriptions);

    /**
     * Sends the map {current=true} or {current=false}, with the value built from the boolean by
     * string concatenation; the string that sendRequest returns is discarded.
     */
    static void setCurrentFlag(String accessId, int userId, boolean isCurrent) throws RpcException {
        RpcFactory.getInstance().getClientRegistry().sendRequest(userId, accessId, new HashMap<String, String>() {{
            put("current", isCurrent + "");
        }});
    }

    static void setPrimaryFlag(String accessId, int userId, boolean isPrimary) throws RpcException {
        RpcFactory.getInstance().getClientRegistry().sendRequest(userId, accessId, new HashMap<String, String>() {{
            put("primary", isPrimary + "");
        }});
    }

    /**
     * Passes reportScanClosed a list that holds exactly one client.
     */
    default void reportScanClosed(String instanceId) {
        // The double-brace initializer creates an anonymous ArrayList subclass whose only element
        // is instanceId, and that element is added even when it is null.
        reportScanClosed(new ArrayList<String>() {{
            add(instanceId);
        }});
    }

    interface ClientListener extends Listener {
        void reregisterClient();
    }
}
