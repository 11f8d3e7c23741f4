/*
 * A handler used only to agree on a protocol version. It sends the authentication message, reads
 * the server's version, stores it in majorVersion and minorVersion, and writes that same version
 * back. It reports itself as not chunked, not encrypted, not reversed and needing no
 * authentication, and handleStep always throws.
 */
package obmevex.impl.rfb;

import nn.pp.obmevex.impl.rfb.handshake.AuthHandshake;
import nn.pp.obmevex.impl.rfb.handshake.VersionHandshake;

/**
 * Negotiate the protocol versions with this server.
 */
public class RfbVersionNegotiator extends RfbHandler {
  @Override
  protected final boolean isChunked() {
    return false;
  }

  @Override
  protected final int getMajorVersion() {
    return 0;
  }

  @Override
  protected final int getMinorVersion() {
    return 0;
  }

  @Override
  protected final void initHandlers() {
    // performNegotiation uses both of these objects, so this must run before it does; otherwise
    // the fields are still null.
    authHandshake = new AuthHandshake();
    versionHandshake = new VersionHandshake();
  }

  @Override
  protected final void handleStep(int step) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean isEncrypted() {
    return false;
  }

  @Override
  protected final boolean isAuthRequired() {
    return false;
  }

  @Override
  protected final boolean isReversed() {
    return false;
  }

  @Override
  protected final void performNegotiation() {
    // The order is fixed: authentication goes out first, then the server version is read, and that
    // version is echoed unchanged.
    authHandshake.sendAuth(output);
    versionHandshake.readVersion(input);
    this.majorVersion = versionHandshake.majorVersion;
    this.minorVersion = versionHandshake.minorVersion;
    versionHandshake.writeVersion(output, majorVersion, minorVersion);
  }

  private AuthHandshake authHandshake;
  private VersionHandshake versionHandshake;
}
