package obmevex.impl.rfb.V01_31;

import java.io.IOException;
import nn.pp.loader.CountingDataInputStream;
import java.util.ArrayList;
import java.util.List;
import nn.pp.obmevex.IsoMount;

/**
 * Virtual-media mounts of the device: u16 count, count times (u8 slot, utf label, utf path, u8 state).
 */
public final class UserListReader {
  public List<IsoMount> mounts;

  public final void read(CountingDataInputStream in, boolean flag) throws IOException {
    int n = in.readUnsignedShort();
    mounts = new ArrayList<IsoMount>(n);
    for (int i = 0; i < n; i++) {
      mounts.add(new IsoMount(in.readUnsignedByte(), in.readUtf(), in.readUtf(), in.readUnsignedByte()));
    }
  }
}
