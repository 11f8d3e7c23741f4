package obmevex.impl.rfb.V01_27;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;
import nn.pp.obmevex.MonitorInfo;

/**
 * One monitor: utf name, s16 x, s16 y, u16 width, u16 height.
 */
public final class MonitorReader {
  public MonitorInfo value;

  public final void read(CountingDataInputStream in, boolean flag) throws IOException {
    value = new MonitorInfo(in.readUtf(), in.readShort(), in.readShort(), in.readUnsignedShort(), in.readUnsignedShort());
  }
}
