package obmevex.impl.rfb.V01_22;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;

/**
 * Colour map, not used with a true-colour format and skipped: pad, u16 first, u16 count, count times 3 u16.
 */
public final class SetColourMapHandler {

  public final void read(CountingDataInputStream in, boolean flag) throws IOException {
    in.readUnsignedByte();
    in.readUnsignedShort();
    in.readFully(new byte[6 * in.readUnsignedShort()]);
  }
}
