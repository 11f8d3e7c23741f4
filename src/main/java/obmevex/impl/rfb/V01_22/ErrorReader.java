package obmevex.impl.rfb.V01_22;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;

/**
 * The text of a refused login: utf.
 */
public final class ErrorReader {
  public String value;

  public final void read(CountingDataInputStream in, boolean flag) throws IOException {
    value = in.readUtf();
  }
}
