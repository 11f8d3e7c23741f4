package obmevex.impl.rfb.V01_30;

import java.io.IOException;
import obmevex.impl.rfb.DataChannel;

/**
 * Rectangle header of a multi-monitor frame update: u16 x, y, width, height, s32 encoding.
 */
public final class CursorInitReader {
  public int x;
  public int y;
  public int width;
  public int height;
  public int encoding;

  public final void read(DataChannel in) throws IOException {
    x = in.readUInt16();
    y = in.readUInt16();
    width = in.readUInt16();
    height = in.readUInt16();
    encoding = in.readInt32();
  }
}
