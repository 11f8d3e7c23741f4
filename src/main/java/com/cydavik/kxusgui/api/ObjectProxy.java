/*
 * Carries a Payload of type PT, which can be attached or replaced, and reports through isAttached
 * whether it is attached.
 */
package com.cydavik.kxusgui.api;

public interface ObjectProxy<PT extends Payload> extends Disconnectable {
    void attach(PT payload) throws RpcException;
    void replacePayload(PT payload) throws RpcException;

    boolean isAttached();
}
