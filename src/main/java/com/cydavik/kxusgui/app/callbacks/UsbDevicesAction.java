package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.connectiondialog.BaseDialog;
import com.cydavik.kxusgui.connectiondialog.UsbSettingsPage;

/**
 * Opens up the USB devices page (virtual media, audio, smart card, USB profiles)
 */
public final class UsbDevicesAction extends DialogLaunchAction
{
	public UsbDevicesAction(KvmSessionWindow session)
	{
		super(session);
	}

	@Override
	public final void refresh()
	{
		setEnabled(session.isSessionActive() && !session.isVnc());
	}

	@Override
	protected final BaseDialog createDialog()
	{
		return new UsbSettingsPage(session);
	}
}
