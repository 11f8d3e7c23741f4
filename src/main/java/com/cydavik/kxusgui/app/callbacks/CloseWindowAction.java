/*
 * Closes the session window by disposing its SWT shell when performed; refresh is inherited.
 */
package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;

/**
 *  Closes the session window.
 */
public final class CloseWindowAction extends SessionAction
{
	
	public CloseWindowAction(KvmSessionWindow session)
	{
		super(session);
	}

	@Override
	protected final void perform()
	{
		session.getShell().dispose();
	}
}
