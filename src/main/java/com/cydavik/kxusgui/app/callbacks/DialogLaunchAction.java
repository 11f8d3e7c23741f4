package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.connectiondialog.BaseDialog;

/**
 * Base for actions that only create (or bring up) dialogs during perform and have no state (and thus no reversion)
 */
abstract class DialogLaunchAction extends SessionAction
{
	private BaseDialog dialog;
	
	public DialogLaunchAction(KvmSessionWindow session)
	{
		super(session);
	}
	
	public DialogLaunchAction(KvmSessionWindow session, boolean refreshAfter)
	{
		super(session, refreshAfter);
	}
	
	protected abstract BaseDialog createDialog();

	@Override
	protected void perform()
	{
		// The field is set back to null once open() returns, so each later perform builds a new
		// dialog.
		if(dialog == null) {
			dialog = createDialog();
			dialog.open();
			dialog = null;
		} else {
			dialog.bringToFront();
		}
	}
}
