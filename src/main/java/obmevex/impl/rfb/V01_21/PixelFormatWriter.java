package obmevex.impl.rfb.V01_21;

import nn.pp.loader.CountingDataOutputStream;
import obmevex.impl.rfb.PixelFormat;

/**
 * RFB SetPixelFormat: u8 0, pad 3, the 16-byte pixel format.
 */
public final class PixelFormatWriter {
  public final void send(CountingDataOutputStream out, PixelFormat pf) {
    out.write(0);
    out.write(new byte[3]);
    out.write(pf.bitsPerPixel);
    out.write(pf.depth);
    out.write(pf.bigEndian ? 1 : 0);
    out.write(pf.trueColour ? 1 : 0);
    out.writeShortBE(pf.redMax);
    out.writeShortBE(pf.greenMax);
    out.writeShortBE(pf.blueMax);
    out.write(pf.redShift);
    out.write(pf.greenShift);
    out.write(pf.blueShift);
    out.write(new byte[3]);
    out.flush();
  }
}
