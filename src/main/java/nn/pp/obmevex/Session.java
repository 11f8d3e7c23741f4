/*
 * Holds the analog video settings as grouped values: sliders in one array indexed by the constants
 * below, two toggles, and the video mode, compression and noise settings. Sliders and toggles are
 * the only parts that can change, through setValue and setSelected. The copy constructor therefore
 * builds new Slider and Toggle objects while sharing the other three parts, so changes to a copy
 * never reach the original.
 */
package nn.pp.obmevex;

/**
 * Snapshot of the device's analog video settings for the current video mode: the sliders
 * (clock, phase, offsets, brightness, contrast, noise filter), the auto-sense and colour
 * calibration toggles, the video mode and the compression in use.
 */
public class Session {

    /**
     * One adjustable value with its range; an unsupported value is not shown.
     */
    public static final class Slider {
        /**
         * Only value changes after construction; supported, min and max are fixed, and setValue
         * stores any int without checking it against min and max, so keeping it in range is up to
         * the caller.
         */
        private final boolean supported;
        private final int min;
        private final int max;
        private int value;

        public Slider(boolean supported, int min, int max, int value) {
            this.supported = supported;
            this.min = min;
            this.max = max;
            this.value = value;
        }

        /**
         * Package-private copy used by the Session copy constructor; it copies all four fields, so
         * the new slider's value changes independently of the source.
         */
        Slider(Slider s) {
            this(s.supported, s.min, s.max, s.value);
        }

        public boolean isSupported() {
            return supported;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    /**
     * A switch the device may lack; only selected can change after construction.
     */
    public static final class Toggle {
        private final boolean supported;
        private boolean selected;

        public Toggle(boolean supported, boolean selected) {
            this.supported = supported;
            this.selected = selected;
        }

        public boolean isSupported() {
            return supported;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * All four fields are final and have only getters, so an instance can be shared between
     * Session copies.
     */
    public static final class NoiseSettings {
        private final boolean supported;
        private final int filter;
        private final int minimum;
        private final int maximum;

        public NoiseSettings(boolean supported, int filter, int minimum, int maximum) {
            this.supported = supported;
            this.filter = filter;
            this.minimum = minimum;
            this.maximum = maximum;
        }

        public boolean isSupported() {
            return supported;
        }

        public int getFilter() {
            return filter;
        }

        public int getMinimum() {
            return minimum;
        }

        public int getMaximum() {
            return maximum;
        }
    }

    /**
     * The target's video mode; a refresh rate of 0 is unknown.
     */
    public static final class VideoMode {
        private final int width;
        private final int height;
        private final int refreshRate;

        public VideoMode(int width, int height, int refreshRate) {
            this.width = width;
            this.height = height;
            this.refreshRate = refreshRate;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /**
         * Only a positive rate counts as known: 60 gives true, while 0 or a negative rate gives
         * false.
         */
        public boolean hasRefreshRate() {
            return refreshRate > 0;
        }

        public int getRefreshRate() {
            return refreshRate;
        }
    }

    /**
     * The compression level in use; a negative level is unknown.
     */
    public static final class CompressionInfo {
        private final int compressionLevel;

        public CompressionInfo(int compressionLevel) {
            this.compressionLevel = compressionLevel;
        }

        /**
         * Zero is a valid level, so only negative levels mean unknown: 0 gives true, -1 gives
         * false.
         */
        public boolean hasCompressionLevel() {
            return compressionLevel >= 0;
        }

        public int getCompressionLevel() {
            return compressionLevel;
        }
    }

    /** Slider order of the constructor, the wire and getSliders(). */
    public static final int CLOCK = 0, PHASE = 1, HORIZONTAL_OFFSET = 2, VERTICAL_OFFSET = 3, BRIGHTNESS = 4,
            BRIGHTNESS_RED = 5, BRIGHTNESS_GREEN = 6, BRIGHTNESS_BLUE = 7, CONTRAST_RED = 8, CONTRAST_GREEN = 9,
            CONTRAST_BLUE = 10, NOISE_FILTER = 11, SLIDER_COUNT = 12;

    /**
     * Indexed by CLOCK through NOISE_FILTER; the array passed to the constructor is stored as is,
     * and getSliders returns that same array, so a change through either reaches this session.
     */
    private final Slider[] sliders;
    private final Toggle autoSenseMode;
    private final Toggle autoColorCalibration;
    private final VideoMode videoMode;
    private final CompressionInfo compressionInfo;
    private final NoiseSettings noiseSettings;

    /**
     * Each slider getter reads its constant index, so the array needs at least SLIDER_COUNT
     * entries or those getters throw ArrayIndexOutOfBoundsException.
     */
    public Session(Slider[] sliders, Toggle autoSenseMode, Toggle autoColorCalibration, VideoMode videoMode,
            CompressionInfo compressionInfo, NoiseSettings noiseSettings) {
        this.sliders = sliders;
        this.autoSenseMode = autoSenseMode;
        this.autoColorCalibration = autoColorCalibration;
        this.videoMode = videoMode;
        this.compressionInfo = compressionInfo;
        this.noiseSettings = noiseSettings;
    }

    public Session(Session session) {
        // The new array takes the source's length and each slider is cloned, so setValue on the
        // copy leaves the source untouched; a null slider entry or a null toggle in the source
        // throws NullPointerException here.
        this.sliders = new Slider[session.sliders.length];
        for (int i = 0; i < sliders.length; i++) {
            this.sliders[i] = new Slider(session.sliders[i]);
        }
        // Toggle has no copy constructor, so its two private fields are read directly, which
        // access within the enclosing class allows.
        this.autoSenseMode = new Toggle(session.autoSenseMode.supported, session.autoSenseMode.selected);
        this.autoColorCalibration = new Toggle(session.autoColorCalibration.supported,
                session.autoColorCalibration.selected);
        // These three parts have no setters, so sharing the same objects between copies is enough.
        this.videoMode = session.videoMode;
        this.compressionInfo = session.compressionInfo;
        this.noiseSettings = session.noiseSettings;
    }

    public Slider[] getSliders() {
        return sliders;
    }

    public Slider getClock() {
        return sliders[CLOCK];
    }

    public Slider getPhase() {
        return sliders[PHASE];
    }

    public Slider getHorizontalOffset() {
        return sliders[HORIZONTAL_OFFSET];
    }

    public Slider getVerticalOffset() {
        return sliders[VERTICAL_OFFSET];
    }

    public Slider getBrightness() {
        return sliders[BRIGHTNESS];
    }

    public Slider getBrightnessRed() {
        return sliders[BRIGHTNESS_RED];
    }

    public Slider getBrightnessGreen() {
        return sliders[BRIGHTNESS_GREEN];
    }

    public Slider getBrightnessBlue() {
        return sliders[BRIGHTNESS_BLUE];
    }

    public Slider getContrastRed() {
        return sliders[CONTRAST_RED];
    }

    public Slider getContrastGreen() {
        return sliders[CONTRAST_GREEN];
    }

    public Slider getContrastBlue() {
        return sliders[CONTRAST_BLUE];
    }

    public Slider getNoiseFilter() {
        return sliders[NOISE_FILTER];
    }

    public Toggle getAutoSenseMode() {
        return autoSenseMode;
    }

    public Toggle getAutoColorCalibration() {
        return autoColorCalibration;
    }

    public VideoMode getVideoMode() {
        return videoMode;
    }

    /**
     * Returns the same field as getVideoMode.
     */
    public VideoMode getMode() {
        return videoMode;
    }

    public CompressionInfo getCompressionInfo() {
        return compressionInfo;
    }

    public NoiseSettings getNoiseSettings() {
        return noiseSettings;
    }
}
