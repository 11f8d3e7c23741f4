package nn.pp.obmevex;

/**
 * A region of the screen update the device reports, with the filters it offers for the video.
 */
public class FilterConfig {
    /**
     * One video filter of the device, by name, with its current value.
     */
    public static final class Filter {
        private final String name;
        private final int value;

        public Filter(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }
    }
}
