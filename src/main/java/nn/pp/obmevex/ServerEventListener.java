/*
 * Declares the callbacks through which a session pushes screen and video state to its views: input
 * and read-only flags, the offered options, desktops, encodings and subsamplings, the current
 * choices among them, session flags, the analog video settings, the resolution, named flags, the
 * renderer label and frame rate, and the filters. Every method has an empty default body, so an
 * implementation overrides only the callbacks in the masks it registered with and silently ignores
 * the rest.
 */
package nn.pp.obmevex;

import java.awt.Dimension;
import java.util.EventListener;
import java.util.List;

import nn.pp.obmevex.DeviceController.Subsampling;
import nn.pp.obmevex.DeviceController.Desktop;
import nn.pp.obmevex.DeviceController.Encoding;
import nn.pp.obmevex.DeviceController.Option;

/**
 * Screen and video events of a session (ScreenDispatcher). Registration masks: 1 input enabled,
 * 2 read-only and the offered lists, 4 current video choices, 8 session flags and video settings,
 * 16 resolution, 32 named flags, 128 renderer label and rate, 256 filters.
 */
public interface ServerEventListener extends EventListener {
    default void setInputEnabled(boolean enabled) {
    }

    default void setReadOnly(boolean readOnly) {
    }

    default void setOptions(List<Option> options) {
    }

    default void setDesktops(List<Desktop> desktops) {
    }

    default void setEncodings(List<Encoding> encodings) {
    }

    default void setSubsamplings(List<Subsampling> cursors) {
    }

    default void setCompressionSettings(boolean compressionSettings) {
    }

    default void setQualitySettings(boolean qualitySettings) {
    }

    default void setAutoBandwidth(boolean autoBandwidth) {
    }

    default void setDesktop(Desktop desktop) {
    }

    default void setEncoding(Encoding encoding) {
    }

    default void setSubsamplingMode(Subsampling cursor) {
    }

    default void selectSubsampling(Subsampling cursor) {
    }

    default void setClipboardEnabled(boolean clipboard) {
    }

    default void setBellEnabled(boolean bell) {
    }

    default void setFileTransferEnabled(boolean fileTransfer) {
    }

    default void setSharedSession(boolean shared) {
    }

    /**
     * The Session passed here has mutable sliders and toggles, so a listener that edits values
     * before sending them should work on a copy made with the Session copy constructor, which
     * clones those parts.
     */
    default void setConsoleOptions(Session session) {
    }

    default void setDimension(Dimension size) {
    }

    default void setNamedFlag(String name, boolean flag) {
    }

    default void setRendererLabel(String label) {
    }

    default void setRenderedFrameRate(int rate) {
    }

    default void setFilters(boolean enabled, List<FilterConfig.Filter> filters) {
    }
}
