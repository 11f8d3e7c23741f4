package com.cydavik.kxusgui.viewer;

import com.cydavik.kxusgui.app.callbacks.WidgetActionBase;
import com.cydavik.kxusgui.app.widgets.HoverTracker;
import com.cydavik.kxusgui.app.widgets.TooltipToolItem;
import com.cydavik.kxusgui.res.ResourceLoader;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Base of a window's tool bar: a row of image items bound to actions, with drop-down menus and
 * tooltips that also show on disabled items.
 */
public abstract class ToolBarPanel {

	protected final Display display;
	protected final Shell shell;
	protected final ToolBar toolBar;

	/**
	 * One hover tracker per tool bar, since item bounds are relative to their own tool bar.
	 */
	private final Map<ToolBar, HoverTracker> hoverTrackers = new HashMap<>();

	protected ToolBarPanel(Shell shell) {
		this.shell = shell;
		this.display = shell.getDisplay();
		this.toolBar = new ToolBar(shell, SWT.FLAT | SWT.HORIZONTAL | SWT.RIGHT);
	}

	/**
	 * The controls this panel consists of; null entries are skipped. Items made with
	 * createIconItem go into the last tool bar among them.
	 */
	protected Control[] getControls() {
		return new Control[] { toolBar };
	}

	protected final ToolItem createItem(String image, String tooltip) {
		return createItem(SWT.PUSH, image, null, tooltip);
	}

	protected final ToolItem createItem(String image, String text, String tooltip) {
		return createItem(SWT.PUSH, image, text, tooltip);
	}

	/**
	 * Creates an item showing the image; the text is shown only when the image is missing. A null
	 * tooltip shows the text instead.
	 */
	protected final ToolItem createItem(int style, String image, String text, String tooltip) {
		ToolItem item = newItem(toolBar, style, image);
		if (item.getImage() == null) {
			item.setText(text != null ? text : (tooltip != null ? tooltip : ""));
		}
		item.setToolTipText(tooltip != null ? tooltip : text);
		return item;
	}

	/**
	 * Creates an image-only item (e.g. a window decoration button).
	 */
	protected final ToolItem createIconItem(String image) {
		ToolBar parent = toolBar;
		for (Control control : getControls()) {
			if (control instanceof ToolBar) {
				parent = (ToolBar) control;
			}
		}
		return newItem(parent, SWT.PUSH, image);
	}

	private ToolItem newItem(ToolBar parent, int style, String image) {
		final ToolItem item = new TooltipToolItem(parent, hoverTrackerFor(parent), style);
		final Image img = ResourceLoader.loadScalableImage(display, image);
		if (img != null) {
			item.setImage(img);
			item.addDisposeListener((e) -> img.dispose());
		}
		return item;
	}

	private HoverTracker hoverTrackerFor(ToolBar bar) {
		HoverTracker tracker = hoverTrackers.get(bar);
		if (tracker == null) {
			tracker = new HoverTracker(bar);
			hoverTrackers.put(bar, tracker);
		}
		return tracker;
	}

	/**
	 * Binds the widget to the action for as long as the widget lives.
	 */
	protected final void bindAction(WidgetActionBase action, Widget widget) {
		action.addWidget(widget);
		widget.addDisposeListener((e) -> action.removeWidget(widget));
	}

	protected final void attachMenu(ToolItem item, Menu menu) {
		attachMenu(item, menu, null);
	}

	/**
	 * Pops the menu up below the item when the item is selected, after running beforeShow (if
	 * any).
	 */
	protected final void attachMenu(final ToolItem item, final Menu menu, final Runnable beforeShow) {
		item.addListener(SWT.Selection, (e) -> {
			if (menu.isDisposed()) {
				return;
			}
			if (beforeShow != null) {
				beforeShow.run();
			}
			Rectangle bounds = item.getBounds();
			Point location = item.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
			menu.setLocation(location);
			menu.setVisible(true);
		});
		item.addDisposeListener((e) -> menu.dispose());
	}

	/**
	 * Gives every tool bar of this panel its hover tracker, so tooltips show on all of their
	 * items, including disabled ones.
	 */
	protected final void installHoverTracking() {
		for (Control control : getControls()) {
			if (control instanceof ToolBar) {
				hoverTrackerFor((ToolBar) control);
			}
		}
	}

	public void setVisible(boolean visible) {
		for (Control control : getControls()) {
			if (control != null && !control.isDisposed()) {
				control.setVisible(visible);
			}
		}
	}

	/**
	 * Stretches the tool bar to the given width, at its natural height.
	 */
	protected final void setWidth(int width) {
		if (toolBar.isDisposed()) {
			return;
		}
		Point size = toolBar.computeSize(width, SWT.DEFAULT);
		toolBar.setSize(width, size.y);
	}

	/**
	 * The area the tool bar takes at the top of the shell; empty while it is hidden.
	 */
	public final Rectangle getClientArea() {
		if (toolBar.isDisposed() || !toolBar.getVisible()) {
			return new Rectangle(0, 0, 0, 0);
		}
		return toolBar.getBounds();
	}
}
