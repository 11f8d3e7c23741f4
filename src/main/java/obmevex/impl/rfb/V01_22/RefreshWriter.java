/*
 * Sends the cursor scale as a two-byte message, type 16 then the scale byte, using this object as
 * the buffer.
 */
package obmevex.impl.rfb.V01_22;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * Cursor scale: u8 16, u8 scale.
 */
public final class RefreshWriter extends Message {
  public static final int TYPE = 16;

  public final void write(CountingDataOutputStream out, int scale) {
    write(TYPE);
    write(scale);
    out.writeWith(this);
  }
}
