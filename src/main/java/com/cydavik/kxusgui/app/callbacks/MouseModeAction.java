package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.app.layout.UiUtils;

import java.io.IOException;
import java.util.logging.Level;

import nn.pp.obmevex.permission.InputPermission;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;

/**
 *  One choice of the mouse mode radio group (Absolute, Automatic, Standard): selecting it
 *  switches the device's mouse mode.
 */
public final class MouseModeAction extends SelectableAction
{
	public static final int ABSOLUTE = 1;
	public static final int AUTOMATIC = 2;
	public static final int STANDARD = 3;

	private final int mode;

	public MouseModeAction(KvmSessionWindow session, int mode)
	{
		super(session);
		this.mode = mode;
	}

	/**
	 * A radio item also reports being deselected when another choice is made; only the
	 * selection of this choice switches the mode.
	 */
	@Override
	protected final void onWidgetEvent(Widget w, Event e)
	{
		if(updating || Boolean.FALSE.equals(readSelection(w))) {
			return;
		}
		super.onWidgetEvent(w, e);
	}

	@Override
	public final void refresh()
	{
		setEnabled(session.isSessionActive() && !session.isVnc()
				&& UiUtils.allowsPermission(session.getPort().getPermission(), InputPermission.CONTROL));
	}

	@Override
	protected final void perform()
	{
		try {
			controller.sendMessage(mode, "mouse_mode");
			setSelected(true);
		} catch (IOException e) {
			session.getSessionLogger().log(Level.SEVERE, "Could not change the mouse mode", e);
		}
	}
}
