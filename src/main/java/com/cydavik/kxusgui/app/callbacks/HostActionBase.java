package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.PortScannerWindow;

/**
 *  Base of the actions bound to the port scanner window.
 */
public abstract class HostActionBase extends WidgetActionBase
{
	/// The scanner window the action works on.
	protected final PortScannerWindow host;

	public HostActionBase(PortScannerWindow host)
	{
		super();
		this.host = host;
	}
}
