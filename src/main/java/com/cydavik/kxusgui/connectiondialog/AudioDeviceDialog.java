/*
 * Lets the user choose a local playback device, a capture device, or both, with a format for each,
 * and connects them to the target on a VM slot through the session's AudioSession. createContents
 * builds the controls in a disabled state. It then looks up the default devices on a background
 * thread and fills the format combos from each device's formats and the saved PortSettings. ok
 * checks the checkboxes and calls startAudio, which reserves a slot, resolves the formats and
 * connects inside runWithProgress with whichever credentials the ConnectionInfo carries. Once the
 * stream starts, AudioSessionCallback records the slot in vmConfig and saves the settings, and on
 * errors it clears the slot.
 */
package com.cydavik.kxusgui.connectiondialog;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.app.layout.IconLoader;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.model.ConnectionInfo;
import com.cydavik.kxusgui.model.PortSettings;
import com.cydavik.kxusgui.usb.VmConfig;
import com.cydavik.kxusgui.util.StringUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import nn.pp.audiocore.AudioDevice;
import nn.pp.audiocore.AudioFormat;
import nn.pp.audiocore.AudioSession;
import nn.pp.audiocore.AudioSessionAdapter;
import nn.pp.audiocore.ProtocolException;
import nn.pp.obmevex.DeviceController;
import nn.pp.obmevex.PortInfo;
import nn.pp.obmevex.ViewerListener;
import nn.pp.text.ErrorInfo;
import nn.pp.text.Localization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AudioDeviceDialog extends ProgressDialog {
	protected final DeviceController deviceController;
	protected final PortSettings config;
	/**
	 * Set by the device search in createContents, or lazily by startAudio; the two format fields
	 * end up holding the formats that applySelection saves.
	 */
	private AudioDevice playbackDevice;
	private AudioDevice captureDevice;
	private AudioFormat playbackFormat;
	private AudioFormat captureFormat;
	private Button playbackCheckBox;
	private Label playbackFormatLabel;
	private Combo playbackFormatCombo;
	private Button autoConnectPlayback;
	private Button captureCheckBox;
	private Label captureFormatLabel;
	private Combo captureFormatCombo;
	private Button autoConnectCapture;

	/**
	 * Reads the controller and port settings from the session once; the search, startAudio and the
	 * callback all use these references.
	 */
	public AudioDeviceDialog(KvmSessionWindow session, Shell shell) {
		super(session, shell, Localization.translate("Connect Audio Device"), IconLoader.ICON_AUDIO);
		deviceController = session.getDeviceController();
		config = session.getPortSettings();
	}

	@Override
	protected final void createContents() {
		final Composite topComp = new Composite(shell, SWT.NONE);
		topComp.setLayout(UiUtils.createUniformGridLayout(1, 5, 10, 0));

		// add the selection group
		Group selectionGrp = UiUtils.createGroup(topComp, Localization.translate("Audio Device"));
		selectionGrp.setLayout(UiUtils.createSingleColumnGridLayout(10, 10, 15, 0));

		final Label infoLb = new Label(selectionGrp, SWT.NULL);
		final String infoTxt = Localization.translate("Select the audio devices to mount onto the target server.");
		infoLb.setText(infoTxt);
		infoLb.setLayoutData(UiUtils.createHorizontalGridData(1));

		Composite playbackGrp = new Composite(selectionGrp, SWT.NONE);
		playbackGrp.setLayoutData(UiUtils.createHorizontalGridData(1));
		playbackGrp.setLayout(UiUtils.createGridLayoutWithSpacing(4, 0, 10, 5, 0));

		// Disabled until the device search below finishes; each toggle re-runs updateEnabledStates
		// so the dependent controls follow the checkbox.
		playbackCheckBox = new Button(playbackGrp, SWT.CHECK);
		playbackCheckBox.setText(Localization.translate("Connect Playback Device (Speaker / Headphones)"));
		playbackCheckBox.setLayoutData(UiUtils.createSpanGridDataVertical(4, 1));
		playbackCheckBox.setEnabled(false);
		playbackCheckBox.addSelectionListener(UiUtils.selectionListener(
				ev -> updateEnabledStates()));

		// The checkbox spans all 4 columns of the row above, so these two empty cells push the
		// format label and combo to the last two columns.
		new Label(playbackGrp, SWT.NULL).setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));
		new Label(playbackGrp, SWT.NULL).setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));
		playbackFormatLabel = new Label(playbackGrp, SWT.NULL);
		playbackFormatLabel.setText(Localization.translate("Audio Format"));
		playbackFormatLabel.setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));

		playbackFormatCombo = new Combo(playbackGrp, SWT.READ_ONLY);
		playbackFormatCombo.setLayoutData(UiUtils.createHorizontalGridData(1));
		playbackFormatCombo.setEnabled(false);

		new Label(playbackGrp, SWT.NULL).setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));
		new Label(playbackGrp, SWT.NULL).setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));
		// After the two empty cells it spans the remaining 2 columns, which lines it up with the
		// format label and combo above.
		autoConnectPlayback = new Button(playbackGrp, SWT.CHECK);
		autoConnectPlayback.setText(Localization.translate("Automatically Connect at Startup"));
		autoConnectPlayback.setEnabled(false);
		autoConnectPlayback.setLayoutData(UiUtils.createSpanGridDataVertical(2, 1));

		Composite captureGrp = new Composite(selectionGrp, SWT.NONE);
		captureGrp.setLayoutData(UiUtils.createHorizontalGridData(1));
		captureGrp.setLayout(UiUtils.createGridLayoutWithSpacing(4, 0, 10, 5, 0));

		captureCheckBox = new Button(captureGrp, SWT.CHECK);
		captureCheckBox.setText(Localization.translate("Connect Capture Device (Microphone)"));
		captureCheckBox.setLayoutData(UiUtils.createSpanGridDataVertical(4, 1));
		captureCheckBox.setEnabled(false);
		captureCheckBox.addSelectionListener(UiUtils.selectionListener(
				ev -> updateEnabledStates()));

		new Label(captureGrp, SWT.NULL).setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));
		new Label(captureGrp, SWT.NULL).setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));
		captureFormatLabel = new Label(captureGrp, SWT.NULL);
		captureFormatLabel.setText(Localization.translate("Audio Format"));
		captureFormatLabel.setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));

		captureFormatCombo = new Combo(captureGrp, SWT.READ_ONLY);
		captureFormatCombo.setLayoutData(UiUtils.createHorizontalGridData(1));
		captureFormatCombo.setEnabled(false);

		new Label(captureGrp, SWT.NULL).setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));
		new Label(captureGrp, SWT.NULL).setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));
		autoConnectCapture = new Button(captureGrp, SWT.CHECK);
		autoConnectCapture.setText(Localization.translate("Automatically Connect at Startup"));
		autoConnectCapture.setEnabled(false);
		autoConnectCapture.setLayoutData(UiUtils.createSpanGridDataVertical(2, 1));

		// Deferred with asyncExec so the search runs on the UI thread after createContents has
		// returned; meanwhile the info label shows a searching message.
		display.asyncExec(() -> {
			infoLb.setText(Localization.translate("Searching for audio devices ..."));
			// BusyIndicator keeps the busy cursor up while run executes, and run only returns
			// after the search ends because it pumps the event loop itself.
			BusyIndicator.showWhile(display, new Runnable() {
				// Set by the worker thread and polled by the UI thread, hence volatile; playback
				// and capture are assigned before it becomes true.
				private volatile boolean searchDone = false;
				private AudioDevice playback;
				private AudioDevice capture;
				@Override
				public final void run() {
					new Thread(() -> {
						playback = UiUtils.getDefaultPlaybackDevice();
						capture = UiUtils.getDefaultCaptureDevice();
						searchDone = true;
						// Wakes the display so a sleeping event-loop step returns and the loop
						// condition below is checked again.
						display.wake();
					}).start();
					// Keeps the dialog responsive while the worker runs, and stops early if the
					// user closes the shell.
					while (!searchDone && !shell.isDisposed())
						UiUtils.runEventLoopStep(display);
					if (shell.isDisposed())
						return;
					ViewerListener.ViewerState viewerState = deviceController.getCaptureState();
					// A connected capture state means another microphone connection already
					// exists, and that keeps the capture checkbox disabled below.
					boolean captureBusy = viewerState != null && viewerState.isConnected();
					// Both default devices must exist; if either is missing the dialog closes with
					// a warning and the device fields stay null.
					if (playback == null || capture == null) {
						shell.close();
						MessageDialog.showWarning(getParent(), getText(), Localization.translate("There are no audio devices currently available.\nCancelling operation."));
						return;
					}
					playbackDevice = playback;
					captureDevice = capture;
					playbackFormat = config.getPlaybackFormat();
					captureFormat = config.getCaptureFormat();
					// In HDMI audio mode the playback format comes from the controller. If parsing
					// fails, only a warning is logged and the saved format is kept.
					if (deviceController.isHdmiAudio()) {
						try {
							playbackFormat = AudioFormat.parse(deviceController.getHdmiAudioFormat());
						} catch (Exception e) {
							logger.log(Level.WARNING, "Could not parse HDMI audio format");
						}
					}
					populateFormatCombo(playbackFormatCombo, playbackFormat, playback.getFormats());
					populateFormatCombo(captureFormatCombo, captureFormat, capture.getFormats());
					infoLb.setText(infoTxt);
					playbackCheckBox.setEnabled(true);
					// Capture is offered only when no other capture connection exists and the
					// controller is not in HDMI audio mode.
					captureCheckBox.setEnabled(!captureBusy && !deviceController.isHdmiAudio());
					// Playback is preselected when the settings ask for it and also when they ask
					// for neither device, so a first use defaults to playback only. Capture is
					// preselected only if its checkbox is enabled.
					playbackCheckBox.setSelection(config.isConnectPlaybackDevice() || 
							(!config.isConnectPlaybackDevice() && !config.isConnectCaptureDevice()));
					// An auto-connect box is ticked only when its device checkbox is also ticked.
					autoConnectPlayback.setSelection(config.getAutoConnectAudio() && playbackCheckBox.getSelection());
					captureCheckBox.setSelection(config.isConnectCaptureDevice() && captureCheckBox.isEnabled());
					autoConnectCapture.setSelection(config.getAutoConnectVideo() && captureCheckBox.getSelection());
					updateEnabledStates();
				}
			});
		});
	}

	/**
	 * Lists every format by toString and selects the one equal to selectedFormat. Example: formats
	 * [A, B, C] with selected B selects index 1. With selected D, which is not listed, D is
	 * inserted at index 0 and selected. With null, A is selected.
	 */
	protected static void populateFormatCombo(Combo combo, AudioFormat selectedFormat, List<AudioFormat> formats) {
		combo.removeAll();
		// An empty format list leaves the combo empty, with nothing selected.
		if (formats.size() > 0) {
			int selectedItem = -1;
			for (int i = 0; i < formats.size(); ++i) {
				final AudioFormat format = formats.get(i);
				combo.add(format.toString());
				if (format.equals(selectedFormat)) {
					selectedItem = i;
				}
			}
			if (selectedItem == -1) {
				if (selectedFormat != null) {
					combo.add(selectedFormat.toString(), 0);
				}
				combo.select(0);
			} else {
				combo.select(selectedItem);
			}
		}
	}

	@Override
	protected final void createButtonBar() {
		// If neither device is known when the bar is built, OK starts disabled;
		// updateEnabledStates enables it later once a checkbox is ticked.
		super.createButtonBar();
		if (playbackDevice == null && captureDevice == null) {
			okButton.setEnabled(false);
		}
	}
	
	@Override
	protected final void ok() {
		// At least one device must be ticked; otherwise an error is shown and the dialog stays
		// open.
		if (!playbackCheckBox.getSelection() && !captureCheckBox.getSelection()) {
			MessageDialog.showError(shell, getText(), Localization.translate("Please select at least one audio device!"));
			return;
		}
		startAudio();
		// The dialog closes only when the inherited succeeded flag is set after startAudio.
		if (succeeded) {
			super.ok();
		}
	}
	
	@Override
	protected final String getProgressMessage() {
		return Localization.translate("Audio connection in progress. Please wait.");
	}
	
	/**
	 * Reserves a VM slot, resolves the devices and formats, and connects inside runWithProgress.
	 * Returns true only if one of the connect calls returned without throwing.
	 */
	protected final boolean startAudio() {
		// check if there is a free VM slot
		int slot = deviceController.isHdmiAudio()
				? 0xFF
				: vmConfig.selectSecondary();

		final AudioSession audioCore = session.getAudioCore();
		// Aborts when no slot is free (negative), when the chosen slot is already occupied, or
		// when the session has no audio core. In HDMI mode the slot is fixed at 0xFF.
		if (slot < 0 || vmConfig.getSlot(slot) != null || audioCore == null)
		{
			MessageDialog.showError(getDialogParent(), getText(), Localization.translate("Cannot start Audio redirection:\nInternal Error."));
			return false;
		}
		
		// audio init params
		final boolean connectPlayback = isPlaybackSelected();
		// The checkbox and combo values are captured here, before runWithProgress, so the task
		// below works with fixed values and does not read the widgets.
		final boolean connectCapture = isCaptureSelected();
		final AudioFormat playbackFormatChoice = selectedPlaybackFormat();
		final AudioFormat captureFormatChoice = selectedCaptureFormat();
		
		final AudioSessionCallback callback = new AudioSessionCallback(audioCore, slot, connectPlayback, connectCapture);
		// The task lambda cannot assign a local boolean, so it reports success through this
		// holder.
		final AtomicReference<Boolean> success = new AtomicReference<>(false);
		runWithProgress(() -> {
			String error = null;
			// These locals shadow the fields. The fields keep the devices and formats for later
			// calls and for applySelection, while the locals hold what this attempt connects with.
			AudioDevice playbackDevice = null;
			AudioDevice captureDevice = null;
			AudioFormat playbackFormat = null;
			AudioFormat captureFormat = null;
			if (connectPlayback) {
				try {
					// Falls back to a fresh default-device lookup when the search in
					// createContents did not set one.
					if (AudioDeviceDialog.this.playbackDevice == null) {
						AudioDeviceDialog.this.playbackDevice = UiUtils.getDefaultPlaybackDevice();
					}
					playbackDevice = AudioDeviceDialog.this.playbackDevice;
					AudioFormat format = playbackFormatChoice;
					// use the session format if it exists
					if (AudioDeviceDialog.this.playbackDevice == null) {
						// No default playback device was found, so no format is chosen and the
						// local device stays null.
						format = null;
					} else {
						// The current playback state is passed in so that the format of an
						// existing playback connection wins over the user's choice.
						AudioDeviceDialog.this.playbackFormat = selectFormat(format, AudioDeviceDialog.this.playbackDevice.getFormats(), deviceController.getPlaybackState());
						logger.log(Level.INFO, "Using playback format: " + AudioDeviceDialog.this.playbackFormat);
						format = AudioDeviceDialog.this.playbackFormat;
					}
					playbackFormat = format;
				} catch (ProtocolException e) {
					// A format conflict drops playback for this attempt, and the message is
					// reported below even if capture succeeds.
					error = e.getMessage();
					playbackDevice = null;
				}
			}
			if (connectCapture) {
				try {
					// Checked again at connect time, because a microphone connection may have
					// appeared since the dialog opened.
					ViewerListener.ViewerState viewerState = deviceController.getCaptureState();
					if (viewerState != null && viewerState.isConnected()) {
						throw new ProtocolException(Localization.translate("There is already another microphone connection to the target"));
					} else {
						if (AudioDeviceDialog.this.captureDevice == null) {
							AudioDeviceDialog.this.captureDevice = UiUtils.getDefaultCaptureDevice();
						}
						captureDevice = AudioDeviceDialog.this.captureDevice;
						captureFormat = resolveCaptureFormat(captureFormatChoice);
					}
				} catch (ProtocolException e) {
					error = e.getMessage();
					captureDevice = null;
				}
			}
			// Reported when either side threw, or when neither device could be obtained, for
			// example when only playback was ticked and no default playback device exists.
			if (error != null || (playbackDevice == null && captureDevice == null)) {
				showError(MessageFormat.format(Localization.translate("Cannot start Audio redirection:\n{0}."),
						(error != null ? error : Localization.translate("No Audio devices found"))));
			} else {
				// The listeners are registered before connecting so that events raised during the
				// connect call reach the callback.
				session.setAudioConnecting(true);
				audioCore.addAudioListener(callback);
				audioCore.addErrorListener(callback);
				try {
					final PortInfo port = session.getPort();
					ConnectionInfo connection = session.getConnectionInfo();
					int usbSessionId = session.getObmeVex().getSessionId(); 
					// Credentials are tried in order: session id, then the RDM session id with its
					// proxy values, then username and password. If none is present, the attempt
					// fails with a ProtocolException.
					if (!StringUtils.isEmpty(connection.getSessionId())) {
						audioCore.connectWithSessionId(connection.getHost(), connection.getPort(), connection.isSsl(), port.getPortId(), usbSessionId, slot, playbackDevice, playbackFormat, captureDevice, captureFormat, connection.getSessionId());
					} else if (!StringUtils.isEmpty(connection.getRdmSessionId())) {
						audioCore.connectWithRdmSession(connection.getHost(), connection.getPort(), connection.isSsl(), port.getPortId(), usbSessionId, slot, playbackDevice, playbackFormat, captureDevice, captureFormat, connection.getRdmSessionId(), connection.getProxyConnectionIdForVm(), connection.getProxyUseSslText());
					} else if (!StringUtils.isEmpty(connection.getUsername()) && !StringUtils.isEmpty(connection.getPassword())) {
						audioCore.connectWithCredentials(connection.getHost(), connection.getPort(), connection.isSsl(), port.getPortId(), usbSessionId, slot, playbackDevice, playbackFormat, captureDevice, captureFormat, connection.getUsername(), connection.getPassword());
					} else {
						throw new ProtocolException(Localization.translate("Authentication parameters missing!"));
					}
					// Reached only when the chosen connect call returned without throwing.
					success.set(true);
				} catch (IOException | ProtocolException e) {
					showErrorWithCause(Localization.translate("Cannot start Audio redirection."), e);
				}
			}
		});
		// Runs after runWithProgress returns, whatever the outcome, including the error paths
		// where the listeners were never added.
		audioCore.removeErrorListener(callback);
		audioCore.removeAudioListener(callback);
		session.setAudioConnecting(false);
		return success.get();
	}

	/**
	 * In HDMI mode the playback format controls stay disabled, because that format comes from the
	 * controller. OK is enabled exactly when at least one device is ticked.
	 */
	private void updateEnabledStates() {
		playbackFormatLabel.setEnabled(playbackCheckBox.getSelection() && !deviceController.isHdmiAudio());
		playbackFormatCombo.setEnabled(playbackCheckBox.getSelection() && !deviceController.isHdmiAudio());
		autoConnectPlayback.setEnabled(playbackCheckBox.getSelection());
		captureFormatLabel.setEnabled(captureCheckBox.getSelection());
		captureFormatCombo.setEnabled(captureCheckBox.getSelection());
		autoConnectCapture.setEnabled(captureCheckBox.getSelection());
		okButton.setEnabled(playbackCheckBox.getSelection() || captureCheckBox.getSelection());
	}

	protected boolean isPlaybackSelected() {
		return playbackCheckBox.getSelection();
	}

	protected boolean isCaptureSelected() {
		return captureCheckBox.getSelection();
	}

	/**
	 * If the viewer is connected, its format name must match a supported format, or a
	 * ProtocolException is thrown. Otherwise the desired format is used when supported, and the
	 * maximum of the list by natural ordering when not.
	 */
	private static AudioFormat selectFormat(AudioFormat desiredFormat, final List<AudioFormat> supportedFormats, final ViewerListener.ViewerState viewerState) throws ProtocolException {
		// use the viewer state (if any)
		if (viewerState != null && viewerState.isConnected()) {
			final String state = viewerState.getFormatName();
			for (AudioFormat format: supportedFormats) {
				// Matched by getName here, while the combo path matches by toString.
				if (format.getName().equals(state)) {
					return format;
				}
			}
			// anything else cannot be handled
			throw new ProtocolException(Localization.translate("The currently connected audio format is not supported"));
		}
		// use the desired format, if supported; else use the most generic among supported
		if (desiredFormat != null) {
			for (AudioFormat format: supportedFormats) {
				if (format.equals(desiredFormat)) {
					return format;
				}
			}
		}
		// Collections.max throws NoSuchElementException on an empty list, so supportedFormats must
		// not be empty when this line is reached.
		return Collections.max(supportedFormats);
	}

	/**
	 * Maps combo text back to a device format by comparing with toString. A saved format that was
	 * inserted into the combo but is not among the device's formats falls back to the maximum
	 * format.
	 */
	private static AudioFormat findFormat(String formatToFind, final List<AudioFormat> supportedFormats) {
		for (AudioFormat format : supportedFormats) {
			if (format.toString().equals(formatToFind)) {
				return format;
			}
		}
		// use the most generic format by default
		return Collections.max(supportedFormats);
	}

	/**
	 * Takes the combo's choice only when playback is ticked and a device is known; otherwise it
	 * returns the saved playback format.
	 */
	protected AudioFormat selectedPlaybackFormat() {
		if (playbackCheckBox.getSelection() && playbackDevice != null) {
			return findFormat(playbackFormatCombo.getText(), playbackDevice.getFormats());
		}
		return config.getPlaybackFormat();
	}

	protected AudioFormat selectedCaptureFormat() {
		if (captureCheckBox.getSelection() && captureDevice != null) {
			return findFormat(captureFormatCombo.getText(), captureDevice.getFormats());
		}
		return config.getCaptureFormat();
	}

	/**
	 * Returns null when no capture device exists. Otherwise it also stores the result in the
	 * captureFormat field, which applySelection saves.
	 */
	private AudioFormat resolveCaptureFormat(AudioFormat format) throws ProtocolException {
		if (captureDevice == null) {
			return null;
		}
		captureFormat = selectFormat(format, captureDevice.getFormats(), deviceController.getCaptureState());
		logger.log(Level.INFO, "Using capture format: " + captureFormat);
		return captureFormat;
	}

	/**
	 * Saves the checkbox states, the resolved formats, the configured buffer sizes and both
	 * auto-connect flags through the session.
	 */
	protected void applySelection() {
		session.saveAudioSettings(playbackCheckBox.getSelection(), playbackFormat, config.getPlaybackBufferSize(),
				captureCheckBox.getSelection(), captureFormat, config.getCaptureBufferSize(),
				autoConnectPlayback.getSelection(), autoConnectCapture.getSelection());
	}
	
	/**
	 * Listener for one connect attempt on one slot. It fills that slot in vmConfig on start
	 * and clears it on errors or fatal messages.
	 */
	final class AudioSessionCallback extends AudioSessionAdapter {
		private final AudioSession audioCore;
		private final int slot;
		private final boolean playbackSelected;
		private final boolean captureSelected;
		/**
		 * The enclosing dialog, used to reach its vmConfig, config, devices and error display.
		 */
		private AudioDeviceDialog dialog;
		
		
		public AudioSessionCallback(final AudioSession audioCore, final int slot, final boolean playbackSelected, final boolean captureSelected) {
			dialog = AudioDeviceDialog.this;
			this.audioCore = audioCore;
			this.slot = slot;
			this.playbackSelected = playbackSelected;
			this.captureSelected = captureSelected;
		}

		@Override
		public final void onStarted(boolean partial) {
			String slotDescription = "";
			int slotConfig = 0;
			if (playbackSelected && captureSelected) {
				slotDescription = Localization.translate("Audio (Speaker and Microphone)");
				slotConfig = VmConfig.ConfigMode.PLAYBACK_AND_CAPTURE;
			} else if (playbackSelected) {
				slotDescription = Localization.translate("Audio (Speaker)");
				slotConfig = VmConfig.ConfigMode.PLAYBACK;
			} else if (captureSelected) {
				slotDescription = Localization.translate("Audio (Microphone)");
				slotConfig = VmConfig.ConfigMode.CAPTURE;
			}
			// The slot is registered before the settings are saved and errors are cleared; buffer
			// sizes are applied last.
			dialog.vmConfig.setAudioIndex(slot);
			dialog.vmConfig.setSlot(slot, slotDescription, VmConfig.ConfigFlag.AUDIO, slotConfig);
			// save audio settings
			dialog.applySelection();
			
			// clear errors
			dialog.finish();
			
			try {
				if (dialog.playbackDevice != null) {
					final int playbackBufferSize = dialog.config.getPlaybackBufferSize();
					// A configured size of 0 leaves the audio core's own buffer size unchanged.
					if (playbackBufferSize != 0) {
						audioCore.setPlaybackBufferSize(playbackBufferSize);
					}
				}
				if (dialog.captureDevice != null) {
					final int captureBufferSize = dialog.config.getCaptureBufferSize();
					if (captureBufferSize != 0) {
						audioCore.setCaptureBufferSize(captureBufferSize);
					}
				}
			} catch (IOException e) {
				// A failure to set a buffer size is only logged; the connection stays up.
				dialog.session.getSessionLogger().log(Level.WARNING, "Could not set buffer sizes", e);
			}
		}

		@Override
		public final void onError(Exception e) {
			// Frees the slot so a later attempt can reuse it, then shows the disconnect error.
			dialog.vmConfig.clearSlot(slot);
			dialog.showErrorWithCause(Localization.translate("The Audio Device has been disconnected from the target."), e);
		}
		
		@Override
		public final void onMessage(ErrorInfo error) {
			// Fatal or connection-lost messages free the slot and disconnect; every message is
			// shown to the user in any case.
			if (error.isFatal() || error.isConnectionLost()) {
				dialog.vmConfig.clearSlot(slot);
				audioCore.disconnect(true);
			}
			dialog.showErrorFrom(error);
		}
	}
}
