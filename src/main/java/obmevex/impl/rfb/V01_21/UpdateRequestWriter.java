package obmevex.impl.rfb.V01_21;

import nn.pp.loader.CountingDataOutputStream;

/**
 * RFB FramebufferUpdateRequest: u8 3, u8 incremental, u16 x, y, width, height.
 */
public final class UpdateRequestWriter {
  public final void send(CountingDataOutputStream out, int x, int y, int width, int height, boolean incremental) {
    out.write(3);
    out.write(incremental ? 1 : 0);
    out.writeShortBE(x);
    out.writeShortBE(y);
    out.writeShortBE(width);
    out.writeShortBE(height);
    out.flush();
  }
}
