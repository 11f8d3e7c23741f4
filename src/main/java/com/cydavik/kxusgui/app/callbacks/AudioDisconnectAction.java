/*
 * Asks the user to confirm, then disconnects the session's audio device and saves the audio
 * connect settings with both flags false. The entry is enabled only while the session is active
 * and hasPinnedFlagOnly() holds.
 */
package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.connectiondialog.MessageDialog;
import nn.pp.text.Localization;
import com.cydavik.kxusgui.usb.VmConfig.ConfigFlag;
import com.cydavik.kxusgui.usb.VmConfig.Slot;
import nn.pp.audiocore.AudioSession;

import java.text.MessageFormat;

/**
 *  Disconnects the audio device of the current session (if present) and saves
 *  the settings.
 */
public final class AudioDisconnectAction extends UsbActionBase
{
	public AudioDisconnectAction(KvmSessionWindow session)
	{
		super(session);
	}

	@Override
	public final void refresh()
	{
		setEnabled(session.isSessionActive() && usbDevices.hasPinnedFlagOnly());
	}

	@Override
	protected final void perform()
	{
		// A negative index means no slot was selected, and the action does nothing.
		int ix = usbDevices.selectSecondary();
		if(ix >= 0) {
			Slot slot = usbDevices.getSlot(ix);
			if(slot != null) {
				AudioSession audio = session.getAudioCore();
				// Proceeds only if an audio core exists and the slot flags equal exactly
				// ConfigFlag.AUDIO; combined flag values do not match.
				if(audio != null && slot.getFlags() == ConfigFlag.AUDIO) {
					if(!MessageDialog.askYesNo(session.getHostWindow(), Localization.translate("Audio Device"),
							MessageFormat.format(Localization.translate("Do you really want to disconnect {0}?"), slot.getLabel()))) {
						return;
					}
					audio.disconnect(false);
					
					// Saving comes after the disconnect, so declining the prompt leaves both the
					// connection and the settings unchanged.
					session.saveAudioConnectSettings(false, false);
				}
			}
		}
	}

}
