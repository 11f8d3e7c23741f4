package obmevex.impl.rfb.V01_27;

import java.io.IOException;
import obmevex.impl.rfb.DataChannel;

/**
 * Rectangle header of a frame update: u16 x, y, width, height, s32 encoding, u32 data length
 * (the fields hold them in that order).
 */
public final class ServerInitReader {
  public int x;
  public int y;
  public int width;
  public int height;
  public int encoding;
  public int dataLength;

  public final void read(DataChannel in) throws IOException {
    x = in.readUInt16();
    y = in.readUInt16();
    width = in.readUInt16();
    height = in.readUInt16();
    encoding = in.readInt32();
    dataLength = in.readInt32();
  }
}
