package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.PortScannerWindow;

public final class ToggleOptionAction extends HostActionBase {
	private final String option;
	private final boolean enabled;

	public ToggleOptionAction(PortScannerWindow host, String option, boolean enabled) {
		super(host);
		this.option = option;
		this.enabled = enabled;
	}

	@Override
	public final void refresh() {
		// Usable only while the host has a user id and is scanning.
		setEnabled(host.hasUserId() && host.isScanning());
	}

	@Override
	protected final void perform() {
		// Launches a session with the stored option and flag.
		host.launchKvmSession(option, enabled);
	}
}
