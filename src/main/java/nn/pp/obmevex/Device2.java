package nn.pp.obmevex;

public class Device2 implements Device {
    private final String name;
    private final String address;

    public Device2(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public Device2(Device device) {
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
