package obmevex.impl.rfb.V01_26;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;
import nn.pp.obmevex.EventSink;

/**
 * USB slot configuration: s32 code (negative: an error, else the device's id of the KVM session,
 * which the session's USB channels log in with), utf message, u16 count, count times u32 slot
 * flags.
 */
public final class PowerReader {
  private EventSink result;

  public final void read(CountingDataInputStream in, boolean flag) throws IOException {
    int code = in.readInt();
    String message = in.readUtf();
    int[] flags = new int[in.readUnsignedShort()];
    for (int i = 0; i < flags.length; i++) {
      flags[i] = in.readInt();
    }
    result = new EventSink(code, message, flags);
  }

  public final EventSink getResult() {
    return result;
  }
}
