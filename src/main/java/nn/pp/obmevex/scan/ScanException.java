package nn.pp.obmevex.scan;

/**
 * The scan core could not be created or failed.
 */
public class ScanException extends Exception {
    /** The device's error code, or -1 where there is none. */
    private final int errorCode;

    public ScanException(Throwable cause) {
        super(cause);
        this.errorCode = -1;
    }

    public ScanException(String message) {
        super(message);
        this.errorCode = -1;
    }

    public ScanException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public final int getErrorCode() {
        return errorCode;
    }
}
