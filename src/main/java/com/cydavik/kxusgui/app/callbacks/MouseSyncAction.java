package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.app.layout.UiUtils;

import java.io.IOException;
import java.util.logging.Level;

import nn.pp.obmevex.permission.InputPermission;

/**
 *  Asks the device to synchronize the target's mouse pointer with the local one.
 */
public final class MouseSyncAction extends SessionAction
{
	public MouseSyncAction(KvmSessionWindow session)
	{
		super(session);
	}

	@Override
	public final void refresh()
	{
		// Device command, so not on VNC targets; needs CONTROL permission like the key commands.
		setEnabled(session.isSessionActive() && !session.isVnc()
				&& UiUtils.allowsPermission(session.getPort().getPermission(), InputPermission.CONTROL));
	}

	@Override
	protected final void perform()
	{
		try {
			controller.sendMessage(1, "mouse_sync");
		} catch (IOException e) {
			session.getSessionLogger().log(Level.SEVERE, "Could not synchronize the mouse", e);
		}
	}
}
