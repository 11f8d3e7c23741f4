package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;

/**
 *  A specialized version of SelectableAction that handles toggle type actions (boolean toggle style - no radio)
 */
public abstract class ToggleAction extends SelectableAction
{
	public ToggleAction(KvmSessionWindow session, boolean refreshAfter)
	{
		super(session, refreshAfter);
	}
	
	public ToggleAction(KvmSessionWindow session)
	{
		super(session);
	}

	/**
	 * Events that arrive while 'updating' is set are ignored, so changing the selection from code
	 * does not run the toggle again.
	 */
	@Override
	protected final void onWidgetEvent(Widget w, Event e)
	{
		if(updating) {
			return;
		}
		
		// If the event didn't give anything, toggle state, otherwise use passed in full state
		Boolean newState = readSelection(w);
		// When the widget reports no selection, the current state is flipped.
		if(newState == null) {
			newState = !selected;
		}
		
		// If the toggle fails, the opposite of the requested state is selected, which puts the
		// widget back.
		if(applyToggle(newState)) {
			setSelected(newState.booleanValue());
		} else {
			setSelected(!newState.booleanValue());
		}

		if(refreshAfter) {
			session.showToolbar();
		}
	}
	
	/**
	 *  Perform the action for a "new state". Return false to indicate that the
	 *  change has failed (this will cause the item's new state to be reverted).
	 */
	protected abstract boolean applyToggle(boolean value);
	
	/**
	 * Widget selection goes through onWidgetEvent, but performIfEnabled still calls this method
	 * and would throw.
	 */
	@Override
	protected final void perform()
	{
		// We overrode onWidgetEvent above, so we should never get here.
		throw new IllegalStateException();
	}
}
