package obmevex.impl.rfb.V01_31;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * Power control of the target: u8 25, u8 action.
 */
public final class PowerWriter extends Message {
  public static final int TYPE = 25;

  public final void write(CountingDataOutputStream out, int action) {
    write(TYPE);
    write(action);
    out.writeWith(this);
  }
}
