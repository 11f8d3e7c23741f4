/*
 * Sends login properties as type 9 with a count and name-value string pairs; setProperties must be
 * called before write, which builds a fresh Message on each call.
 */
package obmevex.impl.rfb.V01_29;

import java.util.Map;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * Login properties: u8 9, u16 count, count times (utf name, utf value).
 */
public final class ClipboardWriter {
  public static final int TYPE = 9;
  private Map<?, ?> properties;

  public final void setProperties(Map<?, ?> properties) {
    this.properties = properties;
  }

  public final void write(CountingDataOutputStream out) {
    Message m = new Message();
    m.write(TYPE);
    m.writeShort(properties.size());
    for (Map.Entry<?, ?> e : properties.entrySet()) {
      // Keys go through toString and values through String.valueOf, so a null value is sent as the
      // text null.
      m.writeUtf(e.getKey().toString());
      m.writeUtf(String.valueOf(e.getValue()));
    }
    out.writeWith(m);
  }
}
