/*
 * Chooses what RpcFactory.getInstance builds: a DbusFactory for DBUS and a StubFactory for
 * EMULATED.
 */
package com.cydavik.kxusgui.api;

public enum RpcType {
    DBUS,
    EMULATED
}
