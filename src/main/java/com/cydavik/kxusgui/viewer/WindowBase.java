package com.cydavik.kxusgui.viewer;

import com.cydavik.kxusgui.app.callbacks.WidgetActionBase;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.res.ResourceLoader;
import nn.pp.text.Platform;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * Base class for an SWT window that manages its icons, dispose listeners,
 * action bindings and size.
 */
public abstract class WindowBase {

	static {
    // Set once, when the class is first loaded, so it is in place before any subclass builds its
    // shell.
    System.setProperty("SKIP_OPENGL_CHECK", "1");
    }

    /** Shared display instance */
    protected final Display display;

    /** Shared logger instance */
    protected final Logger logger;

    protected ToolBarPanel toolbar;

    protected Shell shell;

    /**
     * List of action bindings handled by this window.
     */
    private List<WidgetActionBase> children = new ArrayList<>();

    /**
     * Listeners notified when this window is disposed.
     */
    private final List<DisposeListener> disposeListeners;

    /**
     * Window icon images
     */
    private ArrayList<Image> images;

    /**
	 * Resources to load initially. Implement this for subclasses.
	 */
	protected String[] getImagePaths() {
		return new String[0];
	}

	/**
	 * Loads images that subclasses may wish to apply 
	 */
	protected final void loadImages() {
		// Loading runs only once. disposeImages resets the list to null, so a later call loads
		// fresh images instead of reusing disposed ones.
		if (images != null)
			return;

		images = new ArrayList<>();
		// A path whose image fails to load is skipped, so the icon list can be shorter than
		// getImagePaths().
		for (String path : getImagePaths()) {
			Image image = ResourceLoader.loadImage(display, path);
			if (image != null)
				images.add(image);
		}
	}

	/**
	 * Applies all loaded images to display as window icons.
	 */
	protected final void applyImages() {
		// Requires loadImages to have run and the shell to exist. With no images loaded the list
		// is null.
		shell.setImages(images.toArray(new Image[0]));
	}

	/**
	 * Disposes all images loaded to display as window icons.
	 */
	protected final void disposeImages() {
		if (images != null) {
			for (Image image : images)
				image.dispose();
			// Reset to null so loadImages can run again and no image is disposed twice.
			images = null;
		}
	}

    /**
     * Calls all dispose listeners registered to this window
     * @param event Template for the event to run
     */
	protected final void fireDispose(DisposeEvent event) {
		// Whatever data the template carried is replaced, so every listener receives this window
		// as event.data.
		event.data = this;
		for (DisposeListener listener : disposeListeners)
			listener.widgetDisposed(event);
	}

    protected final void addChild(WidgetActionBase child) {
        children.add(child);
    }

    protected final void addChildren(Collection<? extends WidgetActionBase> collection) {
        children.addAll(collection);
    }

    protected final void addChildren(WidgetActionBase [] array) {
        // addAll copies the elements into the list, so later changes to the array do not affect
        // the registered children.
        addChildren(Arrays.asList(array));
    }

    /**
     * Refreshes the state of registered action bindings.
     */
    protected void refreshChildren() {
        for (WidgetActionBase child : children) {
            child.refresh();
        }
    }

    /**
     * Chrome size compensator
     * @return Size adjust
     */
    private int getWidthAdjust() {
        // Linux trimmed shells report a width that differs from the requested one. The offset is
        // -1 at device zoom 2 and 0 otherwise. It is 0 on other platforms and for untrimmed
        // shells.
        if(Platform.isLinux() && (shell.getStyle() & SWT.SHELL_TRIM) != 0) {
        	if(UiUtils.getDeviceZoom() == 2) {
        		return -1;
        	} else {
        		return 0;
        	}
        }
        else{
            return 0;
        }
    }

    /**
     * Chrome size compensator
     * @return Size adjust
     */
    private int getHeightAdjust() {
        // The height offset on Linux trimmed shells is 5 at device zoom 2 and 7 at other zooms.
        if(Platform.isLinux() && (shell.getStyle() & SWT.SHELL_TRIM) != 0) {
        	if(UiUtils.getDeviceZoom() == 2) {
        		return 5;
        	} else {
        		return 7;
        	}
        } else{
            return 0;
        }
    }

	/**
	 * Creates a base window on the given display.
	 */
	public WindowBase(Display display, Logger logger) {
		this.display = display;
		this.logger = logger;
		this.disposeListeners = new ArrayList<>();
	}

	/**
	 * Gets the shell encapsulated by this class
	 * @return An SWT shell
	 */
	public final Shell getShell() {
		return shell;
	}

    public final void addDisposeListener(DisposeListener listener) {
		this.disposeListeners.add(listener);
	}

    public final boolean isMinimized() {
        // A missing or disposed shell reads as not minimized, and the setter ignores the call.
        return shell != null && !shell.isDisposed() && shell.getMinimized();
    }

    public final void setMinimized(boolean minimized) {
        if(shell != null && !shell.isDisposed())
            shell.setMinimized(minimized);
    }

    public final boolean isMaximized() {
        return shell != null && !shell.isDisposed() && shell.getMaximized();
    }

    public final void setMaximized(boolean maximized) {
        if(shell != null && !shell.isDisposed())
            shell.setMaximized(maximized);
    }

    public final void setLocation(int x, int y) {
        if(shell != null && !shell.isDisposed())
            shell.setLocation(x, y);
    }

    /**
     * Only monitor 0 is accepted. A null point leaves the window where it is.
     */
    public final void setLocationOnMonitor(int monitor, Point point) {
        if (monitor != 0)
            throw new IllegalArgumentException("monitorIndex must be 0");
        if (point != null)
            setLocation(point.x, point.y);
    }

    public final Point getLocationOnMonitor(int monitor) {
        if (monitor != 0)
            throw new IllegalArgumentException("monitorIndex must be 0");
        if (shell == null || shell.isDisposed())
            return null;
        org.eclipse.swt.graphics.Point p = shell.getLocation();
        return new java.awt.Point(p.x, p.y);
    }

    /**
     * Subtracts the chrome offset, and getSize adds it back, so the sizes round-trip. For example,
     * on Linux at zoom 1, setSize(800, 600) makes the shell 800x593 and getSize reports 800x600.
     * Results are clamped at 0.
     */
    public final void setSize(int width, int height) {
        if(shell != null && !shell.isDisposed())
           shell.setSize(Math.max(0, width - getWidthAdjust()), Math.max(0, height - getHeightAdjust()));
    }

    public final void setSizeOnMonitor(int monitor, Dimension size) {
        if (monitor != 0)
            throw new IllegalArgumentException("monitorIndex must be 0");
        if (size != null)
            setSize(size.width, size.height);
    }

    public final Dimension getSize() {
        if (shell == null || shell.isDisposed())
            return null;
        org.eclipse.swt.graphics.Point p = shell.getSize();
        return new java.awt.Dimension(Math.max(0, p.x + getWidthAdjust()), Math.max(0, p.y + getHeightAdjust()));
    }

    public final Dimension getSizeOnMonitor(int monitor) {
        if (monitor != 0)
            throw new IllegalArgumentException("monitorIndex must be 0");
        return getSize();
    }

    public final void setBounds(int x, int y, int width, int height) {
        if(shell != null && !shell.isDisposed())
            this.shell.setBounds(x, y, Math.max(0, width - getWidthAdjust()), Math.max(0, height - getHeightAdjust()));
    }

    public final void setBoundsOnMonitor(int monitor, Rectangle bounds) {
        if (monitor != 0)
            throw new IllegalArgumentException("monitorIndex must be 0");
        if (bounds != null)
            setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public final Rectangle getBounds() {
        if (shell == null || shell.isDisposed())
            return null;
        org.eclipse.swt.graphics.Rectangle r = shell.getBounds();
        return new java.awt.Rectangle(r.x, r.y, Math.max(0, r.width + getWidthAdjust()), Math.max(0, r.height + getHeightAdjust()));
    }

    public final Rectangle getBoundsOnMonitor(int monitor) {
        if (monitor != 0)
            throw new IllegalArgumentException("monitorIndex must be 0");
        return getBounds();
    }

    /**
	 * Disposes the shell of this window.
	 */
	public final void close() {
		try {
			// Failures are logged rather than thrown, so closing never interrupts the caller.
			shell.dispose();
		} catch (Exception e) {
            logger.log(Level.WARNING, "Could not close window", e);
		}
	}

    /**
     * Brings this window to the front unless it is minimized.
     */
    public final void focusWindow() {
        // Minimized windows are left alone rather than raised. Failures from forceActive are only
        // logged.
        if(shell == null || shell.isDisposed() || shell.getMinimized())
            return;

        try {
            shell.forceActive();
        } catch(Exception ex) {
            logger.log(Level.WARNING, "Could not focus window", ex);
        }
    }

    public void activate() {
        focusWindow();
    }

	/**
	 * Moves the window to an edge of a monitor, see
	 * {@link #anchorTo(org.eclipse.swt.graphics.Point)}.
	 */
	public final void anchorTo(Point target) {
		anchorTo(new org.eclipse.swt.graphics.Point(target.x, target.y));
	}

    /**
	 * Moves the window onto the monitor containing half of the given
	 * coordinates. The sign and parity of each coordinate select whether the
	 * window is flushed against the left/top or the right/bottom edge of the
	 * monitor's client area.
	 * @param pivot Encoded target position; ignored if null or if either
	 * coordinate is zero
	 */
	protected final void anchorTo(org.eclipse.swt.graphics.Point pivot) {
		if (pivot == null || pivot.x == 0 || pivot.y == 0)
			return;

		int cursorX = pivot.x;
		int cursorY = pivot.y;
		// Integer division truncates toward zero, so 200 and 201 both look up x = 100, and -201
		// looks up -100. Parity only picks the edge.
		Monitor target = UiUtils.findMonitorAt(display, cursorX / 2, cursorY / 2);
		org.eclipse.swt.graphics.Rectangle bounds = target.getClientArea();
		org.eclipse.swt.graphics.Rectangle windowArea = shell.getBounds();

		int anchorX;
		// Positive even or negative odd means the left edge. For example, pivot (200, 101) selects
		// the monitor at (100, 50), the left edge and the bottom edge.
		if ((cursorX < 0 && (cursorX % 2) != 0) || (cursorX > 0 && (cursorX % 2) == 0)) {
			anchorX = bounds.x;
		} else {
			// Math.max keeps the left edge on the monitor when the window is wider than the client
			// area. For example, a 2000-wide window on a 1920-wide area at x = 0 is placed at 0,
			// not at -80.
			anchorX = Math.max(bounds.x, bounds.x + bounds.width - windowArea.width);
		}

		int anchorY;
		if ((cursorY < 0 && (cursorY % 2) != 0) || (cursorY > 0 && (cursorY % 2) == 0)) {
			anchorY = bounds.y;
		} else {
			anchorY = Math.max(bounds.y, bounds.y + bounds.height - windowArea.height);
		}

		setLocation(anchorX, anchorY);
	}

    /**
     * Gets the client area of this window below the toolbar.
     * @return Content area of the shell
     */
    protected org.eclipse.swt.graphics.Rectangle getContentArea() {
        org.eclipse.swt.graphics.Rectangle shellArea = shell.getClientArea();
        org.eclipse.swt.graphics.Rectangle toolbarArea = toolbar.getClientArea();
        // The content starts below the toolbar, so the toolbar must exist before this is called.
        return new org.eclipse.swt.graphics.Rectangle(shellArea.x, shellArea.y + toolbarArea.height, shellArea.width, shellArea.height - toolbarArea.height);
    }

    /**
     * Gets the dimensions of the content area of this window, excluding any
     * menus and other chrome.
     * @return Size of the viewer display area
     */
    protected final Dimension getContentSize() {
        org.eclipse.swt.graphics.Rectangle contentRect = getContentArea();
        return new Dimension(contentRect.width, contentRect.height);
    }

    /**
     * Gets the size of the decorative overhead area of this window, excluding
     * the content area that is available for image display.
     * @return Size of all desktop-overlapping window decorations
     */
    protected final Dimension getChromeSize() {
        // Requires a live shell, because getBounds returns null otherwise. The bounds include the
        // chrome offset, so that offset counts toward the chrome size.
        Rectangle bounds = getBounds();
        Dimension client = getContentSize();
        return new Dimension(bounds.width - client.width, bounds.height - client.height);
    }

}
