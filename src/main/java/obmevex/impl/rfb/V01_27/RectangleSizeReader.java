/*
 * Reads a new desktop size as two unsigned 16-bit values, width first, so each lies between 0 and
 * 65535.
 */
package obmevex.impl.rfb.V01_27;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;

/**
 * New desktop size: u16 width, u16 height.
 */
public final class RectangleSizeReader {
  public int width;
  public int height;

  public final void read(CountingDataInputStream in, boolean flag) throws IOException {
    width = in.readUnsignedShort();
    height = in.readUnsignedShort();
  }
}
