/*
 * Starts video auto-sensing through the controller and logs any IOException to the session logger
 * instead of propagating it. refresh gives VNC targets and controllers without auto-sense a
 * disabled state with a reason, and otherwise enables the entry only for an active session.
 */
package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import nn.pp.text.Localization;

import java.io.IOException;
import java.util.logging.Level;

/**
 *  Auto sense video action.
 */
public final class AutoSenseAction extends SessionAction
{
	public AutoSenseAction(KvmSessionWindow session)
	{
		super(session);
	}

	@Override
	protected final void perform()
	{
		try {
			controller.autoSenseVideo();
		} catch (IOException e) {
			session.getSessionLogger().log(Level.SEVERE, "IOException occured during auto sense operation.", e);
		}
	}
	
	@Override
	public final void refresh()
	{
		// The VNC check comes first, so VNC targets get that tooltip whatever the controller
		// supports.
		if(session.isVnc()) {
			setEnabledAndToolTip(false, Localization.translate("Auto Sensing is not supported for VNC targets"));
		} else if(!controller.isAutoSenseAvailable()) {
			setEnabledAndToolTip(false, Localization.translate("Auto Sensing is not supported for this device"));
		} else {
			setEnabledAndToolTip(session.isSessionActive(), Localization.translate("Auto-sense Video"));
		}
	}
}
