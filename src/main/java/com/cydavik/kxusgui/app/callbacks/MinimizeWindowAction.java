/*
 * Toggles the session window's minimized state: each run reads the shell's current state and sets
 * the opposite, so repeated runs alternate.
 */
package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;

import org.eclipse.swt.widgets.Shell;

public final class MinimizeWindowAction extends SessionAction {
    public MinimizeWindowAction(KvmSessionWindow session) {
        super(session);
    }

    @Override
    protected final void perform() {
        Shell shell = this.session.getShell();
        shell.setMinimized(!shell.getMinimized());
    }
}
