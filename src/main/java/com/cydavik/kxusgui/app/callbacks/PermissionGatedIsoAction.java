package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;

/**
 * CommandAction gated by a fixed permission expression.
 */
public final class PermissionGatedIsoAction extends CommandAction
{
    public PermissionGatedIsoAction(KvmSessionWindow session, String commandString)
    {
        super(session, commandString, "p 0&&p 2&&p 16&&r 16&&r 2&&r 0", false);
    }
}
