package nn.pp.obmevex;

import java.util.EventListener;

/**
 * View state requests of a session (NodeDispatcher).
 */
public interface ListenerSet extends EventListener {
    default void hotkeyPressed(int remoteId) {
    }

    default void setFullscreen(boolean fullscreen) {
    }
}
