/*
 * A dialog that lets the user view and edit a remote device's video settings: sensing, clock,
 * phase, offsets, per-channel brightness and contrast, and noise filter. createContents builds
 * only the controls the device reports as available or supported, then registers a listener that
 * copies each incoming Session into those controls. Each user edit is written straight into the
 * shared Session object and sent to the device by one 250 ms timer, so a burst of edits becomes a
 * single setVideoSettings call. On Save the device's pending values are committed, and on Cancel
 * they are discarded; both then request fresh settings.
 */
package com.cydavik.kxusgui.connectiondialog;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.app.layout.IconLoader;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.app.widgets.CollapsibleSection;
import com.cydavik.kxusgui.app.widgets.ImageButton;
import com.cydavik.kxusgui.app.widgets.RangeSlider;

import java.io.IOException;
import java.util.logging.Level;

import nn.pp.obmevex.DeviceController;
import nn.pp.obmevex.DeviceStateListenerAdapter;
import nn.pp.obmevex.ServerEventListener;
import nn.pp.obmevex.Session;
import nn.pp.text.Localization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;

public final class VideoSettingsPanel extends BaseDialog {

    /**
     * The owning session window, used for its shell, its device controller and its logger.
     */
    private KvmSessionWindow app;

    private DeviceController device;

    /**
     * The Session being edited. It is filled lazily in createContents, and each onSessionChanged
     * replaces it, so later edits and the delayed apply act on the newest object.
     */
    private Session settings;

    /**
     * True from the moment scheduleApply starts the timer until applyTask runs or the shell is
     * disposed; it keeps a second timer from being queued.
     */
    private boolean applyPending = false;

    /**
     * The three buttons stay null when auto sense, its toggle or colour calibration are
     * unavailable, and every handler checks for null or compares by identity before using them.
     */
    private Button bestPossibleButton;

    private Button quickSenseButton;

    private Button autoCalibrateButton;

    /**
     * Each slider field stays null when its Session.Slider is null, unsupported or, for the noise
     * filter, when the device is read-only; updateSlider and the selection handler skip null
     * fields.
     */
    private SettingSlider clockField;

    private SettingSlider phaseField;

    private SettingSlider horizontalOffsetField;

    private SettingSlider verticalOffsetField;

    private SettingSlider brightnessField;

    private SettingSlider brightnessRedField;

    private SettingSlider brightnessGreenField;

    private SettingSlider brightnessBlueField;

    private SettingSlider contrastRedField;

    private SettingSlider contrastGreenField;

    private SettingSlider contrastBlueField;

    private SettingSlider noiseFilterField;

    public VideoSettingsPanel(final KvmSessionWindow app) {
        // Builds a Save/Cancel dialog over the application's shell; the device controller is taken
        // once here and used for every later request.
        super(
            app.getShell(),
            Localization.translate("Video Settings"),
            "icon_video.png",
            SAVE_CANCEL,
            false,
            true);
        this.app = app;
        this.device = app.getObmeVex();
    }

    /**
     * Save path: pending device values are committed first, and only then are the settings
     * requested again. An IOException is logged and the dialog still closes through super.ok().
     */
    @Override
    protected final void ok() {

        try {
            this.device.commitPending();
            this.device.requestSettings();
        } catch (final IOException e) {
            this.app.getSessionLogger().log(
                Level.SEVERE,
                "Could not apply values on close",
                e);
        }

        super.ok();
    }

    /**
     * Cancel path: pending device values are discarded and settings are requested again, so the
     * controls and the device agree on the stored state. Failures are logged and do not stop the
     * dialog from closing.
     */
    @Override
    protected final void cancel() {

        try {
            this.device.discardPending();
            this.device.requestSettings();
        } catch (final IOException e) {
            this.app.getSessionLogger().log(
                Level.SEVERE,
                "Could not apply values on close",
                e);
        }

        super.cancel();
    }

    /**
     * Each group starts with a single-column grid; useFiveColumnGrid widens it later when sliders
     * are placed directly in it.
     */
    private static Group createGroup(final Composite parent, final String title) {
        final Group group = UiUtils.createGroup(parent, title);
        group.setLayout(UiUtils.createUniformGridLayout(1, 10, 5, 0));
        return group;
    }

    /**
     * The collapsible section uses a five-column grid so each SettingSlider row lines up with the
     * others.
     */
    private static CollapsibleSection createAdvancedPanel(final Composite parent) {
        final CollapsibleSection section = new CollapsibleSection(
            parent,
            Localization.translate("Advanced Settings"),
            "advanced.png");
        section.setLayoutData(UiUtils.createHorizontalGridData(1));

        final GridLayout grid = UiUtils.createUniformGridLayout(1, 0, 10, 0);
        grid.numColumns = 5;
        section.setLayout(grid);

        return section;
    }

    /**
     * Sliders need five grid columns per row. The IllegalStateException guards against a parent
     * whose layout is not a GridLayout, because the cast below would fail there.
     */
    private static void useFiveColumnGrid(final Composite parent) {
        final Layout layout = parent.getLayout();
        if (!(layout instanceof GridLayout)) {
            throw new IllegalStateException("Composite must have grid layout");
        }
        ((GridLayout) layout).numColumns = 5;
    }

    @Override
    protected final void createContents() {

        // The session is read only once; after that the listener keeps this.settings up to date.
        // Without a session there is nothing to bind the controls to, so building stops with an
        // exception.
        if (this.settings == null) {
            this.settings = this.device.getSession();
        }

        if (this.settings == null) {
            throw new IllegalStateException("Video Settings not initialized");
        }

        final Composite main = new Composite(this.shell, SWT.NONE);
        main.setLayout(UiUtils.createUniformGridLayout(1, 5, 10, 0));

        final Session settings = this.settings;
        final VideoSettingsPanel panel = this;
        Group group = createGroup(main, Localization.translate("Video Sensing"));

        // When auto sense exists, the manual clock, phase and offset sliders go into a collapsed
        // "Advanced" section below the sensing button. Otherwise they sit directly in the group,
        // which is switched to five columns.
        if (panel.device.isAutoSenseAvailable()) {
            final ImageButton autoSense = new ImageButton(group);
            autoSense.setText(Localization.translate("Auto Sense Video Settings"));
            autoSense.setImageKey(IconLoader.AUTO_SENSE_ICON);
            autoSense.setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));
            autoSense.addSelectionListener(UiUtils.selectionListener((event) -> {
                try {
                    panel.device.autoSenseVideo();
                } catch (final IOException e) {
                    panel.app.getSessionLogger().log(
                        Level.SEVERE,
                        "Could not auto sense",
                        e);
                }
            }));

            // The two radio buttons show one boolean: "Best Possible" mirrors the toggle's
            // selected state and "Quick Sense" shows its inverse. Both report to selectionHandler.
            final Session.Toggle autoSenseToggle = settings.getAutoSenseMode();
            if (autoSenseToggle.isSupported()) {

                Label l;
                (l = new Label(group, SWT.NONE)).setText(
                    Localization.translate("Automatic Video Sensing:"));
                GridData labelData = UiUtils.createSpanGridDataVertical(1, 1);
                labelData.verticalIndent = 10;
                l.setLayoutData(labelData);

                panel.bestPossibleButton = new Button(group, SWT.RADIO);
                panel.bestPossibleButton.setText(
                    Localization.translate("Best Possible Video Mode"));
                GridData gd;
                (gd = UiUtils.createSpanGridDataVertical(1, 1)).horizontalIndent = 10;
                panel.bestPossibleButton.setLayoutData(gd);
                panel.bestPossibleButton.setSelection(autoSenseToggle.isSelected());
                panel.bestPossibleButton.addSelectionListener(panel.selectionHandler);

                panel.quickSenseButton = new Button(group, SWT.RADIO);
                panel.quickSenseButton.setText(
                    Localization.translate("Quick Sense Video Mode"));
                GridData quickSenseData;
                (quickSenseData = UiUtils.createSpanGridDataVertical(1, 1)).horizontalIndent = 10;
                panel.quickSenseButton.setLayoutData(quickSenseData);
                panel.quickSenseButton.setSelection(!autoSenseToggle.isSelected());
                panel.quickSenseButton.addSelectionListener(panel.selectionHandler);
            }

            final CollapsibleSection advanced = createAdvancedPanel(group);
            panel.addClockFields(advanced, settings);
        } else {
            useFiveColumnGrid(group);
            this.addClockFields(group, settings);
        }

        final Session setting = this.settings;
        final Composite parent1 = main;
        group = createGroup(parent1, Localization.translate("Color"));

        // This follows the same pattern as video sensing. With calibration available, the
        // brightness and contrast sliders are tucked into an Advanced section; otherwise they are
        // laid out directly in the five-column group.
        if (panel.device.isColorCalibrationAvailable()) {
            final ImageButton calibrate = new ImageButton(group);
            calibrate.setText(Localization.translate("Calibrate Color"));
            calibrate.setImageKey(IconLoader.COLOR_ICON);
            calibrate.setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));
            calibrate.addSelectionListener(UiUtils.selectionListener((event) -> {
                try {
                    panel.device.calibrateColor();
                } catch (final IOException e) {
                    panel.app.getSessionLogger().log(
                        Level.SEVERE,
                        "Could not calibrate color",
                        e);
                }
            }));

            // The checkbox appears only when the device supports automatic colour calibration, so
            // autoCalibrateButton otherwise stays null.
            final Session.Toggle autoCalibrateToggle = setting.getAutoColorCalibration();
            if (autoCalibrateToggle.isSupported()) {
                panel.autoCalibrateButton = new Button(group, SWT.CHECK);
                panel.autoCalibrateButton.setText(
                    Localization.translate("Automatically Calibrate Color on Connection"));
                GridData gd;
                (gd = UiUtils.createSpanGridDataVertical(1, 1)).verticalIndent = 10;
                panel.autoCalibrateButton.setLayoutData(gd);
                panel.autoCalibrateButton.setSelection(autoCalibrateToggle.isSelected());
                panel.autoCalibrateButton.addSelectionListener(panel.selectionHandler);
            }

            final CollapsibleSection advanced = createAdvancedPanel(group);
            panel.addBrightnessFields(advanced, setting);
        } else {
            useFiveColumnGrid(group);
            this.addBrightnessFields(group, setting);
        }

        // The Miscellaneous group exists only for a supported noise filter on a writable device;
        // in every other case noiseFilterField stays null.
        if (this.settings.getNoiseFilter().isSupported() && !this.device.isReadOnly()) {
            final Session current = this.settings;
            final Composite parent3 = main;
            useFiveColumnGrid(group = createGroup(parent3,
                Localization.translate("Miscellaneous")));
            panel.noiseFilterField = panel.createField(
                group,
                Localization.translate("Noise Filter:"),
                current.getNoiseFilter());
        }

        // The reset button only asks the device to clear its cache; any resulting settings change
        // reaches the controls through settingsListener.
        if (this.device.isResetAvailable()) {
            final Composite parent2 = main;

            group = createGroup(parent2, Localization.translate("Reset Settings"));

            final ImageButton reset = new ImageButton(group);
            reset.setText(Localization.translate("Clear Video Settings Cache"));
            reset.setImageKey(IconLoader.CLEAR_ICON);
            reset.setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));
            reset.addSelectionListener(UiUtils.selectionListener(event -> {
                try {
                    panel.device.clearVideoCache();
                } catch (final IOException e) {
                    panel.app.getSessionLogger().log(
                        Level.SEVERE,
                        "Could not clear video settings cache",
                        e);
                }
            }));
        }

        // Once every control exists, current values are requested so the listener can refresh
        // ranges and values from the device. A failure is logged, and the controls keep the values
        // from the session read earlier.
        try {
            this.device.requestSettings();
        } catch (final IOException e) {
            this.app.getSessionLogger().log(
                Level.SEVERE,
                "Could not request video settings update");
        }

        // The listener is registered only after every field is assigned, so onSessionChanged never
        // sees a half-built panel.
        this.device.addServerEventListener(this.settingsListener, 8);

        // On dispose the listener is removed. A pending apply is cancelled with a negative delay,
        // which SWT's timerExec treats as cancelling that runnable, so no edit is sent after the
        // dialog closes.
        this.shell.addDisposeListener(event -> {
            this.device.removeServerEventListener(this.settingsListener);
            if (this.applyPending) {
                this.shell.getDisplay().timerExec(-1, this.applyTask);
            }
            this.applyPending = false;
        });
    }

    /**
     * Returns null instead of a control for a missing or unsupported setting. Callers store that
     * null and rely on the null checks in the listener.
     */
    private SettingSlider createField(
        final Composite parent,
        final String label,
        final Session.Slider slider) {

        if (slider == null || !slider.isSupported()) {
            return null;
        }

        final SettingSlider field = new SettingSlider(parent, label, slider);
        field.addSelectionListener(this.selectionHandler);
        return field;
    }

    /**
     * Builds the clock, phase and horizontal and vertical offset sliders in this order, into the
     * group or the advanced section.
     */
    private void addClockFields(
        final Composite parent,
        final Session setting) {

        this.clockField = this.createField(parent,
            Localization.translate("Clock:"), setting.getClock());
        this.phaseField = this.createField(parent,
            Localization.translate("Phase:"), setting.getPhase());
        this.horizontalOffsetField = createField(
            parent,
            Localization.translate("Horizontal Offset:"),
            setting.getHorizontalOffset());
        this.verticalOffsetField = createField(
            parent,
            Localization.translate("Vertical Offset:"),
            setting.getVerticalOffset());
    }

    /**
     * Builds the overall brightness slider, then brightness and contrast for red, green and blue,
     * each from its own Session.Slider.
     */
    private void addBrightnessFields(
        final Composite parent,
        final Session setting) {

        this.brightnessField = this.createField(parent,
            Localization.translate("Brightness:"), setting.getBrightness());
        this.brightnessRedField = this.createField(
            parent,
            Localization.translate("Brightness Red:"),
            setting.getBrightnessRed());
        this.brightnessGreenField = this.createField(
            parent,
            Localization.translate("Brightness Green:"),
            setting.getBrightnessGreen());
        this.brightnessBlueField = this.createField(
            parent,
            Localization.translate("Brightness Blue:"),
            setting.getBrightnessBlue());
        this.contrastRedField = this.createField(parent,
            Localization.translate("Contrast Red:"), setting.getContrastRed());
        this.contrastGreenField = this.createField(
            parent,
            Localization.translate("Contrast Green:"),
            setting.getContrastGreen());
        this.contrastBlueField = this.createField(
            parent,
            Localization.translate("Contrast Blue:"),
            setting.getContrastBlue());
    }

    // The horizontal offset may not exceed the clock minus the mode width minus 2;
    // the slider is disabled when no room is left above its minimum.
    private void updateHorizontalOffset(final int clock) {
        // Example: clock 1344, mode width 1024 and min 0 give max 318, so a value of 400 is shown
        // as 318 on an enabled 0..318 slider. With clock 1024 and width 1024, max is -2, the range
        // becomes 0..1 and the slider is disabled. Only the control changes here; the session's
        // offset value is left as it was.
        if (this.horizontalOffsetField == null) {
            return;
        }
        int value;
        int min, max, rangeMax;
        min = this.settings.getHorizontalOffset().getMin();
        max = clock - this.settings.getMode().getWidth() - 2;
        value = this.settings.getHorizontalOffset().getValue();

        if (value > max) {
            value = max;
        }
        rangeMax = max > min ? max : min + 1;

        this.horizontalOffsetField.setRange(min, rangeMax);
        this.horizontalOffsetField.setValue(value);
        this.horizontalOffsetField.setEnabled(max > min);
    }

    /**
     * Debounces edits: the first call starts a 250 ms timer, and later calls before it fires do
     * nothing. The single apply then sends whatever this.settings holds at that moment, which
     * includes every edit made in between.
     */
    private void scheduleApply() {
        if (!this.applyPending) {
            this.shell.getDisplay().timerExec(250, this.applyTask);
            this.applyPending = true;
        }
    }

    /**
     * The flag is cleared before anything else so that edits made after this point schedule a new
     * apply, even if sending fails.
     */
    private final Runnable applyTask = () -> {
        this.applyPending = false;

        // The timer can still fire during shutdown, so a disposed shell means the controls and
        // dialog are gone and nothing is sent.
        if (this.shell.isDisposed()) {
            return;
        }

        if (this.settings != null) {
            try {
                this.device.setVideoSettings(this.settings);
            } catch (final IOException e) {
                this.app.getSessionLogger().log(
                    Level.SEVERE,
                    "IOException trying to set Video Settings.",
                    e);
            }
        }
    };

    /**
     * Receives device session updates and mirrors them into every existing control. It does not
     * call scheduleApply, so refreshing the view does not send the values back.
     */
    private ServerEventListener settingsListener = new DeviceStateListenerAdapter() {

        @Override
        public final void onSessionChanged(final Session session) {
            // A change dispatched before the dialog closed may arrive after it.
            if (VideoSettingsPanel.this.shell.isDisposed()) {
                return;
            }
            // The new session replaces the edited one. From here on, both the selection handler
            // and applyTask work on the server's object.
            VideoSettingsPanel.this.settings = session;

            updateSlider(VideoSettingsPanel.this.clockField, session.getClock());
            updateSlider(VideoSettingsPanel.this.phaseField, session.getPhase());
            updateSlider(
                VideoSettingsPanel.this.horizontalOffsetField,
                session.getHorizontalOffset());
            updateSlider(
                VideoSettingsPanel.this.verticalOffsetField,
                session.getVerticalOffset());
            updateSlider(
                VideoSettingsPanel.this.brightnessField,
                session.getBrightness());
            updateSlider(
                VideoSettingsPanel.this.brightnessRedField,
                session.getBrightnessRed());
            updateSlider(
                VideoSettingsPanel.this.brightnessGreenField,
                session.getBrightnessGreen());
            updateSlider(
                VideoSettingsPanel.this.brightnessBlueField,
                session.getBrightnessBlue());
            updateSlider(
                VideoSettingsPanel.this.contrastRedField,
                session.getContrastRed());
            updateSlider(
                VideoSettingsPanel.this.contrastGreenField,
                session.getContrastGreen());
            updateSlider(
                VideoSettingsPanel.this.contrastBlueField,
                session.getContrastBlue());
            updateSlider(
                VideoSettingsPanel.this.noiseFilterField,
                session.getNoiseFilter());
            // This runs after the generic horizontal offset update on purpose: it narrows that
            // slider's range to the bound derived from the new clock and the mode width. The
            // reverse order would leave the session's wider max on screen.
            VideoSettingsPanel.this.updateHorizontalOffset(session.getClock().getValue());

            updateButton(VideoSettingsPanel.this.bestPossibleButton,
                session.getAutoSenseMode());
            // Quick Sense is set by hand as the inverse of the toggle, because updateButton can
            // only copy the toggle's selected state as it is.
            if (VideoSettingsPanel.this.quickSenseButton != null) {
                VideoSettingsPanel.this.quickSenseButton.setSelection(
                    !session.getAutoSenseMode().isSelected());
            }
            updateButton(VideoSettingsPanel.this.autoCalibrateButton,
                session.getAutoColorCalibration());
        }

        // Enabled state, range and value are all taken from the device setting. The range is set
        // before the value, so the value is applied against the current bounds.
        private static void updateSlider(
            final SettingSlider slider,
            final Session.Slider setting) {

            if (slider == null) {
                return;
            }

            slider.setEnabled(setting.isSupported());
            slider.setRange(setting.getMin(), setting.getMax());
            slider.setValue(setting.getValue());
        }

        private static void updateButton(
            final Button button,
            final Session.Toggle toggle) {

            if (button == null) {
                return;
            }

            button.setSelection(toggle.isSelected());
        }
    };

    /**
     * Routes every control edit into the matching Session field and then schedules an apply.
     * Buttons are matched by widget identity; sliders are matched through the SettingSlider
     * carried in event.data.
     */
    private SelectionListener selectionHandler = new SelectionAdapter() {

        @Override
        public final void widgetSelected(final SelectionEvent event) {

            SettingSlider slider;

            if (event.widget == VideoSettingsPanel.this.autoCalibrateButton) {
                VideoSettingsPanel.this.settings.getAutoColorCalibration().setSelected(
                    VideoSettingsPanel.this.autoCalibrateButton.getSelection());
                VideoSettingsPanel.this.scheduleApply();
            } else if (
                    event.widget == VideoSettingsPanel.this.bestPossibleButton) {
                VideoSettingsPanel.this.settings.getAutoSenseMode().setSelected(
                    VideoSettingsPanel.this.bestPossibleButton.getSelection());
                VideoSettingsPanel.this.scheduleApply();
            } else if (event.widget == VideoSettingsPanel.this.quickSenseButton) {
                VideoSettingsPanel.this.settings.getAutoSenseMode().setSelected(
                    VideoSettingsPanel.this.bestPossibleButton.getSelection());
                VideoSettingsPanel.this.scheduleApply();
            }

            // Button events have no SettingSlider in event.data and return here. Slider events
            // continue to the identity checks below.
            if (!(event.data instanceof SettingSlider)) {
                return;
            }

            slider = (SettingSlider) event.data;

            // A clock change also recomputes the horizontal offset limits at once, so the offset
            // slider follows the new clock before the apply is sent.
            if (slider == VideoSettingsPanel.this.clockField) {
                VideoSettingsPanel.this.settings.getClock().setValue(slider.getValue());
                VideoSettingsPanel.this.updateHorizontalOffset(slider.getValue());
                VideoSettingsPanel.this.scheduleApply();
            } else if (slider == VideoSettingsPanel.this.phaseField) {
                VideoSettingsPanel.this.settings.getPhase().setValue(slider.getValue());
                VideoSettingsPanel.this.scheduleApply();
            } else if (slider == VideoSettingsPanel.this.horizontalOffsetField) {
                VideoSettingsPanel.this.settings.getHorizontalOffset().setValue(slider.getValue());
                VideoSettingsPanel.this.scheduleApply();
            } else if (slider == VideoSettingsPanel.this.verticalOffsetField) {
                VideoSettingsPanel.this.settings.getVerticalOffset().setValue(slider.getValue());
                VideoSettingsPanel.this.scheduleApply();
            } else if (slider == VideoSettingsPanel.this.brightnessField) {
                VideoSettingsPanel.this.settings.getBrightness().setValue(slider.getValue());
                VideoSettingsPanel.this.scheduleApply();
            } else if (slider == VideoSettingsPanel.this.brightnessRedField) {
                VideoSettingsPanel.this.settings.getBrightnessRed().setValue(slider.getValue());
                VideoSettingsPanel.this.scheduleApply();
            } else if (slider == VideoSettingsPanel.this.brightnessGreenField) {
                VideoSettingsPanel.this.settings.getBrightnessGreen().setValue(slider.getValue());
                VideoSettingsPanel.this.scheduleApply();
            } else if (slider == VideoSettingsPanel.this.brightnessBlueField) {
                VideoSettingsPanel.this.settings.getBrightnessBlue().setValue(slider.getValue());
                VideoSettingsPanel.this.scheduleApply();
            } else if (slider == VideoSettingsPanel.this.contrastRedField) {
                VideoSettingsPanel.this.settings.getContrastRed().setValue(slider.getValue());
                VideoSettingsPanel.this.scheduleApply();
            } else if (slider == VideoSettingsPanel.this.contrastGreenField) {
                VideoSettingsPanel.this.settings.getContrastGreen().setValue(slider.getValue());
                VideoSettingsPanel.this.scheduleApply();
            } else if (slider == VideoSettingsPanel.this.contrastBlueField) {
                VideoSettingsPanel.this.settings.getContrastBlue().setValue(slider.getValue());
                VideoSettingsPanel.this.scheduleApply();
            } else if (slider == VideoSettingsPanel.this.noiseFilterField) {
                VideoSettingsPanel.this.settings.getNoiseFilter().setValue(slider.getValue());
                VideoSettingsPanel.this.scheduleApply();
            }
        }
    };

    /**
     * A RangeSlider seeded from one Session.Slider's min, max and current value. Later changes
     * come from updateSlider.
     */
    static final class SettingSlider extends RangeSlider {

        public SettingSlider(
            final Composite parent,
            final String title,
            final Session.Slider setting) {

            super(
                parent,
                title,
                setting.getMin(),
                setting.getMax(),
                setting.getValue());
        }
    }
}
