package com.cydavik.kxusgui.app.layout;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.connectiondialog.AudioDeviceDialog;

import java.util.logging.Level;

/**
 * Audio settings that use the target's HDMI audio format for playback when the
 * target provides one.
 */
public final class HdmiAudioSettings extends AudioDeviceDialog {
    private boolean connectPlayback;
    private boolean connectCapture;

    public HdmiAudioSettings(KvmSessionWindow aParentWindow) {
        super(aParentWindow, aParentWindow.getShell());
        display = aParentWindow.getShell().getDisplay();
    }

    /**
     * Store the selection and start audio.
     *
     * @param aConnectPlayback
     *            whether playback is selected
     * @param aConnectCapture
     *            whether capture is selected when the target has no HDMI audio
     * @return result of starting audio
     */
    public final boolean configure(boolean aConnectPlayback, boolean aConnectCapture) {
        // Both flags are set before startAudio, so the overrides below return the new values if it
        // consults them.
        this.connectPlayback = aConnectPlayback;
        this.connectCapture = aConnectCapture;
        return startAudio();
    }

    @Override
    protected final boolean isPlaybackSelected() {
        return connectPlayback;
    }

    @Override
    protected final boolean isCaptureSelected() {
        // only request microphone if hdmi audio is not supported
        return connectCapture && !deviceController.isHdmiAudio();
    }

    @Override
    protected final nn.pp.audiocore.AudioFormat selectedPlaybackFormat() {
        // If the target's HDMI format cannot be parsed, a warning is logged and the configured
        // playback format is used instead.
        if (deviceController.isHdmiAudio()) {
            try {
                return nn.pp.audiocore.AudioFormat.parse(deviceController.getHdmiAudioFormat());
            } catch (Exception e) {
                logger.log(Level.WARNING, "Could not parse HDMI audio format");
            }
        }

        // Also used when the target has no HDMI audio.
        return config.getPlaybackFormat();
    }

    @Override
    protected final nn.pp.audiocore.AudioFormat selectedCaptureFormat() {
        return config.getCaptureFormat();
    }

    @Override
    protected final void applySelection() {
        // no-op for HDMI audio
    }
}
