package nn.pp.obmevex;

import java.util.EventListener;

/**
 * Sound and external device state of a session (VersionDispatcher).
 */
public interface ConsoleEventListener extends EventListener {
    default void setSoundEnabled(boolean soundEnabled) {
    }

    default void stateChanged(ColorMode colorMode) {
    }
}
