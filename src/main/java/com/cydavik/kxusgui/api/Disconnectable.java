/*
 * Teardown hook; RpcFactory.closeAll calls disconnect on every cached client.
 */
package com.cydavik.kxusgui.api;

public interface Disconnectable {
    void disconnect();
}
