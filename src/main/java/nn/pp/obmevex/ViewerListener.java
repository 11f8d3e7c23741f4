package nn.pp.obmevex;

import java.util.EventListener;

/**
 * Audio state of a session (ProfileDispatcher): playback and capture connections, and the HDMI
 * audio of the port with its format.
 */
public interface ViewerListener extends EventListener {

    /**
     * Whether an audio direction is connected, and in which format.
     */
    public static final class ViewerState {
        private final boolean connected;
        private final String formatName;

        public ViewerState(boolean connected, String formatName) {
            this.connected = connected;
            this.formatName = formatName;
        }

        public boolean isConnected() {
            return connected;
        }

        public String getFormatName() {
            return formatName;
        }
    }

    default void setStates(ViewerState playback, ViewerState capture) {
    }

    default void setHdmiAudio(boolean hdmiAudio) {
    }

    default void setHdmiAudioFormat(String hdmiAudioFormat) {
    }
}
