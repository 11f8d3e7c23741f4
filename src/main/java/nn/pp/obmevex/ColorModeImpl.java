/*
 * Mutable holder of an on/off flag, a mode type and an interval. The copy constructor reads the
 * three values through any ColorMode, so a caller can change its copy without touching the
 * original.
 */
package nn.pp.obmevex;

public class ColorModeImpl implements ColorMode {
    private boolean enabled;
    private ColorModeType type;
    private int interval;

    /**
     * No check is made here: type may be null and interval may be any int.
     */
    public ColorModeImpl(boolean enabled, ColorModeType type, int interval) {
        this.enabled = enabled;
        this.type = type;
        this.interval = interval;
    }

    public ColorModeImpl(ColorMode mode) {
        this(mode.isEnabled(), mode.getType(), mode.getInterval());
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final ColorModeType getType() {
        return type;
    }

    @Override
    public final void setType(ColorModeType type) {
        this.type = type;
    }

    @Override
    public final int getInterval() {
        return interval;
    }

    @Override
    public final void setInterval(int interval) {
        this.interval = interval;
    }
}
