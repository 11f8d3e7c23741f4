package obmevex.impl.rfb.V01_22;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * Clipboard text for the target: u8 6, utf text.
 */
public final class KeyEventWriter extends Message {
  public static final int TYPE = 6;

  public final void write(CountingDataOutputStream out, String text) {
    write(TYPE);
    writeUtf(text);
    out.writeWith(this);
  }
}
