package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;

/**
 * CommandAction gated by a fixed permission expression.
 */
public final class PermissionGatedAudioAction extends CommandAction
{
    public PermissionGatedAudioAction(KvmSessionWindow session, String commandString)
    {
        // The permission expression is fixed, so callers choose only the command string.
        super(session, commandString, "p 2&&p 19&&r 19&&r 2", false);
    }
}
