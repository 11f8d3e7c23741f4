package obmevex.impl.rfb.V01_22;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * Size the client shows the screen at: u8 17, u16 width, u16 height.
 */
public final class ScaleWriter extends Message {
  public static final int TYPE = 17;

  public final void write(CountingDataOutputStream out, int width, int height) {
    write(TYPE);
    writeShort(width);
    writeShort(height);
    out.writeWith(this);
  }
}
