package obmevex.impl.rfb.V01_30;

import java.util.logging.Logger;

import obmevex.impl.rfb.V01_22.RfbCodecV01_22;
import remote.obmevex.impl.ScreenDispatcher;

/**
 * From protocol 01.30 on, devices send subframes and offer chroma subsampling.
 */
public abstract class RfbCodecV01_30 extends RfbCodecV01_22 {
  public RfbCodecV01_30(Logger logger, ScreenDispatcher screenDispatcher) {
    super(logger, screenDispatcher);
    this.useSubframing = true;
  }
}
