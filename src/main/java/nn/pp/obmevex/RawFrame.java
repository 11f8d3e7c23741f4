package nn.pp.obmevex;

import java.awt.Dimension;

/**
 * An undecoded frame (a remote screenshot) in one of the raw colour formats.
 */
public class RawFrame {
    public enum Filter {
        RGB24, YCBCR420
    }

    public final Filter filter;
    public final Dimension size;
    public final byte[] data;

    public RawFrame(Filter filter, Dimension size, byte[] data) {
        this.filter = filter;
        this.size = size;
        this.data = data;
    }
}
