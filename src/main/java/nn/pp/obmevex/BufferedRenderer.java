package nn.pp.obmevex;

/**
 * The ISO mount entry the session keeps; changes are sent back to the device.
 */
public class BufferedRenderer extends Monitor2 {
    public BufferedRenderer(Monitor2 monitor) {
        super(monitor);
    }
}
