/*
 * Shows a close-only dialog containing an embedded SWT Browser that renders the given HTML text,
 * sized to at least 800 by 600 pixels.
 */
package com.cydavik.kxusgui.connectiondialog;

import java.net.URL;

import nn.pp.text.Platform;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import com.cydavik.kxusgui.app.layout.UiUtils;

public final class BrowserDialog extends BaseDialog {
	private final URL url = null;
	private final String text;

	public BrowserDialog(Shell shell, String title, String iconPath, String text) {
		super(shell, title, iconPath, CLOSE_ONLY);
		this.text = text;
	}
	
	@Override
	protected final void createContents() {
		Composite topComp = new Composite(shell, SWT.NONE);
		topComp.setLayout(UiUtils.createUniformGridLayout(1, 0, 0, 0));
		
		// Uses the default browser engine on Windows and WebKit on other platforms.
		final Browser browser = new Browser(topComp, Platform.isWindows() ? SWT.NONE : SWT.WEBKIT);
		final GridData layoutData = UiUtils.createSpanGridData(1, 1);
		layoutData.minimumHeight = 600;
		layoutData.minimumWidth = 800;
		browser.setLayoutData(layoutData);
		// A null text leaves the browser blank.
		if (text != null) {
			browser.setText(text);
		}
	}
}
