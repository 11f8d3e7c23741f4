/*
 * Keeps the port's USB profile list and the id of the active one; both lookups scan the list in
 * order and return the first match, or null when nothing matches.
 */
package nn.pp.obmevex;

import java.util.Collection;
import java.util.List;

/**
 * The USB profiles of the port and which one is active.
 */
public class Settings {
    private final List<UsbProfile> profiles;
    private final int activeId;

    public Settings(List<UsbProfile> profiles, int activeId) {
        this.profiles = profiles;
        this.activeId = activeId;
    }

    public Collection<UsbProfile> getProfiles() {
        return profiles;
    }

    public UsbProfile getActiveProfile() {
        for (UsbProfile p : profiles) {
            if (p.getId() == activeId) {
                return p;
            }
        }
        return null;
    }

    /**
     * If several profiles are marked preferred, the earliest in the list wins.
     */
    public UsbProfile getPreferredProfile() {
        for (UsbProfile p : profiles) {
            if (p.isPreferred()) {
                return p;
            }
        }
        return null;
    }
}
