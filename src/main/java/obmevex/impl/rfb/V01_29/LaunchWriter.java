package obmevex.impl.rfb.V01_29;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * Multi-monitor association id of the login: u8 11, utf id.
 */
public final class LaunchWriter extends Message {
  public static final int TYPE = 11;

  public final void write(CountingDataOutputStream out, String id) {
    write(TYPE);
    writeUtf(id);
    out.writeWith(this);
  }
}
