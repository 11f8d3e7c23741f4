package nn.pp.obmevex;

/**
 * A virtual-media mount of the device (e.g. an ISO image the device mounts itself): its slot,
 * label, image path and state (0 unmounted, 1 mounted).
 */
public class IsoMount {
    private final int slot;
    private final String label;
    private final String path;
    private int state;

    public IsoMount(int slot, String label, String path, int state) {
        this.slot = slot;
        this.label = label;
        this.path = path;
        this.state = state;
    }

    public IsoMount(IsoMount m) {
        this(m.slot, m.label, m.path, m.state);
    }

    public int getSlot() {
        return slot;
    }

    public String getLabel() {
        return label;
    }

    public String getPath() {
        return path;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
