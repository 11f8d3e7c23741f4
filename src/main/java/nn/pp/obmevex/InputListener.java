package nn.pp.obmevex;

import java.util.EventListener;
import java.util.List;

/**
 * Service events of a session (ServiceDispatcher). Registration masks: 1 initialised and user
 * report, 2 pointer buttons, 4 connected users, 8 refresh, 64 session name, 128 device name, 256
 * traffic and frame rate, 4096 cropped, 8192 source, 16384 named options, 32768 tracking.
 */
public interface InputListener extends EventListener {
    default void onError(Exception e) {
    }

    default void onUpdate() {
    }

    default String buildReport(List<Device2> users) {
        return null;
    }

    default void setInitialized(boolean initialized) {
    }

    default void setKeyCode(int pointerButtons) {
    }

    default void setDatabaseOption(int connectedUsers) {
    }

    default void setMinimize(boolean refreshRequested) {
    }

    default void setStopNotificationName(String name) {
    }

    default void setLanguage(String deviceName) {
    }

    default void setOptionGroup(int bytesIn) {
    }

    default void setInstance(int bytesOut) {
    }

    default void setInstanceId(int decodedFps) {
    }

    default void setActive(boolean cropped) {
    }

    default void setSource(String source) {
    }

    default void setOption(String key, boolean value) {
    }

    default void setActiveInstance(boolean tracking) {
    }
}
