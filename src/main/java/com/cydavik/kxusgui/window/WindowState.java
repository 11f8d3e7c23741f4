/*
 * Adds a viewer window's state to the monitor connection data: display flags, minimized and
 * maximized flags, and an optional location, size and relative location. copyWindowStateFrom gives
 * this object its own copies of the AWT Point and Dimension values, while the setters and getters
 * store and return the objects as given, so only the copy path keeps two states apart.
 * applyConnection replaces only the inherited monitor data.
 */
package com.cydavik.kxusgui.window;

import com.cydavik.kxusgui.model.MonitorConnectionInfo;

import java.awt.Dimension;
import java.awt.Point;

public final class WindowState extends MonitorConnectionInfo {
    /**
     * By default decorations are on and every other flag is off.
     */
    private boolean scaleImage = false;
    private boolean windowDecorations = true;
    private boolean fullScreen = false;
    private boolean minimized = false;
    private boolean maximized = false;
    /**
     * Null means no placement has been recorded, and toString prints (none) for it.
     */
    private Point location = null;
    private Dimension size = null;
    private Point relativeLocation = null;
    private boolean singleCursorMode = false;
    private boolean keepAspect = false;
    private boolean retainSize = false;
    private boolean hideCursor = false;

    public WindowState() {
        super();
    }

    /**
     * Starts from defaults, then takes the state of ws through copyWindowStateFrom.
     */
    public WindowState(WindowState ws) {
        // ws must not be null, because its fields are read directly.
        super();
        this.copyWindowStateFrom(ws);
    }

    /**
     * Copies the monitor data and each flag assigned below from original.
     */
    public final void copyWindowStateFrom(WindowState original) {
        // Copies the monitor data first, through the inherited copy, and then the window fields.
        this.copyMonitorFrom(original);
        this.scaleImage = original.scaleImage;
        this.windowDecorations = original.windowDecorations;
        this.fullScreen = original.fullScreen;
        this.minimized = original.minimized;
        this.maximized = original.maximized;
        // Makes new Point and Dimension objects, so later changes to the original's values leave
        // this copy unchanged. Null stays null.
        this.location = original.location != null ? new Point(original.location) : null;
        this.size = original.size != null ? new Dimension(original.size) : null;
        this.relativeLocation = original.relativeLocation != null ? new Point(original.relativeLocation) : null;
        this.singleCursorMode = original.singleCursorMode;
        this.keepAspect = original.keepAspect;
        this.retainSize = original.retainSize;
        this.hideCursor = original.hideCursor;
    }

    /**
     * Takes the whole connection and monitor data of info (a new target), keeping this state's
     * window flags and placement.
     */
    public final void applyConnection(MonitorConnectionInfo info) {
        this.copyMonitorFrom(info);
    }

    @Override
    public final String toString() {
        // Prints location as x:y and size as width x height, for example 10:20 and 800x600.
        return super.toString() + ",\nscaleImage: " + scaleImage + ", windowDecorations: " + windowDecorations
                + ", fullScreen: " + fullScreen
                + "\nmaximized: " + maximized + ", minimized: " + minimized
                + "\nlocation: " + (location != null ? location.x + ":" + location.y : "(none)")
                + ", size: " + (size != null ? size.width + "x" + size.height : "(none)")
                + ",\nrelativeLocation: "
                + (relativeLocation != null ? relativeLocation.x + ":" + relativeLocation.y : "(none)")
                + ", singleCursorMode: " + singleCursorMode + ",\nretainSize: " + retainSize;
    }

    public final boolean isScaleImage() {
        return scaleImage;
    }

    public final void setScaleImage(boolean scaleImage) {
        this.scaleImage = scaleImage;
    }

    public final boolean isWindowDecorations() {
        return windowDecorations;
    }

    public final void setWindowDecorations(boolean windowDecorations) {
        this.windowDecorations = windowDecorations;
    }

    public final boolean isFullScreen() {
        return fullScreen;
    }

    public final void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public final boolean isMinimized() {
        return minimized;
    }

    public final void setMinimized(boolean minimized) {
        this.minimized = minimized;
    }

    public final boolean isMaximized() {
        return maximized;
    }

    public final void setMaximized(boolean maximized) {
        this.maximized = maximized;
    }

    /**
     * Returns the stored Point itself, so a caller that changes it changes this state.
     */
    public final Point getLocation() {
        return location;
    }

    /**
     * Keeps the given reference without copying it.
     */
    public final void setLocation(Point location) {
        this.location = location;
    }

    public final Dimension getSize() {
        return size;
    }

    /**
     * Stores the reference as given, like setLocation does.
     */
    public final void setSize(Dimension size) {
        this.size = size;
    }

    public final Point getRelativeLocation() {
        return relativeLocation;
    }

    public final void setRelativeLocation(Point relativeLocation) {
        this.relativeLocation = relativeLocation;
    }

    public final boolean isSingleCursorMode() {
        return singleCursorMode;
    }

    public final void setSingleCursorMode(boolean singleCursorMode) {
        this.singleCursorMode = singleCursorMode;
    }

    public final boolean isKeepAspect() {
        return keepAspect;
    }

    public final void setKeepAspect(boolean keepAspect) {
        this.keepAspect = keepAspect;
    }

    public final boolean isHideCursor() {
        return hideCursor;
    }

    public final void setHideCursor(boolean hideCursor) {
        this.hideCursor = hideCursor;
    }

    public final boolean isRetainSize() {
        return retainSize;
    }

    public final void setRetainSize(boolean retainSize) {
        this.retainSize = retainSize;
    }

}
