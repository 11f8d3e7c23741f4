package obmevex.impl.rfb;

import nn.pp.text.ErrorInfo;

/**
 * An event or error of the protocol, for the session's listeners: kind 0 event, 1 error.
 */
public final class ProtocolEvent extends ErrorInfo {
  public ProtocolEvent(int kind, int code) {
    super(kind, code);
  }

  public ProtocolEvent(int kind, int code, boolean fatal, String message) {
    super(kind, code, fatal, message);
  }
}
