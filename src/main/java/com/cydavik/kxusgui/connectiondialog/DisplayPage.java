package com.cydavik.kxusgui.connectiondialog;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.app.layout.IconLoader;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.app.widgets.ImageButton;
import nn.pp.obmevex.DeviceController.Desktop;
import nn.pp.obmevex.DeviceController.Encoding;
import nn.pp.obmevex.DeviceController.Mode;
import nn.pp.text.Localization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Display page that allows changing of display-related parameters
 * like connection speed, color depth and smoothing.
 *
 */
public class DisplayPage extends ConnectionDialog {
	
	/**
	 * Combo box to select maximum connection speed
	 */
	private Combo fConnectionSpeedCombo;
	
	/**
	 * Combo box to select color depth
	 */
	private Combo fColorDepthCombo;
	
	/**
	 * Combo box to select smoothing
	 */
	private Combo fSmoothingCombo; 

	/**
	 * Whether automatic bandwidth control is available
	 */
	private boolean fAutoSpeed;
	
	/**
	 * Available speed options
	 */
	private List<Encoding> fSpeedOptions;
	
	/**
	 * Available color depth options for selected speed
	 */
	private List<Desktop> fColorDepthOptions;
	
	/**
	 * Available smoothing options
	 */
	private List<Mode> fSmoothingOptions;
	
	/**
	 * Whether the smoothing option is shown
	 */
	private final boolean fShowSmoothing;
	
	// Initial values for the controls to restore on cancelation
	private final boolean fAutoMode;
	private final Encoding fInitialSpeed;
	private final Desktop fInitialColorDepth;
	private final Mode fInitialSmoothing;
	
	// Internal values
	private Encoding fSpeed;
	private Desktop fColorDepth;
	private Mode fSmoothing;

	protected DisplayPage(KvmSessionWindow session, boolean showSmoothing) {
		super(session);
		fShowSmoothing = showSmoothing;
		// Auto mode counts only when the session both supports and has enabled it.
		fAutoMode = videoSession.isAutoBandwidthSupported() && videoSession.isAutoBandwidthEnabled();
		fInitialSpeed = videoSession.getEncoding();
		// In auto mode the combo shows "Auto", which is a null speed.
		fSpeed = fAutoMode ? null : fInitialSpeed;
		fInitialColorDepth = videoSession.getColorDepth();
		fColorDepth = fInitialColorDepth;
		// Without the smoothing control the stored and saved smoothing is always Mode.NONE.
		fInitialSmoothing = (showSmoothing ? videoSession.getSmoothing() : Mode.NONE);
		fSmoothing = fInitialSmoothing;
	}
	
	public DisplayPage(KvmSessionWindow session) {
		this(session, true);
	}
	
	@Override
	protected final void ok() {
		// Deferred so saving and broadcasting read fSpeed, fColorDepth and fSmoothing after the
		// dialog has closed; the values were already applied live by the selection handlers.
		display.asyncExec(() -> {
			connection.saveMediaSettings(fSpeed, fColorDepth, fSmoothing);
			connection.broadcastMediaSettings(fSpeed, fColorDepth, fSmoothing);
		});
		super.ok();
	}
	
	@Override
	protected final void cancel() {
		try {
			// In auto mode only auto bandwidth is restored; encoding and color depth are left to
			// the automatic control.
			if (fAutoMode) {
				videoSession.enableAutoBandwidth();
			} else {
				videoSession.setEncoding(fInitialSpeed, false);
				videoSession.setColorDepth(fInitialColorDepth, true);
			}
			// Runs in both branches; when smoothing is hidden this applies Mode.NONE from the
			// constructor.
			videoSession.setSmoothing(fInitialSmoothing);
		} catch (IOException ex) {
			connection.getSessionLogger().log(Level.SEVERE,
					"Could not apply values on close", ex);
		}
		super.cancel();
	}
	
	@Override
	protected final Control createPanel(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = UiUtils.createUniformGridLayout(1, 5, 5, 5);
		layout.marginRight = 7;
		container.setLayout(layout);
		
		// Fields
		Composite fieldsPanel = new Composite(container, SWT.BORDER);
		fieldsPanel.setLayout(UiUtils.createUniformGridLayout(2, 5, 5, 5));
		fieldsPanel.setLayoutData(UiUtils.createHorizontalGridData(1));
		
		Label speedLabel = new Label(fieldsPanel, SWT.NONE);
		speedLabel.setText(Localization.translate("Connection Speed:"));
		speedLabel.setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));

		fConnectionSpeedCombo = new Combo(fieldsPanel, SWT.READ_ONLY);
		fConnectionSpeedCombo.setLayoutData(UiUtils.createHorizontalGridData(1));
		
		Label colorDepthLabel = new Label(fieldsPanel, SWT.NONE);
		colorDepthLabel.setText(Localization.translate("Color Depth:"));
		colorDepthLabel.setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));
		
		fColorDepthCombo = new Combo(fieldsPanel, SWT.READ_ONLY);
		fColorDepthCombo.setLayoutData(UiUtils.createHorizontalGridData(1));

		if (fShowSmoothing) {
			Label smoothingLabel = new Label(fieldsPanel, SWT.NONE);
			smoothingLabel.setText(Localization.translate("Smoothing:"));
			smoothingLabel.setLayoutData(UiUtils.createSpanGridDataVertical(1, 2));
			
			fSmoothingCombo = new Combo(fieldsPanel, SWT.READ_ONLY);
			fSmoothingCombo.setLayoutData(UiUtils.createHorizontalGridData(
					1));
		}

		// Reset button
		Composite resetPanel = new Composite(container, SWT.NONE);
		resetPanel.setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));
		resetPanel.setLayout(UiUtils.createDefaultRowLayout(
				5, 0, 5, 0, 10));
		
		ImageButton resetButton = new ImageButton(resetPanel);
		resetButton.setText(Localization.translate("Reset to Defaults"));
		resetButton.setImageKey(IconLoader.RESET_ICON);
		
		// Fill
		Composite fillPanel = new Composite(container, SWT.NONE);
		fillPanel.setLayoutData(UiUtils.createFillGridData());
		fillPanel.setLayout(UiUtils.createUniformGridLayout(1, 5, 0, 0));
		
		new Label(fillPanel, SWT.NONE).setLayoutData(
				UiUtils.createSpanGridDataVertical(1, 1));
		
		// == Initialize controls ==
		
		fAutoSpeed = videoSession.isAutoBandwidthSupported();
		fSpeedOptions = new ArrayList<>();
		List<Encoding> availableSpeeds = videoSession.getSupportedEncodings();
		
		int speedCount = 0;
		Integer initialSpeedIndex = null;

		if (fAutoSpeed) {
			// Offer an 'auto' speed option if automatic bandwidth is available
			fConnectionSpeedCombo.add(Localization.translate("Auto"));
			if (fAutoMode) {
				initialSpeedIndex = 0;
			}
			// Null marks the "Auto" entry, keeping fSpeedOptions index-aligned with the combo
			// items.
			fSpeedOptions.add(null);
			speedCount++;
		}

		for (Map.Entry<String, Encoding> entry : qualityLevelsByLabel.entrySet()) {
			// Check if the option is an available option
			if (availableSpeeds.contains(entry.getValue())) {

				// Skip the gigabit option unless the feature is available
				if (entry.getKey().equals(ethernet1GbLabel) && !videoSession.isGigabitSupported()) {
					// Skipped entries add neither a combo item nor a list element and leave
					// speedCount unchanged, so combo and list indices stay equal.
					continue;
				}

				// Add to combo text
				fConnectionSpeedCombo.add(entry.getKey());
				// Identity match; only the first entry equal to the initial encoding is taken as
				// the initial selection.
				if (initialSpeedIndex == null && fInitialSpeed == entry.getValue()) {
					initialSpeedIndex = speedCount;
				}
				// Add internal value
				fSpeedOptions.add(entry.getValue());
				speedCount++;
			}
		}
		
		// Falls back to the first item, which is "Auto" when supported, if the initial encoding is
		// not among the offered options.
		fConnectionSpeedCombo.select(initialSpeedIndex == null ? 0 : initialSpeedIndex);
		
		// Populate color depth options for initial speed
		populateColorDepth(videoSession.getColorDepths(fInitialSpeed));
		// Disable color depth when in auto-speed mode
		fColorDepthCombo.setEnabled(!fAutoMode);
		
		// Setup smoothing options
		if (fShowSmoothing) {
			fSmoothingOptions = new ArrayList<>();
			fSmoothingCombo.add(Localization.translate("Low"));
			fSmoothingCombo.add(Localization.translate("High"));
			fSmoothingOptions.add(Mode.LOW);
			fSmoothingOptions.add(Mode.HIGH);
			// Select initial mode
			fSmoothingCombo.select(fInitialSmoothing == Mode.HIGH ? 1 : 0);
		}
		
		// Add listeners
		fConnectionSpeedCombo.addSelectionListener(UiUtils.selectionListener(
				e -> onSpeedSelected(true)));
		// Passing false keeps the color depth list as is and only applies the chosen depth.
		fColorDepthCombo.addSelectionListener(UiUtils.selectionListener(
				e -> onSpeedSelected(false)));
		if (fShowSmoothing) {
			fSmoothingCombo.addSelectionListener(UiUtils.selectionListener(
					e -> onSmoothingSelected()));
		}
		resetButton.addSelectionListener(UiUtils.selectionListener(e -> {
			// Select default values
			if (fShowSmoothing) {
				// Select default smoothing
				for (int i = 0; i < fSmoothingOptions.size(); i++) {
					// Identity comparison; if no option matches, the current selection is kept.
					if (fSmoothingOptions.get(i) == defaultSmoothing) {
						fSmoothingCombo.select(i);
						break;
					}
				}
			}
			// Select default speed
			for (int i = 0; i < fSpeedOptions.size(); i++) {
				if (fSpeedOptions.get(i) == defaultSpeed) {
					fConnectionSpeedCombo.select(i);
					break;
				}
			}
			// Select default color depth among those of the default speed
			populateColorDepth(videoSession.getColorDepths(fSpeedOptions.get(fConnectionSpeedCombo.getSelectionIndex())));
			for (int i = 0; i < fColorDepthOptions.size(); i++) {
				if (fColorDepthOptions.get(i) == defaultColorDepth) {
					fColorDepthCombo.select(i);
					break;
				}
			}
			// Apply all settings
			onSpeedSelected(false);
			if (fShowSmoothing) {
				onSmoothingSelected();
			}
		}));
		
		return container;
	}
	
	/**
	 * Fills the combo with available color depth options for the
	 * specified speed.
	 * @param colorOptions the available color options
	 */
	private void populateColorDepth(List<Desktop> colorOptions) {
		// Reset
		fColorDepthOptions = new ArrayList<>();
		int colorDepthCount = 0;
		Integer initialColorDepthIndex = null;
		
		// fColorDepthOptions and the combo items are rebuilt together so their indices match.
		fColorDepthCombo.removeAll();
		for (Map.Entry<String, Desktop> entry : colorDepthsByLabel.entrySet()) {
			if (colorOptions.contains(entry.getValue())) {
				fColorDepthCombo.add(entry.getKey());
				// Always compares against the initial color depth, not the current one, so a speed
				// change reselects the initial depth or falls back to the first entry.
				if (initialColorDepthIndex == null && fInitialColorDepth == entry.getValue()) {
					initialColorDepthIndex = colorDepthCount;
				}
				fColorDepthOptions.add(entry.getValue());
				colorDepthCount++;
			}
		}
		
		// Select the initial color depth, or the first one if it is not available
		fColorDepthCombo.select(initialColorDepthIndex == null ? 0 : initialColorDepthIndex);
	}

	/**
	 * handler to be called when the speed or color depth combo selection changes.
	 * Applies the new values.
	 * @param updateColorDepth if true, repopulate the color depth combo first.
	 */
	private void onSpeedSelected(boolean updateColorDepth) {
		// Update internal state
		int speedIndex = fConnectionSpeedCombo.getSelectionIndex();
		// Index 0 holds null when auto bandwidth is supported, so a null speed here means "Auto"
		// and not an encoding.
		fSpeed = fSpeedOptions.get(speedIndex);

		if (updateColorDepth) {
			// Populate new state
			populateColorDepth(videoSession.getColorDepths(fSpeed));
		}
		
		int colorIndex = fColorDepthCombo.getSelectionIndex();
		fColorDepth = fColorDepthOptions.get(colorIndex);
		
		// Apply
		try {
			// Encoding is set before color depth, the same order cancel uses.
			if (fSpeed == null) {
				videoSession.enableAutoBandwidth();
			} else {
				videoSession.setEncoding(fSpeed, false);
				videoSession.setColorDepth(fColorDepth, true);
			}
			// Disable color depth when in auto-speed mode
			fColorDepthCombo.setEnabled(fSpeed != null);
		} catch (IOException ex) {
			connection.getSessionLogger().log(Level.SEVERE,
					"Could not apply encoding change", ex);
		}
	}

	/**
	 * handler to be called when the smoothing combo selection changes.
	 * Applies the new value to the video view.
	 */
	private void onSmoothingSelected() {
		// Update internal state
		int smoothingIndex = fSmoothingCombo.getSelectionIndex();
		// Index 0 is Mode.LOW and index 1 is Mode.HIGH, matching the combo items.
		fSmoothing = fSmoothingOptions.get(smoothingIndex);
		// Apply
		videoSession.setSmoothing(fSmoothing);
	}
}
