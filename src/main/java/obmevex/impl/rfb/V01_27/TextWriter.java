package obmevex.impl.rfb.V01_27;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * Session id of the login: u8 10, utf id (empty for none).
 */
public final class TextWriter extends Message {
  public static final int TYPE = 10;

  public final void write(CountingDataOutputStream out, String session) {
    write(TYPE);
    writeUtf(session != null ? session : "");
    out.writeWith(this);
  }
}
