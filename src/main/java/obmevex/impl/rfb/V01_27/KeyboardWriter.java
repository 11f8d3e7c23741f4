package obmevex.impl.rfb.V01_27;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;
import nn.pp.obmevex.MonitorInfo;
import nn.pp.obmevex.MonitorLayout;

/**
 * Monitor layout: u8 19, u16 count, count times (utf name, s16 x, s16 y, u16 width, u16 height).
 */
public final class KeyboardWriter extends Message {
  public static final int TYPE = 19;

  public final void write(CountingDataOutputStream out, MonitorLayout layout) {
    write(TYPE);
    writeShort(layout.getMonitors().size());
    for (MonitorInfo m : layout.getMonitors()) {
      writeUtf(m.getName());
      writeShort(m.getX());
      writeShort(m.getY());
      writeShort(m.getWidth());
      writeShort(m.getHeight());
    }
    out.writeWith(this);
  }
}
