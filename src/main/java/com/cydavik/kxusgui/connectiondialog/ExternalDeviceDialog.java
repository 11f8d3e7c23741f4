/*
 * Shows and changes an external device's mode (on, off or blinking with an interval) through the
 * session's device controller, in a dialog with OK, Cancel and Apply buttons. createContents reads
 * the controller's current mode, builds the controls, and registers a listener so device-side
 * changes redraw the dialog. Pressing On or Off sends the new mode at once, while the Blink choice
 * and its interval are sent only by Apply or OK. Each send goes through applyState, which
 * validates, writes the mode to the controller, and redraws the controls with showState.
 */
package com.cydavik.kxusgui.connectiondialog;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.app.widgets.ImageButton;
import nn.pp.obmevex.ColorMode;
import nn.pp.obmevex.ColorMode.ColorModeType;
import nn.pp.obmevex.ConsoleEventListener;
import nn.pp.obmevex.DeviceController;
import nn.pp.obmevex.DeviceStateListenerAdapter;
import nn.pp.text.Localization;
import nn.pp.text.Platform;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public final class ExternalDeviceDialog extends BaseDialog {
	private final DeviceController deviceController;

	private final Logger logger;

	/**
	 * Last mode shown by showState; updateControls reads its type to decide which of On and Off
	 * may be pressed.
	 */
	private ColorMode deviceState;

	private Label stateLabel, intervalLabel;

	private Button toggleButton, blinkButton;

	private ImageButton onButton, offButton;

	private Text intervalText;

	/**
	 * Are we refreshing UI?
	 */
	private boolean updating = false;

	public ExternalDeviceDialog(final KvmSessionWindow parent) {
		super(parent.getShell(), Localization.translate("External Device Settings"),
			  "icon_external.png", OK_CANCEL_APPLY);
		deviceController = parent.getObmeVex();
		logger = parent.getSessionLogger();
	}

	@Override
	protected final void createContents() {
		deviceState = deviceController.getColorMode();

		final Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayout(UiUtils.createUniformGridLayout(1, 10, 10, 0));

		stateLabel = new Label(composite, SWT.NONE);
		stateLabel.setLayoutData(UiUtils.createSpanGridData(1, 1));

		final Group actionGroup = new Group(composite, SWT.NONE);
		actionGroup.setText(Localization.translate("Action"));
		actionGroup.setLayoutData(UiUtils.createSpanGridData(1, 1));
		// Three columns: each radio spans a full row, and the rows beneath start with an empty
		// spacer cell that indents On/Off and the interval field.
		actionGroup.setLayout(UiUtils.createUniformGridLayout(3, 10, 10, 0));

		toggleButton = new Button(actionGroup, SWT.RADIO);
		toggleButton.setText(Localization.translate("Turn External Device On/Off"));
		toggleButton.setLayoutData(UiUtils.createSpanGridData(3, 1));

		final Label emptyLabel = new Label(actionGroup, SWT.NONE);
		final GridData emptyData = UiUtils.createSpanGridDataVertical(1, 1);
		emptyData.widthHint = Platform.isWindows() ? 30 : 10;
		emptyLabel.setLayoutData(emptyData);

		onButton = new ImageButton(actionGroup, SWT.PUSH);
		onButton.setText(Localization.translate("On"));
		onButton.setImageKey("led_red.png");
		final GridData onData = UiUtils.createSpanGridDataVertical(1, 1);
		onData.widthHint = 70;
		onButton.setLayoutData(onData);

		offButton = new ImageButton(actionGroup, SWT.PUSH);
		offButton.setText(Localization.translate("Off"));
		offButton.setImageKey("led_green.png");
		final GridData offData = UiUtils.createSpanGridDataVertical(1, 1);
		offData.widthHint = 70;
		offButton.setLayoutData(offData);

		blinkButton = new Button(actionGroup, SWT.RADIO);
		blinkButton.setText(Localization.translate("Blink External Device"));
		blinkButton.setLayoutData(UiUtils.createSpanGridData(3, 1));

		new Label(actionGroup, SWT.NONE).setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));

		intervalText = new Text(actionGroup, SWT.BORDER);
		final GridData intervalData = UiUtils.createSpanGridDataVertical(1, 1);
		intervalData.widthHint = 60;
		intervalText.setLayoutData(intervalData);

		intervalLabel = new Label(actionGroup, SWT.NONE);
		intervalLabel.setText(Localization.translate("Interval (Half-Seconds)"));
		final GridData intervalLabelData = UiUtils.createSpanGridData(1, 1);
		intervalLabelData.verticalAlignment = SWT.CENTER;
		intervalLabel.setLayoutData(intervalLabelData);

		// Runs before any listener is added, so filling the controls here does not enable Apply.
		showState(deviceState);

		toggleButton.addSelectionListener(UiUtils.selectionListener(e -> updateControls(e.getSource())));
		onButton.addSelectionListener(UiUtils.selectionListener(e -> updateControls(e.getSource())));
		offButton.addSelectionListener(UiUtils.selectionListener(e -> updateControls(e.getSource())));
		blinkButton.addSelectionListener(UiUtils.selectionListener(e -> updateControls(e.getSource())));
		intervalText.addSelectionListener(UiUtils.selectionListener(e -> updateControls(e.getSource())));

		intervalText.addModifyListener(e -> {
			if (!updating) {
				applyButton.setEnabled(true);
			}
		});

		deviceController.addConsoleEventListener(stateListener);
		// The listener is removed when the contents are disposed, so the controller stops calling
		// into dead widgets.
		composite.addDisposeListener(e -> deviceController.removeConsoleEventListener(stateListener));
	}

	/**
	 * On and Off send their mode immediately through applyState; the radio buttons and the
	 * interval field only change which controls are enabled, then Apply is enabled.
	 */
	private void updateControls(final Object source) {
		if (updating)
			return;

		intervalText.setEnabled(blinkButton.getSelection());
		intervalLabel.setEnabled(blinkButton.getSelection());
		// Only the button that would change the shown state is enabled: with the device ON, On is
		// disabled and Off stays enabled.
		onButton.setEnabled(toggleButton.getSelection()
							&& deviceState.getType() != ColorModeType.ON);
		offButton.setEnabled(toggleButton.getSelection()
							 && deviceState.getType() != ColorModeType.OFF);

		if (source == onButton) {
			applyState(ColorModeType.ON);
		} else if (source == offButton) {
			applyState(ColorModeType.OFF);
		}
		applyButton.setEnabled(true);
	}

	@Override
	protected final boolean apply() {
		final boolean applied;
		// A failed send leaves Apply enabled and returns false, so BaseDialog.ok keeps the dialog
		// open.
		if (applied = applyState(null)) {
			applyButton.setEnabled(false);
		}
		return applied;
	}

	/**
	 * Created during construction but registered only in createContents. It may be called on
	 * device changes, and it sets updating around the refresh like applyState does.
	 */
	private ConsoleEventListener stateListener = new DeviceStateListenerAdapter() {
			@Override
			public final void stateChanged(final ColorMode state) {
				// A state dispatched before the dialog closed may arrive after it.
				if (stateLabel.isDisposed()) {
					return;
				}
				updating = true;
				showState(state);
				updating = false;
			}
		};

	/**
	 * Reads the controller's mode afresh, so the check reflects the device even if no refresh
	 * event has arrived yet.
	 */
	private boolean validateInterval() {
		final ColorMode state = deviceController.getColorMode();
		if (!state.isEnabled()) {
			MessageDialog.showError(shell, getText(),
									Localization.translate("External Device is disabled."));
			return false;
		} else if (intervalText.isEnabled()) {
			try {
				final int i = Integer.parseInt(intervalText.getText());
				// Accepts 1 to 10 half-seconds; "0", "11" and non-numeric text all reach the same
				// error message.
				if (i <= 0 || i > 10)
					throw new NumberFormatException();
			} catch (NumberFormatException ex) {
				MessageDialog.showError(shell, getText(),
										Localization.translate("Interval should be between 1 to 10."));
				return false;
			}
		}
		return true;
	}

	/**
	 * @param mode If specified, sets that as the mode regardless of the button states.
	 *             If null, figures out what the state should be based on the selected
	 *             button, or stays null if none is selected.
	 */
	private boolean applyState(ColorModeType mode) {
		if (!validateInterval()) {
			return false;
		}

		final ColorMode state = deviceController.getColorMode();
		if (intervalText.isEnabled()) {
			// Safe to parse because validateInterval checked this same text under the same enabled
			// condition.
			state.setInterval(Integer.parseInt(intervalText.getText()));
		}

		if (mode == null) {
			// With the toggle radio selected, the one enabled button marks the current state. For
			// example, a device that is OFF has On enabled and Off disabled, which gives OFF, so
			// Apply keeps the current state.
			if (toggleButton.getSelection()) {
				if (onButton.isEnabled() == offButton.isEnabled()) {
					mode = ColorModeType.BLINK;
				} else if (onButton.isEnabled()) {
					mode = ColorModeType.OFF;
				} else {
					mode = ColorModeType.ON;
				}
			} else if (blinkButton.getSelection()) {
				mode = ColorModeType.BLINK;
			}
		}
		state.setType(mode);

		try {
			// On success the controls are redrawn from the sent state with updating set, so the
			// refresh itself does not re-enable Apply.
			deviceController.setColorMode(state);
			updating = true;
			showState(state);
			updating = false;
			return true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Could not update External Device Settings", ex);
			MessageDialog.showError(shell, getText(),
									Localization.translate("Unable to update External Device settings!"));
			return false;
		}
	}

	/**
	 * Disabled devices get every action control disabled. Otherwise the toggle radio is selected
	 * for ON and OFF and the blink radio for BLINK, and the interval field is editable only while
	 * blinking.
	 */
	private void showState(final ColorMode state) {
		deviceState = state;
		final ColorModeType type = state.getType();
		final String format = Localization.translate("Actual External Device State: {0}");
		final String status;
		if (!state.isEnabled()) {
			status = Localization.translate("Disabled");
		} else {
			switch (state.getType()) {
				case OFF:
					status = "Off";
					break;
				case ON:
					status = "On";
					break;
				case BLINK:
					status = "Blinking";
					break;
				default:
					status = Localization.translate("Unknown");
					break;
			}
		}
		stateLabel.setText(MessageFormat.format(format, status));

		toggleButton.setSelection(type == ColorModeType.OFF || type == ColorModeType.ON);
		blinkButton.setSelection(type == ColorModeType.BLINK);

		// The interval text is refreshed in every state, including when the field is disabled.
		intervalText.setText(state.getInterval() + "");

		toggleButton.setEnabled(state.isEnabled());
		onButton.setEnabled(state.isEnabled() && type == ColorModeType.OFF);
		offButton.setEnabled(state.isEnabled() && type == ColorModeType.ON);
		blinkButton.setEnabled(state.isEnabled());
		intervalText.setEnabled(state.isEnabled() && type == ColorModeType.BLINK);
		intervalLabel.setEnabled(state.isEnabled() && type == ColorModeType.BLINK);
	}
}
