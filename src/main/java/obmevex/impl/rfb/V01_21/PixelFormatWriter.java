/*
 * Builds a SetPixelFormat message in a fresh Message buffer and hands it to the stream in a single
 * writeWith call. The message is the type byte, three pad bytes, then the pixel format fields in
 * wire order, with each boolean sent as 1 or 0.
 */
package obmevex.impl.rfb.V01_21;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;
import obmevex.impl.rfb.PixelFormat;

/**
 * RFB SetPixelFormat: u8 0, pad 3, the 16-byte pixel format.
 */
public final class PixelFormatWriter {
  public final void send(CountingDataOutputStream out, PixelFormat pf) {
    Message m = new Message();
    m.write(0);
    m.write(new byte[3]);
    m.write(pf.bitsPerPixel);
    m.write(pf.depth);
    m.write(pf.bigEndian ? 1 : 0);
    m.write(pf.trueColour ? 1 : 0);
    m.writeShort(pf.redMax);
    m.writeShort(pf.greenMax);
    m.writeShort(pf.blueMax);
    m.write(pf.redShift);
    m.write(pf.greenShift);
    m.write(pf.blueShift);
    // Thirteen field bytes plus these three pad bytes make up the 16-byte format block.
    m.write(new byte[3]);
    out.writeWith(m);
  }
}
