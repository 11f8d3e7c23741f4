/*
 * Reads and writes configuration that is kept on the remote side: keyboard macros as name/value
 * pairs, settings per port id, certificate settings, per-user desktop settings, user type, system
 * preferences, scanner items and scanner settings, and KVM connection settings. Every call can
 * fail with RpcException, and because it is Connectable an implementation also offers
 * connectChecked and disconnect.
 */
package com.cydavik.kxusgui.api;

import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.model.BooleanFlag;
import com.cydavik.kxusgui.model.LaunchArgs;
import com.cydavik.kxusgui.model.LogConfig;
import com.cydavik.kxusgui.model.NameValue;
import com.cydavik.kxusgui.model.PortRegistry;
import com.cydavik.kxusgui.model.PortSettings;
import com.cydavik.kxusgui.model.ScanConfig;

import java.util.List;

public interface ConfigApi extends Connectable {
    List<NameValue> getKeyboardMacros() throws RpcException;

    PortSettings getPortSettings(String portId) throws RpcException;

    void setPortSettings(String portId, PortSettings settings) throws RpcException;

    UiUtils getCertificateSettings() throws RpcException;

    LaunchArgs getDesktopSettings(int userId) throws RpcException;

    String getUserType(int userId) throws RpcException;

    LogConfig getSystemPrefs() throws RpcException;

    PortRegistry getScannerItems() throws RpcException;

    ScanConfig getScannerSettings() throws RpcException;

    void setScannerSettings(ScanConfig config) throws RpcException;

    BooleanFlag getKvmConnectionSettings() throws RpcException;
}
