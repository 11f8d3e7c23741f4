/*
 * Launches a KVM session for the stored port through the scanner window's primary-launch call,
 * passing the stored flag, and is enabled only while the host has a user id and is scanning.
 */
package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.PortScannerWindow;

public final class ResetOptionAction extends HostActionBase {
	private final String portId;
	private final boolean primary;

	public ResetOptionAction(PortScannerWindow host, String portId, boolean primary) {
		super(host);
		this.portId = portId;
		this.primary = primary;
	}

	@Override
	public final void refresh() {
		setEnabled(host.hasUserId() && host.isScanning());
	}

	@Override
	protected final void perform() {
		host.launchKvmSessionAsPrimary(portId, primary);
	}
}
