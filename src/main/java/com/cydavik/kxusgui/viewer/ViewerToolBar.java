/*
 * Builds the session window's toolbar and binds each tool item and pop-up menu entry to an action
 * taken from the owning KvmSessionWindow. When not embedded, it also adds a title area and
 * minimize, full-screen and close buttons, and lets the user move the shell by dragging that area.
 * The fields dragging, dragStart and shellOrigin carry the drag state between the mouse handlers
 * and stopDrag. The cursors and the title font are created here and disposed with their widgets,
 * and setVisible treats an embedded toolbar differently from a floating one.
 */
package com.cydavik.kxusgui.viewer;

import com.cydavik.kxusgui.app.callbacks.CommandAction;
import com.cydavik.kxusgui.app.layout.UiUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import nn.pp.text.Localization;

public final class ViewerToolBar extends ToolBarPanel {

	private final KvmSessionWindow owner;
	private final boolean embedded;

	/**
	 * Both cursors belong to this toolbar and are disposed by the toolbar's dispose listener at
	 * the end of the constructor.
	 */
	private final Cursor grabCursor;
	private final Cursor normalCursor;
	/**
	 * The decoration widgets stay null when embedded, because only layoutDecorations creates them.
	 */
	private Composite decorationComposite = null;
	private Label titleLabel = null;
	private ToolBar decorationToolBar;
	private ToolItem decorationItem;

	/**
	 * Screen position of the cursor and location of the shell at the last drag step. Both are
	 * rebased on each move.
	 */
	private boolean dragging = false;
	private Point dragStart = new Point(0, 0);
	private Point shellOrigin = new Point(0, 0);

	public ViewerToolBar(KvmSessionWindow parent, boolean embedded) {
		// The display, shell and toolBar used below come from ToolBarPanel once this call returns.
		super(parent.getShell());
		this.owner = parent;
		this.embedded = embedded;
		grabCursor = new Cursor(display, SWT.CURSOR_SIZEALL);
		normalCursor = new Cursor(display, SWT.CURSOR_ARROW);

		ToolItem connectionProps = createItem("toolbar_settings.png", Localization.translate("Connection"), Localization.translate("Connection Properties ..."));
		bindAction(parent.getSettingsAction(), connectionProps);

		ToolItem keyboardItem = createItem("toolbar_keyboard.png", Localization.translate("Keyboard"));
		bindAction(parent.getKeyboardAction(), keyboardItem);

		final Menu menuKeyboard = new Menu(shell, SWT.POP_UP);
		// Clears and refills the keyboard menu from getSendKeysActions, so its entries follow the
		// current action list instead of piling up.
		attachMenu(keyboardItem, menuKeyboard, () -> {
			for (MenuItem item : menuKeyboard.getItems()) {
				item.dispose();
			}

			boolean oldRepeatable = false;
			int i = 0;
			for (CommandAction action : parent.getSendKeysActions()) {
				// A separator is added each time the repeatable flag differs from the previous
				// action, and never before the first one. Flags false, false, true, true give one
				// separator, while false, true, false would give two.
				if (i++ > 0 && action.isRepeatable() != oldRepeatable) {
					// separator in menu between all non-repeatable
					// and all repeatable commands
					new MenuItem(menuKeyboard, SWT.SEPARATOR);
				}
				MenuItem item = new MenuItem(menuKeyboard, SWT.PUSH);
				item.setText(action.getCommandTitle());
				bindAction(action, item);
				oldRepeatable = action.isRepeatable();
			}
		});

		// mouse and mouse cursor operations
		ToolItem mouseItem = createItem("toolbar_mouse.png", Localization.translate("Mouse"));
		bindAction(parent.getMouseAction(), mouseItem);
		final Menu menuMouse = new Menu(shell, SWT.POP_UP);
		attachMenu(mouseItem, menuMouse);

		MenuItem miSyncMouse = new MenuItem(menuMouse, SWT.PUSH);
		miSyncMouse.setText(Localization.translate("Synchronize Mouse"));
		bindAction(parent.getSyncMouseAction(), miSyncMouse);
		MenuItem miEnterSingleCursorMode = new MenuItem(menuMouse, SWT.CHECK);
		miEnterSingleCursorMode.setText(Localization.translate("Single Mouse Cursor"));
		bindAction(parent.getSingleCursorModeAction(), miEnterSingleCursorMode);
		new MenuItem(menuMouse, SWT.SEPARATOR);
		// Consecutive radio items in an SWT menu form one group, so only one of the three mouse
		// modes is selected at a time.
		MenuItem miMouseAbsolute = new MenuItem(menuMouse, SWT.RADIO);
		miMouseAbsolute.setText(Localization.translate("Absolute"));
		bindAction(parent.getAbsoluteMouseAction(), miMouseAbsolute);
		MenuItem miMouseAutomatic = new MenuItem(menuMouse, SWT.RADIO);
		miMouseAutomatic.setText(Localization.translate("Automatic"));
		bindAction(parent.getAutomaticMouseAction(), miMouseAutomatic);
		MenuItem miMouseRelative = new MenuItem(menuMouse, SWT.RADIO);
		miMouseRelative.setText(Localization.translate("Standard"));
		bindAction(parent.getStandardMouseAction(), miMouseRelative);

		// remote targets video mode
		ToolItem videoItem = createItem("toolbar_video.png", Localization.translate("Video"), Localization.translate("Video Settings ..."));
		bindAction(parent.getVideoSettingsAction(), videoItem);

		// USB redirect
		ToolItem usbItem = createItem("toolbar_usb.png", Localization.translate("USB"), Localization.translate("USB Devices ..."));
		bindAction(parent.getUsbDevicesAction(), usbItem);

		// power management
		ToolItem powerItem = createItem("toolbar_power.png", Localization.translate("Power"), Localization.translate("Power Operations"));
		bindAction(parent.getPowerAction(), powerItem);

		Menu menuPower = new Menu(shell, SWT.POP_UP);
		attachMenu(powerItem, menuPower);

		MenuItem miPowerOn = new MenuItem(menuPower, SWT.PUSH);
		miPowerOn.setText(Localization.translate("Power On"));
		bindAction(parent.getPowerOnAction(), miPowerOn);
		MenuItem miPowerOff = new MenuItem(menuPower, SWT.PUSH);
		miPowerOff.setText(Localization.translate("Power Off"));
		bindAction(parent.getPowerOffAction(), miPowerOff);
		MenuItem miPowerCycle = new MenuItem(menuPower, SWT.PUSH);
		miPowerCycle.setText(Localization.translate("Power Cycle"));
		bindAction(parent.getPowerCycleAction(), miPowerCycle);

		// extension devices
		ToolItem externalItem = createItem("toolbar_external.png", Localization.translate("External"), Localization.translate("External Device Settings ..."));
		bindAction(parent.getExternalDeviceAction(), externalItem);

		// view menu
		ToolItem viewItem = createItem("toolbar_view.png", Localization.translate("View"));
		bindAction(parent.getViewAction(), viewItem);

		Menu menuView = new Menu(shell, SWT.POP_UP);
		attachMenu(viewItem, menuView);

		MenuItem miFitToTarget = new MenuItem(menuView, SWT.PUSH);
		miFitToTarget.setText(Localization.translate("Fit window to Target"));
		bindAction(parent.getFitToTargetAction(), miFitToTarget);

		MenuItem miRetainWindowSize = new MenuItem(menuView, SWT.CHECK);
		miRetainWindowSize.setText(Localization.translate("Retain Window Size"));
		bindAction(parent.getRetainWindowSizeAction(), miRetainWindowSize);

		MenuItem miScale = new MenuItem(menuView, SWT.CHECK);
		miScale.setText(Localization.translate("Scale Video"));
		bindAction(parent.getScaleVideoAction(), miScale);

		MenuItem miShowDecoration = new MenuItem(menuView, SWT.CHECK);
		miShowDecoration.setText(Localization.translate("Show Window Decorations"));
		bindAction(parent.getWindowDecorationsAction(), miShowDecoration);

		MenuItem miFullScreen = new MenuItem(menuView, SWT.CHECK);
		miFullScreen.setText(Localization.translate("Full-Screen Mode"));
		bindAction(parent.getFullScreenAction(), miFullScreen);

		MenuItem miHideMouseCursor = new MenuItem(menuView, SWT.CHECK);
		miHideMouseCursor.setText(Localization.translate("Hide Mouse Cursor"));
		bindAction(parent.getHideMouseCursorAction(), miHideMouseCursor);

		// The switch item appears only when DEBUG_SWITCH is exactly "1". A missing variable yields
		// null, which equals rejects.
		if ("1".equals(System.getenv("DEBUG_SWITCH"))) {
			ToolItem switchItem = createItem("toolbar_switch.png", Localization.translate("Switch"), Localization.translate("Switch to target ..."));
			bindAction(parent.getSwitchAction(), switchItem);
		}

		// separator item
		new ToolItem(toolBar, SWT.SEPARATOR);

		// mouse sync
		ToolItem mouseSync = createItem("toolbar_mousesync.png", Localization.translate("Synchronize Mouse"));
		bindAction(parent.getSyncMouseAction(), mouseSync);

		// adjust video
		ToolItem videoAdjustItem = createItem("toolbar_autosense.png", Localization.translate("Auto-sense Video"));
		bindAction(parent.getAutoSenseVideoAction(), videoAdjustItem);

		// ctrl+alt+del
		CommandAction ctrlAltDel = parent.getSendCtrlAltDel();
		ToolItem ctrlAltDelItem = createItem("toolbar_ctrl_alt_del.png", ctrlAltDel.getCommandTitle());
		bindAction(ctrlAltDel, ctrlAltDelItem);

		{
			// fullscreen
			ToolItem item = parent.isFullScreen() ? createItem("toolbar_restore.png", "Restore Window") : createItem(
					"toolbar_fullscreen.png", "Full-Screen Mode");
			// This item's icon and text were picked just above from the full-screen state at
			// construction and are not changed here afterwards.
			bindAction(parent.getFullScreenAction(), item);
		}

		// fit to target
		ToolItem fitItem = createItem("toolbar_magfit.png", Localization.translate("Fit window to Target"));
		bindAction(parent.getFitToTargetAction(), fitItem);

		// Decorations and drag handling exist only for a floating toolbar.
		if (!embedded) {

			// drag and drop toolbar

			final ViewerToolBar viewer = ViewerToolBar.this;

			// Must run before the listeners below are attached, because it creates
			// decorationComposite and titleLabel.
			layoutDecorations();

			final Shell dragShell = shell;

			MouseAdapter mouseAdapter = new MouseAdapter() {

				@Override
				public final void mouseUp(MouseEvent e) {
					viewer.stopDrag();
				}

				@Override
				public final void mouseDown(MouseEvent e) {

					// No drag starts while isFullScreen is true.
					if(!parent.isFullScreen()){
						// Records where the cursor and the shell were when the button went down;
						// later moves are measured from these points.
						viewer.dragging = true;
						viewer.dragStart = viewer.display.getCursorLocation();
						viewer.shellOrigin = dragShell.getLocation();
						if (!viewer.toolBar.isDisposed()) {
							viewer.toolBar.setCursor(viewer.grabCursor);
						}						
					}
				}
			};

			// Moves the shell by the cursor's change since the last event, then rebases both
			// points. For example, dragStart 100,100, shellOrigin 50,40 and a cursor now at 110,95
			// give a shift of 10,-5, so the shell goes to 60,35 and dragStart becomes 110,95.
			MouseMoveListener mouseMoveListener = UiUtils.swtMouseMoveListener((e) -> {
				if (viewer.dragging) {

					Point pt = viewer.display.getCursorLocation();
					int xDisp = pt.x - viewer.dragStart.x;
					int yDisp = pt.y - viewer.dragStart.y;
					Point newLocation = new Point(viewer.shellOrigin.x + xDisp,
							viewer.shellOrigin.y + yDisp);
					dragShell.setLocation(newLocation);
					viewer.shellOrigin = newLocation;
					viewer.dragStart = pt;
				}
			});

			// Leaving the decoration area, the title or the toolbar ends a drag, as do mouseUp and
			// shell deactivation.
			MouseTrackListener mouseTrackListener = UiUtils.mouseExitListener((e) -> {
				viewer.stopDrag();
			});

			// Both the composite and the label get the handlers, so pressing on either one starts
			// a drag.
			viewer.decorationComposite.addMouseListener(mouseAdapter);
			viewer.titleLabel.addMouseListener(mouseAdapter);
			viewer.decorationComposite.addMouseMoveListener(mouseMoveListener);
			viewer.titleLabel.addMouseMoveListener(mouseMoveListener);
			viewer.decorationComposite.addMouseTrackListener(mouseTrackListener);
			viewer.titleLabel.addMouseTrackListener(mouseTrackListener);
			viewer.toolBar.addMouseTrackListener(mouseTrackListener);

			dragShell.addShellListener(UiUtils.shellDeactivatedListener((e) -> {
				viewer.stopDrag();
			}));
		}

		// Disposes the cursors made in this constructor together with the toolbar.
		toolBar.addDisposeListener((e) -> {
			grabCursor.dispose();
			normalCursor.dispose();
		});

		installHoverTracking();

		// Sizes the toolbar to its items once all of them have been added.
		toolBar.pack();

	}

	@Override
	protected final Control[] getControls() {
		// In embedded mode the last three entries are null.
		return new Control[] { toolBar, decorationComposite, titleLabel, decorationToolBar };
	}

	// hide and show the tool bar again to force a repaint
	private void refresh() {
		// Acts only on a visible toolbar, so a refresh never shows a hidden one.
		if (!toolBar.isDisposed() && toolBar.isVisible()) {
			toolBar.setVisible(false);
			toolBar.setVisible(true);
		}
	}

	/**
	 * Adds two separator items that host controls. One holds the bold title in a composite whose
	 * width tracks the toolbar on resize. The other holds a nested toolbar with the minimize,
	 * full-screen and close buttons at its preferred width.
	 */
	private void layoutDecorations() {
		decorationItem = new ToolItem(toolBar, SWT.SEPARATOR);
		decorationComposite = new Composite(toolBar, SWT.NONE);
		decorationItem.setControl(decorationComposite);
		GridLayout layout = UiUtils.createGridLayout(1, 0, 0, 0);
		layout.marginTop = 8;
		layout.marginLeft = 20;
		decorationComposite.setLayout(layout);
		titleLabel = new Label(decorationComposite, SWT.NONE);
		titleLabel.setLayoutData(UiUtils.createGridData(1, 1));

		FontData[] fontData = titleLabel.getFont().getFontData();
		// Only the first FontData entry is changed to 11-point bold. The new Font is owned here
		// and disposed together with the label.
		fontData[0].setHeight(11);
		fontData[0].setStyle(SWT.BOLD);
		final Font titleFont = new Font(display, fontData[0]);
		titleLabel.setFont(titleFont);

		titleLabel.addDisposeListener((e) -> {
			titleFont.dispose();
		});

		decorationToolBar = new ToolBar(toolBar, SWT.HORIZONTAL | SWT.RIGHT);

		ToolItem minimizeItem = createIconItem("toolbar_decorations_minimize.png");
		bindAction(owner.getMinimizeAction(), minimizeItem);
		// This icon reflects the full-screen state only at construction, and the button is bound
		// to the full-screen action.
		ToolItem maximizeItem = createIconItem(owner.isFullScreen() ? "toolbar_decorations_restore.png"
				: "toolbar_decorations_maximize.png");
		bindAction(owner.getFullScreenAction(), maximizeItem);
		ToolItem closeItem = createIconItem("toolbar_decorations_close.png");
		bindAction(owner.getCloseAction(), closeItem);

		ToolItem item = new ToolItem(toolBar, SWT.SEPARATOR);
		item.setControl(decorationToolBar);
		item.setWidth(decorationToolBar.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);

		// Packing first gives every item its final width, which the sums below depend on.
		toolBar.pack();

		// calculate sizes so the decoration item is resized to the correct width
		int currentWidth = 0;
		for (ToolItem it : toolBar.getItems()) {
			currentWidth += it.getWidth();
		}
		// extraWidth is the width the packed toolbar has beyond its items, and decoOffset is the
		// width of every item except the title item.
		final int extraWidth = toolBar.getSize().x - currentWidth;
		final int decoOffset = currentWidth - decorationItem.getWidth();
		toolBar.addListener(SWT.Resize, (e) -> {
			// Gives the title item whatever width the other items and the extra space leave. For
			// example, items summing 600 with an 8-wide title item in a 610-wide toolbar give
			// extraWidth 10 and decoOffset 592, so resizing to 1000 sets the title item to 398.
			int newDecoWidth = toolBar.getSize().x - decoOffset - extraWidth;
			decorationItem.setWidth(newDecoWidth);
			refresh();
		});

	}

	/**
	 * Only resets the flag and cursor when no drag is active. The disposed check skips the cursor
	 * once the toolbar is gone.
	 */
	private void stopDrag() {
		dragging = false;
		if (!toolBar.isDisposed()) {
			toolBar.setCursor(normalCursor);
		}
	}

	/**
	 * Does nothing in embedded mode, where no title label exists.
	 */
	public final void setTitle(String title) {
		if (titleLabel != null) {
			titleLabel.setText(title);
		}
	}

	@Override
	public final void setVisible(boolean visible) {

		// Ignored once the toolbar is disposed.
		if (toolBar.isDisposed()) {
			return;
		}

		if (embedded) {
			toolBar.setVisible(visible);

			// The repaint is deferred to a later turn of the SWT event loop, and refresh then acts
			// only if the toolbar is still visible.
			display.asyncExec(() -> {
				refresh();
			});
		} else {
			// When shown, the floating toolbar is stretched to the shell's client width and raised
			// above sibling controls. When hidden, it is lowered first and then hidden.
			if (visible) {
				toolBar.setVisible(visible);
				setWidth(shell.getClientArea().width);
				toolBar.moveAbove(null);
			} else {
				toolBar.moveBelow(null);
				toolBar.setVisible(visible);
			}
		}

	}
}
