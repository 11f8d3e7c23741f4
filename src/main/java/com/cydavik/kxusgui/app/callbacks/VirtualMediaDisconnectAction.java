/*
 * Disconnects the device in the primary slot after the user confirms, and handles two kinds of
 * device. A CD-ROM is disconnected through the VM core for that slot index, and the slot is then
 * cleared. An ISO image has its mount state set to 0 and sent through protocol.updateIsoMount,
 * with failures logged rather than thrown. The entry is enabled only with an active session and a
 * primary or secondary flag.
 */
package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.connectiondialog.MessageDialog;
import nn.pp.text.Localization;
import com.cydavik.kxusgui.usb.VmConfig.ConfigFlag;
import com.cydavik.kxusgui.usb.VmConfig.Slot;
import nn.pp.obmevex.BufferedRenderer;
import nn.pp.obmevex.ConsoleException;
import nn.pp.vmcore.VMCore;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.logging.Level;

/**
 * Disconnects the CD-ROM or ISO image virtual media device of the current session (if present).
 */
public final class VirtualMediaDisconnectAction extends UsbActionBase
{
	public VirtualMediaDisconnectAction(KvmSessionWindow session)
	{
		super(session);
	}

	@Override
	public final void refresh()
	{
		setEnabled(session.isSessionActive() && usbDevices.hasPrimaryOrSecondaryFlag());
	}

	@Override
	protected final void perform()
	{
		// A negative primary index means there is no slot, and the action does nothing.
		int ix = usbDevices.getPrimaryIndex();
		if(ix >= 0) {
			Slot slot = usbDevices.getSlot(ix);
			if(slot != null) {
				int flags = slot.getFlags();
				// The flags must equal exactly CD_ROM or ISO_IMAGE; any other value makes the
				// action do nothing.
				if(flags == ConfigFlag.CD_ROM || flags == ConfigFlag.ISO_IMAGE) {
					if(flags == ConfigFlag.CD_ROM) {
						VMCore core = session.getVmCore(ix);
						// Without a VM core for this index, the action returns before asking the
						// user.
						if(core == null) {
							return;
						}
						if(!MessageDialog.askYesNo(session.getHostWindow(), Localization.translate("CD-ROM Drive / ISO Image"),
								MessageFormat.format(Localization.translate("Do you really want to disconnect {0}?"), slot.getLabel()))) {
							return;
						}
						core.disconnect(false);
						usbDevices.clearSlot(ix);
					} else if(flags == ConfigFlag.ISO_IMAGE) {
						BufferedRenderer isoMount = session.getIsoMount();
						if(isoMount == null) {
							// Without an ISO mount on the session, the action returns before
							// asking the user.
							return;
						}
						if(!MessageDialog.askYesNo(session.getHostWindow(), Localization.translate("CD/ISO Image"),
								MessageFormat.format(Localization.translate("Do you really want to disconnect {0}?"), slot.getLabel()))) {
							return;
						}
						// The local mount object is changed first and then sent to the target in
						// the update call below.
						isoMount.setState(0);

						try {
							protocol.updateIsoMount(isoMount);
						} catch (ConsoleException | IOException e) {
							// Either exception is logged as SEVERE and swallowed, so perform
							// always returns normally from this branch.
							session.getSessionLogger().log(Level.SEVERE, Localization.translate("IOException occured."), e);
						}
					}
				}
			}
		}
	}
}
