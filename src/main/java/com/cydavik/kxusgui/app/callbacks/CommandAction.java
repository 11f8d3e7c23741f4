/*
 * Sends a stored key sequence to the remote device as a command when the action runs. It enables
 * itself only while the session is active and either uses VNC or the port's permission allows
 * control input. The sequence is parsed again on every run using the session's current US keyboard
 * layout flag, so a layout change affects later runs.
 */
package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.app.layout.KeyboardLayouts;
import com.cydavik.kxusgui.app.layout.UiUtils;

import nn.pp.obmevex.Command;
import nn.pp.obmevex.permission.InputPermission;

public class CommandAction extends SessionAction {
    private final String keySequence, title;
    private final boolean repeatable;
    
    protected CommandAction(KvmSessionWindow session, String title, String keySequence, boolean repeatable) {
        super(session);
        this.title = title;
        this.keySequence = keySequence;
        this.repeatable = repeatable;
    }

    public CommandAction(KvmSessionWindow session, String title, String keySequence) {
        this(session, title, keySequence, true);
    }

    public final String getCommandTitle() {
        return this.title;
    }

    public final boolean isRepeatable() {
        return this.repeatable;
    }

    @Override
    protected final void perform() {
        // If parsing yields null, the action sends nothing and reports no error.
        Command cmd = KeyboardLayouts.parseKeySequence(keySequence, controller, session.isUsKeyboardLayout());
        if (cmd != null) {
            session.getObmeVex().sendCommand(cmd, true);
        }
    }

    @Override
    public final void refresh() {
        setEnabled(session.isSessionActive() && (session.isVnc() || UiUtils.allowsPermission(session.getPort().getPermission(), InputPermission.CONTROL)));
    }
}
