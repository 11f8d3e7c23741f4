package nn.pp.obmevex;

/**
 * A failure of the remote console or of the device; the error code is the device's, or -1 where
 * there is none.
 */
public class ConsoleException extends Exception {
    private final int errorCode;

    public ConsoleException() {
        this.errorCode = -1;
    }

    public ConsoleException(String message) {
        super(message);
        this.errorCode = -1;
    }

    public ConsoleException(Throwable cause) {
        super(cause);
        this.errorCode = -1;
    }

    public ConsoleException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = -1;
    }

    public ConsoleException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public final int getErrorCode() {
        return errorCode;
    }
}
