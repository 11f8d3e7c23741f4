package obmevex.impl.rfb.V01_27;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;

/**
 * Text the target put on its clipboard: utf.
 */
public final class StringReader {
  public String value;

  public final void read(CountingDataInputStream in, boolean flag) throws IOException {
    value = in.readUtf();
  }
}
