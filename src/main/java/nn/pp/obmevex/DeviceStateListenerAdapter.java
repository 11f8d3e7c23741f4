/*
 * Bridges the session's listener interfaces to a set of overridable hooks. Each final setter
 * callback only forwards its value to the matching on...Changed method, so a subclass overrides
 * just the hooks it needs and cannot replace the setters themselves. The static factory builds a
 * separate connection listener that reacts only to new USB profiles.
 */
package nn.pp.obmevex;

import java.awt.Dimension;
import java.util.function.Consumer;

import nn.pp.obmevex.DeviceController.Subsampling;
import nn.pp.text.ErrorInfo;

/**
 * Receives every event of a session and hands the ones the GUI follows to hooks with plain
 * names; every hook does nothing until overridden.
 */
public abstract class DeviceStateListenerAdapter implements ServerEventListener, InputListener, ConnectionListener,
        ConsoleEventListener, nn.pp.text.Listener2 {

    /**
     * A connection listener that hands each new set of USB profiles to the consumer.
     */
    public static ConnectionListener onProfilesChanged(final Consumer<Settings> consumer) {
        // Only setUsbProfiles is overridden, so the other ConnectionListener callbacks keep their
        // empty defaults; the consumer gets whatever profiles object arrives, null included.
        return new ConnectionListener() {
            @Override
            public void setUsbProfiles(Settings profiles) {
                consumer.accept(profiles);
            }
        };
    }

    public void onDeviceNameChanged(String name) {
    }

    public void onBytesInChanged(int bytes) {
    }

    public void onBytesOutChanged(int bytes) {
    }

    public void onDecodedFpsChanged(int fps) {
    }

    public void onResolutionChanged(Dimension resolution) {
    }

    public void onVideoModeChanged(Session session) {
    }

    public void onSessionChanged(Session session) {
    }

    public void sessionUpdated(Session session) {
    }

    public void onRenderedLabelChanged(String label) {
    }

    public void onRenderedFpsChanged(int fps) {
    }

    public void onConnectedUsersChanged(int users) {
    }

    public void onSubsamplingChanged(Subsampling subsampling) {
    }

    /**
     * onEvent and onMessage come from the text listener and are left overridable, not forwarded to
     * a hook.
     */
    @Override
    public void onEvent(ErrorInfo errorInfo) {
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public final void setDeviceName(String deviceName) {
        onDeviceNameChanged(deviceName);
    }

    @Override
    public final void setBytesIn(int bytesIn) {
        onBytesInChanged(bytesIn);
    }

    @Override
    public final void setBytesOut(int bytesOut) {
        onBytesOutChanged(bytesOut);
    }

    @Override
    public final void setDecodedFps(int decodedFps) {
        onDecodedFpsChanged(decodedFps);
    }

    @Override
    public final void setConnectedUsers(int connectedUsers) {
        onConnectedUsersChanged(connectedUsers);
    }

    @Override
    public final void setDimension(Dimension size) {
        onResolutionChanged(size);
    }

    /**
     * One Session update fires three hooks in this order: onVideoModeChanged, onSessionChanged,
     * then sessionUpdated. A subclass that overrides more than one sees the same object each time.
     */
    @Override
    public final void setConsoleOptions(Session session) {
        onVideoModeChanged(session);
        onSessionChanged(session);
        sessionUpdated(session);
    }

    @Override
    public final void setRendererLabel(String label) {
        onRenderedLabelChanged(label);
    }

    @Override
    public final void setRenderedFrameRate(int rate) {
        onRenderedFpsChanged(rate);
    }

    @Override
    public final void setSubsamplingMode(Subsampling cursor) {
        onSubsamplingChanged(cursor);
    }
}
