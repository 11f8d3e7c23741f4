package obmevex.impl.rfb.V01_22;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;
import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * Reads a s32 (the login result); writes a video setting value: u8 12, s32 value.
 */
public final class IntReader extends Message {
  public static final int TYPE = 12;
  public int value;

  public final void read(CountingDataInputStream in, boolean flag) throws IOException {
    value = in.readInt();
  }

  public final void write(CountingDataOutputStream out, int param) {
    write(TYPE);
    writeInt(param);
    out.writeWith(this);
  }
}
