/*
 * D-Bus backend of RpcFactory. Each getter maps one API to a D-Bus client class and obtains it
 * through the inherited cache, so it is created once and reused until closeAll. Only the
 * per-monitor view state getter uses the indexed constructor; the no-argument view state getter
 * shares slot 0 with index 0.
 */
package com.cydavik.kxusgui.api.dbus;

import com.cydavik.kxusgui.api.ClientRegistry;
import com.cydavik.kxusgui.api.ConfigApi;
import com.cydavik.kxusgui.api.ConnectionInfoApi;
import com.cydavik.kxusgui.api.JsonApi;
import com.cydavik.kxusgui.api.ObjectProxy;
import com.cydavik.kxusgui.api.PanelApi;
import com.cydavik.kxusgui.api.RpcFactory;
import com.cydavik.kxusgui.api.ViewStateApi;

import org.freedesktop.dbus.MethodCall;

public final class DbusFactory extends RpcFactory {
    static {
        // Sets a 60000 ms default timeout for D-Bus method calls when this class loads, which is
        // before getInstance can return the first DbusFactory.
        MethodCall.setDefaultTimeout(60000L);
    }

    @Override
    public final ConfigApi getConfig() {
        return getClient(DbusConfig.class);
    }

    @Override
    public final ClientRegistry getClientRegistry() {
        return getClient(KvmClientRegistryProxy.class);
    }

    @Override
    public final JsonApi getJsonApi() {
        return getClient(RdmStatusUpdateObject.class);
    }

    @Override
    public final ConnectionInfoApi getConnectionInfo() {
        return getClient(DbusConnectionInfo.class);
    }

    @Override
    public final ObjectProxy<ViewStateApi> getViewStateProxy() {
        return getClient(KvmClientExport.class);
    }

    @Override
    public final ObjectProxy<ViewStateApi> getViewStateProxy(int monitorIndex) {
        // Each monitor index gets its own KvmClientExport built through its int constructor; index
        // 0 is the same cached object that getViewStateProxy() returns.
        return getOrCreateClient(KvmClientExport.class, monitorIndex);
    }

    @Override
    public final ObjectProxy<PanelApi> getPanelStateProxy() {
        return getClient(PortScannerObject.class);
    }
}
