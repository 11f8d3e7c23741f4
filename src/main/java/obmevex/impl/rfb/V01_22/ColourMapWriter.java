package obmevex.impl.rfb.V01_22;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * Pointer event: u8 5, u8 button mask, u16 x, u16 y (coords holds x, y, mask).
 */
public final class ColourMapWriter extends Message {
  public static final int TYPE = 5;

  public final void write(CountingDataOutputStream out, int[] coords) {
    write(TYPE);
    write(coords[2]);
    writeShort(coords[0]);
    writeShort(coords[1]);
    out.writeWith(this);
  }
}
