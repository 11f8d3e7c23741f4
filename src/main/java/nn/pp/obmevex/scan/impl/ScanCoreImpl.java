/*
 * Captures one port's screen headlessly: the session draws into a FrameWatch wrapped around a
 * MemoryDisplay, and its errors are routed into that same watch. The calling thread connects, then
 * blocks in awaitFrame until the first draw arrives and drawing goes quiet, and then reads the
 * image from the controller. The watch's fields are the only shared state. They are written under
 * its monitor by the threads that draw or report errors, and read by the waiting caller.
 * Disconnect and dispose always run, whether the capture succeeds or fails.
 */
package nn.pp.obmevex.scan.impl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import nn.pp.obmevex.ConsoleException;
import nn.pp.obmevex.DeviceController;
import nn.pp.obmevex.DeviceController.Alignment;
import nn.pp.obmevex.DeviceStateListenerAdapter;
import nn.pp.obmevex.model.Callback;
import nn.pp.obmevex.scan.ScanCore;
import nn.pp.obmevex.scan.ScanException;
import nn.pp.text.ErrorInfo;
import nn.pp.text.Localization;
import remote.obmevex.impl.ExternalRendererHolder;
import remote.obmevex.impl.MemoryDisplay;
import remote.obmevex.impl.RenderView;
import remote.obmevex.impl.ScreenshotProvider;

/**
 * Takes the screen of a port through an off-screen session: connect, wait for the first frame
 * update to be drawn, copy the screen, disconnect.
 */
public final class ScanCoreImpl implements ScanCore {

    /**
     * Once the first part of the screen is drawn, the frame counts as complete when nothing more
     * is drawn for this long.
     */
    private static final long QUIET_MILLIS = 300;

    /**
     * At most this long is spent waiting for the rest of the frame after its first part.
     */
    private static final long SETTLE_MILLIS = 3000;

    /**
     * A public no-argument constructor, so that the implementation can be instantiated by name.
     */
    public ScanCoreImpl() {
    }

    @Override
    public final BufferedImage capture(Logger logger, String host, int port, boolean ssl, String targetPortId,
            String user, String password, int timeoutMillis) throws ScanException {
        // Without a password the user field carries a session id, so when both are missing the
        // scan fails before anything is created or connected.
        final boolean withPassword = password != null && !password.isEmpty();
        if (!withPassword && (user == null || user.isEmpty())) {
            throw new ScanException(Localization.translate("No authentication information available"));
        }

        // Wrapping the memory display lets draws be observed without changing what is stored.
        final FrameWatch view = new FrameWatch(new MemoryDisplay());
        // The renderer is also the controller, as in the headless launcher.
        final ExternalRendererHolder renderer = new ExternalRendererHolder(logger, view);
        final DeviceController controller = renderer;
        renderer.start();

        // Errors are parked in the watch instead of being thrown here, so that awaitFrame wakes up
        // and throws them on the caller's thread.
        controller.addListener(new DeviceStateListenerAdapter() {
            @Override
            public void onError(Exception e) {
                view.fail(new ScanException(e));
            }

            @Override
            public void onEvent(ErrorInfo event) {
                // Only events whose isError is true fail the scan: kind 1, or a code whose top two
                // bits are both set. Information and warning events are ignored.
                if (event.isError()) {
                    view.fail(new ScanException(event.getCode(), event.getMessage()));
                }
            }
        });

        try {
            logger.log(Level.FINE, "Scanning port " + targetPortId + " of " + host + ":" + port);
            // A password logs in with user name and password, otherwise the user is a session id.
            if (withPassword) {
                controller.connectWithCredentials(host, port, ssl, targetPortId, user, password);
            } else {
                controller.connectWithSessionId(host, port, ssl, targetPortId, user);
            }
            // The int timeout widens to long and bounds both waiting phases together, not each of
            // them.
            view.awaitFrame(timeoutMillis);
            // Reached only after awaitFrame returns normally, meaning at least one draw happened
            // and no failure was recorded.
            return controller.getImage();
        } catch (IOException | ConsoleException e) {
            throw new ScanException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the interrupted wait cleared, so the caller can
            // still see it.
            Thread.currentThread().interrupt();
            throw new ScanException(e);
        } finally {
            // Runs on success and on every failure, including the ScanException from awaitFrame
            // and unchecked exceptions.
            controller.disconnect();
            controller.dispose();
        }
    }

    /**
     * Passes everything to the memory display and notes when the session draws into it, so that
     * the caller can wait for the first complete frame.
     */
    private static final class FrameWatch implements RenderView {

        private final RenderView target;

        /** Time of the first and of the latest draw, 0 before the first. */
        private long firstDraw;
        private long lastDraw;

        /** The first failure reported by the session, if any. */
        private ScanException failure;

        FrameWatch(RenderView target) {
            this.target = target;
        }

        /**
         * Keeps the first failure only, since later ones are usually consequences of it. notifyAll
         * wakes the waiter even when the failure is a repeat.
         */
        final synchronized void fail(ScanException e) {
            if (failure == null) {
                failure = e;
            }
            notifyAll();
        }

        /**
         * Waits for the first draw, then until drawing goes quiet.
         */
        final synchronized void awaitFrame(long timeoutMillis) throws ScanException, InterruptedException {
            // A single deadline is shared by the wait for the first draw and by the settling
            // phase.
            final long deadline = System.currentTimeMillis() + timeoutMillis;
            // The loop rechecks the condition and recomputes the remaining time after each wake,
            // which covers spurious wakeups and notifications from unrelated draws.
            while (failure == null && firstDraw == 0) {
                final long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new ScanException(Localization.translate("No screen was received from the port in time."));
                }
                wait(left);
            }
            // Example: with a timeout of 10000 starting at t=0 and a first draw at t=1000,
            // settleEnd = min(10000, 1000+3000) = 4000. When awaitFrame is reached through a
            // failure, this value is computed but the next loop is skipped.
            final long settleEnd = Math.min(deadline, firstDraw + SETTLE_MILLIS);
            while (failure == null) {
                // The wait lasts until 300 ms after the latest draw, capped at settleEnd. With
                // draws at 1000 and 1200 and nothing after, it ends at 1500. Continuous drawing is
                // cut off at 4000.
                final long left = Math.min(lastDraw + QUIET_MILLIS, settleEnd) - System.currentTimeMillis();
                // Quiet or settleEnd reached: the frame counts as complete and the method returns
                // without throwing.
                if (left <= 0) {
                    break;
                }
                wait(left);
            }
            // Checked last, so a failure reported during settling wins over a frame that looks
            // complete.
            if (failure != null) {
                throw failure;
            }
        }

        @Override
        public final void drawRegion(Image image, int x, int y, int width, int height) {
            // Forwarded before the timestamp is set, outside the lock, so the pixels are already
            // in the memory display when the waiter wakes.
            target.drawRegion(image, x, y, width, height);
            synchronized (this) {
                lastDraw = System.currentTimeMillis();
                // 0 marks "no draw yet". The first draw sets both times, which ends awaitFrame's
                // first loop.
                if (firstDraw == 0) {
                    firstDraw = lastDraw;
                }
                notifyAll();
            }
        }

        /**
         * This and every later method forward unchanged to the memory display; drawRegion is the
         * only observed call.
         */
        @Override
        public final void configureInput(boolean localInput, boolean allowed, Dimension maxSize) {
            target.configureInput(localInput, allowed, maxSize);
        }

        @Override
        public final void setMaxSize(Dimension size) {
            target.setMaxSize(size);
        }

        @Override
        public final void setLocked(boolean locked) {
            target.setLocked(locked);
        }

        @Override
        public final void setShown(boolean shown) {
            target.setShown(shown);
        }

        @Override
        public final void setBackground(Color color) {
            target.setBackground(color);
        }

        @Override
        public final void setForeground(Color color) {
            target.setForeground(color);
        }

        @Override
        public final void setOpacityLevel(int level) {
            target.setOpacityLevel(level);
        }

        @Override
        public final void setTextFont(Font font) {
            target.setTextFont(font);
        }

        @Override
        public final void setText(String text) {
            target.setText(text);
        }

        @Override
        public final String getRendererName() {
            return target.getRendererName();
        }

        @Override
        public final void setTextAlignment(Alignment align) {
            target.setTextAlignment(align);
        }

        @Override
        public final void setTextPadding(int padding) {
            target.setTextPadding(padding);
        }

        @Override
        public final int getFrameRate() {
            return target.getFrameRate();
        }

        @Override
        public final void loadSetting(String id, String value) {
            target.loadSetting(id, value);
        }

        @Override
        public final ReadWriteLock getLock() {
            return target.getLock();
        }

        @Override
        public final JComponent getComponent() {
            return target.getComponent();
        }

        @Override
        public final void setScreenshotProvider(ScreenshotProvider provider) {
            target.setScreenshotProvider(provider);
        }

        @Override
        public final BufferedImage getImage() {
            return target.getImage();
        }

        @Override
        public final void hide() {
            target.hide();
        }

        @Override
        public final void showMessage(String msg, int timeout, boolean buffering) {
            target.showMessage(msg, timeout, buffering);
        }

        @Override
        public final void setSize(Dimension size) {
            target.setSize(size);
        }

        @Override
        public final void dispose() {
            target.dispose();
        }

        @Override
        public final void setSuspended(boolean suspended) {
            target.setSuspended(suspended);
        }

        @Override
        public final void setCallback(Callback callback) {
            target.setCallback(callback);
        }
    }
}
