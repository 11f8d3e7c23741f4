package nn.pp.obmevex;

/**
 * Result of a device request: a negative code is a failure, described by the message.
 */
public class ConsoleStatus {
    private final int code;
    private final String message;

    public ConsoleStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
