/*
 * A ClientRegistry that does nothing: registration, reports, runtime flags, scan notices and log
 * calls are all empty, and GenericStub drops listeners, so no events ever arrive and nothing
 * leaves the process.
 */
package com.cydavik.kxusgui.api.stub;

import com.cydavik.kxusgui.api.ClientRegistry;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class ObserverStub extends GenericStub<ClientRegistry.ClientListener> implements ClientRegistry {

    @Override
    public final void register(String busName, String objectPath) {

    }

    @Override
    public final void reportFocus() {

    }

    @Override
    public final void reportClose() {

    }

    @Override
    public final void reportPortChanged(String portId) {

    }

    @Override
    public final void setRuntimeFlags(boolean appIsKvmOnly, boolean localCursorsHidden, boolean remoteCursorsHidden, boolean cursorDrawn, boolean appCanAccessStorage) {

    }

	/**
	 * Returns null for any user, access id and options, so callers must cope with a missing
	 * response.
	 */
	@Override
	public final String sendRequest(int userId, String accessId, Map<String, String> options) {
		return null;
	}

	@Override
	public final void log(Level level, String message) {
		
	}

	@Override
	public final void reportScanStarted(List<String> instanceIds) {
		
	}

	@Override
	public final void reportScanClosed(List<String> instanceIds) {
		
	}

}
