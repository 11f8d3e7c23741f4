package obmevex.impl.rfb.V01_22;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;

/**
 * A record this client does not use: u16 length, data.
 */
public final class EventSkipper {
  public static void read(CountingDataInputStream in, boolean flag) throws IOException {
    in.readFully(new byte[in.readUnsignedShort()]);
  }
}
