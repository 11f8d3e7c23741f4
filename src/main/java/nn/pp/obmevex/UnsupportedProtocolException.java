package nn.pp.obmevex;

/**
 * The server speaks a protocol this client does not know.
 */
public class UnsupportedProtocolException extends ConsoleException {
    public UnsupportedProtocolException(String message) {
        super(message);
    }
}
