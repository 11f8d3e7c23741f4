/*
 * Payload carried by ObjectProxy<ViewStateApi>, as returned by RpcFactory.getViewStateProxy, that
 * controls a window. It switches target by ConnectionInfo, takes a list of per-monitor
 * connections, sets and reads location, size and bounds by monitor index, and exposes window state
 * as setter and getter pairs: full screen, maximized, minimized, video scaling, decorations,
 * single cursor mode, cursor hiding and retained size. It also reports the number of monitors, the
 * current ConnectionInfo and the ClientState.
 */
package com.cydavik.kxusgui.api;

import com.cydavik.kxusgui.model.ClientState;
import com.cydavik.kxusgui.model.ConnectionInfo;
import com.cydavik.kxusgui.model.MonitorConnectionInfo;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

public interface ViewStateApi extends Payload {
    void switchToTarget(ConnectionInfo connectionInfo);

    void setConnections(List<MonitorConnectionInfo> connections);

    void close();

    void activate();

    void setLocationOnMonitor(int monitorIndex, Point pt);

    Point getLocationOnMonitor(int monitorIndex);

    void setSizeOnMonitor(int monitorIndex, Dimension preferredSize);

    Dimension getSizeOnMonitor(int monitorIndex);

    void setBoundsOnMonitor(int monitorIndex, Rectangle rect);

    Rectangle getBoundsOnMonitor(int monitorIndex);

    void anchorTo(Point pt);

    void setFullScreen(boolean visible);

    boolean isFullScreen();

    void setMaximized(boolean maximized);

    boolean isMaximized();

    void setMinimized(boolean minimized);

    boolean isMinimized();

    void setScaleVideo(int monitorIndex, boolean hide);

    boolean isScaleVideo(int monitorIndex);

    void setWindowDecorations(boolean floating);

    boolean isWindowDecorations();

    void setSingleCursorMode(boolean docked);

    boolean isSingleCursorMode();

    void setHideCursor(boolean fullscreen);

    boolean isHideCursor();

    void adjustWindowSize();

    void setRetainSize(boolean minimized);

    boolean isRetainSize();

    int getNumberOfMonitors();
    
    ConnectionInfo getConnectionInfo();

    ClientState getClientState();
}
