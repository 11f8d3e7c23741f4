/*
 * Requests a formatted value for a user and an id, and listeners are told when a value is set or
 * cleared; toJsonPair builds one JSON name/value fragment.
 */
package com.cydavik.kxusgui.api;

import com.cydavik.kxusgui.util.StringUtils;

import java.text.MessageFormat;

public interface JsonApi extends Observable<JsonApi.ValueListener> {
    String formatValue(int userId, int kxId, boolean refresh) throws RpcException;

    /**
     * Name a and value b give the text "a":"b" with both parts quoted; if either one is empty
     * according to StringUtils.isEmpty, the result is null.
     */
    static String toJsonPair(String name, String value) {
        if (!StringUtils.isEmpty(name) && !StringUtils.isEmpty(value)) {
            return MessageFormat.format("\"{0}\":\"{1}\"", name, value);
        } else {
            return null;
        }
    }

    interface ValueListener extends Listener {
        void onValueSet(int userId, int kxId, String value);
        void onValueCleared(int userId, int kxId, String error);
    }
}
