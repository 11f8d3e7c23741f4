package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Widget;

/**
 *  Session action whose widgets (check or radio items) show a selected state.
 */
public abstract class SelectableAction extends SessionAction
{
	/// Set while the selection is pushed to the widgets, so their events are not taken as user input.
	protected boolean updating;

	/// Selection last stored, for new widgets
	protected boolean selected;

	public SelectableAction(KvmSessionWindow session)
	{
		super(session);
	}

	public SelectableAction(KvmSessionWindow session, boolean refreshAfter)
	{
		super(session, refreshAfter);
	}

	/// Stores the selection and shows it on every bound widget.
	public void setSelected(boolean selected)
	{
		this.selected = selected;
		updating = true;
		try {
			for(Widget w : widgets) {
				setWidgetSelection(w, selected);
			}
		} finally {
			updating = false;
		}
	}

	/// Newly added widgets take on the current selection
	@Override
	public void addWidget(Widget w)
	{
		super.addWidget(w);
		updating = true;
		try {
			setWidgetSelection(w, selected);
		} finally {
			updating = false;
		}
	}

	/**
	 * The widget's own selection through its getSelection(), or null for a widget without one
	 * (a push item has no selection of its own).
	 */
	protected Boolean readSelection(Widget w)
	{
		if((w.getStyle() & (SWT.CHECK | SWT.RADIO | SWT.TOGGLE)) == 0) {
			return null;
		}
		try {
			Method m = w.getClass().getMethod("getSelection");
			if(m.getReturnType() == boolean.class) {
				return (Boolean) m.invoke(w);
			}
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			// no selection on this widget
		}
		return null;
	}

	// Helper: calls 'setSelection' via reflection; widgets without one are skipped
	private static void setWidgetSelection(Widget w, boolean selected)
	{
		try {
			Method m = w.getClass().getMethod("setSelection", boolean.class);
			m.invoke(w, selected);
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			// no selection on this widget
		}
	}
}
