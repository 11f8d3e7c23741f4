/*
 * Shows a window without buttons that holds a message and an indeterminate progress bar. It sets a
 * hand cursor on its shell and disposes of that cursor when the shell is disposed.
 */
package com.cydavik.kxusgui.connectiondialog;

import com.cydavik.kxusgui.app.layout.UiUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public final class ProgressWindow extends BaseDialog {
	private final String message;

	public ProgressWindow(Shell parent, String title, String message) {
		super(parent, title, null, NO_BUTTONS, true, false);
		this.message = message;
	}

	@Override
	protected final void createContents() {
		final Composite topComp = new Composite(shell, SWT.BORDER);
		topComp.setLayout(UiUtils.createUniformGridLayout(1, 15, 15, 0));
		final Label label = new Label(topComp, SWT.NONE);
		label.setText(message);
		label.setLayoutData(UiUtils.createSpanGridData(1, 1));

		// INDETERMINATE makes the bar animate continuously, so no progress value is ever set.
		final ProgressBar progressBar = new ProgressBar(topComp, SWT.SMOOTH | SWT.HORIZONTAL | SWT.INDETERMINATE);
		progressBar.setLayoutData(UiUtils.createSpanGridData(1, 1));

		// A Cursor is an operating-system resource that SWT does not free on its own, so the
		// shell's dispose listener releases it.
		final Cursor handCursor = new Cursor(display, SWT.CURSOR_HAND);
		shell.setCursor(handCursor);
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				handCursor.dispose();
			}
		});
	}
}
