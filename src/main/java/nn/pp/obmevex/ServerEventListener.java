package nn.pp.obmevex;

import java.awt.Dimension;
import java.util.EventListener;
import java.util.List;

import nn.pp.obmevex.DeviceController.Cursor2;
import nn.pp.obmevex.DeviceController.Desktop;
import nn.pp.obmevex.DeviceController.Encoding;
import nn.pp.obmevex.DeviceController.Option;

/**
 * Screen and video events of a session (ScreenDispatcher). Registration masks: 1 input enabled,
 * 2 read-only and the offered lists, 4 current video choices, 8 session flags and video settings,
 * 16 resolution, 32 named flags, 128 renderer label and rate, 256 filters.
 */
public interface ServerEventListener extends EventListener {
    default void setScreenEnabled(boolean enabled) {
    }

    default void setScreenVisible(boolean readOnly) {
    }

    default void setOptions(List<Option> options) {
    }

    default void setDesktops(List<Desktop> desktops) {
    }

    default void setEncodings(List<Encoding> encodings) {
    }

    default void setCursors(List<Cursor2> cursors) {
    }

    default void setScreenFlagD(boolean compressionSettings) {
    }

    default void setScreenFlagE(boolean qualitySettings) {
    }

    default void setScreenFlagF(boolean autoBandwidth) {
    }

    default void setDesktop(Desktop desktop) {
    }

    default void setEncoding(Encoding encoding) {
    }

    default void setCursor(Cursor2 cursor) {
    }

    default void selectCursor(Cursor2 cursor) {
    }

    default void setScreenFlagH(boolean clipboard) {
    }

    default void setScreenFlagI(boolean bell) {
    }

    default void setScreenFlagJ(boolean fileTransfer) {
    }

    default void setScreenFlagL(boolean shared) {
    }

    default void setConsoleOptions(Session session) {
    }

    default void setDimension(Dimension size) {
    }

    default void setNamedFlag(String name, boolean flag) {
    }

    default void setText(String label) {
    }

    default void setKeyId(int rate) {
    }

    default void setEntries(boolean enabled, List<FilterConfig.Filter> filters) {
    }
}
