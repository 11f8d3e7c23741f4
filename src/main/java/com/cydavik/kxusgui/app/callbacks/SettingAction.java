package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.PortScannerWindow;

/**
 *  Removes a port from the scanner, for good or only until the scanner is started again.
 */
public final class SettingAction extends HostActionBase {
	private final String portId;
	private final boolean temporary;

	public SettingAction(PortScannerWindow host, String portId, boolean temporary) {
		super(host);
		this.portId = portId;
		this.temporary = temporary;
	}

	@Override
	public final void refresh() {
		// Usable once the scanner is set up.
		setEnabled(host.isReady());
	}

	@Override
	protected final void perform() {
		host.removeFromScanner(portId, temporary);
	}
}
