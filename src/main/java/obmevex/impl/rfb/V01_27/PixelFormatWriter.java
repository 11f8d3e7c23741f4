package obmevex.impl.rfb.V01_27;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * Session flag: u8 15, u8 flag id, u8 on.
 */
public final class PixelFormatWriter extends Message {
  public static final int TYPE = 15;

  public final void write(CountingDataOutputStream out, int param, boolean b) {
    write(TYPE);
    write(param);
    write(b ? 1 : 0);
    out.writeWith(this);
  }
}
