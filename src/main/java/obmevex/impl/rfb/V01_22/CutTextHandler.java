/*
 * Reads a single unsigned byte, 0 to 255, from the stream and keeps it in value for the caller.
 */
package obmevex.impl.rfb.V01_22;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;

/**
 * Update mode message: u8 mode.
 */
public final class CutTextHandler {
  public int value;

  public final void read(CountingDataInputStream in, boolean flag) throws IOException {
    value = in.readUnsignedByte();
  }
}
