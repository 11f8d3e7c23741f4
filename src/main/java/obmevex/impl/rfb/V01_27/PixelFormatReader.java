package obmevex.impl.rfb.V01_27;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;

/**
 * Capabilities of the device: s32 flags, s32 value, s32 mask.
 */
public final class PixelFormatReader {
  public int flags;
  public int value;
  public int mask;

  public final void read(CountingDataInputStream in, boolean flag) throws IOException {
    flags = in.readInt();
    value = in.readInt();
    mask = in.readInt();
  }
}
