package nn.pp.util;

/**
 * The target's desktop: its name and size.
 */
public final class DesktopInfo {
    private final String name;
    private final int width;
    private final int height;

    public DesktopInfo(String name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }
}
