/*
 * Gives the session window an action that is enabled only while a session is active and is not
 * VNC, and that opens the video settings panel for that session when fired.
 */
package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.connectiondialog.BaseDialog;
import com.cydavik.kxusgui.connectiondialog.VideoSettingsPanel;

/**
 * Opens up the video settings dialog (video sensing, colour, noise filter)
 */
public final class VideoSettingsAction extends DialogLaunchAction
{
	public VideoSettingsAction(KvmSessionWindow session)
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
		// Each call builds a new panel for the session.
		return new VideoSettingsPanel(session);
	}
}
