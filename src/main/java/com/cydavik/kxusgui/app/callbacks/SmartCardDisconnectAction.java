/*
 * Asks for confirmation, then marks the session's smart card as shutting down, disconnects the
 * reader through its ConnectionManager and saves null as the preferred reader. The entry is
 * enabled only with an active session, a smart card manager and the recovery flag set on the USB
 * devices.
 */
package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.connectiondialog.MessageDialog;
import com.cydavik.kxusgui.listeners.ConnectionManager;
import nn.pp.text.Localization;
import com.cydavik.kxusgui.usb.VmConfig.ConfigFlag;
import com.cydavik.kxusgui.usb.VmConfig.Slot;

import java.text.MessageFormat;

/**
 *  Disconnects the smart card reader of the current session (if present) and saves
 *  the settings.
 */
public final class SmartCardDisconnectAction extends UsbActionBase
{
	public SmartCardDisconnectAction(KvmSessionWindow session)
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
		// The primary slot index is used; a negative value means there is no slot and nothing
		// happens.
		int ix = usbDevices.selectPrimary();
		if(ix >= 0) {
			Slot slot = usbDevices.getSlot(ix);
			if(slot != null) {
				ConnectionManager manager = session.getSmartCardManager();
				// The slot flags must equal exactly ConfigFlag.SMART_CARD, and a manager must
				// exist.
				if(manager != null && slot.getFlags() == ConfigFlag.SMART_CARD) {
					if(!MessageDialog.askYesNo(session.getHostWindow(), Localization.translate("SmartCard Reader"),
							MessageFormat.format(Localization.translate("Do you really want to disconnect {0}?"), slot.getLabel()))) {
						return;
					}
					// Set before manager.disconnect() runs, so the flag is already in place while
					// the disconnect proceeds.
					session.setSmartCardShuttingDown(true);
					manager.disconnect();
					
					// Saving null replaces the stored preferred reader, so declining the prompt
					// above leaves it untouched.
					session.savePreferredSmartCardReader(null);
				}
			}
		}
	}

}
