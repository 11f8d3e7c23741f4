/*
 * Sends a keep-alive as type 23 followed by a signed 32-bit value, then passes the message to the
 * stream.
 */
package obmevex.impl.rfb.V01_31;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * Keep-alive: u8 23, s32 value.
 */
public final class PingWriter extends Message {
  public static final int TYPE = 23;

  public final void write(CountingDataOutputStream out, int param) {
    write(TYPE);
    writeInt(param);
    out.writeWith(this);
  }
}
