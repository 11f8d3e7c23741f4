package com.cydavik.kxusgui.api;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Offers the same per-monitor window operations as ViewStateApi, without full screen, single cursor
 * mode or cursor hiding.
 */
public interface PanelApi extends Payload {
    void close();
    void activate();

    void setLocationOnMonitor(int monitorIndex, Point pt);
    Point getLocationOnMonitor(int monitorIndex);

    void setSizeOnMonitor(int monitorIndex, Dimension preferredSize);
    Dimension getSizeOnMonitor(int monitorIndex);

    void setBoundsOnMonitor(int monitorIndex, Rectangle rect);
    Rectangle getBoundsOnMonitor(int monitorIndex);

    void anchorTo(Point pt);
    void setMaximized(boolean maximized);
    void setMinimized(boolean minimized);

    boolean isMaximized();
    boolean isMinimized();
}
