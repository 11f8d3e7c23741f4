/*
 * Sends one power operation to the target through the session's controller. The action is enabled
 * only while the session is active and the power permission equals ACCESS.
 */
package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;

import java.io.IOException;
import java.util.logging.Level;

import nn.pp.obmevex.permission.FileTransferPermission;

/**
 *  Powers the target on or off, or cycles its power; needs the power permission.
 */
public final class PowerAction extends SessionAction
{
	/**
	 * The chosen constant is sent unchanged as the value of the "power" message, so POWER_CYCLE
	 * sends 3.
	 */
	public static final int POWER_ON = 1;
	public static final int POWER_OFF = 2;
	public static final int POWER_CYCLE = 3;

	private final int operation;

	public PowerAction(KvmSessionWindow session, int operation)
	{
		super(session);
		this.operation = operation;
	}

	@Override
	public final void refresh()
	{
		setEnabled(session.isSessionActive() && session.getConnectionInfo().getPowerPermission() == FileTransferPermission.ACCESS);
	}

	@Override
	protected final void perform()
	{
		try {
			controller.sendMessage(operation, "power");
		} catch (IOException e) {
			// A failed send is only logged; the action stays enabled and nothing retries.
			session.getSessionLogger().log(Level.SEVERE, "Could not send the power operation", e);
		}
	}
}
