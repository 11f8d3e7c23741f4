/*
 * Passes the caller's title and a fixed command string to CommandAction, last flag false; nothing
 * else is added.
 */
package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;

/**
 * CommandAction that sends Ctrl+Alt+Del.
 */
public final class PermissionGatedIsoAction extends CommandAction
{
    public PermissionGatedIsoAction(KvmSessionWindow session, String title)
    {
        super(session, title, "p 0&&p 2&&p 16&&r 16&&r 2&&r 0", false);
    }
}
