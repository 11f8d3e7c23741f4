package obmevex.impl.rfb.V01_22;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * Framebuffer update request: u8 3, u8 incremental, u16 x, y, width, height.
 */
public final class UpdateWriter extends Message {
  public static final int TYPE = 3;

  public final void write(CountingDataOutputStream out, boolean incremental, int x, int y, int width, int height) {
    write(TYPE);
    write(incremental ? 1 : 0);
    writeShort(x);
    writeShort(y);
    writeShort(width);
    writeShort(height);
    out.writeWith(this);
  }
}
