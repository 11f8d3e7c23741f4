/*
 * Shows a prompt with one labeled text field per entry and keeps what was typed once OK is chosen.
 * The static helper builds a single-field dialog and returns its text on OK, or null otherwise.
 */
package com.cydavik.kxusgui.connectiondialog;

import com.cydavik.kxusgui.app.layout.IconLoader;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.util.StringUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public final class TextInputDialog extends BaseDialog {
	private final String prompt;
	private final String[] labels;
	private final boolean[] secureFlags;
	
	private Text[] fields;

	/**
	 * Filled only by ok, so it stays null when the dialog is cancelled.
	 */
	private String[] values;

	
	private TextInputDialog(Shell parent, String title, String prompt, String[] labels, boolean[] secureFlags) {
		super(parent, title, IconLoader.PASSWORD_ICON, OK_CANCEL);
		this.prompt = prompt;
		this.labels = labels;
		this.secureFlags = secureFlags;
	}

	@Override
	protected final void createContents() {
		Composite comp;
		(comp = new Composite(shell, SWT.BORDER)).setLayout(UiUtils.createUniformGridLayout(2, 10, 10, 0));
		// The prompt row is skipped when empty; otherwise it spans both grid columns and is
		// centred.
		if (!StringUtils.isEmpty(this.prompt)) {
			Label l;
			(l = new Label(comp, SWT.NONE)).setText(this.prompt);
			GridData gd;
			(gd = new GridData()).verticalAlignment = GridData.CENTER;
			gd.grabExcessVerticalSpace = false;
			gd.horizontalAlignment = GridData.CENTER;
			gd.grabExcessHorizontalSpace = true;
			gd.horizontalSpan = 2;
			l.setLayoutData(gd);
		}
		
		this.fields = new Text[this.labels.length];
		for (int f = 0; f < this.labels.length; f++) {
			Label l;
			l = new Label(comp, SWT.NONE);
			GridData gd;
			(gd = new GridData()).verticalAlignment = GridData.CENTER;
			gd.grabExcessVerticalSpace = false;
			gd.horizontalAlignment = GridData.END;
			gd.grabExcessHorizontalSpace = false;
			l.setLayoutData(gd);
			
			l.setText(this.labels[f] + ":");
			// secureFlags must be at least as long as labels; a true flag masks that field as a
			// password.
			this.fields[f] = new Text(comp, SWT.BORDER | SWT.SINGLE | (this.secureFlags[f] ? SWT.PASSWORD : SWT.NONE));
			(gd = UiUtils.createHorizontalGridData(1)).widthHint = 150;
			this.fields[f].setLayoutData(gd);
			// Releasing Enter or keypad Enter in any field accepts the dialog, just as OK does.
			this.fields[f].addKeyListener(UiUtils.keyReleasedListener(ev -> {
				if (ev.keyCode == SWT.CR || ev.keyCode == SWT.KEYPAD_CR) {
					ok();
				}
			}));
		}
	}
	
	@Override
	protected final void ok() {
		// Copies every field's text into plain strings before the base ok runs, so showTextInput
		// can read them after open returns.
		this.values = new String[this.fields.length];
		for (int f = 0; f < this.fields.length; f++) {
			this.values[f] = this.fields[f].getText();
		}
		super.ok();
	}

	
	public static String showTextInput(Shell parent, String title, String prompt, String label, boolean sensitive) {
		TextInputDialog dlg;
		// Any result other than OK, including cancel, returns null; otherwise the single field's
		// text is returned.
		return ((dlg = new TextInputDialog(parent, title, prompt, new String[] { label }, new boolean[] { sensitive })).open() == BaseDialog.ButtonType.OK) ? 
				dlg.values[0] : null;
	}	
}
