/*
 * Enables the CD-ROM/ISO connect entry only when the session is active, the clipboard permission
 * allows at least READONLY, the port is USB-capable, the slot state allows a swap with no reset
 * pending, and the window is on the top-left monitor. When disabled, it starts from a
 * port-specific default tooltip and replaces it with a more specific reason where one applies.
 */
package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.connectiondialog.BaseDialog;
import com.cydavik.kxusgui.connectiondialog.CdRomDialog;
import com.cydavik.kxusgui.app.layout.UiUtils;
import nn.pp.text.Localization;
import nn.pp.obmevex.PortInfo;
import nn.pp.obmevex.permission.ClipboardPermission;

import java.text.MessageFormat;

/**
 *  Activates the dialog to connect the CD-ROM/ISO USB device for virtual media.
 */
public final class CdRomConnectAction extends UsbActionBase
{
	public CdRomConnectAction(KvmSessionWindow session)
	{
		super(session);
	}

	@Override
	public final void refresh()
	{
		PortInfo port = session.getPort();
		// Access is gated on getClipboardPermission() compared against
		// ClipboardPermission.READONLY.
		setEnabled(session.isSessionActive() && 
				UiUtils.allowsPermission(port.getClipboardPermission(), ClipboardPermission.READONLY) &&
				port.isUsbCapable() && usbDevices.needsSwap() && 
				!usbDevices.allSlotsPresent() && !usbDevices.needsReset() &&
				session.isTopLeftMonitor());
		if(!isEnabled()) {
			String toolTip;
			// The default message is kept when no later branch replaces it, for example when the
			// session is just inactive.
			if(session.isKx4()) {
				toolTip = MessageFormat.format(Localization.translate("Connecting a Virtual Media device to target on Port {0} is disabled,\n" +
						"or may be otherwise un-supported\non your target configuration.\n" +
						"Contact your System Administrator."), port.getPortName());
			} else {
				toolTip = MessageFormat.format(Localization.translate("Connecting a Virtual Media device to target on Port {0}\n" +
					"requires a VM capable CIM, or may be otherwise un-supported\non your target configuration.\n" +
					"Contact your System Administrator."), port.getPortName());
			}
			// Checks run in order, so an already connected primary or secondary device masks every
			// later reason; the empty branch for port or swap failures keeps the default message
			// from above.
			if(usbDevices.hasPrimaryOrSecondaryFlag()) {
				toolTip = Localization.translate("There is already a CD-ROM/ISO Virtual Media device connected.");
			} else if(!UiUtils.allowsPermission(port.getClipboardPermission(), ClipboardPermission.READONLY)) {
				toolTip = MessageFormat.format(Localization.translate("Connecting a Virtual Media device on Port {0} denied.\n" +
						"Contact your System Administrator."), port.getPortName());
			} else if(usbDevices.allSlotsPresent() || usbDevices.needsReset()) {
				toolTip = Localization.translate("The Virtual Media function requires USB resources.\n" +
						"Please disconnect one of the other Virtual Media,\n" +
						"Smart Card or Audio connections currently in place.");
			} else if(!port.isUsbCapable() || !usbDevices.needsSwap()) {
				// Left as is
			} else if(!session.isTopLeftMonitor()) {
				// Only reached when every earlier condition passed, so the monitor is the
				// remaining cause.
				toolTip = Localization.translate("The Virtual Media Menu function is only available on the top-left display");
			}
			setToolTip(toolTip);
		} else {
			setToolTip(null);
		}
	}

	@Override
	protected final BaseDialog createDialog()
	{
		return new CdRomDialog(session, getParentShell());
	}

}
