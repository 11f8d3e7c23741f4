/*
 * An error dialog shown when the connection is lost, offering OK and Quit. When a reconnect is
 * pending it also offers Cancel Reconnect and shows a countdown bar until the automatic attempt.
 * The result is delivered to the handler when the dialog is disposed.
 */
package com.cydavik.kxusgui.connectiondialog;

import java.text.MessageFormat;
import java.util.EnumSet;

import com.cydavik.kxusgui.app.layout.IconLoader;
import com.cydavik.kxusgui.app.layout.UiUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

import nn.pp.text.Localization;

public final class ReconnectDialog extends MessageDialog {
	/**
	 * Quit uses USER2 and Cancel Reconnect uses USER1; buttonLabel and buttonIcon look up their
	 * labels and icons by these ids.
	 */
	public static final ButtonType quitButtonId = BaseDialog.ButtonType.USER2;
	public static final ButtonType cancelReconnectButtonId = BaseDialog.ButtonType.USER1;

	private ReconnectDialog(Shell shell, String title, String message, boolean reconnecting, int reconnectInMillis) {
		super(shell, title, message, MessageDialog.DialogIcon.ERROR,
				reconnecting ? EnumSet.of(BaseDialog.ButtonType.OK, BaseDialog.ButtonType.USER1, BaseDialog.ButtonType.USER2) :
					EnumSet.of(BaseDialog.ButtonType.OK, BaseDialog.ButtonType.USER2),
				false,
				false,
				reconnecting ? (comp -> {
					comp.setLayout(UiUtils.createUniformGridLayout(1, 5, 5, 0));
					final Label label = new Label(comp, SWT.NONE);
					// Integer division rounds the seconds down: 5000 ms shows 5, and 1500 ms shows
					// 1.
					label.setText(MessageFormat.format(
							Localization.translate("There will be an automatic re-connect attempt after {0} seconds."),
							reconnectInMillis / 1000));
					label.setLayoutData(UiUtils.createSpanGridData(1, 1));
					final ProgressBar bar = new ProgressBar(comp, SWT.HORIZONTAL);
					bar.setMinimum(0);
					// The bar runs in tenths of a second and starts full; for example, 5000 ms
					// gives a maximum of 50.
					bar.setMaximum(reconnectInMillis / 100);
					bar.setSelection(reconnectInMillis / 100);
					bar.setLayoutData(UiUtils.createSpanGridData(1, 1));
					
					// The first run is called directly so the countdown starts as soon as the
					// content is built; later runs come from the display timer.
					new ReconnectCountdown(bar, System.currentTimeMillis() + reconnectInMillis).run();
				})
				: null);
	}
	
	@Override
	protected final String buttonLabel(ButtonType buttonId) {
		if (buttonId == quitButtonId) {
			return Localization.translate("Quit");
		} else if (buttonId == cancelReconnectButtonId) {
			return Localization.translate("Cancel Reconnect");
		} else {
			return super.buttonLabel(buttonId);
		}
	}
	
	@Override
	protected final String buttonIcon(ButtonType buttonId) {
		if (buttonId == quitButtonId) {
			return IconLoader.ICON_QUIT;
		} else if (buttonId == cancelReconnectButtonId) {
			return IconLoader.ICON_CANCEL;
		} else {
			return super.buttonIcon(buttonId);
		}
	}
	
	public static void show(Shell parent, String title, String message, boolean reconnecting, int reconnectInMillis, final ResultHandler handler) {
		final ReconnectDialog dlg = new ReconnectDialog(parent, title, message, reconnecting, reconnectInMillis);
		if (handler != null) {
			// The handler receives the result on dispose, so it runs however the dialog closes.
			dlg.addListener(SWT.Dispose, event -> handler.handleResult(dlg.getResult()));
		}
		dlg.open();
	}
}
