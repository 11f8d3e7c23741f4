package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.PortScannerWindow;
import com.cydavik.kxusgui.model.Port;

/**
 *  Continues the scan with a single port, will update its UI enabled status within the 
 *  enclosed scanner based on whether the device supports connections.
 */
public final class BoundItemAction extends HostActionBase
{
	private final Port port;
	
	public BoundItemAction(PortScannerWindow host, Port port)
	{
		super(host);
		// The port is fixed for the life of the action, so perform always binds this same item.
		this.port = port;
	}

	@Override
	protected final void perform()
	{
		host.continueScanWith(port);
	}
	
	@Override
	public final void refresh()
	{
		// The action stays disabled until the host is ready, and it is disabled for ports the host
		// reports as unsupported.
		setEnabled(host.isReady() && host.supportsConnection(port));
	}
}
