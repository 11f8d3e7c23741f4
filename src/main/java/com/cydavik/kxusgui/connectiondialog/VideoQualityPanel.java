/*
 * Lets the user tune a session's video stream: an optimization target, a video mode that pairs an
 * encoding with a color depth, and, when the device offers them, a noise filter level and color
 * subsampling. The constructor records the device's current settings. createPanel builds the
 * sliders and links each control to a handler that sends the new value to videoSession at once.
 * populateModes rebuilds the mode slider whenever the target changes. ok() applies pending changes
 * and saves the chosen values, while cancel() sends the recorded settings back to the device.
 */
package com.cydavik.kxusgui.connectiondialog;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.app.layout.IconLoader;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.app.widgets.ImageButton;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;

import nn.pp.text.Localization;
import nn.pp.obmevex.DeviceController;
import nn.pp.obmevex.ListenerFactory;
import nn.pp.obmevex.ServerEventListener;
import nn.pp.obmevex.Session;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;

/**
 * State comes in two sets: the initial* fields, fixed at construction and used by cancel(), and
 * the current fields, which the handlers update and ok() saves.
 */
public final class VideoQualityPanel extends ConnectionDialog {

    // a named combination of encoding and color depth; equality ignores the label
    final class QualityPreset {
        public String label;
        private DeviceController.Encoding encoding;
        private DeviceController.Desktop depth;

        public QualityPreset(String label, DeviceController.Encoding encoding, DeviceController.Desktop depth) {
            this.label = label;
            this.encoding = encoding;
            this.depth = depth;
        }

        /**
         * Unlabelled preset used only as a lookup key in populateModes; it matches a listed preset
         * on encoding and depth alone.
         */
        public QualityPreset(DeviceController.Encoding encoding, DeviceController.Desktop depth) {
            this(null, encoding, depth);
        }

        @Override
        public final boolean equals(Object obj) {
            // Encoding and depth are compared by identity, so list.indexOf finds a labelled preset
            // from an unlabelled probe.
            return obj instanceof QualityPreset && ((QualityPreset) obj).encoding == this.encoding &&
                    ((QualityPreset) obj).depth == this.depth;
        }

        @Override
        public final int hashCode() {
            return this.label.hashCode() * super.hashCode();
        }
    }

    /**
     * Eight 24-bit JPEG presets, ordered from JPEG_90 down to JPEG_25, used when the target is
     * VIDEO.
     */
    private List<QualityPreset> fullColorModes =
            Arrays.asList(
                    new QualityPreset(Localization.translate("Full Color 1"), DeviceController.Encoding.JPEG_90, DeviceController.Desktop.COLOR_24_BIT),
                    new QualityPreset(Localization.translate("Full Color 2"), DeviceController.Encoding.JPEG_85, DeviceController.Desktop.COLOR_24_BIT),
                    new QualityPreset(Localization.translate("Full Color 3"), DeviceController.Encoding.JPEG_75, DeviceController.Desktop.COLOR_24_BIT),
                    new QualityPreset(Localization.translate("Full Color 4"), DeviceController.Encoding.JPEG_65, DeviceController.Desktop.COLOR_24_BIT),
                    new QualityPreset(Localization.translate("Full Color 5"), DeviceController.Encoding.JPEG_50, DeviceController.Desktop.COLOR_24_BIT),
                    new QualityPreset(Localization.translate("Full Color 6"), DeviceController.Encoding.JPEG_42, DeviceController.Desktop.COLOR_24_BIT),
                    new QualityPreset(Localization.translate("Full Color 7"), DeviceController.Encoding.JPEG_36, DeviceController.Desktop.COLOR_24_BIT),
                    new QualityPreset(Localization.translate("Full Color 8"), DeviceController.Encoding.JPEG_25, DeviceController.Desktop.COLOR_24_BIT)
            );

    /**
     * Used for the TEXT target: the first four presets of fullColorModes, followed by four
     * LOW_BANDWIDTH_MODE presets with reduced-color or greyscale depths.
     */
    private List<QualityPreset> reducedColorModes =
            Arrays.asList(
                    new QualityPreset(Localization.translate("Full Color 1"), DeviceController.Encoding.JPEG_90, DeviceController.Desktop.COLOR_24_BIT),
                    new QualityPreset(Localization.translate("Full Color 2"), DeviceController.Encoding.JPEG_85, DeviceController.Desktop.COLOR_24_BIT),
                    new QualityPreset(Localization.translate("Full Color 3"), DeviceController.Encoding.JPEG_75, DeviceController.Desktop.COLOR_24_BIT),
                    new QualityPreset(Localization.translate("Full Color 4"), DeviceController.Encoding.JPEG_65, DeviceController.Desktop.COLOR_24_BIT),
                    new QualityPreset(Localization.translate("Reduced Color 1"), DeviceController.Encoding.LOW_BANDWIDTH_MODE, DeviceController.Desktop.SUB_YCBCR_433),
                    new QualityPreset(Localization.translate("Reduced Color 2"), DeviceController.Encoding.LOW_BANDWIDTH_MODE, DeviceController.Desktop.SUB_YCBCR_333),
                    new QualityPreset(Localization.translate("Greyscale 1"), DeviceController.Encoding.LOW_BANDWIDTH_MODE, DeviceController.Desktop.GREY_3_BIT),
                    new QualityPreset(Localization.translate("Greyscale 2"), DeviceController.Encoding.LOW_BANDWIDTH_MODE, DeviceController.Desktop.GREY_2_BIT)
            );

    // optimization targets, in combo order
    private List<DeviceController.PixelFormat> targets =
            new ArrayList<DeviceController.PixelFormat>() {{
                // Positions in this list must match the combo item indexes, since onTargetChanged
                // and onModeChanged map getSelectionIndex through it; UNSPECIFIED at index 2 is
                // reachable only when createPanel adds that combo item.
                this.add(DeviceController.PixelFormat.VIDEO);
                this.add(DeviceController.PixelFormat.TEXT);
                this.add(DeviceController.PixelFormat.UNSPECIFIED);
            }};

    private HashMap<DeviceController.PixelFormat, String> targetLabels =
            new HashMap<DeviceController.PixelFormat, String>() {{
                this.put(DeviceController.PixelFormat.VIDEO, Localization.translate("Color Accuracy"));
                this.put(DeviceController.PixelFormat.TEXT, Localization.translate("Text Readability"));
                this.put(DeviceController.PixelFormat.UNSPECIFIED, Localization.translate("Unspecified"));
            }};
    /**
     * Preset filter for each target; populateModes treats the null for UNSPECIFIED as no filter
     * and lists every supported encoding and depth pair.
     */
    private HashMap<DeviceController.PixelFormat, List<QualityPreset>> modesByTarget =
            new HashMap<DeviceController.PixelFormat, List<QualityPreset>>() {{
                this.put(DeviceController.PixelFormat.VIDEO, fullColorModes);
                this.put(DeviceController.PixelFormat.TEXT, reducedColorModes);
                this.put(DeviceController.PixelFormat.UNSPECIFIED, null);
            }};
    /**
     * Declared as a HashMap but built as a LinkedHashMap, so keySet keeps insertion order; it also
     * supplies the text shown for the chosen subsampling.
     */
    private HashMap<DeviceController.Subsampling, String> subsamplingLabels =
            new LinkedHashMap<DeviceController.Subsampling, String>() {{
                // insertion order gives the slider order
                this.put(DeviceController.Subsampling.SUB_420, Localization.translate("4:2:0"));
                this.put(DeviceController.Subsampling.SUB_422, Localization.translate("4:2:2"));
                this.put(DeviceController.Subsampling.SUB_444, Localization.translate("4:4:4"));
                this.put(DeviceController.Subsampling.UNSPECIFIED, Localization.translate("Unspecified"));
            }};
    /**
     * The three mode maps share the keys 0..n-1, one per slider position, and are replaced
     * together on every populateModes call.
     */
    private HashMap<Integer, String> modeLabels;
    private HashMap<Integer, DeviceController.Encoding> modeEncodings;
    private HashMap<Integer, DeviceController.Desktop> modeDepths;
    /**
     * Maps a slider position to a subsampling; it is built only when the device offers more than
     * one, and stays null otherwise.
     */
    private HashMap<Integer, DeviceController.Subsampling> subsamplingOptions;

    private Combo targetCombo;
    private Scale modeScale;
    private Label modeLabel;
    private Scale noiseScale;
    private Label noiseLabel;
    private Scale subsamplingScale;
    private Label subsamplingLabel;

    /**
     * Recorded in the constructor and sent back to the device by cancel().
     */
    private final DeviceController.PixelFormat initialTarget;
    private final DeviceController.Subsampling initialSubsampling;
    private final DeviceController.Encoding initialEncoding;
    private final DeviceController.Desktop initialDepth;
    /**
     * Read from getNoiseFilterLimit and passed back to setQuality by cancel().
     */
    private final int initialQuality;
    /**
     * Noise level that cancel() restores. It takes the device's reported filter at creation and
     * from the event listener, but not from slider moves, and stays 2 when no noise slider is
     * built.
     */
    private int savedNoiseFilter = 2;

    private DeviceController.PixelFormat target;
    private DeviceController.Subsampling subsampling;
    private DeviceController.Encoding encoding;
    private DeviceController.Desktop depth;
    /**
     * Last noise level chosen or reported; it stays 0 when the noise slider never exists, and ok()
     * saves it as it is.
     */
    private int noiseFilter;

    public VideoQualityPanel(KvmSessionWindow kvmSessionWindow) {
        super(kvmSessionWindow);

        // set initial modes from the device
        List subs = videoSession.getSupportedSubsamplings();

        // Subsampling is recorded only when the device reports at least one supported value; a
        // null initialSubsampling makes cancel() skip restoring it and makes ok() save plain video
        // settings.
        final boolean hasSubsampling = subs != null && !subs.isEmpty();
        initialTarget = videoSession.getUsage();
        initialEncoding = videoSession.getEncoding();
        initialDepth = videoSession.getColorDepth();
        initialSubsampling = hasSubsampling ? videoSession.getSubsampling() : null;
        initialQuality = videoSession.getNoiseFilterLimit();

        // The current fields start equal to the recorded ones, so ok() with no changes saves the
        // device's existing encoding, depth, target and subsampling.
        target = initialTarget;
        encoding = initialEncoding;
        depth = initialDepth;
        subsampling = initialSubsampling;
    }

    /**
     * Every control gets its starting value from the device before any listener is attached.
     */
    @Override
    protected final Control createPanel(final Composite parent) {
        // init UI
        final Composite content = new Composite(parent, SWT.NONE);

        // The content grid holds three children in creation order: the best-quality caption, the
        // control column and the least-bandwidth caption.
        GridLayout contentLayout;
        (contentLayout = UiUtils.createUniformGridLayout(3, 5, 5, 5)).marginRight = 7;
        content.setLayout(contentLayout);

        final Control bestQualityParagraph = createTextLabel(content, Localization.translate("Best Image Quality"), SWT.TOP);
        bestQualityParagraph.setLayoutData(UiUtils.createFillGridData());
        ((GridData) bestQualityParagraph.getLayoutData()).widthHint = 35;

        // middle column
        final Composite componentColumn = new Composite(content, SWT.NONE);
        componentColumn.setLayoutData(UiUtils.createSpanGridData(1, 1));
        componentColumn.setLayout(UiUtils.createUniformGridLayout(1, 5, 5, 0));

        // Created right after componentColumn, before that column is filled, so GridLayout puts it
        // in the third cell.
        final Control leastBandwidthParagraph = createTextLabel(content, Localization.translate("Least Bandwidth"), SWT.BOTTOM);
        leastBandwidthParagraph.setLayoutData(UiUtils.createFillGridData());
        ((GridData) leastBandwidthParagraph.getLayoutData()).widthHint = 35;

        final Composite optimizeRow = new Composite(componentColumn, SWT.NONE);
        optimizeRow.setLayoutData(UiUtils.createHorizontalGridData(1));
        optimizeRow.setLayout(UiUtils.createGridLayout(2, 5, 0, 5 , 0, 10, 10, 0, 0));

        Label optimizeLabel = new Label(optimizeRow, SWT.NONE);
        optimizeLabel.setText(Localization.translate("Optimize for:"));
        optimizeLabel.setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));
        // Only the VIDEO and TEXT items are added here; an Unspecified item is appended later only
        // when the device starts on that target, which keeps the combo indexes aligned with
        // targets.
        targetCombo = new Combo(optimizeRow, SWT.READ_ONLY);
        targetCombo.add(targetLabels.get(DeviceController.PixelFormat.VIDEO));
        targetCombo.add(targetLabels.get(DeviceController.PixelFormat.TEXT));
        targetCombo.setLayoutData(UiUtils.createHorizontalGridData(1));

        Session session;
        Session.NoiseSettings noiseSettings = null;
        // Noise controls need the feature flag, a live session and supported noise settings.
        // Whenever this is true, the chained assignments have left noiseSettings set for the
        // initialisation further down.
        final boolean hasNoiseFilter = videoSession.isNoiseFilterSupported() &&
                (session = videoSession.getSession()) != null &&
                (noiseSettings = session.getNoiseSettings()) != null &&
                noiseSettings.isSupported();

        final List subs = videoSession.getSupportedSubsamplings();
        // A subsampling slider is built only for two or more options; with exactly one,
        // subsampling is still tracked but cannot be edited.
        final boolean multipleSubsamplings = subs != null && subs.size() > 1;


        // build components
        Composite sliderWidgets = new Composite(componentColumn, SWT.BORDER);
        sliderWidgets.setLayoutData(UiUtils.createHorizontalGridData(1));
        sliderWidgets.setLayout(UiUtils.createUniformGridLayout(1, 5, 5, 5));

        // modeLabel changes with target according to modeLabels for target UI
        modeLabel = new Label(sliderWidgets, SWT.CENTER);
        modeLabel.setLayoutData(UiUtils.createHorizontalGridData(1));
        modeScale = new Scale(sliderWidgets, SWT.HORIZONTAL);
        modeScale.setPageIncrement(1);
        GridData modeScaleData = UiUtils.createHorizontalGridData(1);
        modeScaleData.minimumWidth = 220;
        modeScale.setLayoutData(modeScaleData);

        // subsampling
        if (multipleSubsamplings) {
            subsamplingOptions = new LinkedHashMap<>();
            int index = 0;

            // Example: a device that supports 4:2:2 and 4:4:4 gives {0: SUB_422, 1: SUB_444}, so
            // the slider runs from 0 to 1.
            for (DeviceController.Subsampling option : subsamplingLabels.keySet()) {
                if (subs.contains(option)) {
                    subsamplingOptions.put(index++, option);
                }
            }

            subsamplingLabel = new Label(sliderWidgets, SWT.CENTER);
            subsamplingLabel.setLayoutData(UiUtils.createHorizontalGridData(1));
            subsamplingScale = new Scale(sliderWidgets, SWT.HORIZONTAL);
            subsamplingScale.setMinimum(0);
            subsamplingScale.setMaximum(subsamplingOptions.size() - 1);
            subsamplingScale.setPageIncrement(1);
            subsamplingScale.setLayoutData(UiUtils.createHorizontalGridData(1));
        }

        if (hasNoiseFilter) {
            noiseLabel = new Label(sliderWidgets , SWT.CENTER);
            noiseLabel.setLayoutData(UiUtils.createHorizontalGridData(1));
            noiseScale = new Scale(sliderWidgets, SWT.HORIZONTAL) ;
            noiseScale.setPageIncrement(1);
            noiseScale.setLayoutData(UiUtils.createHorizontalGridData(1));

            try {
                // Asks the device for fresh noise settings. A failure is only logged, and the
                // slider is still set up from the noiseSettings fetched above.
                videoSession.refreshNoiseSettings();
            } catch (IOException e) {
               connection.getSessionLogger().log(Level.SEVERE, "Could not requets video settings", e);
            }
        }

        Composite resetComposite = new Composite(componentColumn, SWT.NONE);
        resetComposite.setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));
        resetComposite.setLayout(UiUtils.createDefaultRowLayout(5, 0, 5, 0, 10));
        ImageButton resetButton = new ImageButton(resetComposite);
        resetButton.setText(Localization.translate("Reset to Defaults"));
        resetButton.setImageKey(IconLoader.CLEAR_ICON);

        // configure options
        List<QualityPreset> initialList;
        // The preset list and combo index follow the device's starting target; any other value
        // falls back to the VIDEO presets at index 0 and leaves initialTarget unchanged.
        if (initialTarget == DeviceController.PixelFormat.VIDEO) {
            initialList = fullColorModes;
            targetCombo.select(0);
        } else if (initialTarget == DeviceController.PixelFormat.TEXT) {
            initialList = reducedColorModes;
            targetCombo.select(1);
        } else if (initialTarget == DeviceController.PixelFormat.UNSPECIFIED) {
            initialList = null;
            targetCombo.add(targetLabels.get(DeviceController.PixelFormat.UNSPECIFIED));
            targetCombo.select(2);
        } else {
            initialList = fullColorModes;

            // unknown target, fall back to the first entry
            targetCombo.select(0);
        }
        // init is true, so the slider lands on the device's current encoding and depth rather than
        // on a previous slider position.
        populateModes(initialList, true);

        // init noise filter -- same as the device listener below
        if (hasNoiseFilter && !noiseScale.isDisposed()) {
            noiseFilter = savedNoiseFilter = noiseSettings.getFilter();
            noiseScale.setSelection(savedNoiseFilter);
            noiseScale.setMinimum(noiseSettings.getMinimum());
            noiseScale.setMaximum(noiseSettings.getMaximum());
            noiseLabel.setText(MessageFormat.format(Localization.translate("Noise Filter: {0}") , noiseSettings.getFilter()));
        }

        // init subsampling from the device's current value
        if (multipleSubsamplings && !subsamplingScale.isDisposed()) {
            // an unspecified subsampling shows the default one
            DeviceController.Subsampling shown = initialSubsampling;
            // When no subsampling was recorded, or the device reports UNSPECIFIED, the slider
            // shows defaultSubsampling; if that value is not among the options, the position stays
            // 0.
            if (initialSubsampling == null || initialSubsampling == DeviceController.Subsampling.UNSPECIFIED) {
                shown = defaultSubsampling;
            }

            int selection = 0;
            for (int i = 0; i < subsamplingOptions.size(); i++) {
                if (subsamplingOptions.get(i) == shown) {
                    selection = i;
                    break;
                }
            }
            subsamplingScale.setSelection(selection);
            subsamplingLabel.setText(MessageFormat.format(
                    Localization.translate("Color Subsampling: {0}"), subsamplingLabels.get(shown)));
        }

        // select profile on target change
        targetCombo.addSelectionListener(UiUtils.selectionListener(e -> {
            onTargetChanged();
        }));

        // update template on mode change
        modeScale.addSelectionListener(UiUtils.selectionListener(e -> {
            onModeChanged();
        }));

        // update noise filter value
        if (hasNoiseFilter) {
            noiseScale.addSelectionListener(UiUtils.selectionListener( e -> {
                onNoiseFilterChanged();
            }));
        }

        if (multipleSubsamplings) {
            subsamplingScale.addSelectionListener(UiUtils.selectionListener( e -> {
                onSubsamplingChanged();
            }));
        }

        // Order matters: the target is reset first, so onTargetChanged rebuilds the mode maps
        // before they are searched for defaultEncoding and defaultDepth; position 0 is used when
        // no mode matches.
        resetButton.addSelectionListener(UiUtils.selectionListener(e -> {
            // default target
            targetCombo.setText(targetLabels.get(defaultTarget));
            onTargetChanged();

            // default encoding and color depth
            int selection = 0;
            for (int i = 0; i < modeLabels.size(); i++) {
                if (modeEncodings.get(i) == defaultEncoding &&
                        modeDepths.get(i) == defaultDepth) {
                    selection = i;
                    break;
                }
            }
            modeScale.setSelection(selection);
            onModeChanged();

            if (noiseScale != null) {
                // send as long as noise filter control exists
                noiseScale.setSelection(2);
                onNoiseFilterChanged();
            }

            // set subsampling mode
            if (subsamplingScale != null) {
                int index = 0;
                for (int i = 0; i < subsamplingOptions.size(); i++) {
                    if (subsamplingOptions.get(i) == defaultSubsampling) {
                        index = i;
                        break;
                    }
                }

                // As with the mode reset, position 0 is used when defaultSubsampling is not among
                // the offered options.
                subsamplingScale.setSelection(index);
                onSubsamplingChanged();
            }
        }));

        if (hasNoiseFilter) {
            // follow noise filter changes reported by the device
            ServerEventListener eventListener = ListenerFactory.sessionListener((e) -> {
                Session.NoiseSettings ns;
                if ((ns = e.getNoiseSettings()) != null &&
                        ns.isSupported() && noiseScale != null && !noiseScale.isDisposed()) {
                    noiseFilter = savedNoiseFilter = ns.getFilter();
                    noiseScale.setSelection(ns.getFilter());
                    noiseScale.setMinimum(ns.getMinimum());
                    noiseScale.setMaximum(ns.getMaximum());
                    noiseLabel.setText(MessageFormat.format(Localization.translate("Noise Filter: {0}"), ns.getFilter()));
                }
            });

            videoSession.addServerEventListener(eventListener, 8);

            // Removing the listener on dispose stops the session from calling back into a closed
            // panel.
            content.addDisposeListener(e -> {
                videoSession.removeServerEventListener(eventListener);
            });
        }
        return content;
    }

    // rebuilds the video mode slider from the supported modes, limited to the given presets if any
    private void populateModes(List<QualityPreset> list, boolean init) {
        // Note: this method needs modeScale and modeLabel to exist, because it resets the slider
        // range, selection and label at the end.
        List encodings = videoSession.getSupportedEncodings();
        modeLabels = new LinkedHashMap<>();
        modeEncodings = new LinkedHashMap<>();
        modeDepths = new LinkedHashMap<>();
        // i counts accepted modes and becomes the slider position of the next one.
        int i = 0;
        // Modes are listed encoding first, in qualityLevelsByLabel order, then by depth in
        // colorDepthsByLabel order, keeping only the pairs the device supports for that encoding.
        for (String speedLabel : qualityLevelsByLabel.keySet()) {
            DeviceController.Encoding enc = qualityLevelsByLabel.get(speedLabel);
            if (encodings.contains(enc)) {
                List depths = videoSession.getColorDepths(enc);
                for (String depthLabel : colorDepthsByLabel.keySet()) {
                    DeviceController.Desktop depth = colorDepthsByLabel.get(depthLabel);
                    int idx = -1;
                    if (depths.contains(depth)) {
                        // With a preset list, pairs not in it are skipped; with null, idx stays -1
                        // and the generic label below is used.
                        if (list != null && (idx = list.indexOf(new QualityPreset(enc, depth))) == -1) continue;
                        // A matching preset supplies its own label; for example, JPEG_85 with
                        // COLOR_24_BIT under fullColorModes shows the translated "Full Color 2".
                        if (idx != -1 && list.get(idx).label != null) {
                            modeLabels.put(i, list.get(idx).label);
                        } else {
                            // Otherwise LOW_BANDWIDTH_MODE shows only the depth label, and other
                            // encodings show the depth label, then a comma, then the speed label.
                            if (enc == DeviceController.Encoding.LOW_BANDWIDTH_MODE) {
                                modeLabels.put(i, depthLabel);
                            } else {
                                modeLabels.put(i, depthLabel + ", " + speedLabel);
                            }
                        }
                        modeEncodings.put(i, enc);
                        modeDepths.put(i, depth);
                        i++;
                    }
                }
            }
        }

        // reset slider
        modeScale.setMinimum(0);
        // With n accepted modes the slider spans 0 to n-1; no accepted modes gives a maximum of
        // -1.
        modeScale.setMaximum(i - 1);

        // on init select the device's current mode, otherwise keep the slider position
        int selection = 0;
        if (init) {
            for (int k = 0; k < modeLabels.size(); k++) {
                if (modeEncodings.get(k) == initialEncoding && modeDepths.get(k) == initialDepth) {
                    selection = k;
                    break;
                }
            }
        } else {
            // Outside init, the previous slider position is reused as an index into the new maps,
            // so after a target change it can point at a different mode.
            selection = modeScale.getSelection();
        }
        modeScale.setSelection(selection);
        modeLabel.setText(MessageFormat.format(Localization.translate("Video Mode: {0}"), modeLabels.get(selection)));
    }

    private void onTargetChanged() {
        // The combo index maps to a target through targets, and the new usage is sent before the
        // modes are rebuilt.
        target = targets.get(targetCombo.getSelectionIndex());
        videoSession.setUsage(target);

        // reset color format and quality options
        populateModes(modesByTarget.get(target), false);

        // Sends whatever mode now sits at the slider position, since the rebuilt list may differ
        // from the old one.
        onModeChanged();
    }

    // applies the selected video mode to the device
    private void onModeChanged() {
        // update mode label
        int selection = modeScale.getSelection();
        modeLabel.setText(MessageFormat.format(Localization.translate("Video Mode: {0}"), modeLabels.get(selection)));
        encoding = modeEncodings.get(selection);
        depth = modeDepths.get(selection);

        try {
            // The encoding is sent with false and the color depth with true, the same pairing
            // cancel() uses when restoring.
            videoSession.setEncoding(encoding, false);
            videoSession.setColorDepth(depth, true);
        } catch (IOException e) {
            connection.getSessionLogger().log(Level.SEVERE, "Could not apply encoding change", e);
        }

        DeviceController.PixelFormat targetFormat = targets.get(targetCombo.getSelectionIndex());
        boolean videoTarget = (targetFormat == DeviceController.PixelFormat.VIDEO);
        // Only the TEXT target can get a quality of 10, and only when the encoding the dialog
        // opened with has a toString that begins with JPEG; every other case sends 0.
        if (!videoTarget && targetFormat == DeviceController.PixelFormat.TEXT) {
          if (initialEncoding.toString().startsWith("JPEG")) {
              videoSession.setQuality(10);
          } else {
              videoSession.setQuality(0);
          }
        } else {
            videoSession.setQuality(0);
        }
    }


    private void onNoiseFilterChanged() {
        // set local
        noiseFilter = noiseScale.getSelection();

        // update noise filter label
        noiseLabel.setText(MessageFormat.format(Localization.translate("Noise Filter: {0}"), noiseFilter));
        try {
            // Each slider move is sent at once; a failure is only logged, and the label still
            // shows the new value.
            videoSession.setNoiseFilter(noiseFilter);
        } catch (IOException e) {
            connection.getSessionLogger().log(Level.SEVERE, "Could not apply noise filter change", e);
        }
    }

    // performs device action
    private void onSubsamplingChanged() {
        // extract value
        subsampling = subsamplingOptions.get(subsamplingScale.getSelection());

        // update subsampling label
        subsamplingLabel.setText(MessageFormat.format(Localization.translate("Color Subsampling: {0}"), subsamplingLabels.get(subsampling)));
        try {
            // perform action
            videoSession.setSubsampling(subsampling, true);
        } catch (IOException e) {
            connection.getSessionLogger().log(Level.SEVERE, "Could not apply color subsampling change", e);
        }
    }

    @Override
    protected final void ok() {
        try {
            // Pending device changes are applied first; an IOException is logged, and the dialog
            // still saves and closes.
            videoSession.applyPendingChanges();

            if (videoSession.isNoiseFilterSupported()) {
                videoSession.refreshNoiseSettings();
            }
        } catch (IOException e) {
            connection.getSessionLogger().log(Level.SEVERE, "Could not apply values on close", e);
        }

        // save here
        display.asyncExec(() -> {
            if (subsampling != null) {
                // using subsampling ui
                connection.saveTargetSettings(target, subsampling, encoding, depth, noiseFilter);
                connection.broadcastTargetSettings(target, subsampling, encoding, depth, noiseFilter);
            } else {
                connection.saveVideoSettings(target, encoding, depth, noiseFilter);
                connection.broadcastVideoSettings(target, encoding, depth, noiseFilter);
            }
        });

        // close
        super.ok();
    }

    @Override
    protected final void cancel() {
        try {
            // Every recorded value is sent back whether or not it changed; subsampling is sent
            // only when the constructor recorded one.
            videoSession.setUsage(initialTarget);
            if (initialSubsampling != null) {
                videoSession.setSubsampling(initialSubsampling, false);
            }

            // go back to the settings when user opened dialog
            videoSession.setEncoding(initialEncoding, false);

            // The depth is sent last with true, after the encoding was sent with false.
            videoSession.setColorDepth(initialDepth, true);

            videoSession.setQuality(initialQuality);

            if (videoSession.isNoiseFilterSupported()) {
                // Restores savedNoiseFilter, then commits and re-reads the noise settings; when
                // the feature flag is set but no noise slider was built, this sends the default 2.
                videoSession.setNoiseFilter(savedNoiseFilter);
                videoSession.commitNoiseFilter();
                videoSession.refreshNoiseSettings();
            } 
        } catch (IOException e) {
            connection.getSessionLogger().log(Level.SEVERE, "Could not apply values on close", e);
        }
        super.cancel();
    }
}
