package obmevex.impl.rfb.V01_22;

/**
 * Security type of the device; the login needs none.
 */
public final class SecurityReader {
}
