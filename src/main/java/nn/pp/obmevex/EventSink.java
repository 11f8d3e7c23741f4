package nn.pp.obmevex;

/**
 * The device's USB slot configuration: one flag word per virtual-media slot, with the result code
 * and message of the request that produced it (a negative code is a failure, else the KVM
 * session's id for its USB channels).
 */
public class EventSink {
    private final int code;
    private final String message;
    private final int[] slotFlags;

    public EventSink(int code, String message, int[] slotFlags) {
        this.code = code;
        this.message = message;
        this.slotFlags = slotFlags;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int[] getSlotFlags() {
        return slotFlags;
    }
}
