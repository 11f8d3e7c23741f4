package obmevex.impl.rfb.V01_22;

import java.util.logging.Logger;
import obmevex.impl.rfb.RfbHandler;

/**
 * The region and mode of the updates the device asked for, and the request for them.
 */
public final class FramebufferUpdater {
  private final RfbHandler handler;
  private final Logger logger;
  private boolean incremental = true;
  private int x, y, width, height;

  public FramebufferUpdater(RfbHandler handler, Logger logger) {
    this.handler = handler;
    this.logger = logger;
  }

  /** Mode 0 asks for full updates, any other for incremental ones. */
  public final void update(int mode, int x, int y, int width, int height) {
    update(mode);
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public final void update(int mode) {
    this.incremental = mode != 0;
  }

  public final void sendUpdate() {
    this.handler.requestRegion(this.x, this.y, this.width, this.height, this.incremental);
  }
}
