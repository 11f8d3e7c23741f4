package obmevex.impl.rfb.V01_22;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * Device command by name with its value: u8 21, utf name, s32 value, s32 extra.
 */
public final class PointerEventWriter extends Message {
  public static final int TYPE = 21;

  public final void write(CountingDataOutputStream out, String text, int value, int extra) {
    write(TYPE);
    writeUtf(text);
    writeInt(value);
    writeInt(extra);
    out.writeWith(this);
  }
}
