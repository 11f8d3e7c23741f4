package nn.pp.obmevex;

/**
 * The ISO mount entry the session keeps; changes are sent back to the device.
 */
public class BufferedRenderer extends IsoMount {
    public BufferedRenderer(IsoMount monitor) {
        super(monitor);
    }
}
