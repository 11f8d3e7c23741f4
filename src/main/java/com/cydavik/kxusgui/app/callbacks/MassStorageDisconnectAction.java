/*
 * Asks for confirmation, then disconnects the mass storage device in the pinned slot and clears
 * that slot. The entry is enabled only for an active session whose USB devices report the boot
 * flag.
 */
package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.connectiondialog.MessageDialog;
import nn.pp.text.Localization;
import com.cydavik.kxusgui.usb.VmConfig.ConfigFlag;
import com.cydavik.kxusgui.usb.VmConfig.Slot;
import nn.pp.vmcore.VMCore;

import java.text.MessageFormat;

/**
 *  Disconnects the usb mass storage device of the current session (if present).
 */
public final class MassStorageDisconnectAction extends UsbActionBase
{
	public MassStorageDisconnectAction(KvmSessionWindow session)
	{
		super(session);
	}

	@Override
	public final void refresh()
	{
		setEnabled(session.isSessionActive() && usbDevices.hasBootFlag());
	}

	@Override
	protected final void perform()
	{
		// A negative pinned index means there is no slot to act on, so the action does nothing.
		int ix = usbDevices.getPinnedIndex();
		if(ix >= 0) {
			Slot slot = usbDevices.getSlot(ix);
			if(slot != null) {
				VMCore core = session.getVmCore(ix);
				// The VM core is looked up by the same slot index, and the slot flags must equal
				// exactly ConfigFlag.MASS_STORAGE.
				if(core != null && slot.getFlags() == ConfigFlag.MASS_STORAGE) {
					if(!MessageDialog.askYesNo(session.getHostWindow(), Localization.translate("Mass Storage Device"),
							MessageFormat.format(Localization.translate("Do you really want to disconnect {0}?"), slot.getLabel()))) {
						return;
					}
					core.disconnect(false);
					// Clearing follows the disconnect so the slot is free for later connect
					// actions.
					usbDevices.clearSlot(ix);
				}
			}
		}
	}

}
