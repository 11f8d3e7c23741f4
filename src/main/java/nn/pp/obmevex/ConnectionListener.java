package nn.pp.obmevex;

import java.util.EventListener;
import java.util.List;

/**
 * Virtual-media state of a session (CoreDispatcher). Masks: 2 ISO mounts, 4 USB slot
 * configuration and USB profiles.
 */
public interface ConnectionListener extends EventListener {
    default void setIsoMounts(List<? extends IsoMount> mounts) {
    }

    default void setIsoMount(IsoMount mount) {
    }

    default void setUsbSlots(EventSink slots) {
    }

    default void setUsbProfiles(Settings profiles) {
    }
}
