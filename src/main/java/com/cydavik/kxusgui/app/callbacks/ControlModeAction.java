/*
 * Display action that only narrows enabling: it is enabled while the session is active and either
 * uses VNC or the port's permission allows control input.
 */
package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.app.layout.UiUtils;

import nn.pp.obmevex.permission.InputPermission;

public final class ControlModeAction extends DisplayAction {
	public ControlModeAction(KvmSessionWindow session) {
		super(session);
	}

	@Override
	public final void refresh() {
		setEnabled(session.isSessionActive()
		        && (session.isVnc() || UiUtils.allowsPermission(session.getPort().getPermission(), InputPermission.CONTROL)));
	}
}
