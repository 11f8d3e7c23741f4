package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.listeners.ConnectionManager;

/**
 *  Removes the smart card from the target and inserts it again, without disconnecting the
 *  reader.
 */
public final class ReinsertCardAction extends UsbActionBase
{
	public ReinsertCardAction(KvmSessionWindow session)
	{
		super(session);
	}

	@Override
	public final void refresh()
	{
		setEnabled(session.isSessionActive() && session.getSmartCardManager() != null && usbDevices.hasRecoveryFlag());
	}

	@Override
	protected final void perform()
	{
		ConnectionManager manager = session.getSmartCardManager();
		if(manager != null) {
			// The session withdraws the card and offers it again at its next look at the reader.
			manager.suspend();
		}
	}
}
