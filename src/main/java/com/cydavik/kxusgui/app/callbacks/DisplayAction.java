package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;

/**
 *  Action of a tool item that owns a drop-down menu (Keyboard, Mouse, Power, View): the item
 *  only opens its menu, so the action itself does nothing when selected.
 */
public abstract class DisplayAction extends SessionAction
{
	public DisplayAction(KvmSessionWindow session)
	{
		super(session);
	}

	@Override
	protected void perform()
	{
		// the tool bar opens the menu
	}
}
