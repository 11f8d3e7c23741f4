package com.cydavik.kxusgui.app.callbacks;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;

/**
 *  SWT menu/toolbar compatible context-sensitive action.
 */
public abstract class WidgetActionBase
{
	/// List of SWT 'setEnabled' compatible objects bound to this action.
	protected final ArrayList<Widget> widgets;
	
	/// 'enabled' state last stored, for new widgets
	private boolean enabled;
	
	/// toolTip string last stored, for new widgets
	private String toolTip;

	/**
	 * A new action starts enabled with no tooltip, and widgets added later copy this state.
	 */
	public WidgetActionBase()
	{
		widgets = new ArrayList<>();
		enabled = true;
	}
	
	/// Accessor for new widget state.
	public final boolean isEnabled()
	{
		return enabled;
	}
	
	/// Use to set the menu-item's enabled state.
	public final void setEnabledAndToolTip(boolean enabled, String toolTip)
	{
		// The state is stored before the loop so that widgets added later through addWidget get
		// the same enabled flag and tooltip.
		this.enabled = enabled;
		this.toolTip = toolTip;
		for(Widget w : widgets) {
			setWidgetEnabled(w, enabled);
			setWidgetToolTip(w, toolTip);
		}
	}
	
	/// Use to set the menu-item's enabled state.
	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		// This clears only the stored tooltip, so widgets added later keep their own tooltip;
		// tooltips already on bound widgets are left as they are.
		this.toolTip = null;
		for(Widget w : widgets) {
			setWidgetEnabled(w, enabled);
		}
	}
	
	/// Use to set the menu-item's toolTip state.
	public final void setToolTip(String toolTip)
	{
		this.toolTip = toolTip;
		for(Widget w : widgets) {
			setWidgetToolTip(w, toolTip);
		}
	}
	
	/// Refresh current enabled state.
	public void refresh()
	{
		// do nothing by default
	}

	/// Registers widget with the callback, initializing enable state as needed
	public void addWidget(Widget w)
	{
		widgets.add(w);
		
		// Newly added widgets take on current enable status and toolTip
		setWidgetEnabled(w, enabled);
		// A null tooltip is never pushed to a new widget, so the widget keeps whatever tooltip it
		// already has.
		if(toolTip != null) {
			setWidgetToolTip(w, toolTip);
		}
		
		// Register listener
		w.addListener(SWT.Selection, event->onWidgetEvent(w, event));
	}
	
	/// Unregisters a widget
	public final void removeWidget(Widget w)
	{
		// This only stops future state updates; the Selection listener added in addWidget stays
		// attached.
		widgets.remove(w);
	}
	
	/// Calls perform if item is enabled
	public final void performIfEnabled()
	{
		// Only the stored flag is checked, not any widget's own enabled state.
		if(enabled) {
			perform();
		}
	}
	
	/// Actual implementation when selected - do not call from subclass
	protected abstract void perform();

	/// Called on widget event (specifically Selection), default is perform() {@see perform}
	protected void onWidgetEvent(Widget w, Event e)
	{
		perform();
	}

	// Helper: calls 'setEnabled' via reflection
	private static void setWidgetEnabled(Widget w, boolean enabled)
	{
		// Reflection lets any Widget subclass be bound; a widget without a public
		// setEnabled(boolean) is skipped silently.
		try {
			Method m = w.getClass().getMethod("setEnabled", boolean.class);
			m.invoke(w, enabled);
		} catch (NoSuchMethodException e) {
			// Unexpected, silently ignore. Checked exception.
		} catch (IllegalAccessException  | InvocationTargetException e) {
			// Unexpected, silently ignore. Checked exception.
		}
	}
	
	// Helper: calls 'setToolTipText' via reflection
	private static void setWidgetToolTip(Widget w, String toolTip)
	{
		// A widget without setToolTipText(String) is skipped as well, but unlike the setEnabled
		// failure, this one is printed.
		try {
			Method m = w.getClass().getMethod("setToolTipText", String.class);
			m.invoke(w, toolTip);
		} catch (NoSuchMethodException e) {
			// Unexpected, print and ignore. Checked exception.
			e.printStackTrace();
		} catch (IllegalAccessException  | InvocationTargetException e) {
			// Unexpected, print and ignore. Checked exception.
			e.printStackTrace();
		}
	}
}
