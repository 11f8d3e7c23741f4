/*
 * Works in both directions: read keeps one unsigned byte (0 to 255) from the input in value, while
 * write appends type 13 and the factor to this object's own buffer and sends it.
 */
package obmevex.impl.rfb.V01_22;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;
import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * Reads a u8; writes the scale factor: u8 13, u8 factor.
 */
public final class ByteReader extends Message {
  public static final int TYPE = 13;
  public int value;

  public final void read(CountingDataInputStream in, boolean flag) throws IOException {
    value = in.readUnsignedByte();
  }

  public final void write(CountingDataOutputStream out, int param) {
    write(TYPE);
    write(param);
    out.writeWith(this);
  }
}
