package obmevex.impl.rfb.V01_22;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * Visible region of the target screen: u8 14, u16 x, y, width, height, u8 flag.
 */
public final class RectWriter extends Message {
  public static final int TYPE = 14;

  public final void write(CountingDataOutputStream out, int x, int y, int width, int height, boolean flag) {
    write(TYPE);
    writeShort(x);
    writeShort(y);
    writeShort(width);
    writeShort(height);
    write(flag ? 1 : 0);
    out.writeWith(this);
  }
}
