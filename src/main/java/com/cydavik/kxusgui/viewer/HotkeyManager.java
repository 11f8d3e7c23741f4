/*
 * Keeps the mouse and full-screen hotkeys of a session window. It registers them with the window's
 * device controller as a map from id to KeyStroke, and maps ids reported back through onHotkey to
 * window actions. The setters only store the new value; the controller sees it only after the next
 * registerHotkeys.
 */
package com.cydavik.kxusgui.viewer;

import com.cydavik.kxusgui.model.HotKey;
import com.cydavik.kxusgui.app.layout.KeyboardLayouts;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.logging.Level;

import javax.swing.KeyStroke;

import nn.pp.obmevex.DeviceController;
import nn.pp.text.Localization;

public final class HotkeyManager {
    /**
     * These ids are both the map keys in registerHotkeys and the values onHotkey switches on, so
     * the two must stay the same.
     */
    private static final int ID_MOUSE = 0;
    private static final int ID_FULLSCREEN = 1;

    /**
     * The translated text is only a label. The key that is actually bound comes from the Ctrl+Alt
     * modifier set and the numeric key code.
     */
    private static final HotKey defaultMouseHotkey = new HotKey(Localization.translate("Ctrl+Alt+M"),
            EnumSet.of(HotKey.HotKeyModifier.Alt, HotKey.HotKeyModifier.Ctrl), 69);
    private static final HotKey defaultFullScreenHotkey = new HotKey(Localization.translate("Ctrl+Alt+F"),
            EnumSet.of(HotKey.HotKeyModifier.Alt, HotKey.HotKeyModifier.Ctrl), 62);

    private final DeviceController hotkeyRegistrar;
    private final KvmSessionWindow owner;

    private HotKey mouseHotkey = defaultMouseHotkey;
    private HotKey fullScreenHotkey = defaultFullScreenHotkey;

    public HotkeyManager(KvmSessionWindow parent) {
        this.owner = parent;
        this.hotkeyRegistrar = parent.getObmeVex();
    }

    public final void registerHotkeys() {
        // The double-brace map reads the current fields when it is built. A hotkey set to null is
        // left out, so that id gets no key stroke.
        hotkeyRegistrar.setHotkeys(new HashMap<Integer, KeyStroke>() {{
            if (mouseHotkey != null) {
                put(ID_MOUSE, KeyboardLayouts.toKeyStroke(mouseHotkey));
            }
            if (fullScreenHotkey != null) {
                put(ID_FULLSCREEN, KeyboardLayouts.toKeyStroke(fullScreenHotkey));
            }
        }});
    }

    public final void setMouseHotkey(HotKey mouseHotkey) {
        this.mouseHotkey = mouseHotkey;
    }

    public final void setFullScreenHotkey(HotKey fullScreenHotkey) {
        this.fullScreenHotkey = fullScreenHotkey;
    }

    public final HotKey getMouseHotkey() {
        return mouseHotkey;
    }

    public final HotKey getFullScreenHotkey() {
        return fullScreenHotkey;
    }

    /**
     * Any index other than the two ids is logged as a warning and otherwise ignored.
     */
    public final void onHotkey(int index) {
        switch (index) {
            case ID_MOUSE:
                owner.leaveSingleCursorMode();
                break;
            case ID_FULLSCREEN:
                owner.setFullScreen(!owner.isFullScreen());
                break;
            default:
                owner.getSessionLogger().log(Level.WARNING, "Unknown hotkey received: " + index);
                break;
        }
    }
}
