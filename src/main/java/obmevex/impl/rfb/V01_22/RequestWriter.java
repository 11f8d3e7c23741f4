package obmevex.impl.rfb.V01_22;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * Asks the device to send its current settings again: u8 18.
 */
public final class RequestWriter {
  public static final int TYPE = 18;

  public final void write(CountingDataOutputStream out) {
    Message m = new Message();
    m.write(TYPE);
    out.writeWith(m);
  }
}
