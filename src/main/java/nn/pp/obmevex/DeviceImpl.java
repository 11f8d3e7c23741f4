/*
 * Immutable pair of a user's name and address. The copy constructor reads both through any Device,
 * so the copy no longer depends on that object.
 */
package nn.pp.obmevex;

public class DeviceImpl implements Device {
    private final String name;
    private final String address;

    public DeviceImpl(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public DeviceImpl(Device device) {
        this(device.getName(), device.getAddress());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAddress() {
        return address;
    }
}
