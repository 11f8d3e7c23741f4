package obmevex.impl.rfb.V01_27;

import obmevex.impl.rfb.RfbHandler;

/**
 * The session a handler runs.
 */
public final class SessionHandler {
  private final RfbHandler handler;

  public SessionHandler(RfbHandler handler) {
    this.handler = handler;
  }
}
