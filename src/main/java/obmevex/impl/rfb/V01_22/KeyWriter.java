package obmevex.impl.rfb.V01_22;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * Key event: u8 4, s32 key code with bit 31 set for a release.
 */
public final class KeyWriter extends Message {
  public static final int TYPE = 4;

  public final void write(CountingDataOutputStream out, int key) {
    write(TYPE);
    writeInt(key);
    out.writeWith(this);
  }
}
