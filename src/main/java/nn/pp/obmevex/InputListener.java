package nn.pp.obmevex;

import java.util.EventListener;
import java.util.List;

/**
 * Service events of a session (ServiceDispatcher). Registration masks: 1 initialised and user
 * report, 2 USB session id, 4 connected users, 8 refresh, 64 session name, 128 device name, 256
 * traffic and frame rate, 4096 cropped, 8192 source, 16384 named options, 32768 tracking.
 */
public interface InputListener extends EventListener {
    default void onError(Exception e) {
    }

    default void onUpdate() {
    }

    default String setUsers(List<DeviceImpl> users) {
        return null;
    }

    default void setInitialized(boolean initialized) {
    }

    default void setUsbSessionId(int usbSessionId) {
    }

    default void setConnectedUsers(int connectedUsers) {
    }

    default void setRefreshRequested(boolean refreshRequested) {
    }

    default void setSessionName(String name) {
    }

    default void setDeviceName(String deviceName) {
    }

    default void setBytesIn(int bytesIn) {
    }

    default void setBytesOut(int bytesOut) {
    }

    default void setDecodedFps(int decodedFps) {
    }

    default void setCropped(boolean cropped) {
    }

    default void setSource(String source) {
    }

    default void setOption(String key, boolean value) {
    }

    default void setTracking(boolean tracking) {
    }
}
