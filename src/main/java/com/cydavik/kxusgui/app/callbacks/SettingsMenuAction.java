/*
 * Opens the dialog built by ConnectionDialog.createFor for this session and is enabled only while
 * the session is active and the controller supports settings. DialogLaunchAction.perform drives
 * createDialog.
 */
package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.connectiondialog.BaseDialog;
import com.cydavik.kxusgui.connectiondialog.ConnectionDialog;

/**
 * Opens up the connection dialog 
 */
public final class SettingsMenuAction extends DialogLaunchAction
{
	public SettingsMenuAction(KvmSessionWindow session)
	{
		super(session);
	}
	
	@Override
	public final void refresh() 
	{
		setEnabled(session.isSessionActive() && controller.supportsSettings());
	}

	@Override
	protected final BaseDialog createDialog()
	{
		return ConnectionDialog.createFor(session);
	}
}
