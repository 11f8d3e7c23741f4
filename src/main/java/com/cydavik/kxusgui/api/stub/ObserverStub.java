package com.cydavik.kxusgui.api.stub;

import com.cydavik.kxusgui.api.ClientRegistry;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Every registration, connection, logging and subscription call does nothing, and no client events
 * are ever raised.
 */
public class ObserverStub extends GenericStub<ClientRegistry.ClientListener> implements ClientRegistry {

    @Override
    public final void register(String xid, String svcName) {

    }

    @Override
    public final void connect2() {

    }

    @Override
    public final void disconnect2() {

    }

    @Override
    public final void unregister(String xid) {

    }

    @Override
    public final void setRuntimeFlags(boolean connect, boolean useAsian, boolean debugMode, boolean useGlassPane, boolean useTests) {

    }

	@Override
	public final String sendRequest(int channelId, String request, Map<String, String> parameters) {
		// Every request gets null back, so callers see no response.
		return null;
	}

	@Override
	public final void log2(Level level, String message) {
		
	}

	@Override
	public final void setTags(List<String> tags) {
		
	}

	@Override
	public final void setSubscriptions(List<String> apiEndpoints) {
		
	}

}
