package obmevex.impl.rfb.V01_27;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;

/**
 * Screen of the server init: u16 width, u16 height, u32 flags (bit 3: multi-monitor).
 */
public final class ScreenReader {
  public int width;
  public int height;
  public int flags;

  public final void read(CountingDataInputStream in, boolean flag) throws IOException {
    width = in.readUnsignedShort();
    height = in.readUnsignedShort();
    flags = in.readInt();
  }
}
