/*
 * Tracks which tooltip owners placed over one control are under the mouse by checking the cursor
 * every 100 ms while the pointer is over that control. The mouse track listener is attached when
 * the first target is added and removed with the last. Entering or hovering starts a
 * self-rescheduling poll task; exiting stops it and clears hovered on every target. Disposing the
 * control detaches the listener and stops polling.
 */
package com.cydavik.kxusgui.app.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public final class HoverTracker {    
	private final Control control;
	private List<TooltipHelper> hoverTargets = new ArrayList<TooltipHelper>();
	/**
	 * Keeps a second poll chain from starting when mouseHover follows mouseEnter.
	 */
	private boolean pollingActive = false;
	
	public HoverTracker(Control control) {
		this.control = control;
		
		// make sure we clean it all up
        control.addDisposeListener((e) -> {
        	control.removeMouseTrackListener(mouseListener);
        	stopPolling(control.getDisplay());
        });
	}
	
	private MouseTrackListener mouseListener = new MouseTrackListener() {
		public final void mouseHover(MouseEvent e) {
			Display display = e.widget.getDisplay();
			
			if (!pollingActive) {
				display.timerExec(100, pollTask);
				pollingActive = true;
			}
		}

		public final void mouseEnter(MouseEvent e) {
			Display display = e.widget.getDisplay();
			
			if (!pollingActive) {
				display.timerExec(100, pollTask);
				pollingActive = true;
			}
		}

		public final void mouseExit(MouseEvent e) {
			stopPolling(e.widget.getDisplay());
			
			for (TooltipHelper t : hoverTargets)
				t.setHovered(false);			
		}
	};
	
	private Runnable pollTask = new Runnable() {
		@Override
		public final void run() {
			// The do/while(false) lets break skip the reschedule, which ends the poll chain once
			// the control is disposed or no target remains.
			do {
				// ensure control is not disposed, polling may have triggered after dispose
				if (control.isDisposed() || (hoverTargets.size() == 0))
					break;
				
				// poll
				Point cursorPos = control.getDisplay().getCursorLocation();
				
				for (TooltipHelper t : hoverTargets) {
					Rectangle boundsRect = t.getOwner().getBounds();
					// Owner bounds are taken relative to the control and moved to display
					// coordinates to compare with the cursor. E.g. an owner at (10, 5) on a
					// control whose origin is at display (200, 100) becomes (210, 105).
					Point location = control.toDisplay(new Point(boundsRect.x, boundsRect.y));
					boundsRect.x = location.x;
					boundsRect.y = location.y;
					
					t.setHovered(boundsRect.contains(cursorPos));
				}
				
				// reschedule
				control.getDisplay().timerExec(100, pollTask);				
				return;
			} while (false);
		}
	};
	
	/**
	 * A timerExec delay of -1 cancels any pending poll rather than scheduling one.
	 */
	private void stopPolling(Display display) {
		// stop polling
		display.timerExec(-1, pollTask);
		pollingActive = false;
	}
	
	public final Control getControl() {
		return control;
	}
	
	public final void addHoverTarget(TooltipHelper target) {
		// The listener is attached only when the list goes from empty to one target.
		if (hoverTargets.size() == 0)
			control.addMouseTrackListener(mouseListener);
		
		hoverTargets.add(target);
	}
	
	public final void removeHoverTarget(TooltipHelper target) {
		hoverTargets.remove(target);
		// The removed target is cleared so it does not stay marked as hovered after the tracker
		// lets go of it.
		target.setHovered(false);
		
		if (hoverTargets.size() == 0) {
			control.removeMouseTrackListener(mouseListener);
			stopPolling(control.getDisplay());
		}
	}	
}
