package nn.pp.obmevex.impl.controls;

import java.util.Locale;
import java.util.Map;

import javax.swing.KeyStroke;

import nn.pp.obmevex.Command;

/**
 * Keyboard of a view: turns the user's keys into the device's key codes and sends them.
 */
public interface ViewerControls {
    /** Keys the view keeps for the client (hotkeys) instead of sending them, by action id. */
    public void setKeyMap(Map<Integer, KeyStroke> keyMap);

    public void setLocale(Locale locale);

    /** Sends the command's key entries in order. */
    public void setCommand(Command command, boolean enabled);

    public void setVncMode(boolean vnc);

    public void dispose();

    /** The device key code for a key of this client. */
    public int handleKey(int javaKey, char keyChar, int scanCode, int modifiers);
}
