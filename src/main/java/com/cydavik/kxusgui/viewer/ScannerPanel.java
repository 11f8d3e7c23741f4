package com.cydavik.kxusgui.viewer;

import com.cydavik.kxusgui.app.callbacks.BoundItemAction;
import com.cydavik.kxusgui.app.callbacks.ResetOptionAction;
import com.cydavik.kxusgui.app.callbacks.SettingAction;
import com.cydavik.kxusgui.app.callbacks.ToggleOptionAction;
import com.cydavik.kxusgui.app.callbacks.WidgetActionBase;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.app.widgets.ImageCanvas;
import com.cydavik.kxusgui.viewer.mouse.MouseCallback;
import com.cydavik.kxusgui.viewer.mouse.MouseHoldHandler;
import com.cydavik.kxusgui.model.Device;
import com.cydavik.kxusgui.model.Port;
import nn.pp.scan.status.ScanState;
import nn.pp.text.Localization;

import java.awt.image.BufferedImage;
import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * A single target port configuration element displayed in the scanner window.
 */
public final class ScannerPanel {

    /**
     * Displays a scaled live-updated image captured from the running viewer.
     */
    final class PreviewCanvas extends ImageCanvas {

        public PreviewCanvas(Composite parent, int style) {
            super(parent, SWT.DOUBLE_BUFFERED | SWT.BORDER);
            // The preview is drawn at 0.67 of the source size.
            setAspectRatio(.67);
        }

        private Point adjustPreviewSize(Point size, int wHint) {
            // Override preview canvas size
            if (layoutMode == SWT.HORIZONTAL && wHint > 0) {
                // In horizontal mode, the height follows the width hint. With scale .67, wHint 300
                // and size.x 304, the result is 201 + 4 = 205, where the 4 is the width beyond the
                // hint.
                return new Point(size.x, (int)(wHint * aspectRatio) + (size.x - wHint));
            }

            // Override preview canvas size
            if (layoutMode == SWT.VERTICAL) {
                Point currentSize = getSize();
                // In vertical mode, the width follows the current height. With scale .67, a height
                // of 201 gives a width of 300.
                return new Point((int)(currentSize.y / aspectRatio), currentSize.y);
            }

            return size;
        }

        @Override
        public final Point computeSize(int wHint, int hHint, boolean changed) {
            return adjustPreviewSize(super.computeSize(wHint, hHint, changed), wHint);
        }

        @Override
        public final Point computeSize(int wHint, int hHint) {
            return adjustPreviewSize(super.computeSize(wHint, hHint), wHint);
        }

        @Override
        protected final void paintImage(GC gc) {
            super.paintImage(gc);

            // Draw overlay image
            final Image image = previewImage;
            if (image != null) {
                Point canvasSize = getSize();
                Rectangle imageSize = image.getBounds();

                int destX, destY;
                int destW, destH;
                // The overlay is centered at its native size when the canvas is larger, and
                // squeezed to the canvas on any axis where it is not. For example, a 64x64 image
                // on a 300x200 canvas lands at (118, 68).
                if (canvasSize.x <= imageSize.width) {
                    destX = 0;
                    destW = canvasSize.x;
                } else {
                    destX = (canvasSize.x - imageSize.width) / 2;
                    destW = imageSize.width;
                }
                if (canvasSize.y <= imageSize.height) {
                    destY = 0;
                    destH = canvasSize.y;
                } else {
                    destY = (canvasSize.y - imageSize.height) / 2;
                    destH = imageSize.height;
                }

                gc.drawImage(image, 0, 0, imageSize.width, imageSize.height, destX, destY, destW, destH);
            }
        }

    }

    /**
     * Color used to highlight this element.
     */
    private static Color activeColor = null;

    /**
     * Background color of the preview canvas.
     */
    private static Color previewBackground = null;

    /**
     * Main window associated with this panel.
     */
    private final PortScannerWindow host;

    /**
     * Device associated with this panel.
     */
    private final Device device;

    /**
     * Port data element associated with this panel.
     */
    private final Port scanTarget;

    /**
     * Shared resource display handle.
     */
    private final Display display;

    /**
     * Container holding all controls of this panel.
     */
    private final Composite container;

    private final WidgetActionBase connectAction;

    private final WidgetActionBase openAction;

    private final WidgetActionBase openNewAction;

    private final WidgetActionBase openCurrentAction;

    private final WidgetActionBase continueAction;

    private final WidgetActionBase removeAction;

    private final WidgetActionBase tempRemoveAction;

    private Menu menu;

    /**
     * Scaled live-updated image displays.
     */
    private PreviewCanvas preview;

    /**
     * Label showing the status icon.
     */
    private Label statusLabel;

    /**
     * Current layout orientation
     */
    private int layoutMode;

    /**
     * Current status of this scanner panel
     */
    private ScanState state;

    /**
     * Overlay image drawn over the preview canvas
     */
    private Image previewImage;

    /**
     * Installs an standard panel view inside the given parent component.
     * @param parent Blank UI container
     */
    public ScannerPanel(PortScannerWindow host, Composite parent, Device device, Port target) {
        this.host = host;
        this.device = device;
        this.scanTarget = target;

        this.connectAction = new ResetOptionAction(host, target.getId(), true);
        this.openAction = new ResetOptionAction(host, target.getId(), false);
        this.openNewAction = new ToggleOptionAction(host, target.getId(), false);
        this.openCurrentAction = new ToggleOptionAction(host, target.getId(), true);
        this.continueAction = new BoundItemAction(host, target);
        this.removeAction = new SettingAction(host, target.getId(), false);
        this.tempRemoveAction = new SettingAction(host, target.getId(), true);

        // Cache color reference
        display = parent.getDisplay();
        // Both colors are created together on the first panel's display and shared by every later
        // panel, so checking one is enough.
        if (activeColor == null) {
            activeColor = new Color(display, new RGB(51, 122, 183));
            previewBackground = new Color(display, new RGB(230, 230, 230));
        }

        // Initialize container
        this.container = new Composite(parent, SWT.NONE);
        // menu is assigned just below. The listener only runs on dispose, after that assignment.
        container.addDisposeListener(event -> menu.dispose());

        // Configure popup menu
        menu = new Menu(container);
        addMenuItem(openNewAction, Localization.translate("Open in new KVM client"));
        addMenuItem(openCurrentAction, Localization.translate("Open in current KVM client"));
        new MenuItem(menu, SWT.SEPARATOR);
        addMenuItem(continueAction, MessageFormat.format(Localization.translate("Continue Scan with port {0}"), scanTarget.getName()));
        new MenuItem(menu, SWT.SEPARATOR);
        addMenuItem(removeAction, Localization.translate("Remove from Scanner"));
        addMenuItem(tempRemoveAction, Localization.translate("Temporarily Remove from Scanner"));

        // Set up basic panel layout
       	Color labelBg = display.getSystemColor(SWT.COLOR_WHITE);
       	// actionHandler is a field initializer, so it is already set before the constructor body
       	// runs.
       	MouseHoldHandler menuMouseHandler = new MouseHoldHandler(display, actionHandler);

        container.setLayout(UiUtils.createUniformGridLayout(1, 4, 0, 0));
        container.setMenu(menu);
        container.addMouseListener(menuMouseHandler);

        Composite outline = new Composite(container, SWT.NONE);
        outline.setLayoutData(UiUtils.createSpanGridData(1, 1));
        outline.setLayout(UiUtils.createUniformGridLayout(1, 2, 3, 0));
        outline.setBackground(labelBg);

        // Preview canvas
        preview = new PreviewCanvas(outline, SWT.DOUBLE_BUFFERED | SWT.BORDER);
        preview.setLayoutData(UiUtils.createSpanGridData(1, 1));
        preview.setMenu(menu);
        preview.setBackground(previewBackground);
        preview.addMouseListener(menuMouseHandler);

        // Display labels
        Composite labels = new Composite(outline, SWT.NONE);
        labels.setBackground(labelBg);
        labels.setLayoutData(UiUtils.createHorizontalGridData(1));
        labels.setLayout(UiUtils.createUniformGridLayout(2, 3, 5, 0));

        statusLabel = new Label(labels, SWT.NONE);
        statusLabel.setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));
        statusLabel.setBackground(labelBg);
        statusLabel.setMenu(menu);
        statusLabel.addMouseListener(menuMouseHandler);

        Label infoLabel = new Label(labels, SWT.NONE);
        infoLabel.setBackground(labelBg);
        infoLabel.setText(device.getName() + " - " + scanTarget.getLabel() + " - " + scanTarget.getName());
        infoLabel.setToolTipText(infoLabel.getText());
        GridData compactGridData = UiUtils.createHorizontalGridData(1);
        // A width hint of 1 stops a long label from widening the grid. The full text stays
        // available in the tooltip.
        compactGridData.widthHint = 1;
        infoLabel.setLayoutData(compactGridData);
        infoLabel.setMenu(menu);
        infoLabel.addMouseListener(menuMouseHandler);

        // Configure default highlight
        setHighlighted(false);
        // Must run after statusLabel is created, because setState sets its image.
        setState(ScanState.INACTIVE);

    }

    public final void dispose() {
        container.dispose();
    }

    /**
     * Changes the background color of this panel to indicate whether it
     * is highlighted.
     * @param isActive True to highlight this panel
     */
    public final void setHighlighted(boolean isActive) {
        // Calls after the panel is disposed are ignored. The same holds for the setters below.
        if (container.isDisposed())
            return;
        container.setBackground(isActive ? activeColor : display.getSystemColor(SWT.COLOR_GRAY));
    }

    /**
     * Shows or hides the overlay image on the preview canvas.
     * @param enabled Indicates whether the overlay image is drawn
     */
    public final void setPreviewEnabled(boolean enabled) {
        if (container.isDisposed())
            return;
        // Passing false clears the overlay, and the next paint then draws only the preview.
        previewImage =  enabled ? this.host.getLoupeImage() : null;
        preview.redraw();
    }

    /**
     * Synchronously updates the display included in this panel.
     * @param renderImage New image to show on detail mode
     */
    public final void setPreviewImage(BufferedImage renderImage) {
        if (container.isDisposed())
            return;
        preview.setBufferedImage(renderImage);
    }

    /**
     * Changes the icon showing the current status of this panel.
     * @param state New channel status
     */
    public final void setState(ScanState state) {
        if (container.isDisposed())
            return;
        // While the panel is disposed, the state is not stored, so getState keeps returning the
        // last value.
        this.state = state;
        statusLabel.setImage(PortScannerWindow.getStateIcon(state));
    }

    /**
     * Gets the current status of the scanner panel.
     * @return Current status
     */
    public final ScanState getState() {
        return this.state;
    }

    /**
     * Switches this panel between view modes.
     * @param layoutMode Supports SWT.VERTICAL and SWT.HORIZONTAL
     */
    public final void setLayoutMode(int layoutMode) {
        if (container.isDisposed())
            return;
        this.layoutMode = layoutMode;
        // The preview canvas reads layoutMode when computing its size, so it is stored before the
        // layout data changes.
        container.setLayoutData(layoutMode == SWT.HORIZONTAL ? UiUtils.createHorizontalGridData(1) : UiUtils.createFillGridData());
    }

    /**
     * Refreshes the enabled state of menu items bound to this panel.
     */
    public final void refreshActions() {
        for (WidgetActionBase action : new WidgetActionBase[] { connectAction, openAction, openNewAction, openCurrentAction,
        		removeAction, tempRemoveAction, continueAction })
            action.refresh();
    }

    public final Control getControl() {
        return container;
    }

    private void addMenuItem(final WidgetActionBase action, String text) {
        MenuItem openCurrentItem = new MenuItem(menu, SWT.NONE);
        openCurrentItem.setText(text);

        action.addWidget(openCurrentItem);
        // The item is disposed together with the menu, and that is when the action unbinds it.
        openCurrentItem.addDisposeListener(event -> {
            action.removeWidget(openCurrentItem);
        });
    }

    /**
     * Detects interactions on this panel and sends actions to bound listeners.
     */
    private MouseCallback actionHandler = new MouseCallback() {

        @Override
        public final void onClick(int button) {
            // A click on button 1 continues the scan and a click on button 2 opens the port. Other
            // buttons do nothing.
            if (button == 1) {
                ScannerPanel.this.continueAction.performIfEnabled();
            } else if (button == 2) {
                ScannerPanel.this.openAction.performIfEnabled();
            }
        }

        @Override
        public final void onDoubleClick() {
            // Each action checks its own enabled state, so disabled actions ignore the gesture.
            ScannerPanel.this.connectAction.performIfEnabled();
        }

    };

}
