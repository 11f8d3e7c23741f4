/*
 * Edits the scan settings of a port scanner window: two spinners for the display interval and the
 * delay between ports, a read-only combo for thumbnail orientation, and a checkbox for pausing
 * during sessions, all prefilled from the given ScanConfig. On OK, settings is replaced by a new
 * ScanConfig built from the old one, and the widget values are written into that new object, which
 * getSettings then returns. On cancel the field keeps the object passed in.
 */
package com.cydavik.kxusgui.connectiondialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

import com.cydavik.kxusgui.app.layout.IconLoader;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.model.ScanConfig;
import com.cydavik.kxusgui.viewer.PortScannerWindow;
import nn.pp.text.Localization;

/**
 * Dialog that allows the user to modify scan settings.
 */
public final class ScanOptionsDialog extends BaseDialog {

    /**
     * Translated once when the class loads; createContents shows these labels and ok() compares
     * against them, so both sides use the same text.
     */
    private static final String HORIZONTAL = Localization.translate("Horizontal");
    private static final String VERTICAL = Localization.translate("Vertical");

    /**
     * Not final because ok() swaps in a new instance; callers should read the result through
     * getSettings after the dialog closes.
     */
    private ScanConfig settings;
    private Spinner displayInterval;
    private Spinner portDelay;
    private Combo orientation;
    private Button pauseScanner;

    public ScanOptionsDialog (final PortScannerWindow scannerWindow, final ScanConfig settings) {
        super(scannerWindow.getShell(), Localization.translate("Scan Options"), IconLoader.SCAN_ICON, OK_CANCEL);
        this.settings = settings;
    }

    public final ScanConfig getSettings() {
        return settings;
    }

    @Override
    protected final void createContents () {

        final Composite parent = new Composite(shell, SWT.NONE);
        parent.setLayout(UiUtils.createUniformGridLayout(1, 5, 10, 0));

        final Composite intervalsGroup = UiUtils.createGroup(parent, Localization.translate("Intervals and Delays"));
        intervalsGroup.setLayoutData(UiUtils.createHorizontalGridData(1));
        intervalsGroup.setLayout(UiUtils.createUniformGridLayout(2, 10, 10, 0));

        Label portDisplayIntervalLabel = new Label(intervalsGroup, SWT.NONE);
        portDisplayIntervalLabel.setText(Localization.translate("Port Display Interval (1 .. 300 sec)"));
        portDisplayIntervalLabel.setLayoutData(UiUtils.createHorizontalGridData(1));

        displayInterval = new Spinner(intervalsGroup, SWT.BORDER);
        // The spinner keeps its selection within 1 to 300.
        displayInterval.setMinimum(1);
        displayInterval.setMaximum(300);
        displayInterval.setSelection(settings.getDisplayInterval());
        GridData data = UiUtils.createHorizontalGridData(1);
        data.widthHint = 60;
        displayInterval.setLayoutData(data);


        Label intervalBetweenPortsLabel = new Label(intervalsGroup, SWT.NONE);
        intervalBetweenPortsLabel.setText(Localization.translate("Interval between Ports (0 .. 60 sec)"));
        intervalBetweenPortsLabel.setLayoutData(UiUtils.createHorizontalGridData(1));

        portDelay = new Spinner(intervalsGroup, SWT.BORDER);
        // The range is 0 to 60 seconds.
        portDelay.setSelection(settings.getPortDelay());
        portDelay.setMinimum(0);
        portDelay.setMaximum(60);
        portDelay.setLayoutData(UiUtils.createHorizontalGridData(1));


        final Composite settingsGroup = UiUtils.createGroup(parent, Localization.translate("Settings"));
        settingsGroup.setLayoutData(UiUtils.createHorizontalGridData(1));
        settingsGroup.setLayout(UiUtils.createUniformGridLayout(2, 10, 10, 0));


        Label orientationLabel = new Label(settingsGroup, SWT.NONE);
        orientationLabel.setText(Localization.translate("Thumbnails orientation"));
        orientationLabel.setLayoutData(UiUtils.createHorizontalGridData(1));

        // READ_ONLY means the text can only be one of the two labels added below.
        orientation = new Combo(settingsGroup, SWT.READ_ONLY);
        orientation.add(HORIZONTAL);
        orientation.add(VERTICAL);
        // HORIZONTAL is shown as Horizontal; every other orientation is shown as Vertical.
        orientation.setText(settings.getOrientation() == ScanConfig.ScanMode.HORIZONTAL ? HORIZONTAL : VERTICAL);
        orientation.setLayoutData(UiUtils.createHorizontalGridData(1));

        pauseScanner = new Button(settingsGroup, SWT.CHECK);
        pauseScanner.setText(Localization.translate("Pause Scanner when opening KVM Sessions"));
        // Spans both columns so the checkbox sits on its own row.
        pauseScanner.setLayoutData(UiUtils.createSpanGridData(2, 1));
        pauseScanner.setSelection(settings.isPauseForSessions());
    }

    @Override
    protected final void ok () {

        // The setters below act on this new ScanConfig, not on the object passed to the
        // constructor.
        settings = new ScanConfig(settings);
        // Both parses share one try: if the display interval fails to parse, the port delay is not
        // set either, and both keep whatever the new ScanConfig started with.
        try {
            settings.setDisplayInterval(Integer.parseInt(displayInterval.getText()));
            settings.setPortDelay(Integer.parseInt(portDelay.getText()));
        }
        catch (final NumberFormatException ignored) {}

        // Compares against the translated label; anything other than Horizontal becomes VERTICAL.
        settings.setOrientation(HORIZONTAL.equals(orientation.getText())
                ? ScanConfig.ScanMode.HORIZONTAL : ScanConfig.ScanMode.VERTICAL);
        settings.setPauseForSessions(pauseScanner.getSelection());

        super.ok();
    }
}
