/*
 * Reads a count-prefixed list of name and value string pairs into a new list on each call.
 */
package obmevex.impl.rfb.V01_22;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;
import java.util.ArrayList;
import java.util.List;
import remote.obmevex.impl.ImmutablePair;

/**
 * Named options: u16 count, count times (utf name, utf value).
 */
public final class TextListReader {
  public List<ImmutablePair<String, String>> value;

  public final void read(CountingDataInputStream in, boolean flag) throws IOException {
    int n = in.readUnsignedShort();
    // The list is sized to the count up front; a count of 0 yields an empty list, not null.
    value = new ArrayList<ImmutablePair<String, String>>(n);
    for (int i = 0; i < n; i++) {
      // Java evaluates arguments left to right, so the first utf read becomes the name and the
      // second the value.
      value.add(new ImmutablePair<String, String>(in.readUtf(), in.readUtf()));
    }
  }
}
