/*
 * Holds the session window and its device controller for subclasses, both read once at
 * construction. After each widget event it runs the base handling, then shows the session toolbar
 * unless refreshAfter is false.
 */
package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;

import nn.pp.obmevex.DeviceController;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;

/*
 * Base class for actions that operate on a session window
 */
public abstract class SessionAction extends WidgetActionBase {
	protected final KvmSessionWindow session;
	protected final DeviceController controller;
	protected final boolean refreshAfter;

	public SessionAction(KvmSessionWindow session, boolean refreshAfter) {
		this.session = session;
		this.controller = session.getObmeVex();
		this.refreshAfter = refreshAfter;
	}

	/**
	 * Defaults refreshAfter to true, so the toolbar is shown after every event.
	 */
	public SessionAction(KvmSessionWindow session) {
		this(session, true);
	}

	@Override
	protected void onWidgetEvent(Widget widget, Event event) {
		super.onWidgetEvent(widget, event);
		if (refreshAfter) {
			session.showToolbar();
		}
	}
}
