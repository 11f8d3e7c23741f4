package obmevex.impl.rfb.V01_21;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * RFB SetEncodings: u8 2, pad, u16 count, count times s32 encoding.
 */
public final class EncodingsWriter {
  public final void send(CountingDataOutputStream out, int[] encodings) {
    Message m = new Message();
    m.write(2);
    m.write(0);
    m.writeShort(encodings.length);
    for (int e : encodings) {
      m.writeInt(e);
    }
    out.writeWith(m);
  }
}
