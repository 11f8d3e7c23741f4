package obmevex.impl.rfb.V01_27;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;
import nn.pp.util.DesktopInfo;

/**
 * Desktop of the target: u16 width, u16 height, utf name.
 */
public final class DesktopNameReader {
  public DesktopInfo value;

  public final void read(CountingDataInputStream in, boolean flag) throws IOException {
    int width = in.readUnsignedShort();
    int height = in.readUnsignedShort();
    value = new DesktopInfo(in.readUtf(), width, height);
  }
}
