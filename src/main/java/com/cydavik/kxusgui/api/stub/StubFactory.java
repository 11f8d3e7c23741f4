/*
 * An RpcFactory that hands out the local stubs, asking getClient for each by its stub class. The
 * config, client registry, JSON and connection-info APIs map to SettingsStub, ObserverStub,
 * InfoStub and ProviderStub. No view-state or panel proxies exist, so those three methods return
 * null, and callers must handle null.
 */
package com.cydavik.kxusgui.api.stub;

import com.cydavik.kxusgui.api.ClientRegistry;
import com.cydavik.kxusgui.api.ConfigApi;
import com.cydavik.kxusgui.api.ConnectionInfoApi;
import com.cydavik.kxusgui.api.JsonApi;
import com.cydavik.kxusgui.api.ObjectProxy;
import com.cydavik.kxusgui.api.PanelApi;
import com.cydavik.kxusgui.api.RpcFactory;
import com.cydavik.kxusgui.api.ViewStateApi;

public final class StubFactory extends RpcFactory {
	
	@Override
	public final ConfigApi getConfig() {
		return getClient(SettingsStub.class);
	}

	@Override
	public final ClientRegistry getClientRegistry() {
		return getClient(ObserverStub.class);
	}

	@Override
	public final JsonApi getJsonApi() {
		return getClient(InfoStub.class);
	}

	@Override
	public final ObjectProxy<ViewStateApi> getViewStateProxy() {
		// Both overloads return null, whatever the monitor index.
		return null;
	}

	@Override
	public final ObjectProxy<ViewStateApi> getViewStateProxy(int monitorIndex) {
		return null;
	}

	@Override
	public final ObjectProxy<PanelApi> getPanelStateProxy() {
		return null;
	}

	@Override
	public final ConnectionInfoApi getConnectionInfo() {
		return getClient(ProviderStub.class);
	}
	
}
