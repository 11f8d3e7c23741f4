package nn.pp.obmevex;

/**
 * State of the external device (LED or relay) of the port: off, on, or blinking with an interval
 * in half seconds.
 */
public interface ColorMode {

    public enum ColorModeType {
        OFF, ON, BLINK
    }

    public boolean isEnabled();

    public void setEnabled(boolean enabled);

    public ColorModeType getType();

    public void setType(ColorModeType type);

    public int getInterval();

    public void setInterval(int interval);
}
