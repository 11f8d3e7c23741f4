package obmevex.impl.rfb.V01_22;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * Encoding the client asks for: u8 2, s32 encoding word.
 */
public final class FieldWriter extends Message {
  public static final int TYPE = 2;

  public final void write(CountingDataOutputStream out, int encoding) {
    write(TYPE);
    writeInt(encoding);
    out.writeWith(this);
  }
}
