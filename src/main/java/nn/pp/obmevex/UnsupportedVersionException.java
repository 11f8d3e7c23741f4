package nn.pp.obmevex;

/**
 * The server speaks a protocol version this client does not support.
 */
public class UnsupportedVersionException extends ConsoleException {
    public UnsupportedVersionException(String message) {
        super(message);
    }
}
