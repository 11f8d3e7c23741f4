package nn.pp.obmevex;

import java.util.EventListener;
import java.util.List;

/**
 * Virtual-media state of a session (CoreDispatcher). Masks: 2 ISO mounts, 4 USB slot
 * configuration and USB profiles.
 */
public interface ConnectionListener extends EventListener {
    default void setRenderers(List<? extends Monitor2> mounts) {
    }

    default void setRenderer(Monitor2 mount) {
    }

    default void setDirectRenderer(EventSink slots) {
    }

    default void setStaticRenderer(Settings profiles) {
    }
}
