package nn.pp.obmevex;

import java.util.EventListener;
import java.util.List;

import nn.pp.obmevex.DeviceController.MediaItem;

/**
 * Input and media state of a session (ViewCommands). Masks: 1 server started, 2 media items, 4
 * local input and commands.
 */
public interface ErrorListener extends EventListener {
    default void setServerStarted(boolean started) {
    }

    default void setMediaItems(List<MediaItem> items) {
    }

    default void setMediaItem(MediaItem item) {
    }

    default void setMediaEnabled(boolean enabled) {
    }

    default void setLocalInput(boolean localInput) {
    }

    default void setCommandsEnabled(boolean enabled) {
    }
}
