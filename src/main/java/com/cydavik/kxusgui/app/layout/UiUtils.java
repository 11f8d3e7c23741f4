/*
 * Static helpers for an SWT desktop client that opens sessions to remote devices. They wrap
 * lambdas into SWT and AWT listener types, pick monitors and default audio devices, build SWT
 * layouts, parse command-line switches, permission names and IPv4 or IPv6 literals, run external
 * commands, and turn exceptions and numeric error codes into translated messages and notification
 * dialogs. Most members stand alone; the main chains are showNotification through
 * getErrorMessageForSession and getErrorMessageForEvent to getErrorMessageForCode, the typed
 * argument getters through getStringArg, runCommandLine and runShellScript through runProcess, and
 * isRetryableError through isIgnorableErrorCode. The only shared state is one lazily created
 * ScanCore, guarded by the class lock in getScanCore, plus the flag each instance keeps from its
 * constructor. Calls that touch a Display, Shell or widget must run on that display's UI thread,
 * as SWT requires.
 */
package com.cydavik.kxusgui.app.layout;

import com.cydavik.kxusgui.KvmSessionClient;
import com.cydavik.kxusgui.api.ClientRegistry;
import com.cydavik.kxusgui.api.RpcException;
import com.cydavik.kxusgui.api.RpcFactory;
import com.cydavik.kxusgui.app.ButtonBar;
import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.connectiondialog.MessageDialog;
import com.cydavik.kxusgui.viewer.mouse.MouseHoldHandler;
import com.cydavik.kxusgui.viewer.mouse.NoOpMouseListener;
import com.cydavik.kxusgui.model.MonitorConnectionInfo;
import com.cydavik.kxusgui.util.ProcessResult;
import com.cydavik.kxusgui.util.StringUtils;
import com.cydavik.smartcard.SmartCardException;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import nn.pp.audiocore.AudioDevice;
import nn.pp.audiocore.ProtocolException;
import nn.pp.audiocore.impl.device.AudioDeviceManager;
import nn.pp.logging.ErrorLog;
import nn.pp.obmevex.ConsoleException;
import nn.pp.obmevex.RfbServerException;
import nn.pp.obmevex.Settings;
import nn.pp.obmevex.UnsupportedProtocolException;
import nn.pp.obmevex.UnsupportedVersionException;
import nn.pp.obmevex.UsbProfile;
import nn.pp.obmevex.permission.ClipboardPermission;
import nn.pp.obmevex.permission.FileTransferPermission;
import nn.pp.obmevex.permission.InputPermission;
import nn.pp.obmevex.scan.ScanCore;
import nn.pp.obmevex.scan.ScanException;
import nn.pp.text.ErrorInfo;
import nn.pp.text.Localization;
import nn.pp.text.Platform;
import nn.pp.vmcore.VmException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Almost every member is static and needs no instance; an instance only carries the flag that
 * getEnabled reads.
 */
public class UiUtils {
	
	/**
	 * Set once by the constructor and never changed afterwards; the no-argument constructor leaves
	 * it false.
	 */
	private boolean enabled;

    public UiUtils(){
        this(false, false);
    }

    public UiUtils(boolean enabled, boolean reserved){
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    /**
     * @param action must be non-null
     */
    public static SelectionListener selectionListener(final Consumer<SelectionEvent> action) {
        // The adapter overrides only widgetSelected, so widgetDefaultSelected keeps
        // SelectionAdapter's empty body and default selection, such as Enter in a single-line text
        // field, never reaches the action. The action is captured without a check, so a null
        // action fails only when the first event arrives, not when the listener is built.
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                action.accept(event);
            }
        };
    }

    /**
     * @param action must be non-null
     */
    public static ShellListener shellActivatedListener(final Consumer<ShellEvent> action) {
        // Only activation is forwarded; deactivate, close, iconify and deiconify fall through to
        // ShellAdapter's empty methods. Add a shellDeactivatedListener to the same shell when both
        // transitions matter.
        return new ShellAdapter() {
            @Override
            public void shellActivated(ShellEvent event) {
                action.accept(event);
            }
        };
    }

    /**
     * @param action must be non-null
     */
    public static ShellListener shellDeactivatedListener(final Consumer<ShellEvent> action) {
        // Mirror of shellActivatedListener: only shellDeactivated calls the action, and every
        // other shell event is dropped.
        return new ShellAdapter() {
            @Override
            public void shellDeactivated(ShellEvent event) {
                action.accept(event);
            }
        };
    }

    /**
     * @param action must be non-null
     */
    public static MouseMotionListener mouseMotionListener(final Consumer<MouseEvent> action) {
        // Builds a java.awt listener, not an SWT one, so it can only be attached to AWT
        // components. mouseDragged keeps the adapter's empty body, so movement while a button is
        // held down is not forwarded.
        return new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent event) {
                action.accept(event);
            }
        };
    }

    /**
     * @param action must be non-null
     */
    public static MouseListener mouseClickListener(final Consumer<MouseEvent> action) {
        // Also AWT: AWT raises mouseClicked only after a press and release without movement in
        // between, so a press that turns into a drag never reaches the action.
        return new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                action.accept(event);
            }
        };
    }

    /**
     * @param action must be non-null
     */
    public static org.eclipse.swt.events.MouseListener mouseDoubleClickListener(final Consumer<org.eclipse.swt.events.MouseEvent> action) {
        // SWT counterpart for double-clicks: mouseDown and mouseUp keep MouseAdapter's empty
        // bodies, so the single clicks that come before a double-click are not forwarded.
        return new org.eclipse.swt.events.MouseAdapter() {
            @Override
            public void mouseDoubleClick(org.eclipse.swt.events.MouseEvent event) {
                action.accept(event);
            }
        };
    }

    /**
     * @param action must be non-null
     */
    public static MouseMoveListener swtMouseMoveListener(final Consumer<org.eclipse.swt.events.MouseEvent> action) {
        // MouseMoveListener has a single method, so it is implemented directly instead of through
        // an adapter; every move over the control is forwarded, including moves with a button
        // held.
        return new MouseMoveListener() {
            @Override
            public void mouseMove(org.eclipse.swt.events.MouseEvent ev) {
                action.accept(ev);
            }
        };
    }

    /**
     * @param action must be non-null
     */
    public static MouseTrackListener mouseExitListener(final Consumer<org.eclipse.swt.events.MouseEvent> action) {
        // Forwards only the exit event of SWT mouse tracking; mouseEnter and mouseHover stay
        // empty.
        return new MouseTrackAdapter() {
            @Override
            public void mouseExit(org.eclipse.swt.events.MouseEvent ev) {
                action.accept(ev);
            }
        };
    }

    /**
     * @param action must be non-null
     */
    public static KeyListener keyPressedListener(final Consumer<KeyEvent> action) {
        // SWT key listener that forwards key presses only; releases are dropped. The event object
        // is passed on unchanged, so the action sees the key code, character and state mask
        // exactly as SWT delivered them.
        return new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent ev) {
                action.accept(ev);
            }
        };
    }

    /**
     * @param action must be non-null
     */
    public static KeyListener keyReleasedListener(final Consumer<KeyEvent> action) {
        // Counterpart of keyPressedListener that forwards releases only.
        return new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent ev) {
                action.accept(ev);
            }
        };
    }

    /**
     * @param action must be non-null
     */
    public static ButtonBar.EventHandler intCallbackListener(final Consumer<Integer> action) {
        // The int index given to onButton is boxed into an Integer for the Consumer; onButton is
        // the only method this handler overrides.
        return new ButtonBar.EventHandler() {
            @Override
            public void onButton(int index) {
                action.accept(index);
            }
        };
    }


    /**
     * @param action must be non-null
     */
    public static ButtonBar.EventHandler runnableListener(final Runnable action) {
        // The action runs from onClick only; onButton is not overridden in this handler, so button
        // indexes are not seen.
        return new ButtonBar.EventHandler() {
            @Override
            public void onClick() {
                action.run();
            }
        };
    }

    /**
     * @param action must be non-null
     */
    public static org.eclipse.swt.events.MouseListener intCallbackMouseListener(Display display, final Consumer<Integer> action) {
        // Wraps a callback object in a MouseHoldHandler bound to the display. Only onClick is
        // overridden, and the button number it receives is boxed and handed to the action.
        return new MouseHoldHandler(display, new NoOpMouseListener() {
            @Override
            public void onClick(int button) {
                action.accept(button);
            }
        });
    }

    public static org.eclipse.swt.events.MouseListener runnableMouseListener(Display display, final Runnable action) {
        // Same construction as intCallbackMouseListener, but the action is hooked to onDoubleClick
        // and gets no argument.
        return new MouseHoldHandler(display, new NoOpMouseListener() {
            @Override
            public void onDoubleClick() {
                action.run();
            }
        });
    }

    public static AudioDevice getDefaultPlaybackDevice() {
        // on Windows the first device in the list is the default,
        // elsewhere the device named "default [default]" is used.
        String playbackDevName = "default [default]";
        // On Windows an empty playback list makes get(0) throw IndexOutOfBoundsException instead
        // of returning null; elsewhere the result is whatever getPlaybackDevice returns for that
        // name.
        AudioDevice rv = null;
        if (Platform.isWindows()) {
            rv = AudioDeviceManager.getPlaybackDevices().get(0);
        } else {
            rv = AudioDeviceManager.getPlaybackDevice(playbackDevName);
        }
        return rv;
    }

    public static AudioDevice getDefaultCaptureDevice() {
        // on Windows the first device in the list is the default,
        // elsewhere the device named "default [default]" is used.
        String captureDevName = "default [default]";
        // Same selection rule as getDefaultPlaybackDevice, applied to the capture list; both
        // methods use the same device name.
        AudioDevice rv = null;
        if (Platform.isWindows()) {
            rv = AudioDeviceManager.getCaptureDevices().get(0);
        } else {
            rv = AudioDeviceManager.getCaptureDevice(captureDevName);
        }
        return rv;
    }
	
    public static Monitor getPrimaryOrFirstMonitor(Display display) {
        // Prefers the primary monitor and falls back to the first entry of getMonitors. With no
        // monitors at all the result is null, so callers have to handle null.
        Monitor rv = display.getPrimaryMonitor();
        if (rv == null) {
            Monitor[] monArr = display.getMonitors();
            if (monArr != null && monArr.length > 0) {
                rv = monArr[0];
            }
        }
        return rv;
    }

    public static Rectangle getMonitorClientArea(Shell shell) {
        // Picks the first monitor in getMonitors order whose bounds intersect the shell, not the
        // one with the largest overlap, so a shell straddling two screens gets whichever is listed
        // first. A shell lying wholly off every screen falls back to the primary or first monitor.
        Monitor targetMon = null;
        Rectangle shellBounds = shell.getBounds();
        for (Monitor monitor: shell.getDisplay().getMonitors()) {
            Rectangle monBound = monitor.getBounds();
            if (monBound.intersects(shellBounds)) {
                targetMon = monitor;
                break;
            }
        }
        if (targetMon == null) {
            targetMon = UiUtils.getPrimaryOrFirstMonitor(shell.getDisplay());
        }
        // getClientArea leaves out the parts of the screen the platform reserves, such as a task
        // bar, so the rectangle is the usable area of that monitor.
        return targetMon.getClientArea();
    }

    /**
     * x and y are not pixel coordinates but steps away from the primary monitor in sorted order
     * along each axis. Example: monitors at x = -1920, 0 and 1920, all at y = 0, with the primary
     * at 0, sort to indexes 0, 1 and 2. x = 1 gives index 2, the right-hand screen, and the y axis
     * has no spread and yields null, so the right-hand screen is returned.
     */
    public static Monitor findMonitorAt(final Display display, final int x, final int y) {
        //do band detection on the given X value to determine horizontal monitor positions.
        Monitor xMonitor = findMonitorAlongAxis(display, x, monitor -> monitor.getBounds().x);

        //do band detection on the given Y value to determine vertical monitor positions.
        Monitor yMonitor = findMonitorAlongAxis(display, y, monitor -> monitor.getBounds().y);
        // This happens when both axes step outside the sorted range, or when one axis has no
        // spread and the other steps outside it.
        if (xMonitor == null && yMonitor == null) {
            //if both X and Y detection are undefined, use the primary monitor.
            return display.getPrimaryMonitor();
        }

        //if X detection is defined (non-null), then X detection takes precedence.
        //otherwise, Y detection takes precedence.
        return xMonitor != null? xMonitor: yMonitor;
    }

    public static void runEventLoopStep(Display display) {
        try {
            // readAndDispatch returns false when no event was waiting; sleep then blocks until the
            // next event arrives, so a loop that calls this method does not spin the processor.
            // Both calls must run on the display's own thread.
            if(!display.readAndDispatch()) {
                display.sleep();
            }
        } catch (Throwable t) {
            // Any throwable that escapes an event handler is treated as fatal: it is logged, the
            // client registry is told the session closed, and forceExit ends the process, so this
            // method never rethrows. An RpcException from the registry is only logged so that the
            // exit still happens.
            final Logger logger = ErrorLog.getLogger();
            logger.log(Level.SEVERE, "Exception during SWT message processing", t);
            
            final ClientRegistry clientRegistry = RpcFactory.getInstance().getClientRegistry();
            try {
                clientRegistry.reportClose();
            } catch (RpcException e) {
                logger.log(Level.SEVERE, "Could not send onerror/onclose to KVM Client Registry", e);
            }
            KvmSessionClient.forceExit();
        }
    }

    public static boolean isShellActive(Display display, Shell shell) {
        // Walks up the parent chain from the active shell, so a dialog whose ancestor is the given
        // shell also counts as active. Returns false when no shell of this display has focus,
        // because getActiveShell then returns null and the loop never runs.
        Control curShell = display.getActiveShell();
        while (curShell != null) {
            if(curShell == shell) {
                return true;
            }
            curShell = curShell.getParent();
        }
        return false;
    }
    
    public static double getDeviceZoom() {
        double rv = 1.0;
        // The property holds a percentage: "200" yields 2.0 and "150" yields 1.5. A missing
        // property, or a value that is not an integer such as "1.5", leaves the factor at 1.0.
        String deviceZoom = System.getProperty("org.eclipse.swt.internal.deviceZoom");
        if (deviceZoom != null) {
            try {
                rv = Integer.parseInt(deviceZoom) / 100.0;
            } catch (Exception e) {
                rv = 1.0;
            }
        }
        return rv;
    }

    private static Monitor findMonitorAlongAxis(Display display, int curAxisPos, Function<Monitor, Integer> axisMapFun) {
        // Needs at least one monitor, since the branch for several monitors reads the first entry
        // without a length check.
        Monitor[] allMonitors = display.getMonitors();
        Monitor primaryMonitor = display.getPrimaryMonitor();
        Monitor rv = null;
        boolean different = false;

        if (allMonitors.length == 1) {
            //if there is only one monitor, this is the one.
            rv = allMonitors[0];
        } else {
            //there are at least two monitors. determine if there are differences in the given axis.
            int prevVal = axisMapFun.apply(allMonitors[0]);
            // The scan stops at the first monitor whose position on this axis differs from the
            // first one; only whether any difference exists matters, not how many monitors differ.
            for (int i = 1; i < allMonitors.length; i++) {
                int curVal = axisMapFun.apply(allMonitors[i]);
                if (curVal != prevVal) {
                    different = true;
                    break;
                }
            }

            if (!different) {
                //if all monitors have the same bounds along the given axis, this axis gives no result.
                rv = null;
            } else {
                //there are differences on this axis. we'll do band detection.
                Arrays.sort(allMonitors, (o1, o2) -> axisMapFun.apply(o1) - axisMapFun.apply(o2));
                // The array has just been sorted by position on this axis in ascending order, so
                // index 0 is the leftmost or topmost monitor. The primary monitor's index becomes
                // the origin, and curAxisPos is added to it as an offset.
                int primaryMonIdx = 10000;
                for (int i = 0; i < allMonitors.length; i++) {
                    if (allMonitors[i].equals(primaryMonitor)) {
                        primaryMonIdx = i;
                        break;
                    }
                }
                // Example: sorted x positions 0, 1920 and 3840 with the primary at 1920 give
                // primaryMonIdx 1. curAxisPos -1 picks index 0, while +2 gives index 3, which lies
                // outside the array, so null is returned.
                int monIdx = primaryMonIdx + curAxisPos;
                if (monIdx >= 0 && monIdx <= allMonitors.length - 1) {
                    rv = allMonitors[monIdx];
                }
            }
        }
        return rv;
    }

    // layouting tools
    
    public static GridLayout createGridLayout(int numColumns, int top, int left, int bottom, int right, int horizontalSpacing, int verticalSpacing, int marginHeight, int marginWidth) {
        // Columns are not forced to equal width, so each column is as wide as its widest control.
        // SWT adds marginHeight and marginWidth to the per-side margins, so the top inset here is
        // top plus marginHeight.
        GridLayout gl = new GridLayout(numColumns, false);
        gl.marginLeft = left;
        gl.marginTop = top;
        gl.marginRight = right;
        gl.marginBottom = bottom;
        gl.horizontalSpacing = horizontalSpacing;
        gl.verticalSpacing = verticalSpacing;
        gl.marginHeight = marginHeight;
        gl.marginWidth = marginWidth;
        return gl;
    }
    
    public static GridLayout createGridLayoutWithSpacing(int numColumns, int margin, int horizontalSpacing, int verticalSpacing, int marg) {
        // One margin value serves all four sides and marg serves both marginHeight and
        // marginWidth, so createGridLayoutWithSpacing(2, 5, 4, 3, 1) leaves 6 pixels of inset on
        // every side.
        return createGridLayout(numColumns, margin, margin, margin, margin, horizontalSpacing, verticalSpacing, marg, marg);
    }
    
    public static GridLayout createUniformGridLayout(int numColumns, int margin, int spacing, int marg) {
        // Like createGridLayoutWithSpacing, but one spacing value is used for both the horizontal
        // and vertical gaps.
        return createGridLayout(numColumns, margin, margin, margin, margin, spacing, spacing, marg, marg);
    }

    public static GridLayout createGridLayout(int numColumns, int margin, int spacing, int marg) {
        // Four-argument overload of createGridLayout; only the number of arguments tells it apart
        // from the nine-argument version.
        return createUniformGridLayout(numColumns, margin, spacing, marg);
    }
    
    public static GridLayout createSingleColumnGridLayout(int margin, int horizontalSpacing, int verticalSpacing, int topOffset) {
        // Produces a one-column layout with the given margin on every side and no extra
        // marginHeight or marginWidth.
        return createGridLayoutWithSpacing(1, margin, horizontalSpacing, verticalSpacing, 0);
    }
    
    public static GridData createHorizontalGridData(int horizontalSpan) {
        // A control with this data stretches across its horizontalSpan columns and takes any spare
        // width, but keeps its natural height and is centred vertically in its row.
        GridData rv = new GridData();
        rv.verticalAlignment = GridData.CENTER;
        rv.grabExcessVerticalSpace = false;
        rv.horizontalAlignment = GridData.FILL;
        rv.grabExcessHorizontalSpace = true;
        rv.horizontalSpan = horizontalSpan;
        return rv;
    }
	
    public static GridData createFillGridData() {
        // The opposite shape: the control fills its cell vertically and takes spare height, while
        // keeping its natural width at the left of the cell.
        GridData rv = new GridData();
        rv.verticalAlignment = GridData.FILL;
        rv.grabExcessVerticalSpace = true;
        rv.horizontalAlignment = GridData.BEGINNING;
        rv.grabExcessHorizontalSpace = false;
        rv.verticalSpan = 1;
        return rv;
    }

    public static GridData createSpanGridData(int horizontalSpan, int verticalSpan) {
        // The control fills its cell in both directions and takes spare space both ways; it spans
        // horizontalSpan columns and a single row.
        GridData rv = new GridData();
        rv.verticalAlignment = GridData.FILL;
        rv.grabExcessVerticalSpace = true;
        rv.horizontalAlignment = GridData.FILL;
        rv.grabExcessHorizontalSpace = true;
        rv.horizontalSpan = horizontalSpan;
        rv.verticalSpan = 1;
        return rv;
    }
	
    public static GridData createGridData(int horizontalSpan, int verticalSpan) {
        // Alias of createSpanGridData with the same arguments.
        return createSpanGridData(horizontalSpan, verticalSpan);
    }

    public static GridData createSpanGridDataVertical(int horizontalSpan, int verticalSpan) {
        // Keeps the control at its natural size, left-aligned and vertically centred, while
        // letting it occupy horizontalSpan columns and verticalSpan rows.
        GridData rv = new GridData();
        rv.verticalAlignment = GridData.CENTER;
        rv.grabExcessVerticalSpace = false;
        rv.horizontalAlignment = GridData.BEGINNING;
        rv.grabExcessHorizontalSpace = false;
        rv.horizontalSpan = horizontalSpan;
        rv.verticalSpan = verticalSpan;
        return rv;
    }

    public static FillLayout createFillLayout(int marginWidth, int marginHeight, int type) {
        // type is SWT.HORIZONTAL or SWT.VERTICAL. Spacing between children is fixed at zero, so
        // the children sit edge to edge and share the remaining area equally.
        FillLayout fillLayout = new FillLayout();
        fillLayout.marginWidth = marginWidth;
        fillLayout.marginHeight = marginHeight;
        fillLayout.spacing = 0;
        fillLayout.type = type;
        return fillLayout;
    }
    
    public static Group createGroup(Composite parent, String label) {
        // The group gets one-column horizontal grid data, so its parent is expected to use a
        // GridLayout; the group's own layout is left for the caller to set.
        final Group groupNode = new Group(parent, SWT.NONE);
        groupNode.setText(label);
        groupNode.setLayoutData(createHorizontalGridData(1));
        return groupNode;
    }

    public static TabItem createTabItem(TabFolder parent, String label, Control control) {
        // SWT requires the control to have this folder as its parent; the item shows it while its
        // tab is selected.
        TabItem item = new TabItem(parent, SWT.NONE);
        item.setText(label);
        item.setControl(control);
        return item;
    }

    public static RowLayout createRowLayout(final int top, final int left, final int bottom, final int right, final int spacing, boolean pack) {
        // Children stay on one line because wrapping is off, are centred vertically, and keep the
        // given spacing instead of being spread out, since justify is false. With pack true each
        // child takes its preferred size; with pack false all children take the size of the
        // largest.
        final RowLayout rowLayout = new RowLayout();
        rowLayout.wrap = false;
        rowLayout.pack = pack;
        rowLayout.justify = false;
        rowLayout.center = true;
        rowLayout.type = SWT.HORIZONTAL;
        rowLayout.marginLeft = left;
        rowLayout.marginTop = top;
        rowLayout.marginRight = right;
        rowLayout.marginBottom = bottom;
        rowLayout.spacing = spacing;
        return rowLayout;
    }

    public static RowLayout createDefaultRowLayout(final int top, final int left, final int bottom, final int right, final int spacing) {
        // Same row layout with pack enabled, so each child keeps its own preferred size.
        return createRowLayout(top, left, bottom, right, spacing, true);
    }

    /**
     * Returns null when the layout is valid, otherwise the translated text of the first problem
     * found. The rules are that the list is not empty, every entry reports the list size as its
     * monitor count, exactly one entry is at the origin and exactly one is primary, and the
     * indexes are 0 to size - 1 with no gaps or repeats.
     */
    public static String validateMonitorLayout(List<? extends MonitorConnectionInfo> monitorInfos) {
        boolean atOrigin = false;
        boolean primary = false;
        Set<Object> set = new HashSet<>();
        if (monitorInfos.size() == 0) {
            return Localization.translate("No ports given.");
        }
        // Each check returns at once, so a list with several problems reports only the first one
        // met in list order.
        for (MonitorConnectionInfo info : monitorInfos) {
            if (info.getNumberOfMonitors() != monitorInfos.size()) {
                //number of monitors in connection info doesn't match number of monitors given
                return Localization.translate("Invalid number of monitors specified.");
            }

            if (info.isAtOrigin()) {
                if (atOrigin) {
                    //more than one monitor is marked as the top-left monitor
                    return Localization.translate("More than one top-left monitor specified.");
                }
                atOrigin = true;
            }

            if (info.isPrimaryMonitor()) {
                if (primary) {
                    //more than one monitor is marked as the primary monitor
                    return Localization.translate("More than one primary monitor specified.");
                }
                primary = true;
            }

            if (set.contains(info.getMonitorIndex())) {
                //more than one monitor specifies the same layout index
                return Localization.translate("Duplicate monitor index found.");
            }

            set.add(info.getMonitorIndex());
        }

        if (!atOrigin) {
            //no monitor is marked as the top-left monitor
            return Localization.translate("No primary top-left specified.");
        }

        if (!primary) {
            //no monitor is marked as the primary monitor
            return Localization.translate("No primary monitor specified.");
        }

        // With n distinct indexes this loop finds a gap only when some index lies outside 0 to n -
        // 1. Example: three entries with indexes 0, 1 and 3 pass the duplicate check, then 2 is
        // not in the set and the missing-index message is returned.
        for (int i = 0; i < monitorInfos.size(); i++) {
            if (!set.contains(i)) {
                //a layout index has been skipped
                return Localization.translate("Missing monitor index found.");
            }
        }

        return null;
    }

    public static ImageData rotateImageData(Image image, int direction) {
        ImageData originalData = image.getImageData();
        // The new image swaps width and height and keeps depth and palette, so raw pixel values
        // can be copied across unchanged.
        ImageData imageData = new ImageData(originalData.height, originalData.width, originalData.depth, originalData.palette);

        // Any direction value without the SWT.UP bits turns the image the other way.
        boolean up = (direction & SWT.UP) == SWT.UP;

        for (int i = 0; i < originalData.width; i++) {
            for (int j = 0; j < originalData.height; j++) {
                // Example for a 3 by 2 source: with up, pixel (0,0) lands at (0,2) and (2,1) at
                // (1,0), a quarter turn counter-clockwise; otherwise (0,0) lands at (1,0), a
                // quarter turn clockwise.
                int x = !up? originalData.height - j - 1: j;
                int y = up? originalData.width - i - 1: i;
                imageData.setPixel(x, y, originalData.getPixel(i, j));
            }
        }
        return imageData;
    }
    
    public static Font withFontStyle(Display display, Font font, int fontStyle) {
        // The style replaces the old one rather than being added to it, so SWT.BOLD applied to an
        // italic font gives plain bold. The returned font is a new operating system resource that
        // the caller owns and must dispose.
        FontData[] fontData = font.getFontData();
        for (int i = 0; i < fontData.length; i++) {
            fontData[i].setStyle(fontStyle);
        }
        
        return new Font(display, fontData);
    }

    // Tools
    
    private static String describeThrowable(Throwable t, boolean withCause) {
        // Builds "class name: message", or only the class name when there is no message. Example:
        // for new RuntimeException(new IOException("x")) the message equals cause.toString(), so
        // with withCause true the result is just "java.lang.RuntimeException".
        String rv = t.getClass().getName();
        String msg = t.getMessage();
        
        if (withCause && t.getCause() != null &&
                msg != null && msg.equals(t.getCause().toString())) {
            // the message only repeats the cause, which is described separately
            msg = null;
        }

        if (msg != null) {
            rv += ": " + msg;
        }
        return rv;
    }
    
    /**
     * Returns a translated text for the user. The checks run in a fixed order: protocol and
     * version errors first, then device exceptions with or without a cause, then certificate, SSL
     * and I/O cases, and anything else falls through to a dump of the cause chain.
     */
    public static String getErrorMessage(Throwable e) {
        if (e == null) {
            return Localization.translate("An unknown error occurred.");
        }
        
        String rv = e.getMessage();
        Throwable t = e;
        
        if (t instanceof UnsupportedVersionException) {
            return Localization.translate("The VNC Server you are connecting to uses a protocol version which is not compatible with the VNC Client.\n\nProprietary VNC protocols are not supported by this VNC Client!");
        } else if (t instanceof UnsupportedProtocolException) {
            return Localization.translate("The KX Device you are connecting to uses a protocol version which is not supported by the KVM Client. Please update the client software in order to get support for this KX Device.");
        } else if (t instanceof ConsoleException || t instanceof VmException
                || t instanceof ProtocolException || t instanceof SmartCardException) {
            // For these device exceptions a cause, when present, replaces t and runs through the
            // checks below, so a wrapped socket error still gets the network message. Without a
            // cause the numeric code decides: -1 or 0 keeps the exception's own message, any other
            // code is looked up in getErrorMessageForCode.
            final Throwable cause = t.getCause();
            if (cause != null) {
                t = cause;
            } else {
                // SmartCardException has no code read here, so it keeps -1 and always takes the
                // plain message path.
                int errorCode = -1;
                if (t instanceof ConsoleException) {
                    errorCode = ((ConsoleException)t).getErrorCode();
                } else if (t instanceof VmException) {
                    errorCode = ((VmException)t).getErrorCode();
                } else if (t instanceof ProtocolException) {
                    errorCode = ((ProtocolException)t).getErrorCode();
                } 
                
                if (errorCode == -1 || errorCode == 0) {
                    rv = t.getMessage();
                } else {
                    rv = getErrorMessageForCode(errorCode, null, null, null, null);
                }
                return rv;
            }
        }
        
        // check for SSL certificate issues
        if (t instanceof IOException &&
                (t.getCause() instanceof CertificateException ||
                t.getCause() instanceof javax.security.cert.CertificateException||
                t.getCause() instanceof SSLHandshakeException)) {
            // unwrap certificate problems wrapped in an IOException
            // for a more useful message.
            t = t.getCause();
        }
        
        // These three types share one fixed text. This check must stay ahead of the SSLException
        // branch, because SSLHandshakeException is itself an SSLException.
        if (t instanceof CertificateException ||
                t instanceof javax.security.cert.CertificateException ||
                t instanceof SSLHandshakeException) {
            rv = Localization.translate("The SSL certificate of the KX could not be verified.\n" +
                "Either the SSL certificate is invalid or expired, or it cannot be trusted by the Dominion Userstation.\n" +
                "Please make sure that the certificate or the CA certificate that was used to sign the certificate is correctly imported into the Dominion Userstation.");
        } else if(t instanceof SSLException) {
            rv = MessageFormat.format(Localization.translate("There was a problem with the SSL/TLS communication:\n{0}"), describeThrowable(t, false));
        } else if (t instanceof IOException) {
            if (t instanceof ConnectException || t.getCause() instanceof ConnectException) {
                rv = Localization.translate("The connection request to this device is refused.");
            } else if (t instanceof NoRouteToHostException || t.getCause() instanceof NoRouteToHostException) {
                rv = Localization.translate("There is no route to this device.");
            } else if (t instanceof InterruptedIOException || t.getCause() instanceof InterruptedIOException ||
                    t instanceof SocketTimeoutException || t.getCause() instanceof SocketTimeoutException) {
                // SocketTimeoutException extends InterruptedIOException, so the first pair of
                // tests already covers timeouts.
                rv = Localization.translate("The communication with this device timed out.");
            } else if (t instanceof EOFException || t.getCause() instanceof EOFException) {
                rv = Localization.translate("This device unexpectedly reset the network connection.");
            } else if (t instanceof SocketException || t.getCause() instanceof SocketException) {
                // Only an exact "Connection reset" message counts as a reset; any other socket
                // error shows its class and message. The message tested is that of t, even when
                // the match came from its cause.
                if("Connection reset".equals(t.getMessage())) {
                    rv = Localization.translate("This device unexpectedly reset the network connection.");
                } else {
                    rv = MessageFormat.format(Localization.translate("There was a problem with the network communication:\n{0}"), describeThrowable(t, false));
                }
            } else {
                rv = MessageFormat.format(Localization.translate("There was an unexpected I/O error:\n{0}"), describeThrowable(t, false));
            }
        } else { //Fallback
            // The chain is walked from e, not t, so for a wrapped device exception the outer
            // exception is listed first and every cause follows it.
            List<String> mesgs = new ArrayList<>();
            Throwable th_curr = e;
            while(th_curr != null) {
            	mesgs.add(describeThrowable(th_curr, true));
            	th_curr = th_curr.getCause();
            }
            // The separator starts with a line break, so each cause appears on its own line behind
            // the translated "caused by: " prefix, for example "java.lang.IllegalStateException:
            // bad" then "caused by: java.lang.NullPointerException".
            final String caused_by = "\n" + Localization.translate("caused by: ");
            String appended_mesgs = StringUtils.join(mesgs, caused_by);
            rv = MessageFormat.format(Localization.translate("An unexpected error has occurred:\n{0}"), appended_mesgs);
        }
        
        return rv;
    }

    /**
     * Tells whether reconnecting after the given error makes sense.
     */
    public static boolean isRetryableError(Throwable t) {
        // Starts from true, so every type not named below is retried, and so is null.
        // UnsupportedProtocolException, RfbServerException and SSLException, including its
        // subclasses, stop retries outright; a ConsoleException is retried only when
        // isIgnorableErrorCode accepts its code.
        boolean retry = true;
        // errors that force us to give up
        if (t instanceof UnsupportedProtocolException) {
            // There is no point to reconnect if the KX device model is incompatible with the client.
            retry = false;
        } else if (t instanceof RfbServerException) {
            retry = false;
        } else if (t instanceof ConsoleException) {
            retry = isIgnorableErrorCode(((ConsoleException)t).getErrorCode());
        } else if (t instanceof SSLException) {
            retry = false;
        }
        return retry;
    }
    
    // argument parsing
    
    public static String getStringArg(String[] args, String key, String defaultValue) {
        // Keys match case-insensitively behind a leading "/" or "-", and the first match wins; the
        // value after it keeps its original case. Example: {"-Port", "5", "/port", "7"} with key
        // "port" gives "5", while a key in the last position has no value and yields the default.
        key = key.toUpperCase();

        for (int i = 0; i < args.length; i++) {
            String arg = args[i].toUpperCase();
            if(arg.equals("/" + key) || arg.equals("-" + key)) {
                // Whatever argument follows is taken as the value, even one that looks like
                // another switch.
                if (i + 1 < args.length) {
                    return args[i+1];
                } else {
                    break;
                }
            }
        }

        return defaultValue;
    }

    public static int getIntArg(String[] args, String key, int defaultValue) {
        // Unparsable text such as "12px" falls back to the default, just like an absent key.
        String str = getStringArg(args, key, null);
        if (str != null) {
            try {
                return Integer.parseInt(str);
            } catch (Exception e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public static boolean getBooleanArg(String[] args, String key, boolean defaultValue) {
        String str = getStringArg(args, key, null);
        if (str != null) {
            // Only YES or TRUE, in any case, give true; any other value that is present, such as
            // "1" or "on", gives false rather than the default.
            return str.toUpperCase().equals("YES") || str.toUpperCase().equals("TRUE");
        } else {
            return defaultValue;
        }
    }

    public static Point getPointArg(String[] args, String key, Point defaultValue) {
        String str = getStringArg(args, key, null);
        // null, nil or none in any case switch the value off and return null, which differs from
        // the default returned for absent or malformed values.
        if (str != null &&
                (str.equalsIgnoreCase("null") || str.equalsIgnoreCase("nil") || str.equalsIgnoreCase("none"))) {
            return null;
        } else if (str != null) {
            // Expects x:y, so "10:-20" gives Point(10, -20), while "10:20:30" or "10" yield the
            // default.
            String[] arr = str.split(":");
            if (arr.length == 2) {
                try {
                    return new Point(Integer.parseInt(arr[0]), Integer.parseInt(arr[1]));
                } catch (Exception e) {
                    return defaultValue;
                }
            } else {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public static Dimension getDimensionArg(String[] args, String key, Dimension defaultValue) {
        String str = getStringArg(args, key, null);
        if (str != null &&
                (str.equalsIgnoreCase("null") || str.equalsIgnoreCase("nil") || str.equalsIgnoreCase("none"))) {
            return null;
        } else if (str != null) {
            // Expects width, a lower-case x and height, as in "1024x768"; "1024X768" does not
            // split and falls back to the default.
            String[] arr = str.split("x");
            if (arr.length == 2) {
                try {
                    return new Dimension(Integer.parseInt(arr[0]), Integer.parseInt(arr[1]));
                } catch (Exception e) {
                    return defaultValue;
                }
            } else {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }
    
    public static <E extends Enum<E>> E getEnumArg(Class<E> enumType, String[] args, String key, E defaultValue) {
        String str = getStringArg(args, key, null);
        if (str != null) {
            // Matches constant names case-insensitively and in full; there is no prefix matching,
            // so a partial name yields the default.
            for (E e: EnumSet.allOf(enumType)) {
                if (e.name().equalsIgnoreCase(str)) {
                    return e;
                }
            }
            return defaultValue;
        } else {
            return defaultValue;
        }
    }

    public static InputPermission parseKvmPermission(String str) {
        // Any other text yields null, and so does null input, because equalsIgnoreCase(null) is
        // false.
        if ("deny".equalsIgnoreCase(str)) {
            return InputPermission.DENY;
        } else if ("view".equalsIgnoreCase(str)) {
            return InputPermission.VIEW;
        } else if ("control".equalsIgnoreCase(str)) {
            return InputPermission.CONTROL;
        } else {
            return null;
        }
    }

    public static ClipboardPermission parseVmPermission(String str) {
        // Both the joined and the hyphenated spelling are accepted for the two readable levels;
        // anything else yields null.
        if ("deny".equalsIgnoreCase(str)) {
            return ClipboardPermission.DENY;
        } else if ("readonly".equalsIgnoreCase(str) || "read-only".equalsIgnoreCase(str)) {
            return ClipboardPermission.READONLY;
        } else if ("readwrite".equalsIgnoreCase(str) || "read-write".equalsIgnoreCase(str)) {
            return ClipboardPermission.READWRITE;
        } else {
            return null;
        }
    }

    public static FileTransferPermission parsePowerPermission(String str) {
        // Numeric and yes/no spellings are accepted besides the words, and the word "control" maps
        // to ACCESS.
        if ("deny".equalsIgnoreCase(str) || "0".equalsIgnoreCase(str) || "no".equalsIgnoreCase(str) || "false".equalsIgnoreCase(str)) {
            return FileTransferPermission.DENY;
        } else if ("control".equalsIgnoreCase(str) || "1".equalsIgnoreCase(str) || "yes".equalsIgnoreCase(str) || "true".equalsIgnoreCase(str)) {
            return FileTransferPermission.ACCESS;
        } else {
            return null;
        }
    }
    
    public static InputPermission mergeKvmPermissions(Collection<InputPermission> permissions) {
        // An empty collection yields DENY. Otherwise the most restrictive entry wins, with DENY
        // below VIEW below CONTROL, and a DENY ends the scan at once; {CONTROL, VIEW, CONTROL}
        // gives VIEW.
        if (permissions.size() == 0) {
            return InputPermission.DENY;
        } else {
            InputPermission rv = InputPermission.CONTROL;
            for (InputPermission level: permissions) {
                if (level == InputPermission.DENY) {
                    return InputPermission.DENY;
                } else if (level == InputPermission.VIEW) {
                    if (rv == InputPermission.CONTROL) {
                        rv = InputPermission.VIEW;
                    }
                }
            }
            return rv;
        }
    }

    public static ClipboardPermission mergeVmPermissions(Collection<ClipboardPermission> permissions) {
        // Same rule for clipboard levels ordered DENY, READONLY, READWRITE: {READWRITE, READONLY}
        // gives READONLY, and any DENY gives DENY.
        if (permissions.size() == 0) {
            return ClipboardPermission.DENY;
        } else {
            ClipboardPermission rv = ClipboardPermission.READWRITE;
            for (ClipboardPermission perm: permissions) {
                if (perm == ClipboardPermission.DENY) {
                    return ClipboardPermission.DENY;
                } else if (perm == ClipboardPermission.READONLY) {
                    if (rv == ClipboardPermission.READWRITE) {
                        rv = ClipboardPermission.READONLY;
                    }
                }
            }
            return rv;
        }
    }
    
    public static FileTransferPermission mergePowerPermissions(Collection<FileTransferPermission> permissions) {
        // Two-level version: any DENY gives DENY, otherwise the result is ACCESS, and an empty
        // collection is DENY as well.
        if (permissions.size() == 0) {
            return FileTransferPermission.DENY;
        } else {
            FileTransferPermission rv = null;
            for (FileTransferPermission switchSet: permissions) {
                if (switchSet == FileTransferPermission.DENY) {
                    return FileTransferPermission.DENY;
                } else {
                    rv = FileTransferPermission.ACCESS;
                }
            }
            return rv;
        }
    }

    public static boolean allowsPermission(InputPermission user, InputPermission needed) {
        // Treats the levels as ordered DENY < VIEW < CONTROL and returns true when user is at
        // least needed. A needed value of DENY or null matches no branch and gives false, as does
        // a null user.
        if (needed == InputPermission.CONTROL) {
            if (user == InputPermission.CONTROL) {
                return true;
            }
        } else if (needed == InputPermission.VIEW) {
                if (user == InputPermission.CONTROL || user == InputPermission.VIEW) {
                    return true;
                }
        }
        return false;
    }

    public static boolean allowsPermission(ClipboardPermission user, ClipboardPermission needed) {
        // Same comparison for clipboard levels: READWRITE meets both needs, READONLY meets only a
        // READONLY need.
        if (needed == ClipboardPermission.READWRITE) {
            if (user == ClipboardPermission.READWRITE) {
                return true;
            }
        } else if (needed == ClipboardPermission.READONLY) {
            if (user == ClipboardPermission.READWRITE || user == ClipboardPermission.READONLY) {
                return true;
            }
        }
        return false;
    }

    // command line helpers

    public static ProcessResult runProcess(String[] cmdLine) {
        // Blocks the calling thread until the command exits. Any failure, such as a missing
        // program or an interrupt while waiting, is rethrown unchanged through sneakyThrow without
        // being declared.
        try {
            Process process = Runtime.getRuntime().exec(cmdLine);

            ProcessResult result = new ProcessResult();
            // the output is read before the exit is awaited, so a full pipe cannot stop the
            // command; the error stream is drained, only the standard output is kept
            result.output = StringUtils.readStream(process.getInputStream());
            StringUtils.readStream(process.getErrorStream());
            process.waitFor();
            result.exitCode = process.exitValue();
            return result;
        } catch (Throwable e) {
            // sneakyThrow never returns; the throw keyword only tells the compiler that this path
            // ends here.
            throw sneakyThrow(e);
        }
    }

    public static ProcessResult runCommandLine(String line) {
        // Splits on single spaces with no quoting, so an argument containing a space cannot be
        // passed and two spaces in a row produce an empty argument. No shell is involved, so
        // wildcards reach the program literally.
        return runProcess(line.split(" "));
    }
    
    public static ProcessResult runShellScript(String line) {
        // Runs the line through /bin/sh, so quoting, pipes and wildcards are handled by the shell;
        // this needs /bin/sh to exist.
        return runProcess(new String[] {"/bin/sh", "-c", line});
    }

    public static int getCurrentUserId() {
        // Runs "id -u" and parses its trimmed output. A non-zero exit throws a RuntimeException
        // with a translated message, and output that is not an integer throws
        // NumberFormatException.
        ProcessResult idResult = runCommandLine("id -u");
        if (idResult.exitCode == 0) {
            return Integer.parseInt(idResult.output.trim());
        } else {
            throw new RuntimeException(Localization.translate("Could not get user ID"));
        }
    }

    /**
     * Enumerates and returns the paths to the ISO image files below /run/media/. If an error occurs while attempting
     * to enumerate the files, or if that directory does not exist, an empty list is returned.
     * @param logger used to log errors while searching.
     * @return zero, one, or more paths to potential ISO files.
     */
    public static List<String> findIsoFiles(Logger logger) {
        try {
            List<String> rv = new ArrayList<>();
            File mediaDir = new File("/run/media/");
            // Returns early so find is not run against a directory that is absent.
            if (!mediaDir.isDirectory()) {
                //nothing to search
                return rv;
            }

            // runCommandLine uses no shell, so *.iso reaches find as a pattern instead of being
            // expanded, and -iname makes the match case-insensitive.
            ProcessResult findRes = runCommandLine("find /run/media/ -iname *.iso");
            if (findRes.exitCode == 0) {
                for (String path : findRes.output.trim().split("\n")) {
                    // Splitting "/run/media/u/x.iso" on the separator gives five parts, counting
                    // the empty one before the leading slash, while "/run/media/x.iso" gives four,
                    // so only files at least one directory below /run/media are kept.
                    if (!StringUtils.isEmpty(path) && path.split(File.separator).length >= 5) {
                        rv.add(path);
                    }
                }
            } else {
                logger.log(Level.SEVERE, "Could not determine ISO files");
            }

            return rv;
        } catch (Exception e) {
            // An exception rethrown by runProcess lands here, is logged without its stack trace,
            // and turns into an empty list.
            logger.log(Level.WARNING, "Could not enumerate ISO files");
            return new ArrayList<>();
        }
    }

    public static String toBracketedHost(String host) {
        String rv = host;
        InetAddress inetAddress = null;
        try {
            // getByName parses literal addresses and resolves host names, which may need a network
            // lookup. A name that does not resolve leaves inetAddress null, so the host comes back
            // unchanged.
            inetAddress = InetAddress.getByName(rv);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        if (inetAddress instanceof  Inet6Address) {
            // Only IPv6 results are bracketed, and the numeric form replaces the text given: "::1"
            // becomes "[0:0:0:0:0:0:0:1]", and a name that resolves to an IPv6 address becomes
            // that address in brackets. IPv4 results are returned as given.
            rv = "[" + inetAddress.getHostAddress() + "]";
        }

        return rv;
    }

    public static String toHexString(byte[] array) {
        String rv = "";
        for (int i = 0; i < array.length; i++) {
            // Masking with 0xFF turns the signed byte into 0 to 255, and values up to 0xF get a
            // leading zero, so each byte yields exactly two upper-case digits; {0x0A, (byte) 0xFF}
            // becomes "0AFF".
            int val = array[i] & 0xFF;
            if (val <= 0xF) {
                rv += "0";
            }
            rv += Integer.toHexString(val).toUpperCase();
        }
        return rv;
    }

    public static byte[] computeDigest(byte[] challenge,  byte[] ... values) throws NoSuchAlgorithmException {
        String challengeStr = null;
        try {
            // ISO-8859-1 maps every byte to one character, so the prefix can be tested without any
            // byte sequence being rejected as invalid.
            challengeStr = new String(challenge, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            //will never happen.
        }

        String alg;

        // The algorithm is chosen by a "{SHA256}" prefix, otherwise MD5. The prefix stays part of
        // the digested input, since the whole challenge array is passed to update.
        if (challengeStr.startsWith("{SHA256}")) {
            alg = "SHA-256";
        } else {
            alg = "MD5";
        }

        // getInstance throws NoSuchAlgorithmException when the runtime lacks the chosen algorithm,
        // which is why the method declares it.
        MessageDigest md = MessageDigest.getInstance(alg);
        md.update(challenge);
        // only the first value is digested
        byte[] value = values[0];
        md.update(value, 0, value.length);
        return md.digest();
    }

	/**
	 * Looks only at interfaces that the object's runtime class declares directly with type
	 * arguments; interfaces inherited through a superclass or another interface, and raw ones, are
	 * not found and give null. Example: for a class declared as implementing Handler<String>,
	 * passing Handler.class returns Handler<String>, whose getActualTypeArguments yields String.
	 */
	public static ParameterizedType findParameterizedInterface(Object object, Class<?> implClass) {
	    //look for a generic interface of the object's class with the given raw type.
	    Type[] interfaces = object.getClass().getGenericInterfaces();
	    for (Type type : interfaces) {
	        if (type instanceof ParameterizedType) {
	            ParameterizedType parType = (ParameterizedType) type;
	            if (parType.getRawType().equals(implClass)) {
	                return parType;
	            }
	        }
	    }
	    return null;
	}

    /**
     * Accepts one to four dot-separated decimal parts, where the last part fills all remaining
     * bytes. Returns a four-byte array, or null for empty, out-of-range or non-numeric input.
     */
    public static byte[] parseIpv4Address(String addrStr) {
        if (addrStr.length() == 0) {
            return null;
        }

        byte[] addr = new byte[4];

        // The limit of -1 keeps trailing empty parts, so "1.2.3.4." has five parts and is
        // rejected, and in "1..2" the empty middle part fails to parse.
        String[] parts = addrStr.split("\\.", -1);

        try {
            // The address fields are parsed according to the number of
            // dot-separated parts (a, a.b, a.b.c or a.b.c.d).
            // The values are cast to bytes after the shifts; the bits
            // contained will be the same after the cast as before.
            switch (parts.length) {
                case 1:
                    // One part holds all 32 bits: "3232235777", which is 0xC0A80101, becomes
                    // 192.168.1.1. A long is needed because values above 2147483647 do not fit in
                    // an int.
                    long fullVal = Long.parseLong(parts[0]);
                    if ((fullVal < 0) || (fullVal > 0xFFFFFFFFL)) {
                        return null;
                    }
                    addr[0] = (byte) ((fullVal >> 24) & 0xFF);
                    addr[1] = (byte) (((fullVal & 0xFFFFFF) >> 16) & 0xFF);
                    addr[2] = (byte) (((fullVal & 0xFFFF) >> 8) & 0xFF);
                    addr[3] = (byte) (fullVal & 0xFF);
                    break;
                case 2:
                    int v1 = Integer.parseInt(parts[0]);
                    if ((v1 < 0) || (v1 > 0xFF)) {
                        return null;
                    }
                    addr[0] = (byte)(v1 & 0xFF);
                    int v2 = Integer.parseInt(parts[1]);
                    if ((v2 < 0) || (v2 > 0xFFFFFF)) {
                        return null;
                    }
                    addr[1] = (byte) ((v2 >> 16) & 0xFF);
                    addr[2] = (byte) (((v2 & 0xFFFF) >> 8) & 0xFF);
                    addr[3] = (byte) (v2 & 0xFF);
                    break;
                case 3:
                    // Three parts a.b.c: c fills the last two bytes, so "172.16.258" becomes
                    // 172.16.1.2.
                    for (int i = 0; i < 2; i++) {
                        int val = Integer.parseInt(parts[i]);
                        if ((val < 0) || (val > 0xFF)) {
                            return null;
                        }
                        addr[i] = (byte)(val & 0xFF);
                    }
                    int val = Integer.parseInt(parts[2]);
                    if ((val < 0) || (val > 0xFFFF)) {
                        return null;
                    }
                    addr[2] = (byte) ((val >> 8) & 0xFF);
                    addr[3] = (byte) (val & 0xFF);
                    break;
                case 4:
                    // Four parts, each 0 to 255. val here is the variable declared in case 3,
                    // because all cases share one switch scope.
                    for (int i = 0; i < 4; i++) {
                        val = Integer.parseInt(parts[i]);
                        if ((val < 0) || (val > 0xFF)) {
                            return null;
                        }
                        addr[i] = (byte)(val & 0xFF);
                    }
                    break;
                default:
                    return null;
            }
        } catch (NumberFormatException nfe) {
            // parseInt and parseLong throw NumberFormatException for empty, non-decimal or
            // oversized parts, and all such input gives null.
            return null;
        }

        return addr;
    }

    /**
     * Returns sixteen bytes for an IPv6 literal, or only four bytes for an IPv4-mapped address of
     * the form ::ffff:a.b.c.d, so callers must check the length. A scope suffix after % is only
     * checked for being non-empty and is then dropped.
     */
    public static byte[] parseIpv6Address(String addrStr) {
        if (addrStr.length() < 2) {
            return null;
        }

        char[] arr = addrStr.toCharArray();
        byte[] addr = new byte[16];

        int endIndex = arr.length;

        int scopeIndex = addrStr.indexOf("%");
        if (scopeIndex == endIndex - 1) {
            // If '%' is last character, it is definitely invalid. If we
            // allow to ignore the scope ID, also specifying scope ID
            // without a valid value would be allowed
            return null;
        }
        // Parsing stops at the %, so "fe80::1%eth0" is parsed as "fe80::1".
        if (scopeIndex != -1) {
            endIndex = scopeIndex;
        }

        // zeroOffset is the byte offset where :: was seen, -1 while none; currentValueOffset is
        // the next byte to write; fragmentValue collects the hex digits of the current group; last
        // is the index just after the latest colon, used to cut out an embedded IPv4 part.
        int zeroOffset = -1;
        int currentValueOffset = 0;
        int fragmentValue = 0;
        boolean fragmentHasValue = false;
        int last = 0;

        // An IPv6 address can starts with a :: (zero) fragment. If we would
        // always prefix zeros, we couldn't detect bogus addresses starting
        // with ::1f5a:d4bc:23 as it would become ::0:1f5a:d4bc:23 - the
        // number of non-zero fragments is the same as there would be - thus
        // look ahead and if the first two characters are colons make the address
        // as if it would be regular.
        if (arr[0] == ':') {
            last = 1;
            if (arr[1] != ':') {
                // Invalid address - starts with :, but second character is
                // not ':'
                return null;
            }
        }

        for (int i = last; i < endIndex; i++) {
            // Character.digit accepts upper- and lower-case hex digits. Each digit shifts the
            // group left by four bits, and a group above 0xFFFF is rejected at once.
            int val = Character.digit(arr[i], 16);
            if (val != -1) {
                fragmentValue <<= 4;
                fragmentValue |= val;
                if (fragmentValue > 0xFFFF) {
                    return null;
                }
                fragmentHasValue = true;
            } else if (arr[i] == ':') {
                last = i + 1;
                // A colon right after another colon marks the :: gap, and only one gap is allowed
                // per address.
                if (!fragmentHasValue) {
                    if (zeroOffset != -1) {
                        // Invalid address - ::: is invalid character sequence
                        // for an address
                        return null;
                    }
                    zeroOffset = currentValueOffset;
                    continue;
                }

                if (i == endIndex-1) {
                    // valid address will not end with fragment separator
                    // without having a value (which would be caught by the
                    // previous case)
                    return null;
                }

                if (currentValueOffset + 2 > 16) {
                    // Address contains too much stuff
                    return null;
                }

                // Each group is stored big-endian, so "fe80" writes 0xFE and then 0x80.
                addr[currentValueOffset++] = (byte)(fragmentValue >> 8);
                addr[currentValueOffset++] = (byte)(fragmentValue);
                fragmentHasValue = false;
                fragmentValue = 0;
            } else if (arr[i] == '.') {
                // IPv6 with embedded IPv4
                if ((currentValueOffset + 4) > 16) {
                    // Address contains too much stuff
                    return null;
                }
                // The IPv4 part runs from just after the last colon to the end. Its first digits
                // were already read into fragmentValue as hex, and resetting fragmentHasValue
                // below drops them so they are not written a second time.
                String v4Addr = addrStr.substring(last, endIndex);
                int numDelimiters = 0;
                int idx = 0;
                while ((idx = v4Addr.indexOf('.', idx)) != -1) {
                    numDelimiters++;
                    idx += 1;
                }
                if (numDelimiters != 3) {
                    // Not an IPv4 address tacked to IPv6, that isn't the kind
                    // of address we were looking for.
                    return null;
                }
                // parseIpv4Address also accepts shorter forms, so exactly three dots are demanded
                // first; "::ffff:1.2.3" is rejected here.
                byte[] v4Form = parseIpv4Address(v4Addr);
                if (v4Form == null) {
                    return null;
                }
                for (byte b: v4Form) {
                    addr[currentValueOffset++] = b;
                }
                fragmentHasValue = false;

                // after an IPv4, we're done - the IPv4 part ends the address
                break;
            } else {
                return null;
            }
        }

        // Inside the loop only a colon writes a group, so a final group with no colon after it is
        // written here.
        if (fragmentHasValue) {
            if (currentValueOffset + 2 > 16) {
                // Address contains too much stuff
                return null;
            }
            addr[currentValueOffset++] = (byte)(fragmentValue >> 8);
            addr[currentValueOffset++] = (byte)(fragmentValue);
        }

        if (zeroOffset != -1) {
            // The bytes written after the gap move to the end of the array and their old places
            // are zeroed. Example: "fe80::1" writes fe 80 00 01 with zeroOffset 2; fillSize is 2,
            // so 00 01 move to bytes 14 and 15 and bytes 2 to 13 end up zero.
            int fillSize = currentValueOffset - zeroOffset;
            int insertPosition = 16;
            if (currentValueOffset == insertPosition) {
                // a :: with no room left for zeros is invalid
                return null;
            }

            for (int i = 1; i <= fillSize; i++) {
                addr[insertPosition - i] = addr[zeroOffset + fillSize - i];
                addr[zeroOffset + fillSize - i] = 0;
            }
            currentValueOffset = 16;
        }

        // Without a gap the groups must fill all sixteen bytes exactly, so "1:2:3" is rejected.
        if (currentValueOffset != 16) {
            return null;
        }

        byte[] addrIpv4Tacked = null;

        // an IPv4-mapped address (::ffff:a.b.c.d) is returned as IPv4
        byte[] ipv4arr = addr;
        if ((ipv4arr.length >= 16) &&
                (ipv4arr[0] == 0) &&
                (ipv4arr[1] == 0) &&
                (ipv4arr[2] == 0) &&
                (ipv4arr[3] == 0) &&
                (ipv4arr[4] == 0) &&
                (ipv4arr[5] == 0) &&
                (ipv4arr[6] == 0) &&
                (ipv4arr[7] == 0) &&
                (ipv4arr[8] == 0) &&
                (ipv4arr[9] == 0) &&
                (ipv4arr[10] == (byte)0xFF) &&
                (ipv4arr[11] == (byte)0xFF)) {
            addrIpv4Tacked = new byte[4];
            System.arraycopy(ipv4arr, 12, addrIpv4Tacked, 0, 4);
        }

        if (addrIpv4Tacked != null) {
            return addrIpv4Tacked;
        }
        return addr;
    }

    private static Locale parseLocaleTokens(String str) {
        // With returnDelims true the underscores come back as tokens, and counting them gives each
        // part its position. "en_US" yields language en and country US, "de__POSIX" yields de, an
        // empty country and variant POSIX, and parts after the third are dropped.
        StringTokenizer st = new StringTokenizer(str, "_", true);
        int tokenNum = 0;
        String firstToken = "";
        String secondToken = "";
        String thirdToken = "";

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals("_")) { //tokens are _-separated; skip
                tokenNum++;
                continue;
            }

            //this is not a token separator; this token should be used for
            //something.
            switch (tokenNum) {
                case 0: {
                    firstToken = token;
                    break;
                }
                case 1: {
                    secondToken = token;
                    break;
                }
                case 2: {
                    thirdToken = token;
                    break;
                }
                default: {
                    break;
                }
            }
        }

        // The Locale constructor lowercases the language and uppercases the country, so "EN_us"
        // gives the same locale as "en_US".
        return new Locale(firstToken, secondToken, thirdToken);
    }

    public static Locale parseLocale(String str) {
        // An empty string gives a locale whose three parts are all empty.
        return parseLocaleTokens(str);
    }

    /**
     * Normalizes a locale by parsing the language, country and variant
     * parts of its string form into a new locale.
     *
     * @param locale to normalize
     * @return normalized locale
     */
    public static Locale normalizeLocale(Locale locale) {
        // Only the first three underscore-separated parts of the string form are carried into the
        // new locale.
        return parseLocaleTokens(locale.toString());
    }

    public static int getEncodingBytesPerPixel(int encoding) {
        // Bits 12 to 15 of the encoding hold the count: 0x4123 masked with 0xF000 gives 0x4000,
        // and shifting right by 12 gives 4. The result always lies between 0 and 15.
        return (encoding & 0x0000F000) >> 12;
    }

    /**
     * Shared by all callers and created on first use by getScanCore, which locks the class while
     * reading or setting it.
     */
    private static ScanCore scanCore;

    public static synchronized ScanCore getScanCore() throws ScanException {
        // If instantiation throws, the field stays null, so the next call tries again instead of
        // keeping the failure.
        if(scanCore == null) {
            scanCore = instantiateScanCore("nn.pp.obmevex.scan.impl.ScanCoreImpl");
        }
        return scanCore;
    }

    /**
     * Gets an instance of the ScanCore by reflection.
     * @param scanCoreClassName
     *          the class name of the ScanCore to use, normally nn.pp.obmevex.scan.impl.ScanCoreImpl.
     * @return instance of ScanCore of scanCoreClass.
     */
    public static ScanCore instantiateScanCore(String scanCoreClassName) throws ScanException {
        // The class must be loadable by name, be a ScanCore subtype and have a public no-argument
        // constructor. Every failure reaches the caller as a ScanException wrapping the original;
        // for a constructor that throws, the wrapped InvocationTargetException holds the
        // constructor's own exception as its cause.
        try {
            Class<?> coreClass = Class.forName(scanCoreClassName);
            // asSubclass throws ClassCastException for a class that is not a ScanCore, which is
            // caught at the end and wrapped.
            Class<? extends ScanCore> coreImplClass = coreClass.asSubclass(ScanCore.class);
            Constructor<? extends ScanCore> constr;
            try {
                constr = coreImplClass.getConstructor();
            } catch (SecurityException ex) {
                throw new ScanException(ex);
            } catch (NoSuchMethodException ex) {
                throw new ScanException(ex);
            }

            ScanCore core;
            try {
                core = constr.newInstance();
            } catch (IllegalArgumentException ex) {
                throw new ScanException(ex);
            } catch (InstantiationException ex) {
                throw new ScanException(ex);
            } catch (IllegalAccessException ex) {
                throw new ScanException(ex);
            } catch (InvocationTargetException ex) {
                throw new ScanException(ex);
            }

            return core;
        } catch (ClassNotFoundException e) {
            throw new ScanException(e);
        } catch(ClassCastException e) {
            throw new ScanException(e);

        }
    }
	
    // error messages

	
    public static String getNotificationTitle(ErrorInfo errorInfo) {
        // disconnect codes get their own title, all others are titled by severity
        switch(errorInfo.getCode()) {
        case 302383106:
        case 302383107:
            return Localization.translate("Disconnected");
        }
        // Severity 1 gives "Debug", 2 "Information" and 3 "Warning"; any other value, including 0
        // or 4, gives "Error". getDialogIcon and showNotification split severities into the same
        // bands.
        switch(errorInfo.getSeverity()) {
        case 1:
            return Localization.translate("Debug");
        case 2:
            return Localization.translate("Information");
        case 3:
            return Localization.translate("Warning");
        default:
            return Localization.translate("Error");
        }
    }

    /**
     * Most codes map to one fixed translated text, with {0} filled from portName or, for the scan
     * codes, from ports joined with ", ", so ports must be non-null for those codes. Some codes
     * return null, and any code not listed gets a generic text. The two profile arguments are used
     * only by the message comparing the active and the preferred profile.
     */
    public static String getErrorMessageForCode(int code, String activeProfile, String preferredProfile, String portName, String[] ports) {
        switch (code) {
        // Neighbouring codes share one message by falling through from the case above.
        case -1879048191:
        case -1879048190:
            return MessageFormat.format(Localization.translate("Connecting Audio on Port {0} denied.\nContact your System Administrator."), portName);
        case -1878982655:
            return MessageFormat.format(Localization.translate("Connecting Audio on Port {0} failed. Please try the again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance."), portName);
        case -1878982654:
            return MessageFormat.format(Localization.translate("Connecting an audio device on port {0} requires a D2CIM-DVUSB CIM with the appropriate firmware revision, or may be otherwise un-supported on your target configuration.\nContact your system administrator."), portName);
        case -1878982653:
            return MessageFormat.format(Localization.translate("There is already an audio device capture stream interface connected on Port {0}.\nPlease disconnect the current audio device capture stream interface before mounting."), portName);
        case -1878982652:
            return MessageFormat.format(Localization.translate("Communication Error: Failed to connect audio device on Port {0}, no response from CIM."), portName);
        case -1878982651:
            return MessageFormat.format(Localization.translate("Audio connection on Port {0} denied.\nVM Share Mode is set to OFF.\nContact your system administrator."), portName);
        case -1878982650:
            return MessageFormat.format(Localization.translate("Invalid settings specified for audio device connected to Port {0}. Please try the connection again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance."), portName);
        case -1878982649:
            return Localization.translate("A VM connection is currently in use. An Audio connection cannot be made at this time. Please try again later.");
        case -1878917119:
            return MessageFormat.format(Localization.translate("There was a problem with audio device communication on Port {0}. Please try the connection again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance."), portName);
        case -1878917118:
            return MessageFormat.format(Localization.translate("Connecting Audio on Port {0} failed. Please try again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance."), portName);
        case -1845362684:
            return MessageFormat.format(Localization.translate("Device cancelled audio device connection on Port {0}."), portName);
        case -1610612735:
        case -1610612734:
            return MessageFormat.format(Localization.translate("Scan on Ports {0} denied. Contact your System Administrator"), String.join(", ", ports));
        case -1610481663:
            return Localization.translate("There was a problem with scan session communication. Please try the again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance");
        case -1610481662:
            return MessageFormat.format(Localization.translate("Scan on Ports {0} failed. Please try again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance"), String.join(", ", ports));
        case -1576927228:
            return MessageFormat.format(Localization.translate("Device cancelled port scan connection on Ports {0}"), String.join(", ", ports));
        case 10001:
            return "Invalid message from server. Please see logs (if enabled) for details";
        case 268435457:
            return Localization.translate("Permission denied to perform this operation.\nContact your system administrator.");
        case 268435458:
            return Localization.translate("Access denied. Your account is currently disabled.\nContact your system administrator.");
        case 268435459:
            return Localization.translate("Authentication failed.\nPlease check your user name and password; then try again.");
        case 268500993:
            return MessageFormat.format(Localization.translate("Maximum number of virtual media connections reached on Port {0}.\nPlease try again later."), portName);
        case 268500994:
            return MessageFormat.format(Localization.translate("Virtual Media mounting on Port {0} failed.\nUnable to connect to the File Server or incorrect File Server user name and password.\nContact your system administrator."), portName);
        case 268500995:
            return MessageFormat.format(Localization.translate("Virtual Media mounting on Port {0} failed.\nConnection denied by File Server.\nContact your system administrator."), portName);
        case 268500996:
            return MessageFormat.format(Localization.translate("Virtual Media mounting on Port {0} denied.\nVM Share Mode is set to OFF.\nContact your system administrator."), portName);
        case 268500997:
            return MessageFormat.format(Localization.translate("Virtual Media mounting on Port {0} failed.\nThere is an unexpected communication error.\nPlease try again later."), portName);
        case 268500998:
            return MessageFormat.format(Localization.translate("Virtual Media mounting on Port {0} failed.\nThe selected mass storage device is already in use."), portName);
        case 268500999:
            return MessageFormat.format(Localization.translate("Virtual Media mounting on Port {0} denied.\nContact your system administrator."), portName);
        case 268501000:
            return Localization.translate("A VM connection is currently in use. Please try again later.");
        case 268566529:
            return MessageFormat.format(Localization.translate("Port sharing on Port {0} is unavailable. Please try again later. If the problem persists contact your System Administrator."), portName);
        case 268566530:
            return MessageFormat.format(Localization.translate("Connection to Port {0} denied.\nContact your system administrator."), portName);
        case 268566531:
            return MessageFormat.format(Localization.translate("Maximum number of users are already connected to this port.\nPlease try again later."), portName);
        case 268566532:
            return MessageFormat.format(Localization.translate("Connecting to Port {0} failed. This may be due to switching failure or could not detect video.\nPlease try again later."), portName);
        case 268566533:
            return Localization.translate("Maximum number of KVM connections has been exceeded.\nPlease try again later.");
        case 268566534:
            return MessageFormat.format(Localization.translate("Connection to port {0} denied.\nVirtual Media connection is active and VM Share Mode is set to OFF.\nPlease try again later."), portName);
        case 268566538:
            return MessageFormat.format(Localization.translate("Communication Error: Failed to connect to target {0}.\nAdditional information may be available in the device audit log."), portName);
        case 268566540:
            return MessageFormat.format(Localization.translate("Connection to port {0} denied.\nAn Audio connection is active and VM Share Mode is set to OFF.\nPlease try again later."), portName);
        case 268566541:
            return MessageFormat.format(Localization.translate("Connection to port {0} denied.\nRemote Access is not allowed.\nPlease try again later."), portName);
        case 268632065:
        case 268632066:
        case 302055433:
        case 302055434:
        case 302055435:
        case 302055436:
        case 302514177:
        case 822214661:
            // These codes yield null. Each of them is in the list that showNotification skips, so
            // no dialog shows a null text for them, while other callers such as getErrorMessage
            // can still receive null.
            return null;
        case 268697601:
            return Localization.translate("There was a problem in the communication. Please try again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance.");
        case 268697602:
        case 268697603:
        case 268697604:
            return Localization.translate("There was a problem communicating with this device. Please update your client application.\nIf you receive this error repeatedly, contact Cydavik techincal support for assistance.");
        case 268828673:
            return Localization.translate("SSL connection enforced by the device, but unencrypted connection detected.\nPlease reconnect using SSL.");
        case 268894209:
            return Localization.translate("Cannot switch to a different USB profile.\nVirtual Media connections are currently active.\nPlease close all the Virtual Media connections and try again.");
        case 268894211:
            return Localization.translate("Cannot switch to the specified USB Profile. This profile is not applicable for the connected CIM.");
        case 268959746:
            return MessageFormat.format(Localization.translate("Power Control operation failed for Port {0}.\nPlease try again later.\nIf the problem persists contact your System Administrator."), portName);
        case 268959747:
            return MessageFormat.format(Localization.translate("Power Control on Port {0} denied.\nContact your system administrator."), portName);
        case 268959748:
            return MessageFormat.format(Localization.translate("There is already a Power Control operation in progress on Port {0}.\nPlease try again later."), portName);
        case 285343753:
            return Localization.translate("WARNING: Your CIM has older firmware. Some of the newer features may not work.\n\nPlease upgrade your CIM to a newer firmware to take advantage of new features. Please refer to user manual for more details on how to upgrade your CIM or contact your system administrator.");
        case 285671426:
            return MessageFormat.format(Localization.translate("The currently active profile, ({0}) is different than the designated preferred profile ({1}) for this target."), activeProfile, preferredProfile);
        // The same two codes also get the "Disconnected" title from getNotificationTitle.
        case 302383106:
        case 302383107:
            return MessageFormat.format(Localization.translate("Client has been disconnected from target {0}."), portName);
        case 805306369:
        case 805306370:
            return MessageFormat.format(Localization.translate("Virtual Media mounting on Port {0} denied.\nContact your system administrator."), portName);
        case 805306371:
            return Localization.translate("Permission to transfer files from target to the virtual drive denied.\nContact your system administrator.");
        case 805371905:
            return MessageFormat.format(Localization.translate("Virtual Media mounting on Port {0} failed. Please try the again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance."), portName);
        case 805371906:
            return MessageFormat.format(Localization.translate("Virtual Media mounting on Port {0} unavailable.\nContact your system administrator"), portName);
        case 805371907:
        case 805371908:
            return Localization.translate("There is already a Virtual Media connection established to the selected drive.\nPlease disconnect the current virtual media connection before re-establishing a new Virtual media connection.");
        case 805371909:
            return MessageFormat.format(Localization.translate("Virtual Media mounting on Port {0} denied.\nVM Share Mode is set to OFF.\nContact your system administrator."), portName);
        case 805371910:
            return Localization.translate("A VM connection is currently in use. Please try again later.");
        case 805371911:
            return MessageFormat.format(Localization.translate("Communication Error: Failed to connect Virtual Media to target {0}.\nAdditional information may be available in the device audit log."), portName);
        case 805371912:
            return MessageFormat.format(Localization.translate("Virtual Media mounting on Port {0} unavailable.\nVirtual Media is not supported for this blade chassis type or configuration.\nContact your system administrator."), portName);
        case 805371913:
            return Localization.translate("An Audio connection is currently in place. A VM connection cannot be made at this time. Please try again later.");
        case 805437441:
            return Localization.translate("There was a problem with Virtual Media communication. Please try the again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance.");
        case 805437442:
            return MessageFormat.format(Localization.translate("Virtual Media mounting on Port {0} failed. Please try again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance"), portName);
        case 1879048193:
        case 1879048194:
            return MessageFormat.format(Localization.translate("Card Reader mounting on Port {0} denied.  Contact your System Administrator."), portName);
        case 1879113729:
        case 1879179266:
            return MessageFormat.format(Localization.translate("Card reader mounting on Port {0} failed. Please try the again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance."), portName);
        case 1879113730:
            return MessageFormat.format(Localization.translate("Card reader mounting on Port {0} requires a D2CIM-DVUSB CIM with the appropriate firmware revision.\nContact your System Administrator."), portName);
        case 1879113731:
            return MessageFormat.format(Localization.translate("There is already a card reader mounted on Port {0}.\nPlease disconnect the current card reader before mounting a new card reader."), portName);
        case 1879113732:
            return MessageFormat.format(Localization.translate("Communication Error: Failed to connect Card Reader on Port {0}, no response from CIM."), portName);
        case 1879113733:
            return MessageFormat.format(Localization.translate("The Select Card Reader function requires exclusive access to the target server on Port {0}.\nPlease try again when the target is Idle, or see System Administrator about \"Private\" setting for PC-Share mode."), portName);
        case 1879113734:
            return Localization.translate("Communication Error: Failed to connect SmartCard Reader to target.\nAdditional information may be available in the device audit log.");
        case 1879113735:
            return MessageFormat.format(Localization.translate("SmartCard Reader mounting on Port {0} unavailable.\nSmartCard is not supported for this blade chassis type or configuration.\nContact your system administrator."), portName);
        case 1879179265:
            return MessageFormat.format(Localization.translate("There was a problem with Card Reader communication on Port {0}. Please try the again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance."), portName);
        case 1912733700:
            return MessageFormat.format(Localization.translate("Device cancelled Card Reader connection on Port {0}."), portName);
        default:
            return Localization.translate("Unknown error. Contact your system administrator.");
        }
    }

    public static String getErrorMessageForEvent(ErrorInfo errorInfo, String activeProfile, String preferredProfile, String portName, String[] ports) {
        return getErrorMessageForCode(errorInfo.getCode(), activeProfile, preferredProfile, portName, ports);
    }

    public static String getErrorMessageForSession(final KvmSessionWindow window, final ErrorInfo errorInfo) {
        // Profile names are optional: null settings or a missing profile leaves the name null,
        // which matters only for the profile comparison message. The port name always comes from
        // the window, so getPort must not return null.
        final Settings rcSettings = window.getObmeVex().getUsbProfiles();
        String activeProfile = null;
        String preferredProfile = null;
        if (rcSettings != null) {
            final UsbProfile activeUsbProfile = rcSettings.getActiveProfile();
            if (activeUsbProfile != null) {
                activeProfile = activeUsbProfile.getName();
            }
            final UsbProfile preferredUsbProfile = rcSettings.getPreferredProfile();
            if (preferredUsbProfile != null) {
                preferredProfile = preferredUsbProfile.getName();
            }
        }
        return getErrorMessageForEvent(
            errorInfo, activeProfile,preferredProfile,
            window.getPort().getName(), null);
    }

    public static String getErrorMessageForPort(ErrorInfo errorInfo, String portName) {
        // Shortcut for callers that know only a port; no profile names and no port list are passed
        // on.
        return getErrorMessageForEvent(errorInfo, null, null, portName, null);
    }

    public static int getDialogIcon(ErrorInfo errorInfo) {
        // Severities 1 and 2 share the information icon, 3 gets the warning icon, and every other
        // value gets the error icon.
        switch (errorInfo.getSeverity()) {
            case 1:
            case 2:
                return MessageDialog.DialogIcon.INFORMATION;
            case 3:
                return MessageDialog.DialogIcon.WARNING;
            default:
                return MessageDialog.DialogIcon.ERROR;
        }
    }

    public static void showNotification(final Shell shell, final KvmSessionWindow window, final ErrorInfo errorInfo) {
        // Every code for which getErrorMessageForCode returns null appears in this skip list, next
        // to codes that do map to a text, and none of them produces a log entry or a dialog.
        int code = errorInfo.getCode();
        // these codes produce no notification
        if (code != 302120971 && code != 302055433 && code != 302055434 && code != 302055435 && code != 302055436
                && code != 822214661 && code != 302514177 && code != 268632065 && code != 268632066 && code != -1845362681
                && code != -1845362682 && code != -1845362679 && code != -1845362680 && code != -1845362688) {
            String message = getErrorMessageForSession(window, errorInfo);
            String title = getNotificationTitle(errorInfo);
            int icon;
            Level level;
            // Severity picks both the icon, in the same bands as getDialogIcon, and the log level:
            // 1 and 2 log at INFO, 3 at WARNING, all others at SEVERE.
            switch (errorInfo.getSeverity()) {
                case 1:
                case 2:
                    icon = MessageDialog.DialogIcon.INFORMATION;
                    level = Level.INFO;
                    break;
                case 3:
                    icon = MessageDialog.DialogIcon.WARNING;
                    level = Level.WARNING;
                    break;
                default:
                    icon = MessageDialog.DialogIcon.ERROR;
                    level = Level.SEVERE;
                    break;
            }
            // Logging comes first, so the entry is written even if showing the dialog throws.
            window.getLogger().log(level, "Notification: " + message);
            MessageDialog.show(shell, title, message, icon);
        }
    }

    public static boolean isIgnorableErrorCode(int code) {
        // Returns false for a fixed set of codes and true for every other code, unknown ones
        // included. The false set holds the codes whose messages report denied permission, a
        // disabled account and failed authentication, and isRetryableError relies on this to stop
        // reconnecting when a ConsoleException carries one of them.
        switch (code) {
        case 268435458:
        case 268435459:
        case 268435457:
        case 268566530:
        case 268697602:
        case -1610612735:
        case -1610612734:
        case -1576927228:
        case 268566529:
        case 268566534:
        case 268566540:
        case 268566541:
        case 302383107:
            return false;

        default:
            return true;
        }
    }

    public static boolean isIgnorableError(ErrorInfo errorInfo) {
        // The code check itself is left to isIgnorableErrorCode.
        if (errorInfo != null) {
            return isIgnorableErrorCode(errorInfo.getCode());
        } else {
            // invalid error event, ignore
            return true;
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so it checks nothing and the throwable is thrown as
        // it is, checked or not. At the call site T is inferred as RuntimeException, so no throws
        // clause is needed, and the RuntimeException return type lets callers write throw
        // sneakyThrow(e) to end the path for the compiler.
        throw (T) thrown;
    }

}
