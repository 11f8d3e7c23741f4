package obmevex.impl.rfb.V01_31;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;
import obmevex.impl.rfb.RawImageDecoder;

/**
 * Screenshot: u8 format (0 RGB24, 1 YCbCr 4:2:0), u16 width, u16 height, u32 length, data.
 */
public final class SessionReader {
  public RawImageDecoder value;

  public final void read(CountingDataInputStream in, boolean flag) throws IOException {
    int format = in.readUnsignedByte();
    int width = in.readUnsignedShort();
    int height = in.readUnsignedShort();
    byte[] data = new byte[in.readInt()];
    in.readFully(data);
    value = new RawImageDecoder(format, width, height, data);
  }
}
