package nn.pp.obmevex;

/**
 * A USB profile the device offers for the port; the preferred one is the port's default.
 */
public class UsbProfile {
    private final int id;
    private final String name;
    private final boolean preferred;

    public UsbProfile(int id, String name, boolean preferred) {
        this.id = id;
        this.name = name;
        this.preferred = preferred;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isPreferred() {
        return preferred;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UsbProfile && ((UsbProfile) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
