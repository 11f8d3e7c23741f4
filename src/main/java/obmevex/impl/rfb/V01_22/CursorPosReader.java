package obmevex.impl.rfb.V01_22;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;

/**
 * Target pointer position: u16 x, u16 y.
 */
public final class CursorPosReader {
  public int x;
  public int y;

  public final void read(CountingDataInputStream in, boolean flag) throws IOException {
    x = in.readUnsignedShort();
    y = in.readUnsignedShort();
  }
}
