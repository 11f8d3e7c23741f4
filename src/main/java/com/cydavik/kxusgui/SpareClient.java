/*
 * Runs a KVM client as a daemon whose windows are driven remotely. start exports a ViewStateApi
 * through the RPC view-state proxy and then starts the session of one primary window. Remote calls
 * change settings held in a defaults WindowState and in a per-monitor list. setConnections turns a
 * list of monitor connections into one window per monitor, reusing the primary window for the
 * first. Closing through the service reports the close, closes the windows and disposes the
 * display, which ends the event loop in KxUserStationClient.main.
 */
package com.cydavik.kxusgui;

import com.cydavik.kxusgui.api.ObjectProxy;
import com.cydavik.kxusgui.api.RpcException;
import com.cydavik.kxusgui.api.RpcFactory;
import com.cydavik.kxusgui.api.ViewStateApi;
import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.model.ClientState;
import com.cydavik.kxusgui.model.ConnectionInfo;
import com.cydavik.kxusgui.model.MonitorConnectionInfo;
import com.cydavik.kxusgui.window.WindowState;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import nn.pp.text.Localization;

/**
 * Spare client daemon controlled through an exported RPC service.
 *
 */
public final class SpareClient extends KvmSessionClient {

    /**
     * Template for new per-monitor states and the only source for the global getters such as
     * isFullScreen. The global setters write it together with every state already in
     * monitorStates.
     */
    private WindowState defaults;
    /**
     * Window state per monitor index, where index 0 belongs to the primary window; it grows only
     * through portSettingsAt.
     */
    private List<WindowState> monitorStates;

    /**
     * Appends states built from defaults until the index exists, then returns that entry. With two
     * entries, position 4 appends three (indices 2, 3 and 4) and returns the last. Getters go
     * through here too, so a query for a high index also grows the list, and a negative index
     * skips the loop and fails in get.
     */
    private WindowState portSettingsAt(int position) {
        while (monitorStates.size() <= position) {
            monitorStates.add(new WindowState(defaults));
        }
        return monitorStates.get(position);
    }

    public SpareClient(String[] arguments) {
        super(arguments, "Spare Client");
        defaults = new WindowState();
        monitorStates = new ArrayList<WindowState>();
    }

    @Override
    final void start() {
        // Without a view-state proxy the service cannot be exported, so listen mode stops here.
        ObjectProxy objectProxy = RpcFactory.getInstance().getViewStateProxy();
        if (objectProxy == null) {
            throw new IllegalStateException("Cannot run in listen mode if no RPC method is used.");
        }
        // These flags go into defaults before portSettingsAt(0) below builds the first monitor
        // state from them.
        defaults.setScaleImage(getBoolean("SCALE", defaults.isScaleImage()));
        defaults.setWindowDecorations(getBoolean("DECORATIONS", defaults.isWindowDecorations()));
        defaults.setFullScreen(getBoolean("FULLSCREEN", defaults.isFullScreen()));

        final KvmSessionWindow window = new KvmSessionWindow(display, this, portSettingsAt(0), logger);
        // The primary window joins the inherited windows list, next to any windows setConnections
        // adds later.
        windows.add(window);
        try {
            objectProxy.attach(new ViewStateApi() {
                @Override
                public final void switchToTarget(final ConnectionInfo connectionInfo) {
                    // A single target is handled as a one-monitor layout by delegating to
                    // setConnections.
                    setConnections(new ArrayList<MonitorConnectionInfo>() {
                        {
                            add(new MonitorConnectionInfo(connectionInfo));
                        }
                    });
                }

                @Override
                public final void setConnections(final List<MonitorConnectionInfo> list) {
                    try {
                        // A null or empty list is rejected before any window state is touched.
                        if (list == null || list.size() == 0) {
                            throw new IllegalArgumentException(Localization.translate("No ports specified"));
                        }
                        final int portCount = list.size();
                        final List<WindowState> settings = new ArrayList<WindowState>(portCount);
                        // Gathers the states for indices 0 to portCount-1, creating missing ones
                        // from defaults; states past portCount keep their values.
                        for (int p = 0; p < portCount; p++) {
                            settings.add(portSettingsAt(p));
                        }
                        for (int s = 0; s < portCount; s++) {
                            settings.get(s).applyConnection(list.get(s));
                        }
                        // Validation runs on states that already hold the new connections. A
                        // non-null result is the reason text, and it aborts before any window is
                        // retargeted or opened.
                        String errorMessage = UiUtils.validateMonitorLayout(settings);
                        if (errorMessage != null) {
                            throw new IllegalArgumentException(Localization.translate("Cannot switch to multi-monitor port") + ": " + errorMessage);
                        }
                        for (int p = 0; p < portCount; p++) {
                            KvmSessionWindow w;
                            // Monitor 0 reuses the primary window by retargeting it, and each
                            // further monitor gets a new window in the windows list. Three
                            // connections, for example, retarget the primary window and create two
                            // new ones.
                            if (p == 0) {
                                w = window;
                                window.retarget(settings.get(p));
                            } else {
                                w = new KvmSessionWindow(display, SpareClient.this, settings.get(p), logger);
                                windows.add(w);
                            }
                            // Every window, reused or new, reports its disposal to onDispose
                            // before its session runs.
                            w.addDisposeListener((evt) -> onDispose(evt));
                            w.runSession();
                        }
                        // asyncExec defers the focus request to the display thread, after the
                        // windows above were set up.
                        display.asyncExec(() -> getPrimaryWindow().focusWindow());
                    } catch (Throwable t) {
                        logger.log(Level.SEVERE, "Could not switch to multi-monitor target", t);
                        throw t;
                    }
                }

                @Override
                public final void adjustWindowSize() {
                }

                @Override
                public final void close() {
                    try {
                        // The registry is told about the close before any teardown starts.
                        RpcFactory.getInstance().getClientRegistry().reportClose();
                        // wake rouses the display thread in case it is sleeping while waiting for
                        // events.
                        display.wake();
                        // the windows go first: a window's dispose listener disposing the display
                        // while the display disposes it would never end
                        for (KvmSessionWindow w : windowsExcept(null)) {
                            w.close();
                        }
                        // Disposing the display ends the loop in KxUserStationClient.main, which
                        // then closes RPC and halts the VM.
                        display.dispose();
                    } catch (Throwable t) {
                        logger.log(Level.SEVERE, "Could not close KVM client daemon", t);
                    }
                    // This runs even when the teardown above failed, because the catch only logs.
                    RpcFactory.getInstance().closeAll();
                }

                @Override
                public final void activate() {
                    // Activation is refused with UnsupportedOperationException for the daemon.
                    throw new UnsupportedOperationException("Daemon cannot be focussed");
                }

                @Override
                public final void setLocationOnMonitor(final int monitorIndex, final Point location) {
                    portSettingsAt(monitorIndex).setLocation(location);
                }

                @Override
                public final Point getLocationOnMonitor(final int monitorIndex) {
                    return portSettingsAt(monitorIndex).getLocation();
                }

                @Override
                public final void setSizeOnMonitor(final int monitorIndex, final Dimension size) {
                    portSettingsAt(monitorIndex).setSize(size);
                }

                @Override
                public final Dimension getSizeOnMonitor(final int monitorIndex) {
                    return portSettingsAt(monitorIndex).getSize();
                }

                @Override
                public final void setBoundsOnMonitor(final int monitorIndex, final Rectangle bounds) {
                    // The rectangle is split in two: Rectangle(10, 20, 800, 600) stores location
                    // (10, 20) and size 800x600 for that monitor.
                    portSettingsAt(monitorIndex).setLocation(new Point(bounds.x, bounds.y));
                    portSettingsAt(monitorIndex).setSize(new Dimension(bounds.width, bounds.height));
                }

                @Override
                public final Rectangle getBoundsOnMonitor(final int monitorIndex) {
                    final WindowState settings = portSettingsAt(monitorIndex);
                    // Bounds exist only when both halves are set, so a monitor with a location but
                    // no size yields null.
                    if (settings.getLocation() == null || settings.getSize() == null)
                        return null;
                    return new Rectangle(settings.getLocation(), settings.getSize());
                }

                @Override
                public final boolean isFullScreen() {
                    // Global flags such as this one are read from defaults, never from a
                    // per-monitor state.
                    return defaults.isFullScreen();
                }

                @Override
                public final boolean isWindowDecorations() {
                    return defaults.isWindowDecorations();
                }

                @Override
                public final void anchorTo(final Point location) {
                    // The anchor goes to defaults and to every existing monitor state, so all
                    // monitors share one relative location.
                    defaults.setRelativeLocation(location);
                    for (final WindowState config : monitorStates) {
                        config.setRelativeLocation(location);
                    }
                }

                @Override
                public final void setScaleVideo(final int monitorIndex, final boolean scale) {
                    // Because defaults changes, states created afterwards are built from the new
                    // value, but among existing states only the named monitor changes.
                    defaults.setScaleImage(scale);
                    portSettingsAt(monitorIndex).setScaleImage(scale);
                }

                @Override
                public final boolean isScaleVideo(final int monitorIndex) {
                    return portSettingsAt(monitorIndex).isScaleImage();
                }

                @Override
                public final void setFullScreen(final boolean fullScreen) {
                    // Like the other global setters, this writes defaults and every state already
                    // in monitorStates.
                    defaults.setFullScreen(fullScreen);
                    for (final WindowState config : monitorStates) {
                        config.setFullScreen(fullScreen);
                    }
                }

                @Override
                public final void setWindowDecorations(final boolean decorations) {
                    defaults.setWindowDecorations(decorations);
                    for (final WindowState config : monitorStates) {
                        config.setWindowDecorations(decorations);
                    }
                }

                @Override
                public final void setRetainSize(final boolean retainSize) {
                    defaults.setRetainSize(retainSize);
                    for (final WindowState config : monitorStates) {
                        config.setRetainSize(retainSize);
                    }
                }

                @Override
                public final void setMaximized(final boolean maximized) {
                    defaults.setMaximized(maximized);
                    for (final WindowState config : monitorStates) {
                        config.setMaximized(maximized);
                    }
                }

                @Override
                public final void setMinimized(final boolean minimized) {
                    defaults.setMinimized(minimized);
                    for (final WindowState config : monitorStates) {
                        config.setMinimized(minimized);
                    }
                }

                @Override
                public final boolean isRetainSize() {
                    return defaults.isRetainSize();
                }

                @Override
                public final boolean isMaximized() {
                    return defaults.isMaximized();
                }

                @Override
                public final boolean isMinimized() {
                    return defaults.isMinimized();
                }

                @Override
                public final void setSingleCursorMode(final boolean singleCursorMode) {
                    defaults.setSingleCursorMode(singleCursorMode);
                    for (final WindowState config : monitorStates) {
                        config.setSingleCursorMode(singleCursorMode);
                    }
                }

                @Override
                public final boolean isSingleCursorMode() {
                    return defaults.isSingleCursorMode();
                }

                @Override
                public final void setHideCursor(final boolean hideCursor) {
                    defaults.setHideCursor(hideCursor);
                    for (final WindowState config : monitorStates) {
                        config.setHideCursor(hideCursor);
                    }
                }

                @Override
                public final boolean isHideCursor() {
                    return defaults.isHideCursor();
                }

                @Override
                public final int getNumberOfMonitors() {
                    // Monitor count and connection info come from state 0, which is created here
                    // if no earlier call made it.
                    return portSettingsAt(0).getNumberOfMonitors();
                }

                @Override
                public final ConnectionInfo getConnectionInfo() {
                    // The WindowState itself is returned as the ConnectionInfo.
                    return portSettingsAt(0);
                }

                @Override
                public final ClientState getClientState() {
                    // The daemon always reports the same state, with all three flags false.
                    return new ClientState(false, false, false);
                }
            });
        } catch (RpcException e) {
            logger.log(Level.SEVERE, "Could not export KVM Client service", e);
            // The daemon cannot be controlled without the exported service, so the VM halts with
            // status 1.
            forceExit();
        }
        // The primary session starts only once the service has been exported.
        window.startSession();
    }

}
