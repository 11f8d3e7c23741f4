package obmevex.impl.rfb.V01_26;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * Keyboard layout of the client: u8 22, s32 layout.
 */
public final class CursorWriter extends Message {
  public static final int TYPE = 22;

  public final void write(CountingDataOutputStream out, int layout) {
    write(TYPE);
    writeInt(layout);
    out.writeWith(this);
  }
}
