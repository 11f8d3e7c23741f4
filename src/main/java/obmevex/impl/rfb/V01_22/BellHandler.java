package obmevex.impl.rfb.V01_22;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;

/**
 * Update mode of an update region message: u8 mode.
 */
public final class BellHandler {
  public int value;

  public final void read(CountingDataInputStream in, boolean flag) throws IOException {
    value = in.readUnsignedByte();
  }
}
