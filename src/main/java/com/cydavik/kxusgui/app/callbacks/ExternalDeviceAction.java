/*
 * Opens an ExternalDeviceDialog and is enabled only while the session is active and the controller
 * reports external-device support. DialogLaunchAction.perform calls createDialog and opens the
 * result.
 */
package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.connectiondialog.BaseDialog;
import com.cydavik.kxusgui.connectiondialog.ExternalDeviceDialog;

/**
 * Opens up the external device dialog 
 */
public final class ExternalDeviceAction extends DialogLaunchAction
{
	public ExternalDeviceAction(KvmSessionWindow session)
	{
		super(session);
	}
	
	@Override
	public final void refresh() 
	{
		setEnabled(session.isSessionActive() && controller.supportsExternalDevices());
	}

	@Override
	protected final BaseDialog createDialog()
	{
		return new ExternalDeviceDialog(session);
	}

}
