package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.connectiondialog.BaseDialog;
import com.cydavik.kxusgui.connectiondialog.UsbSettingsPage;

/**
 * Opens up the USB devices page (virtual media, audio, smart card, USB profiles)
 */
public final class UsbDevicesAction extends DialogLaunchAction
{
	/// The page last opened, whose list of connected devices follows the session's refreshes
	private UsbSettingsPage page;

	public UsbDevicesAction(KvmSessionWindow session)
	{
		super(session);
	}

	@Override
	public final void refresh()
	{
		setEnabled(session.isSessionActive() && !session.isVnc());
		// the page has a device list only for a virtual media port on the top-left display
		if(page != null && page.getShell() != null && !page.getShell().isDisposed()
				&& session.getPort().supportsVirtualMedia() && session.isTopLeftMonitor()) {
			page.refresh();
		}
	}

	@Override
	protected final BaseDialog createDialog()
	{
		page = new UsbSettingsPage(session);
		return page;
	}
}
