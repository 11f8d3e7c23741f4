package obmevex.impl.rfb.V01_21;

import nn.pp.loader.CountingDataOutputStream;

/**
 * RFB SetEncodings: u8 2, pad, u16 count, count times s32 encoding.
 */
public final class EncodingsWriter {
  public final void send(CountingDataOutputStream out, int[] encodings) {
    out.write(2);
    out.write(0);
    out.writeShortBE(encodings.length);
    for (int e : encodings) {
      out.writeInt((long) e);
    }
    out.flush();
  }
}
