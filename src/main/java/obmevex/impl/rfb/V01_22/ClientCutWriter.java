/*
 * Writes the client's pixel format as one message, using this object itself as the buffer: type 0,
 * three pad bytes, then the format fields, each boolean as 1 or 0.
 */
package obmevex.impl.rfb.V01_22;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;
import obmevex.impl.rfb.PixelFormat;

/**
 * Client pixel format: u8 0, pad 3, the 16-byte pixel format (as RFB).
 */
public final class ClientCutWriter extends Message {
  public static final int TYPE = 0;

  public final void write(CountingDataOutputStream out, PixelFormat pf) {
    write(TYPE);
    write(new byte[3]);
    write(pf.bitsPerPixel);
    write(pf.depth);
    write(pf.bigEndian ? 1 : 0);
    write(pf.trueColour ? 1 : 0);
    writeShort(pf.redMax);
    writeShort(pf.greenMax);
    writeShort(pf.blueMax);
    write(pf.redShift);
    write(pf.greenShift);
    write(pf.blueShift);
    // The closing pad brings the format block to its 16 bytes, matching the layout EncodingReader
    // parses.
    write(new byte[3]);
    out.writeWith(this);
  }
}
