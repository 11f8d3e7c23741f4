package obmevex.impl.rfb.V01_27;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;
import nn.pp.obmevex.DeviceImpl;

/**
 * A user of the port: utf name, utf address.
 */
public final class RectHeaderReader {
  public DeviceImpl value;

  public final void read(CountingDataInputStream in, boolean flag, int first, int second, int third, int bits, int max)
      throws IOException {
    value = new DeviceImpl(in.readUtf(), in.readUtf());
  }
}
