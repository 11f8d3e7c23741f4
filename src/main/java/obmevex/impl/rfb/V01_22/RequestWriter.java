package obmevex.impl.rfb.V01_22;

import nn.pp.loader.CountingDataOutputStream;

/**
 * Asks the device to send its current settings again: u8 18.
 */
public final class RequestWriter {
  public static final int TYPE = 18;

  public final void write(CountingDataOutputStream out) {
    out.write(TYPE);
    out.flush();
  }
}
