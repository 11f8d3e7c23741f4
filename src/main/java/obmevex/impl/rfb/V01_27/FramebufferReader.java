package obmevex.impl.rfb.V01_27;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;

/**
 * Frame update header: pad, u16 rectangle count.
 */
public final class FramebufferReader {
  public int value;

  public final void read(CountingDataInputStream in, boolean flag) throws IOException {
    in.readUnsignedByte();
    value = in.readUnsignedShort();
  }
}
