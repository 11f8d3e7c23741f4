/*
 * Shows a compression-settings panel for a live video session and sends each change to the session
 * as the user makes it. It offers a usage choice, two rows of toggle presets (only one is visible
 * at a time), a subsampling row with an Automatic checkbox, and a reset button. The constructor
 * records the session's starting values, and a session listener records the first compression
 * level the device reports. Preset clicks send encoding, colour depth and level at once; in
 * Automatic mode the preset's own subsampling follows. On OK the current values are broadcast and
 * saved; on cancel the starting values are written back to the session.
 */
package com.cydavik.kxusgui.connectiondialog;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.app.layout.IconLoader;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.app.widgets.ImageButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import nn.pp.obmevex.DeviceStateListenerAdapter;
import nn.pp.obmevex.ServerEventListener;
import nn.pp.obmevex.Session;
import nn.pp.obmevex.DeviceController.Subsampling;
import nn.pp.obmevex.DeviceController.Desktop;
import nn.pp.obmevex.DeviceController.Encoding;
import nn.pp.obmevex.DeviceController.PixelFormat;
import nn.pp.text.Localization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public final class CompressionPanel extends ConnectionDialog {

	/**
	 * One selectable compression setting: `name` labels the run of buttons it belongs to, `code`
	 * is the button text, and the other four fields are what is sent to the session.
	 */
	static final class Preset {

		public final String name;
		public final String code;
		public final Encoding quality;
		public final Desktop pixelFormat;

		public final Subsampling subsampling;
		public final int level;

		public Preset(final String name, final String code, final Encoding quality, final Desktop pixelFormat,
				final Subsampling subsampling, final int level) {
			this.name = name;
			this.code = code;
			this.quality = quality;
			this.pixelFormat = pixelFormat;
			this.subsampling = subsampling;
			this.level = level;
		}

		/**
		 * Equality and hashCode ignore `name` and `code`, so two presets count as equal whenever
		 * their four session values match, even across lists.
		 */
		@Override
		public final boolean equals(final Object obj) {
			return obj instanceof Preset && ((Preset) obj).quality == quality && ((Preset) obj).pixelFormat == pixelFormat
					&& ((Preset) obj).subsampling == subsampling && ((Preset) obj).level == level;
		}

		@Override
		public final int hashCode() {
			return java.util.Objects.hash(quality, pixelFormat, subsampling, level);
		}

	}

	/**
	 * Presets for the VIDEO usage, one button each, ordered from highest JPEG quality with level 0
	 * down to the lowest with level 4; every entry shares one group name, so a single bracket and
	 * label spans all shown buttons.
	 */
	private static final List<Preset> fullPresets = Arrays.asList(
			new Preset(Localization.translate("Full Color Modes"), "1", Encoding.JPEG_90, Desktop.COLOR_24_BIT,
					Subsampling.SUB_422, 0),
			new Preset(Localization.translate("Full Color Modes"), "2", Encoding.JPEG_85, Desktop.COLOR_24_BIT,
					Subsampling.SUB_422, 1),
			new Preset(Localization.translate("Full Color Modes"), "3", Encoding.JPEG_75, Desktop.COLOR_24_BIT,
					Subsampling.SUB_422, 1),
			new Preset(Localization.translate("Full Color Modes"), "4", Encoding.JPEG_65, Desktop.COLOR_24_BIT,
					Subsampling.SUB_422, 2),
			new Preset(Localization.translate("Full Color Modes"), "5", Encoding.JPEG_50, Desktop.COLOR_24_BIT,
					Subsampling.SUB_420, 2),
			new Preset(Localization.translate("Full Color Modes"), "6", Encoding.JPEG_36, Desktop.COLOR_24_BIT,
					Subsampling.SUB_420, 3),
			new Preset(Localization.translate("Full Color Modes"), "7", Encoding.JPEG_25, Desktop.COLOR_24_BIT,
					Subsampling.SUB_420, 3),
			new Preset(Localization.translate("Full Color Modes"), "8", Encoding.JPEG_18, Desktop.COLOR_24_BIT,
					Subsampling.SUB_420, 4));
	/**
	 * Presets for the TEXT usage: four 24-bit JPEG entries with 4:4:4 subsampling, then
	 * low-bandwidth colour-reduced and grey formats. The three consecutive names form the
	 * bracketed runs; with all eight available the runs are 4, 3 and 1 columns.
	 */
	private static final List<Preset> reducedPresets = Arrays.asList(
			new Preset(Localization.translate("Full Color"), "1", Encoding.JPEG_90, Desktop.COLOR_24_BIT,
					Subsampling.SUB_444, 0),
			new Preset(Localization.translate("Full Color"), "2", Encoding.JPEG_85, Desktop.COLOR_24_BIT,
					Subsampling.SUB_444, 1),
			new Preset(Localization.translate("Full Color"), "3", Encoding.JPEG_75, Desktop.COLOR_24_BIT,
					Subsampling.SUB_444, 1),
			new Preset(Localization.translate("Full Color"), "4", Encoding.JPEG_65, Desktop.COLOR_24_BIT,
					Subsampling.SUB_444, 2),
			new Preset(Localization.translate("Reduced Color"), "16-bit", Encoding.LOW_BANDWIDTH_MODE,
					Desktop.SUB_YCBCR_655, Subsampling.SUB_444, 2),
			new Preset(Localization.translate("Reduced Color"), "13-bit", Encoding.LOW_BANDWIDTH_MODE,
					Desktop.SUB_YCBCR_544, Subsampling.SUB_422, 3),
			new Preset(Localization.translate("Reduced Color"), "10-bit", Encoding.LOW_BANDWIDTH_MODE,
					Desktop.SUB_YCBCR_433, Subsampling.SUB_422, 3),
			new Preset(Localization.translate("Gray"), "3-bit", Encoding.LOW_BANDWIDTH_MODE, Desktop.GREY_3_BIT,
					Subsampling.SUB_420, 4));
	/**
	 * Index i here is item i in the usage combo; both are built VIDEO then TEXT, so
	 * `usageCombo.getSelectionIndex()` is used directly as an index into this list.
	 */
	private List<PixelFormat> usages = new ArrayList<PixelFormat>() {
		{
			add(PixelFormat.VIDEO);
			add(PixelFormat.TEXT);
		}
	};
	/**
	 * Combo item texts; the UNSPECIFIED entry is never added to the combo, it is only a possible
	 * lookup result.
	 */
	private static final HashMap<PixelFormat, String> usageLabels = new HashMap<PixelFormat, String>() {
		{
			put(PixelFormat.VIDEO, Localization.translate("General Purpose Video"));
			put(PixelFormat.TEXT, Localization.translate("Computer and IT Applications"));
			put(PixelFormat.UNSPECIFIED, Localization.translate("Unspecified"));
		}
	};
	/**
	 * Text of each subsampling toggle button.
	 */
	private static final HashMap<Subsampling, String> subsamplingLabels = new HashMap<Subsampling, String>() {
		{
			put(Subsampling.SUB_420, "4:2:0");
			put(Subsampling.SUB_422, "4:2:2");
			put(Subsampling.SUB_444, "4:4:4 (if available)");
		}
	};

	// Remembers the compression level the device reports the first time it is known.
	private ServerEventListener presetListener = new DeviceStateListenerAdapter() {
		@Override
		public final void sessionUpdated(final Session session) {
			// The first reported level also becomes the current `level`, so OK saves the device's
			// value if no preset is ever applied; once `initialLevel` is set, later updates change
			// nothing.
			if (CompressionPanel.this.initialLevel == null && session != null && session.getCompressionInfo() != null
					&& session.getCompressionInfo().hasCompressionLevel()) {
				CompressionPanel.this.level = (CompressionPanel.this.initialLevel = Integer
						.valueOf(session.getCompressionInfo().getCompressionLevel()));
			}
		}
	};
	private Combo usageCombo;
	private Composite fullGroup;
	private Composite reducedGroup;
	private Button autoButton;
	private Map<Button, Preset> fullButtons;
	private Map<Button, Preset> reducedButtons;
	private Map<Button, Subsampling> subsamplingButtons;
	/**
	 * Session values at construction, written back by `cancel()`; `initialLevel` alone is filled
	 * later by `presetListener` and may stay null.
	 */
	private final PixelFormat initialUsage;
	private final Subsampling initialSubsampling;
	private final Encoding initialQuality;
	private final Desktop initialPixelFormat;
	private Integer initialLevel;
	/**
	 * Last values sent to the session; `applyCompression` and `applySubsampling` compare against
	 * these to skip redundant sends, and `ok()` saves them.
	 */
	private PixelFormat usage;
	private Subsampling subsampling;
	private Encoding quality;
	private Desktop pixelFormat;
	private Integer level;

	/**
	 * Reads usage, subsampling, encoding and colour depth from the session; the compression level
	 * is not read here and arrives only through `presetListener`.
	 */
	public CompressionPanel(final KvmSessionWindow parent) {
		super(parent);
		usage = (initialUsage = videoSession.getUsage());
		subsampling = (initialSubsampling = videoSession.getSubsampling());
		quality = (initialQuality = videoSession.getEncoding());
		pixelFormat = (initialPixelFormat = videoSession.getColorDepth());
	}

	/**
	 * Lays out three columns (quality caption, control groups, bandwidth caption), creates all
	 * widgets, then defers the initial selection and wires listeners. The initial state is chosen
	 * in an asyncExec task, which runs on the UI thread after this method returns.
	 */
	@Override
	protected final Control createPanel(final Composite parent) {
		final Composite panel = new Composite(parent, SWT.NONE);
		final GridLayout layout;
		(layout = UiUtils.createUniformGridLayout(3, 5, 5, 5)).marginRight = 7;
		panel.setLayout(layout);
		final Control leftText = createTextLabel(panel, Localization.translate("Best Image Quality"), SWT.TOP);
		final GridData leftData;
		(leftData = UiUtils.createFillGridData()).widthHint = 35;
		leftText.setLayoutData(leftData);
		final Composite groupsContainer;
		(groupsContainer = new Composite(panel, SWT.NONE))
				.setLayoutData(UiUtils.createSpanGridData(1, 1));
		final Control rightText = createTextLabel(panel, Localization.translate("Least Bandwidth"), SWT.BOTTOM);
		final GridData rightData;
		(rightData = UiUtils.createFillGridData()).widthHint = 35;
		rightText.setLayoutData(rightData);
		groupsContainer.setLayout(UiUtils.createGridLayout(1, 0, 0, 0, 0, 0, 5, 0, 10));
		final Group videoGroup = new Group(groupsContainer, SWT.NONE);
		videoGroup.setLayout(UiUtils.createUniformGridLayout(1, 10, 10, 0));
		videoGroup.setText(Localization.translate("Video Encoding"));
		videoGroup.setLayoutData(UiUtils.createSpanGridData(1, 1));
		final Group subsamplingGroup = new Group(groupsContainer, SWT.NONE);
		subsamplingGroup.setLayout(UiUtils.createUniformGridLayout(1, 10, 10, 0));
		subsamplingGroup.setText(Localization.translate("Color Subsampling"));
		subsamplingGroup.setLayoutData(UiUtils.createSpanGridData(1, 1));
		final Composite usageControl;
		(usageControl = new Composite(videoGroup, SWT.NONE)).setLayoutData(UiUtils.createHorizontalGridData(1));
		usageControl.setLayout(UiUtils.createGridLayout(2, 5, 0, 5, 0, 10, 10, 0, 0));
		final Label usageLabel;
		(usageLabel = new Label(usageControl, SWT.NONE)).setText(Localization.translate("Usage:"));
		usageLabel.setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));
		(usageCombo = new Combo(usageControl, SWT.READ_ONLY))
				.add(usageLabels.get(PixelFormat.VIDEO));
		usageCombo.add(usageLabels.get(PixelFormat.TEXT));
		usageCombo.setLayoutData(UiUtils.createHorizontalGridData(1));
		// Each map is filled by `createPresetGroup` and is the only link from a toggle button back
		// to its preset.
		fullButtons = new HashMap<Button, Preset>();
		(fullGroup = this.createPresetGroup(videoGroup, fullPresets, fullButtons))
				.setLayoutData(UiUtils.createSpanGridData(1, 1));
		reducedButtons = new HashMap<Button, Preset>();
		reducedGroup = this.createPresetGroup(videoGroup, reducedPresets, reducedButtons);
		// `exclude` keeps the hidden reduced group out of the grid layout, so it takes no space;
		// `showGroup` later gives it the full group's bounds when TEXT usage is chosen.
		final GridData reducedData;
		(reducedData = UiUtils.createSpanGridData(1, 1)).exclude = true;
		reducedGroup.setLayoutData(reducedData);
		reducedGroup.setVisible(false);
		(autoButton = new Button(subsamplingGroup, SWT.CHECK)).setText(Localization.translate("Automatic"));
		autoButton.setLayoutData(UiUtils.createSpanGridData(1, 1));
		(this.createSubsamplingButtons(subsamplingGroup)).setLayoutData(UiUtils.createSpanGridData(1, 1));
		final Composite resetInfo;
		(resetInfo = new Composite(groupsContainer, SWT.NONE)).setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));
		resetInfo.setLayout(UiUtils.createDefaultRowLayout(5, 0, 5, 0, 10));
		final ImageButton resetButton;
		(resetButton = new ImageButton(resetInfo)).setText(Localization.translate("Reset to Defaults"));
		resetButton.setImageKey(IconLoader.RESET_ICON);
		// Programmatic `select` and `setSelection` calls do not raise SWT selection events, so
		// this restores the session's current state into the widgets without sending anything
		// back.
		this.display.asyncExec(() -> {
			int selectedIndex = 0;
			// If `initialUsage` is not VIDEO or TEXT (for example UNSPECIFIED), index 0, the VIDEO
			// item, is kept.
			for (int i = 0; i < usages.size(); ++i) {
				if (usages.get(i) == initialUsage) {
					selectedIndex = i;
					break;
				}
			}
			usageCombo.select(selectedIndex);
			// `true` only switches the visible preset group and skips sending the usage and
			// compression.
			onUsageChanged(true);
			selectPresetFor(initialQuality, initialPixelFormat);
			// Automatic is re-checked only when the port setting asks for it and the preselected
			// preset's own subsampling equals the session's current one; otherwise the session's
			// subsampling button is highlighted and the manual buttons stay enabled.
			if (connection.getPortSettings().isG4SubsamplingAuto()) {
				final Preset preset;
				if ((preset = getSelectedPreset()) != null && preset.subsampling == initialSubsampling) {
					autoButton.setSelection(true);
					updateSubsamplingEnabled(true);
					return;
				}
				selectSubsamplingButton(initialSubsampling);
			} else {
				selectSubsamplingButton(initialSubsampling);
			}
		});
		// These listeners are added after those registered in `createPresetGroup` and
		// `createSubsamplingButtons`, so the clicked button is already marked selected when
		// `applyCompression` or `getSelectedSubsampling` reads the selection.
		usageCombo.addSelectionListener(UiUtils.selectionListener(e -> onUsageChanged(false)));
		autoButton.addSelectionListener(UiUtils.selectionListener(e -> updateSubsamplingEnabled(false)));
		for (final Button button : fullButtons.keySet()) {
			button.addSelectionListener(UiUtils.selectionListener(e -> applyCompression()));
		}
		for (final Button button : reducedButtons.keySet()) {
			button.addSelectionListener(UiUtils.selectionListener(e -> applyCompression()));
		}
		// In Automatic mode the subsampling buttons are disabled, and the guard keeps any click
		// from overriding the preset's subsampling.
		for (final Button button : subsamplingButtons.keySet()) {
			button.addSelectionListener(UiUtils.selectionListener(e -> {
				if (!autoButton.getSelection()) {
					applySubsampling(getSelectedSubsampling());
				}
				return;
			}));
		}
		// Selects the `jpegQuality85`/`color24BitFormat` preset in both rows, switches the combo
		// to the `videoDataType` label and turns Automatic on without sending.
		// `onUsageChanged(false)` then sends usage, compression and the preset's subsampling in
		// one pass.
		resetButton.addSelectionListener(UiUtils.selectionListener(e -> {
			selectPresetFor(jpegQuality85, color24BitFormat);
			usageCombo.setText(usageLabels.get(videoDataType));
			autoButton.setSelection(true);
			updateSubsamplingEnabled(true);
			onUsageChanged(false);
			return;
		}));
		// The listener is removed when the panel is disposed, so it never updates fields after the
		// widgets are gone.
		videoSession.addServerEventListener(this.presetListener, 8);
		panel.addDisposeListener(e -> videoSession.removeServerEventListener(presetListener));
		return panel;
	}

	/**
	 * Builds a grid with one column per preset the session supports: a row of toggle buttons, a
	 * row of bracket canvases and a row of labels. A preset is kept only if its encoding is
	 * supported and that encoding lists its colour depth. `map` is cleared and refilled with
	 * button-to-preset pairs.
	 */
	private Composite createPresetGroup(final Composite container, final List<Preset> list,
			final Map<Button, Preset> map) {
		// One shared listener makes the buttons of this group behave as a radio set: the clicked
		// one is selected and italic, the rest are deselected and normal.
		final SelectionListener buttonSelectionListener = UiUtils.selectionListener(
				e -> selectButton(map.keySet(), (Button) e.getSource()));
		map.clear();
		final List<Preset> available = new ArrayList<Preset>();
		final List<Encoding> supportedEncodings = videoSession.getSupportedEncodings();
		for (final Preset preset : list) {
			if (supportedEncodings.contains(preset.quality)
					&& videoSession.getColorDepths(preset.quality)
							.contains(preset.pixelFormat)) {
				available.add(preset);
			}
		}
		final Composite composite;
		(composite = new Composite(container, SWT.NONE)).setLayout(UiUtils.createUniformGridLayout(available.size(), 0, 0, 0));
		for (final Preset preset : available) {
			final Button button = this.createButton(composite, preset.code);
			final GridData data;
			(data = UiUtils.createSpanGridData(1, 1)).heightHint = 30;
			button.setLayoutData(data);
			map.put(button, preset);
			button.addSelectionListener(buttonSelectionListener);
		}
		// Draw a bracket below each run of buttons that share a group name
		String name = available.get(0).name;
		// Runs of consecutive presets with an equal `name` are counted into `span`; the loop runs
		// one step past the end so the last run is also emitted. With names A, A, B this emits a
		// canvas spanning 2, then one spanning 1.
		int span = 0;
		for (int i = 0; i < available.size() + 1; ++i) {
			Preset next = null;
			// Assigning `next` inside the condition leaves it null only on the extra final step,
			// which is how the else branch tells the end from a name change.
			if (i < available.size() && name.equals((next = available.get(i)).name)) {
				++span;
			} else {
				final Control control;
				(control = new Canvas(composite, SWT.NONE)).addPaintListener(e -> {
					e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_BLACK));
					final int width = control.getSize().x;
					final int height = control.getSize().y;
					e.gc.drawLine(2, 1, 2, height - 1);
					e.gc.drawLine(width - 3, 1, width - 3, height - 1);
					e.gc.drawLine(2, height - 1, width - 3, height - 1);
				});
				final GridData data;
				(data = UiUtils.createSpanGridData(1, 1)).horizontalSpan = span;
				data.heightHint = 6;
				control.setLayoutData(data);
				// On the final step there is no next run to start, so the counters are left
				// unchanged.
				if (next == null) {
					continue;
				}
				name = next.name;
				span = 1;
			}
		}
		// Label each run of buttons with its group name
		String groupName = available.get(0).name;
		int labelSpan = 0;
		// Same run detection as the bracket row, emitting one centred label per run so each label
		// sits under its bracket.
		for (int i = 0; i < available.size() + 1; ++i) {
			Preset next = null;
			if (i < available.size() && groupName.equals((next = available.get(i)).name)) {
				++labelSpan;
			} else {
				final Label label;
				(label = new Label(composite, SWT.CENTER)).setText(groupName);
				final GridData data;
				(data = UiUtils.createSpanGridData(1, 1)).horizontalSpan = labelSpan;
				label.setLayoutData(data);
				if (next == null) {
					continue;
				}
				groupName = next.name;
				labelSpan = 1;
			}
		}
		return composite;
	}

	/**
	 * Creates the subsampling toggle buttons in sorted order and fills `subsamplingButtons`; it
	 * must run before `createPanel` loops over that map.
	 */
	private Composite createSubsamplingButtons(final Composite container) {
		final List<Subsampling> list;
		// Sort by descending ordinal
		(list = videoSession.getSupportedSubsamplings()).sort(new Comparator<Subsampling>() {
			@Override
			public final int compare(Subsampling o1, Subsampling o2) {
				// Returns 1 when o2 has the higher ordinal, placing o1 after it.
				return (o2.ordinal() > o1.ordinal()) ? 1
						: ((o2 == o1) ? 0 : -1);
			}
		});
		subsamplingButtons = new HashMap<Button, Subsampling>();
		final SelectionListener buttonSelectionListener = UiUtils.selectionListener(
				e -> selectButton(subsamplingButtons.keySet(), (Button) e.getSource()));
		// The 4:4:4 button spans two columns, so one extra column is reserved for it; with three
		// supported values the grid has 4 columns.
		int size = list.size();
		if (list.contains(Subsampling.SUB_444)) {
			++size;
		}
		final Composite composite;
		(composite = new Composite(container, SWT.NONE)).setLayout(UiUtils.createUniformGridLayout(size, 0, 0, 0));
		for (final Subsampling key : list) {
			final Button button = this.createButton(composite, subsamplingLabels.get(key));
			final GridData data = UiUtils.createSpanGridData(1, 1);
			if (key == Subsampling.SUB_444) {
				data.horizontalSpan = 2;
			}
			data.heightHint = 30;
			button.setLayoutData(data);
			subsamplingButtons.put(button, key);
			button.addSelectionListener(buttonSelectionListener);
		}
		return composite;
	}

	/**
	 * Swaps in a new font and disposes the previous one. Callers pass a font derived from the old
	 * one; the argument is built before the call, so the old font is still usable when it is read.
	 */
	private static void setControlFont(final Control control, final Font font) {
		final Font oldFont = control.getFont();
		control.setFont(font);
		oldFont.dispose();
	}

	/**
	 * Every toggle button gets its own derived font here, which `setControlFont` may later replace
	 * and dispose; the dispose listener frees whichever font the button holds last.
	 */
	private Button createButton(final Composite container, final String text) {
		final Button button;
		(button = new Button(container, SWT.TOGGLE)).setText(text);
		button.setFont(UiUtils.withFontStyle(this.display, button.getFont(), SWT.NORMAL));
		button.addDisposeListener(e -> button.getFont().dispose());
		return button;
	}

	/**
	 * Gives `control` the bounds of whichever preset group was visible, hides the other and raises
	 * `control` above its siblings. Bounds are read before visibility changes in the same pass, so
	 * the outgoing group's rectangle is used even if it is hidden in that iteration.
	 */
	private void showGroup(final Control control) {
		Rectangle rectangle = null;
		for (final Control group : new Control[] { this.fullGroup, this.reducedGroup }) {
			if (rectangle == null && group.isVisible()) {
				rectangle = group.getBounds();
			}
			group.setVisible(group == control);
		}
		control.moveAbove(null);
		control.setBounds(rectangle);
	}

	/**
	 * Highlights the first button whose value is `sub`; if no button has that value, such as an
	 * unsupported subsampling, nothing changes.
	 */
	private void selectSubsamplingButton(final Subsampling sub) {
		for (final Map.Entry<Button, Subsampling> entry : subsamplingButtons.entrySet()) {
			if (entry.getValue() == sub) {
				selectButton(subsamplingButtons.keySet(), entry.getKey());
				return;
			}
		}
	}

	/**
	 * Matches on encoding and colour depth only, ignoring subsampling and level; in both preset
	 * lists each such pair occurs once, so at most one button can match.
	 */
	private boolean selectMatchingPreset(final Map<Button, Preset> map, final Encoding quality,
			final Desktop pixelFormat) {
		for (final Map.Entry<Button, Preset> entry : map.entrySet()) {
			if (entry.getValue().quality == quality && entry.getValue().pixelFormat == pixelFormat) {
				this.selectButton(map.keySet(), entry.getKey());
				return true;
			}
		}
		return false;
	}

	/**
	 * Both rows get a selection independently, so the hidden row also has one ready when the usage
	 * switches. A row without a match for the given pair falls back to the
	 * `jpegQuality85`/`color24BitFormat` preset, if that row offers it.
	 */
	private void selectPresetFor(final Encoding encoding, final Desktop pixelFormat) {
		if (!this.selectMatchingPreset(this.fullButtons, encoding, pixelFormat)) {
			this.selectMatchingPreset(this.fullButtons, jpegQuality85,
					color24BitFormat);
		}
		if (!this.selectMatchingPreset(this.reducedButtons, encoding, pixelFormat)) {
			this.selectMatchingPreset(this.reducedButtons, jpegQuality85,
					color24BitFormat);
		}
	}

	/**
	 * Looks in the row for the usage selected in the combo (VIDEO uses the full row, anything else
	 * the reduced row) and returns the selected preset there, or null if none is selected.
	 */
	private Preset getSelectedPreset() {
		final PixelFormat selectedUsage;
		final Map<Button, Preset> map = ((selectedUsage = this.usages.get(this.usageCombo.getSelectionIndex())) == PixelFormat.VIDEO)
				? this.fullButtons : this.reducedButtons;
		for (final Map.Entry<Button, Preset> entry : map.entrySet()) {
			if (entry.getKey().getSelection()) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * In Automatic mode the answer comes from the selected preset, otherwise from the selected
	 * manual button. With no selection in either case the result is SUB_422.
	 */
	private Subsampling getSelectedSubsampling() {
		if (this.autoButton.getSelection()) {
			final Preset preset;
			if ((preset = this.getSelectedPreset()) != null) {
				return preset.subsampling;
			}
		} else {
			for (final Map.Entry<Button, Subsampling> entry : this.subsamplingButtons.entrySet()) {
				if (entry.getKey().getSelection()) {
					return entry.getValue();
				}
			}
		}
		return Subsampling.SUB_422;
	}

	/**
	 * Sends only when `sub` differs from the last recorded value. The field is updated before the
	 * call, so after a logged IOException it still holds `sub`.
	 */
	private void applySubsampling(final Subsampling sub) {
		if (this.subsampling == sub) {
			return;
		}
		this.subsampling = sub;
		try {
			this.videoSession.setSubsampling(sub, true);
		} catch (final IOException ex) {
			this.connection.getLogger().log(Level.SEVERE, "Could not apply color subsampling change",
					ex);
		}
	}

	/**
	 * Enforces one selected button within `buttons` and marks it with an italic font; the others
	 * are reset to the normal style.
	 */
	private void selectButton(final Collection<Button> buttons, final Button selectedButton) {
		selectedButton.setSelection(true);
		setControlFont(selectedButton,
				UiUtils.withFontStyle(this.display, selectedButton.getFont(), SWT.ITALIC));
		for (final Button button : buttons) {
			if (button != selectedButton) {
				button.setSelection(false);
				setControlFont(button,
						UiUtils.withFontStyle(this.display, button.getFont(), SWT.NORMAL));
			}
		}
	}

	/**
	 * Switches the visible preset group to match the combo. With `showOnly` false it also sends
	 * the usage and reapplies the preset selected in the now-visible row, since each row keeps its
	 * own selection.
	 */
	private void onUsageChanged(final boolean showOnly) {
		final PixelFormat selectedUsage;
		if ((selectedUsage = this.usages.get(this.usageCombo.getSelectionIndex())) == PixelFormat.VIDEO) {
			this.showGroup(this.fullGroup);
		} else if (selectedUsage == PixelFormat.TEXT) {
			this.showGroup(this.reducedGroup);
		}
		if (showOnly) {
			return;
		}
		this.usage = selectedUsage;
		this.videoSession.setUsage(this.usage);
		this.applyCompression();
	}

	/**
	 * apply changed compression settings.
	 */
	private void applyCompression() {
		// Returns without sending when no preset in the visible row is selected.
		final Preset preset;
		if ((preset = this.getSelectedPreset()) == null) {
			return;
		}
		final Encoding presetQuality = preset.quality;
		final Desktop presetPixelFormat = preset.pixelFormat;
		final int presetLevel = preset.level;
		// Sends when encoding or colour depth differs from the last sent values, when no initial
		// level is known, or when the preset's level differs from `initialLevel`. Example:
		// `initialLevel` 1 and a click on preset "3" (JPEG_75, level 1) after JPEG_85 sends
		// because the encoding changed.
		if (this.quality != presetQuality || this.pixelFormat != presetPixelFormat
				|| this.initialLevel == null || this.initialLevel != presetLevel) {
			this.quality = presetQuality;
			this.pixelFormat = presetPixelFormat;
			this.level = presetLevel;
			// Encoding, colour depth and level are sent in that order; an IOException stops the
			// remaining calls and is only logged, while the fields already hold the new preset
			// values.
			try {
				this.videoSession.setEncoding(presetQuality, false);
				this.videoSession.setColorDepth(presetPixelFormat, true);
				this.videoSession.setCompressionLevel(presetLevel);
			} catch (final IOException ex) {
				this.connection.getLogger().log(Level.SEVERE, "Could not apply compression change",
						ex);
			}
		}
		// In Automatic mode the subsampling button row follows the chosen preset, and its
		// subsampling is sent if it changed.
		if (this.autoButton.getSelection()) {
			this.selectSubsamplingButton(preset.subsampling);
			this.applySubsampling(preset.subsampling);
		}
	}

	/**
	 * Disables the manual buttons while Automatic is checked and re-enables them when it is
	 * cleared. When checked, the preset's subsampling is highlighted and, unless `suppressUpdate`
	 * is true, sent to the session.
	 */
	private void updateSubsamplingEnabled(final boolean suppressUpdate) {
		final boolean automatic = this.autoButton.getSelection();
		for (final Button button : this.subsamplingButtons.keySet()) {
			button.setEnabled(!automatic);
		}
		if (automatic) {
			final Subsampling selection = this.getSelectedSubsampling();
			this.selectSubsamplingButton(selection);
			if (!suppressUpdate) {
				this.applySubsampling(selection);
			}
		}
	}

	@Override
	protected final void ok() {
		// The checkbox is read now so that the deferred task below only uses fields.
		final boolean automatic = this.autoButton.getSelection();
		// Broadcasts and then saves the last values sent to the session. A null `level` is passed
		// on when no level was ever reported or applied.
		this.display.asyncExec(() -> {
			this.connection.broadcastCompressionSettings(this.usage, this.subsampling, automatic, this.quality,
					this.pixelFormat, this.level);
			this.connection.saveCompressionSettings(this.usage, this.subsampling, automatic, this.quality,
					this.pixelFormat, this.level);
			return;
		});
		super.ok();
	}

	/**
	 * Writes back the values captured at construction. Usage and subsampling are restored before
	 * encoding and colour depth. The level is restored only if the device reported one.
	 */
	@Override
	protected final void cancel() {
		try {
			this.videoSession.setUsage(this.initialUsage);
			this.videoSession.setSubsampling(this.initialSubsampling, false);
			this.videoSession.setEncoding(this.initialQuality, false);
			this.videoSession.setColorDepth(this.initialPixelFormat, true);
			if (this.initialLevel != null) {
				this.videoSession.setCompressionLevel(this.initialLevel);
			}
		} catch (final IOException ex) {
			this.connection.getLogger().log(Level.SEVERE, "Could not apply values on close",
					ex);
		}
		super.cancel();
	}

}
