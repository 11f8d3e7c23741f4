package nn.pp.obmevex.scan;

/**
 * The scan core could not be created or failed.
 */
public class ScanException extends Exception {
    public ScanException(Throwable cause) {
        super(cause);
    }
}
