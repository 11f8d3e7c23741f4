/*
 * Enables the audio-device connect entry only when every platform, session, feature, port,
 * permission, USB-slot and monitor condition holds. When any condition fails, it picks a tooltip
 * naming the first matching reason. The feature flag is read once at construction, but refresh
 * re-reads live session and port state on each call. Opening the dialog is inherited, with
 * createDialog supplying an AudioDeviceDialog.
 */
package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.connectiondialog.AudioDeviceDialog;
import com.cydavik.kxusgui.connectiondialog.BaseDialog;
import com.cydavik.kxusgui.app.layout.UiUtils;
import nn.pp.text.Localization;
import nn.pp.text.Platform;
import nn.pp.obmevex.PortInfo;
import nn.pp.obmevex.permission.InputPermission;

import java.text.MessageFormat;

/**
 *  Activates the dialog to connect the audio USB device.
 */
public final class AudioConnectAction extends UsbActionBase
{
	/**
	 * Cached result of protocol.hasFeature("audio"), fixed for the life of the action.
	 */
	private final boolean audioSupported;
	
	public AudioConnectAction(KvmSessionWindow session)
	{
		super(session);
		
		// protocol is available only after the superclass constructor has run, so this line must
		// follow super(session).
		audioSupported = protocol.hasFeature("audio");
	}

	@Override
	public final void refresh()
	{
		PortInfo port = session.getPort();
		// All conditions are ANDed, so a single false disables the entry; needsExtraSlot() and
		// !allSlotsPresent() both depend on the USB slot state.
		setEnabled(Platform.isDesktop() && 
				session.isSessionActive() && session.getAudioCore() != null && audioSupported &&
				port.isUsbCapable() && usbDevices.needsExtraSlot() &&
				UiUtils.allowsPermission(port.getInputPermission(), InputPermission.CONTROL) && !usbDevices.allSlotsPresent() &&
				session.isTopLeftMonitor());
		if(!isEnabled()) {
			String toolTip;
			// The branches run in a fixed order and only the first match is shown; for example, an
			// unsupported feature on a non-desktop platform reports the feature message, not the
			// OS one.
			if(usbDevices.hasPinnedFlagOnly()) {
				toolTip = Localization.translate("There is already an audio device connected.");
			} else 	if(!audioSupported) {
				toolTip = Localization.translate("The audio feature is not available on Dominion LX.");
			} else if(!Platform.isDesktop()){
				toolTip = Localization.translate("The audio feature is not currently supported on this OS.");
			} else if((!port.isUsbCapable() || !usbDevices.needsExtraSlot())
					&& !protocol.hasNativeAudio()) {
				if(session.isKx4()) {
					// MessageFormat fills {0} with the port name after translation, so translated
					// strings must keep the placeholder.
					toolTip = MessageFormat.format(Localization.translate("Connecting an audio device is disabled on Port {0},\n" +
							"or may be otherwise un-supported on your target configuration.\n" +
							"Contact your System Administrator."), port.getPortName());
				} else {
					toolTip = MessageFormat.format(Localization.translate("Connecting an audio device to target on Port {0}\n" +
							"requires a D2CIM-DVUSB CIM with the appropriate firmware revision,\n" +
							"or may be otherwise un-supported on your target configuration.\n" +
							"Contact your System Administrator."), port.getPortName());
				}
			} else if(!UiUtils.allowsPermission(port.getInputPermission(), InputPermission.CONTROL)) {
				toolTip = MessageFormat.format(Localization.translate("Connecting an audio device on Port {0} denied.\n" +
						"Contact your System Administrator."), port.getPortName());
			} else if(usbDevices.allSlotsPresent()) {
				toolTip = Localization.translate("The Connect Audio function requires USB resources.\n" +
						"Please disconnect one of the other Virtual Media,\n" +
						"Smart Card or Audio connections currently in place.");
			} else if(!session.isTopLeftMonitor()) {
				toolTip = Localization.translate("The Connect Audio function is only available on the top-left display");
			} else {
				// Reached when the entry is disabled only by conditions with no message of their
				// own, such as an inactive session or a missing audio core, so the tooltip is
				// cleared.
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
		return new AudioDeviceDialog(session, getParentShell());
	}

}
