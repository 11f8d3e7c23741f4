/*
 * Launches a KVM session for the stored port, passing the inCurrent flag to the scanner window,
 * and is enabled only while the host has a user id and is scanning.
 */
package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.PortScannerWindow;

public final class ToggleOptionAction extends HostActionBase {
	private final String portId;
	private final boolean inCurrent;

	public ToggleOptionAction(PortScannerWindow host, String portId, boolean inCurrent) {
		super(host);
		this.portId = portId;
		this.inCurrent = inCurrent;
	}

	@Override
	public final void refresh() {
		setEnabled(host.hasUserId() && host.isScanning());
	}

	@Override
	protected final void perform() {
		host.launchKvmSession(portId, inCurrent);
	}
}
