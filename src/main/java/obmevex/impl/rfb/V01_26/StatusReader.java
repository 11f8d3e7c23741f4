package obmevex.impl.rfb.V01_26;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;
import nn.pp.obmevex.ConsoleStatus;

/**
 * Device event or error: s32 code (negative: error), utf message.
 */
public final class StatusReader {
  private ConsoleStatus result;

  public final void read(CountingDataInputStream in, boolean flag) throws IOException {
    result = new ConsoleStatus(in.readInt(), in.readUtf());
  }

  public final ConsoleStatus getResult() {
    return result;
  }
}
