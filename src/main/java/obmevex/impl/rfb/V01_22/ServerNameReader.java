/*
 * Reads the device's name as one utf string and keeps it in the public value field until the next
 * read replaces it.
 */
package obmevex.impl.rfb.V01_22;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;

/**
 * The device's name: utf.
 */
public final class ServerNameReader {
  public String value;

  public final void read(CountingDataInputStream in, boolean flag) throws IOException {
    value = in.readUtf();
  }
}
