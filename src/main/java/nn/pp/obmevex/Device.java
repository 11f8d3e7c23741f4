package nn.pp.obmevex;

/**
 * A user connected to the device's port.
 */
public interface Device {
    public String getName();

    public String getAddress();
}
