/*
 * Enables the smart card reader connect entry only when the session is active and has a session id
 * or RDM session id. It also needs a smart card manager, a USB-capable port with recoverable
 * slots, the feature flag, input permission at CONTROL, access mode 1, free slots and the top-left
 * monitor. When disabled, the first matching reason in a fixed order becomes the tooltip. The
 * feature flag is read once at construction, while refresh re-reads session and port state each
 * time.
 */
package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.connectiondialog.BaseDialog;
import com.cydavik.kxusgui.connectiondialog.SmartCardReaderDialog;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.util.StringUtils;
import com.cydavik.kxusgui.model.ConnectionInfo;
import nn.pp.text.Localization;
import nn.pp.obmevex.PortInfo;
import nn.pp.obmevex.permission.InputPermission;

import java.text.MessageFormat;

/**
 *  Activates the dialog to connect the smart card reader USB device.
 */
public final class SmartCardConnectAction extends UsbActionBase
{
	/**
	 * Cached protocol.hasFeature("smartcard"), set once after the superclass constructor has
	 * provided protocol.
	 */
	private final boolean smartCardSupported;
	
	public SmartCardConnectAction(KvmSessionWindow session)
	{
		super(session);
		
		smartCardSupported = protocol.hasFeature("smartcard");
	}

	@Override
	public final void refresh()
	{
		PortInfo port = session.getPort();
		ConnectionInfo layout = session.getConnectionInfo();
		// Either of the two ids is enough; the entry is disabled only when both are empty.
		setEnabled(session.isSessionActive() && 
				(!StringUtils.isEmpty(layout.getSessionId()) || !StringUtils.isEmpty(layout.getRdmSessionId())) &&
				session.getSmartCardManager() != null && port.isUsbCapable() && 
				usbDevices.isRecoverable() && smartCardSupported &&
				UiUtils.allowsPermission(port.getInputPermission(), InputPermission.CONTROL) &&
				protocol.getAccessMode() == 1 && !usbDevices.allSlotsPresent() &&
				session.isTopLeftMonitor());
		if(!isEnabled()) {
			String toolTip;
			// An already connected reader is reported first and masks every later reason.
			if(usbDevices.hasRecoveryFlag()) {
				toolTip = Localization.translate("There is already a SmartCard Reader device connected.");
			} else 	if(!smartCardSupported) {
				toolTip = Localization.translate("The SmartCard feature is not available on Dominion LX.");
			} else if(session.getSmartCardManager() == null) {
				// With no manager, the reason comes from getSmartCardService(); a value not listed
				// here leaves the tooltip null.
				switch(session.getSmartCardService()) {
				case UNSUPPORTED_JRE:
					toolTip = Localization.translate("The SmartCard feature requires JRE 1.6.x or later.\n" +
						"Please update your client PC, or contact your System Administrator, if you require this feature.");
					break;
				case NO_SUPPORTED_SMARTCARD_IMPL:
					toolTip = Localization.translate("The SmartCard feature requires a PC/SC compliant computing environment on the client PC.\n" +
						"Please update your client PC, or contact your System Administrator, if you require this feature.");
					break;
				case UNSUPPORTED_OS:
					toolTip = Localization.translate("The SmartCard feature is not currently supported on this OS.");
					break;
				case UNKNOWN_ERROR:
					toolTip = Localization.translate("Unknown error occured in initializing the SmartCard feature.\n" +
						"Contact your System Administrator.");
					break;
				default:
					toolTip = null;
				}
			} else if(!port.isUsbCapable() || !usbDevices.isRecoverable()) {
				// Covers both a port that is not USB-capable and USB devices that are not
				// recoverable, with wording chosen by isKx4().
				if(session.isKx4()) {
					toolTip = MessageFormat.format(Localization.translate("Card reader mounting is disabled on Port {0},\n" +
							"or may be otherwise un-supported on your target configuration.\n" +
							"Contact your System Administrator."), port.getPortName());
				} else {
					toolTip = MessageFormat.format(Localization.translate("Card reader mounting on Port {0} requires a D2CIM-DVUSB CIM with the appropriate firmware revision,\n" +
							"or may be otherwise un-supported on your target configuration.\n" +
							"Contact your System Administrator."), port.getPortName());
				}
			} else if(!UiUtils.allowsPermission(port.getInputPermission(), InputPermission.CONTROL) ||
					(StringUtils.isEmpty(layout.getSessionId()) && StringUtils.isEmpty(layout.getRdmSessionId()))) {
				// Also reached when both session ids are empty, and that case is reported with the
				// same denial message.
				toolTip = MessageFormat.format(Localization.translate("Card Reader mounting on Port {0} denied.\n" +
							"Contact your System Administrator."), port.getPortName());
			} else if(protocol.getAccessMode() != 1) {
				// Any access mode other than 1 disables the entry and leads here.
				toolTip = MessageFormat.format(Localization.translate("The Select Card Reader function requires exclusive access to the target server on Port {0}.\n" +
						"Please try again when the target is Idle, or see System Administrator about \"Private\" setting for PC-Share mode."), port.getPortName());
			} else if(usbDevices.allSlotsPresent()) {
				toolTip = Localization.translate("The SmartCard Menu Select Card Reader function requires USB resources.\n" +
						"Please disconnect one of the other Virtual Media, Smart Card or Audio connections currently in place.");
			} else if(!session.isTopLeftMonitor()) {
				toolTip = Localization.translate("The SmartCard Menu function is only available on the top-left display");
			} else {
				// Reached when the entry is disabled only by an inactive session, which has no
				// message of its own, so the tooltip is cleared.
				toolTip = null;
			}
			setToolTip(toolTip);
		} else {
			setToolTip(null);
		}
	}

	@Override
	protected final BaseDialog createDialog()
	{
		return new SmartCardReaderDialog(session, getParentShell());
	}

}
