/*
 * Hands the given title and a fixed command string to CommandAction with the final flag false; it
 * adds no other behavior.
 */
package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;

/**
 * CommandAction that sends Left Alt+Tab.
 */
public final class PermissionGatedAudioAction extends CommandAction
{
    public PermissionGatedAudioAction(KvmSessionWindow session, String title)
    {
        super(session, title, "p 2&&p 19&&r 19&&r 2", false);
    }
}
