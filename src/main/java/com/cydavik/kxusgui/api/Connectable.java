/*
 * Adds connectChecked, which reports a connection failure as RpcException, to the disconnect hook.
 */
package com.cydavik.kxusgui.api;

public interface Connectable extends Disconnectable {
    void connectChecked()  throws RpcException;
}
