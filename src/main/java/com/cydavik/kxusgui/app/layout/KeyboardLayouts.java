/*
 * Converts stored hotkeys and legacy key-sequence strings into Swing keystrokes and device
 * commands, using one default key layout loaded from the registry when the class loads. Both
 * conversions resolve Java key codes for a Korean or Japanese default locale, and for the US
 * locale otherwise. detectLayout asks the X keyboard setup for the active layout and maps its
 * prefix to a Locale. The warnOnFailure flag limits exception warnings to the first failure after
 * a successful run.
 */
package com.cydavik.kxusgui.app.layout;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

import com.cydavik.kxusgui.model.HotKey;
import com.cydavik.kxusgui.util.ProcessResult;
import com.cydavik.kxusgui.util.StringUtils;
import nn.pp.keyboard.layout.KeyLayout;
import nn.pp.keyboard.layout.KeyLayoutRegistry;
import nn.pp.obmevex.Command;
import nn.pp.obmevex.DeviceController;

/**
 *
 * Mapping to/from hotkey/keystroke mapping incl. resolution to a keyCode
 */
public final class KeyboardLayouts {
    /**
     * Shared by all methods and set once in the static block below.
     */
    private static KeyLayout keyLayout;

    static {
        // The registry must be initialized before getDefault can return a layout.
        KeyLayoutRegistry.initialize();
        keyLayout = KeyLayoutRegistry.getDefault();
    }

    /**
     * Cleared when detectLayout throws; set again after the script runs successfully.
     */
    private static boolean warnOnFailure = true;

    /**
     * Convert a HotKey into a Swing KeyStroke
     */
    public static KeyStroke toKeyStroke(HotKey hotKey) {
        // Any other default locale falls back to US, so key codes resolve against the US mapping.
        Locale loc = Locale.getDefault();
        if (!Locale.KOREA.equals(loc) && !Locale.JAPAN.equals(loc)) {
            loc = Locale.US;
        }

        int keyCode = hotKey.keyCodeFor(keyLayout, loc);
        EnumSet<HotKey.HotKeyModifier> modifiers = hotKey.getModifiers();

        // Modifier bits are OR'ed together, e.g. Ctrl+Shift gives SHIFT_DOWN_MASK |
        // CTRL_DOWN_MASK.
        int modifier = 0;
        if(modifiers.contains(HotKey.HotKeyModifier.Shift)) {
            modifier |= InputEvent.SHIFT_DOWN_MASK;
        }
        if(modifiers.contains(HotKey.HotKeyModifier.Ctrl)) {
            modifier |= InputEvent.CTRL_DOWN_MASK;
        }
        if(modifiers.contains(HotKey.HotKeyModifier.Alt)) {
            modifier |= InputEvent.ALT_DOWN_MASK;
        }
        if(modifiers.contains(HotKey.HotKeyModifier.Meta)) {
            modifier |= InputEvent.META_DOWN_MASK;
        }
        if(modifiers.contains(HotKey.HotKeyModifier.AltGr)) {
            modifier |= InputEvent.ALT_GRAPH_DOWN_MASK;
        }

        return KeyStroke.getKeyStroke(keyCode, modifier);
    }

    /**
     * Convert a key-sequence passed by the legacy format into a Command
     *
     * @param keyPresses
     *            Key sequence in the format: p,30&&r,30
     * @param controller
     *            keycode/scancode mapper for the controller
     * @return the command, or null if the sequence is shorter than 3 characters
     */
    public static Command parseKeySequence(String keyPresses, DeviceController controller, boolean usLayout) {
        // Three characters is the shortest entry: type letter, separator and one digit, e.g.
        // "p,3".
        if (keyPresses.length() < 3) {
            return null;
        }

        // "p,30&&r,30" splits into a press and a release of key 30; a non-numeric code throws
        // NumberFormatException to the caller.
        String[] keys = keyPresses.split("&&");
        Vector<Command.Entry> events = new Vector<>();
        int shiftCount = 0;

        for (int i = 0; i < keys.length; ++i) {
            char keyEvent = keys[i].charAt(0);
            int keyCode = Integer.parseInt(keys[i].substring(2));

            switch (keyEvent) {
            case 's':
                // An 's' entry adds the layout's modifier code for the key as a separate command
                // entry.
                int modifier = keyLayout.getKeyTable().getKey(keyCode).getModifierCode();
                events.add(new Command.Entry(true, modifier));
                break;
            case 'r':
            case 'p':
                boolean pressed = (keyEvent == 'p');
                int scanCode = keyLayout.getKeyTable().getKey(keyCode).getScanCode();

                Locale loc = Locale.getDefault();
                if (!Locale.KOREA.equals(loc) && !Locale.JAPAN.equals(loc)) {
                    loc = Locale.US;
                }

                char keyChar = keyLayout.getKeyChar((short) keyCode);
                int javaKey = keyLayout.getJavaKeyCode((short) keyCode, loc);

                // With usLayout set, key code 3 is forced to Java key 456 before mapping.
                if (usLayout && keyCode == 3) {
                    javaKey = 456;
                }

                // count pressed shift keys to pass the shift state to the controller
                if (javaKey == KeyEvent.VK_SHIFT) {
                    if (pressed) {
                        ++shiftCount;
                    } else {
                        --shiftCount;
                    }
                }

                // The count drops below zero if releases come before presses; only a positive
                // count sets the SHIFT_DOWN_MASK flag.
                javaKey = controller.mapKey(
                        javaKey, keyChar, scanCode, shiftCount > 0 ? InputEvent.SHIFT_DOWN_MASK : 0);
                // The entry holds the controller-mapped key, not the layout's Java key.
                events.add(new Command.Entry(javaKey, pressed));

                break;
            // Entries with other type letters are skipped.
            default:
                break;
            }
        }

        // If every entry was skipped, the command holds no events.
        return new Command(events);
    }

    /**
     * Detect a linux layout (needs setxkbmap and awk in the path).
     *
     * @return return Locale or null
     */
    public static Locale detectLayout(Logger log) {
        try {
            // awk prints the second plus-separated field of the xkb_symbols line, e.g.
            // "pc+de+inet(evdev)" gives "de".
            ProcessResult result = UiUtils.runShellScript(
                    "setxkbmap -print | awk -F+ '/xkb_symbols/ {print $2}'");
            // A non-zero exit or empty output returns null without a warning and leaves
            // warnOnFailure unchanged.
            if ((result.exitCode != 0) || StringUtils.isEmpty(result.output)) {
                return null;
            }
            warnOnFailure = true;
            String layout = result.output.trim();

            // Prefix matching lets variants such as "de(nodeadkeys)" resolve to the base locale.
            if (layout.startsWith("be")) {
                return new Locale("fr", "BE");
            } else if (layout.startsWith("dk")) {
                return new Locale("da", "DK");
            } else if (layout.startsWith("de") || layout.startsWith("at")) {
                return new Locale("de", "DE");
            } else if (layout.startsWith("ch")) {
                // simple resolution for de/fr split
                if (layout.indexOf("fr") == -1) {
                    return new Locale("de", "CH");
                }
                return new Locale("fr", "CH");
            } else if (layout.startsWith("es")) {
                return new Locale("es", "ES");
            } else if (layout.startsWith("fr")) {
                return new Locale("fr", "FR");
            } else if (layout.startsWith("gb")) {
                return new Locale("en", "GB");
            } else if (layout.startsWith("hu")) {
                return new Locale("hu", "HU");
            } else if (layout.startsWith("it")) {
                return new Locale("it", "IT");
            } else if (layout.startsWith("jp")) {
                return new Locale("ja", "JP");
            } else if (layout.startsWith("kr")) {
                return new Locale("ko", "KR");
            } else if (layout.startsWith("no")) {
                return new Locale("no", "NO");
            } else if (layout.startsWith("pt")) {
                return new Locale("pt", "PT");
            } else if (layout.startsWith("si")) {
                return new Locale("sl", "SI");
            } else if (layout.startsWith("se")) {
                return new Locale("sv", "SE");
            } else if (layout.startsWith("us")) {
                return new Locale("en", "US");
            }

            // Unmatched layouts are logged on every call, unlike exceptions.
            log.log(Level.WARNING, "Keyboard layout '" + layout + "' not found");
            return null;
        } catch (Exception x) {
            // Only the first exception after a successful run is logged.
            if (warnOnFailure) {
                log.log(Level.WARNING, "Could not determine keyboard layout", x);
            }
            warnOnFailure = false;
        }
        return null;
    }
}
