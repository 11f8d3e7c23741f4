/*
 * Toggle action that switches the session's full-screen mode, passing false as refreshAfter to
 * ToggleAction.
 */
package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;

/**
 *  Switches full screen on or off
 */
public final class BooleanToggleAction extends ToggleAction
{
	public BooleanToggleAction(KvmSessionWindow session)
	{
		super(session, false);
	}

	@Override
	protected final boolean applyToggle(boolean value)
	{
		session.setFullScreen(value);
		// Returning true always keeps the new selection state.
		return true;
	}
}
