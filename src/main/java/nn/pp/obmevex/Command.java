package nn.pp.obmevex;

import java.util.ArrayList;
import java.util.List;

/**
 * A key sequence sent to the target as one command, e.g. Ctrl+Alt+Del: the entries are pressed
 * and released in their order.
 */
public class Command {

    /**
     * One step of a command: a Java key code pressed or released, or a modifier (by its InputEvent
     * down mask) pressed or released.
     */
    public static final class Entry {
        private final boolean modifier;
        private final int keyCode;
        private final boolean pressed;

        public Entry(int javaKey, boolean pressed) {
            this.modifier = false;
            this.keyCode = javaKey;
            this.pressed = pressed;
        }

        public Entry(boolean pressed, int modifierMask) {
            this.modifier = true;
            this.keyCode = modifierMask;
            this.pressed = pressed;
        }

        public boolean isModifier() {
            return modifier;
        }

        public int getKeyCode() {
            return keyCode;
        }

        public boolean isPressed() {
            return pressed;
        }
    }

    private final List<Entry> entries;

    public Command(List<Entry> entries) {
        this.entries = new ArrayList<>(entries);
    }

    public Command(Command command) {
        this(command.entries);
    }

    public List<Entry> getEntries() {
        return entries;
    }
}
