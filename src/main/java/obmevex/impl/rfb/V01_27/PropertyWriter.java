/*
 * Encodes one named property as type 20 followed by the name and value strings, then hands the
 * whole message to the output stream.
 */
package obmevex.impl.rfb.V01_27;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * Named property: u8 20, utf name, utf value.
 */
public final class PropertyWriter extends Message {
  public static final int TYPE = 20;

  public final void write(CountingDataOutputStream out, String name, String value) {
    write(TYPE);
    writeUtf(name);
    writeUtf(value);
    // The message built by the writes above goes to the stream only here, after all its fields are
    // in place.
    out.writeWith(this);
  }
}
