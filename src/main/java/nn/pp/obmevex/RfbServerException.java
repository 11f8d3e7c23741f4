package nn.pp.obmevex;

/**
 * The server refused the session or reported a failure.
 */
public class RfbServerException extends ConsoleException {
    public RfbServerException(String message) {
        super(message);
    }

    public RfbServerException(int errorCode, String message) {
        super(errorCode, message);
    }
}
