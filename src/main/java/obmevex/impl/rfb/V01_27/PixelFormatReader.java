package obmevex.impl.rfb.V01_27;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;

/**
 * Capabilities of the device: s32 flags, s32 value, s32 mask.
 */
public final class PixelFormatReader {
  public int first;
  public int second;
  public int third;

  public final void read(CountingDataInputStream in, boolean flag) throws IOException {
    first = in.readInt();
    second = in.readInt();
    third = in.readInt();
  }
}
