/*
 * Sends the one-byte end-of-session message, type 24, built in a fresh Message on each write call.
 */
package obmevex.impl.rfb.V01_31;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * The client ends the session: u8 24.
 */
public final class CloseWriter {
  public static final int TYPE = 24;

  public final void write(CountingDataOutputStream out) {
    Message m = new Message();
    m.write(TYPE);
    out.writeWith(m);
  }
}
