/*
 * Sends a FramebufferUpdateRequest as one buffered message: the type byte, the incremental flag as
 * 1 or 0, then the region as four 16-bit values.
 */
package obmevex.impl.rfb.V01_21;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * RFB FramebufferUpdateRequest: u8 3, u8 incremental, u16 x, y, width, height.
 */
public final class UpdateRequestWriter {
  public final void send(CountingDataOutputStream out, int x, int y, int width, int height, boolean incremental) {
    Message m = new Message();
    m.write(3);
    m.write(incremental ? 1 : 0);
    m.writeShort(x);
    m.writeShort(y);
    m.writeShort(width);
    m.writeShort(height);
    out.writeWith(m);
  }
}
