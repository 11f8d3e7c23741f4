/*
 * Parses the 16-byte pixel format the device sends. Each field is read in wire order, and the
 * endian and true colour bytes become booleans by testing for nonzero. Three pad bytes are then
 * skipped, and the result is built through PixelFormat.obtain.
 */
package obmevex.impl.rfb.V01_22;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;
import obmevex.impl.rfb.PixelFormat;

/**
 * The device's pixel format: 16 bytes as in RFB.
 */
public final class EncodingReader {
  public PixelFormat value;

  public final void read(CountingDataInputStream in, boolean flag) throws IOException {
    int bpp = in.readUnsignedByte();
    int depth = in.readUnsignedByte();
    boolean bigEndian = in.readUnsignedByte() != 0;
    boolean trueColour = in.readUnsignedByte() != 0;
    int redMax = in.readUnsignedShort();
    int greenMax = in.readUnsignedShort();
    int blueMax = in.readUnsignedShort();
    int redShift = in.readUnsignedByte();
    int greenShift = in.readUnsignedByte();
    int blueShift = in.readUnsignedByte();
    // Consuming the pad keeps the stream aligned, so the next message starts at its type byte.
    in.readFully(new byte[3]);
    // obtain takes trueColour before bigEndian, the reverse of the order on the wire.
    value = PixelFormat.obtain(bpp, depth, trueColour, bigEndian, redMax, greenMax, blueMax, redShift, greenShift, blueShift);
  }
}
