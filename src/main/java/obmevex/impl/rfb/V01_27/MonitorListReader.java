/*
 * Reads a count-prefixed list of monitors, handing each entry to one reused MonitorReader and
 * collecting the MonitorInfo it builds.
 */
package obmevex.impl.rfb.V01_27;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;
import java.util.ArrayList;
import java.util.List;
import nn.pp.obmevex.MonitorInfo;

/**
 * The target's monitors: u16 count, then each as MonitorReader reads it.
 */
public final class MonitorListReader {
  public List<MonitorInfo> value;
  private final MonitorReader monitorReader = new MonitorReader();

  public final void read(CountingDataInputStream in, boolean flag) throws IOException {
    int n = in.readUnsignedShort();
    value = new ArrayList<MonitorInfo>(n);
    for (int i = 0; i < n; i++) {
      // The reused reader replaces its value on every read, so each result is added right after
      // its read, before the next entry overwrites it.
      monitorReader.read(in, flag);
      value.add(monitorReader.value);
    }
  }
}
