package com.cydavik.kxusgui.viewer;

import com.cydavik.kxusgui.app.layout.UiUtils;
import nn.pp.obmevex.api.ViewerSource;
import remote.obmevex.impl.DefaultRendererSelector;
import nn.pp.obmevex.DeviceController;
import nn.pp.text.Platform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public final class AwtHostComposite extends Composite {

    /**
     * Configures rendering-related options before initialization of any relevant system resources.
     */
    static {
        // Disable AWT background erasing to reduce flicker
        try {
            // Must be set before AWT initializes, which is why it sits in the static block ahead
            // of any embedded frame.
            System.setProperty("sun.awt.noerasebackground", "true");
        } catch (NoSuchMethodError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * AWT frame embedded in this composite.
     */
    private final Frame frame;

    /**
     * Handlers notified of mouse activity on the embedded component.
     */
    private List<EventHandler> listeners = new ArrayList<>();

    /**
     * Last mouse position reported by the embedded component.
     */
    private Point lastPointer = new Point(-1, -1);

    /**
     * Swing component that is currently displaying this viewer page.
     */
    private JComponent component;
	private final DeviceController session;

    public static class EventHandler {

        /**
         * Creates and starts a default session.
         */
        public static DeviceController createSession(Logger logger) {
            DefaultRendererSelector session = new DefaultRendererSelector(logger, true);
            session.start();
            return session;
        }

        /**
         * Callback function that is executed whenever the user moves the pointer
         * @param x X coordinate within the embedded component
         * @param y Y coordinate within the embedded component
         */
        public void onPointerMove(int x, int y) {}

        /**
         * Callback function that is executed when the user clicks a button once
         * @param button Number of the clicked button
         */
        public void onClick(int button) {}

        /**
         * Callback function that is executed when the user double-clicks the first button
         */
        public void onDoubleClick() {}

    }

    /**
     * Captures user inputs on the active viewer.
     * @param parent Container object
     * @param session Session providing the viewer component
     */
    public AwtHostComposite(Composite parent, DeviceController session) {
        // SWT.EMBEDDED is what SWT_AWT.new_Frame needs. NO_BACKGROUND keeps SWT from painting over
        // the AWT content.
        super(parent, SWT.EMBEDDED | SWT.NO_BACKGROUND);
        setLayout(new FillLayout());

        frame = SWT_AWT.new_Frame(this);
        frame.setBackground(Color.BLACK);

        this.session = session;
        // While the viewer is not ready, a black panel is shown. It stays until initComponent is
        // called to embed the real viewer.
        if(session instanceof ViewerSource) {
            if( !((ViewerSource)session).isViewerReady()) {
                // Show a black placeholder until the viewer is ready
                JPanel panel = new JPanel();
                panel.setBackground(Color.BLACK);

                embedComponent(panel);
            }
            else {
                initComponent();
            }
        }
        else {
            initComponent();
        }

        // Disable keyboard traversal out of this composite
        addTraverseListener(event -> event.doit = false);
    }

    public final void initComponent() {
        // Replaces any placeholder panel in the frame.
        component = session.getViewer();

        component.setBackground(Color.BLACK);
        embedComponent(component);
        layout();

        // Forward mouse activity of the component to the registered handlers on the SWT thread
        final MouseMotionListener mouseMoveListener = UiUtils.mouseMotionListener(event -> {
            // Update coordinates on the receiver thread
            synchronized (lastPointer) {
                // The pointer is written on the AWT thread and read on the SWT thread, so both
                // sides lock on lastPointer.
                lastPointer.x = event.getX();
                lastPointer.y = event.getY();
            }

            // Dispatch pointer position
            getDisplay().asyncExec(() -> {
                // Reads the latest position rather than one captured earlier. Several runnables
                // queued before the UI thread catches up all report the most recent point.
                int x, y;
                synchronized (lastPointer) {
                    x = lastPointer.x;
                    y = lastPointer.y;
                }
                for (EventHandler listener : listeners) {
                    listener.onPointerMove(x, y);
                }
            });
        });
        final MouseListener mouseClickListener = UiUtils.mouseClickListener(event -> {
            // Capture button state on the receiver thread
            final boolean isDoubleClick = event.getClickCount() > 1;
            final int button = event.getButton();

            // Dispatch button activity
            getDisplay().asyncExec(() -> {
                for (EventHandler listener : listeners) {
                    // Single clicks go to onClick for any button. A double or triple click
                    // reaches onDoubleClick only for button 1, and other buttons' multi-clicks are
                    // dropped.
                    if (!isDoubleClick) {
                        listener.onClick(button);
                    } else if (button == MouseEvent.BUTTON1) {
                        listener.onDoubleClick();
                    }
                }
            });
        });
        this.component.addMouseMotionListener(mouseMoveListener);
        this.component.addMouseListener(mouseClickListener);
        // Removes the AWT listeners when the composite is disposed, so the component stops
        // dispatching into a disposed composite.
        this.addDisposeListener(event -> {
            this.component.removeMouseMotionListener(mouseMoveListener);
            this.component.removeMouseListener(mouseClickListener);
        });
    }

    /**
     * Replaces the content of the embedded frame with the given Swing component.
     * @param jc New component to show on the page
     */
    private void embedComponent(final JComponent jc) {
        // Blocks the caller until the Swing thread has swapped the frame contents. Errors are
        // printed and not rethrown.
        try {
            // Add component to frame
            SwingUtilities.invokeAndWait(() -> {
                JApplet applet = new JApplet();
                frame.removeAll();
                frame.add(applet);
                // A Swing component can have only one parent, so it is detached from any earlier
                // host first.
                if (jc.getParent() != null)
                    jc.getParent().remove(jc);
                applet.getRootPane().setLayout(new BorderLayout());
                applet.getRootPane().add(jc, BorderLayout.CENTER);
            });
        } catch (HeadlessException | InvocationTargetException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final Point computeSize(int wHint, int hHint, boolean changed) {
        // Converts the preferred size from device pixels to SWT units. For example, the 1024x768
        // default at zoom 2 becomes 512x384.
        java.awt.Dimension size = component != null ? component.getPreferredSize(): new Dimension(1024, 768);
        double deviceZoom = UiUtils.getDeviceZoom();
        return new Point((int) (size.width / deviceZoom), (int) (size.height / deviceZoom));
    }

    /**
     * Explicitly attempts to focus the contained Swing component.
     */
    public final void focusComponent() {
        if (component == null)
            return;
        try {
            // Windows requests focus on the calling thread. Other platforms defer the request to
            // the Swing thread.
            if (Platform.isWindows()) {
                component.requestFocus();
            } else {
                SwingUtilities.invokeLater(() -> component.requestFocus());
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Explicitly attempts to repaint the contained Swing frame.
     */
    public final void repaintFrame() {
        try {
            // Waits for the AWT repaint to finish, then flushes pending SWT paints.
            SwingUtilities.invokeAndWait(() -> frame.repaint());

            update();
        } catch (Exception e) {
            // ignored
        }
    }

    public final void resizeComponent(final java.awt.Dimension newSize) {
        if (component == null)
            return;
        try {
            SwingUtilities.invokeAndWait(() -> {
                double deviceZoom = UiUtils.getDeviceZoom();
                // The inverse of computeSize. For example, 512x384 at zoom 2 becomes 1024x768
                // device pixels.
                component.setSize(new Dimension((int) (newSize.width * deviceZoom), (int) (newSize.height * deviceZoom)));
                frame.setSize(component.getPreferredSize());
                component.repaint();
            });
            update();
        } catch (Exception e) {
            // ignored
        }
    }

    public final void addListener(EventHandler listener) {
        // Handlers are always invoked on the SWT UI thread through asyncExec.
        listeners.add(listener);
    }

    public final void applyState(final boolean inputEnabled, final java.awt.Dimension size) {
        try {
            // inputEnabled is passed for both input flags. The call runs on the Swing thread.
            SwingUtilities.invokeAndWait(() -> session.configureInput(inputEnabled, inputEnabled, size));
        } catch (InvocationTargetException | UnsupportedOperationException | InterruptedException e) {
            e.printStackTrace();
        }
    }

}
