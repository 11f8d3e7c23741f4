/*
 * Counts a ProgressBar down in tenths of a second toward endTime, rescheduling itself every 100 ms
 * on the display timer. It stops when the bar is disposed and hides the bar once endTime has
 * passed.
 */
package com.cydavik.kxusgui.connectiondialog;

import org.eclipse.swt.widgets.ProgressBar;

final class ReconnectCountdown implements Runnable {
	private ProgressBar bar;
	private long endTime;
	
	ReconnectCountdown(ProgressBar bar, long endTime) {
		super();
		this.bar = bar;
		this.endTime = endTime;
	}

	@Override
	public final void run() {
		if (bar.isDisposed()) {
			return;
		}
		long diff = endTime - System.currentTimeMillis();
		// The remaining time in tenths of a second; for example, 2350 ms left sets the bar to 23.
		long sel = diff / 100;
		if (sel < 0) {
			bar.setVisible(false);
			return;
		}
		bar.setSelection((int)sel);
		bar.getDisplay().timerExec(100, this);
	}
}
