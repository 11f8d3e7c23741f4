package com.cydavik.kxusgui.viewer.mouse;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Display;

/**
 * Reports single and double clicks to a {@link MouseCallback}; a button held
 * down for a second does not count as a click.
 */

public final class MouseHoldHandler extends MouseAdapter {
    /**
     * Runs a second after a button press; from then on the release is no
     * longer reported as a click
     */
    final class HoldTask implements Runnable {
        private final int index;

        public HoldTask(int aButton) {
            this.index = aButton;
        }

        @Override
        public void run() {
            if (display == null || display.isDisposed()) {
                return;
            }

            // After a one-second hold, the later mouseUp sees pressed false and schedules no
            // click.
            pressed[index] = false;
        }
    }

    /**
     * Runs shortly after a button release and reports the click
     */
    final class ClickTask implements Runnable {
        private final int index;

        public ClickTask(int aButton) {
            this.index = aButton;
        }

        @Override
        public void run() {
            if ((display == null) || (display.isDisposed())) {
                return;
            }

            callback.onClick(index);
            pressed[index] = false;
            // timerExec with -1 cancels the pending hold task for this button, if any.
            display.timerExec(-1,
                holdTasks[index]);
        }
    }

    /**
     * Indexed by SWT button number, so only buttons 0 to 9 are handled; a higher number throws.
     */
    private final boolean[] pressed = new boolean[10];
    private final Display display;
    private final Runnable[] holdTasks = new Runnable[10];
    private final Runnable[] releaseTasks = new Runnable[10];
    private final MouseCallback callback;

    @Override
    public final void mouseDoubleClick(MouseEvent e) {
        // Cancels both pending timers so the first click of the pair is not reported as a hold.
        // Only button 1 reports a double click.
        display.timerExec(-1, holdTasks[e.button]);
        display.timerExec(-1, releaseTasks[e.button]);
        pressed[e.button] = false;
        if (e.button == 1) {
            callback.onDoubleClick();
        }
    }

    @Override
    public final void mouseDown(MouseEvent e) {
        pressed[e.button] = true;
        // Rescheduling the same runnable restarts its one-second timer.
        display.timerExec(1000, holdTasks[e.button]);
    }

    @Override
    public final void mouseUp(MouseEvent e) {
        // Only a release within one second of the press becomes a click, reported 500 ms later
        // unless a double click cancels it.
        if (pressed[e.button]) {
            display.timerExec(500, releaseTasks[e.button]);
        }
        pressed[e.button] = false;
    }

    public MouseHoldHandler(final Display aDisplay, MouseCallback aCallback) {
        this.display = aDisplay;
        this.callback = aCallback;

        for (int i = 0; i < 10; ++i) {
            // One reusable task per button lets timerExec(-1, task) cancel exactly that button's
            // timer.
            holdTasks[i] = new HoldTask(i);
            releaseTasks[i] = new ClickTask(i);
        }
    }
}
