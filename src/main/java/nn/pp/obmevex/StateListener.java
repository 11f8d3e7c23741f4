package nn.pp.obmevex;

import java.util.EventListener;
import java.util.List;
import java.util.Locale;

import nn.pp.obmevex.DeviceController.Region;

/**
 * Keyboard settings of a session (SettingsDispatcher). Masks: 1 commands, 2 locale, 4 fallback
 * locale, 8 regions, 16 panel.
 */
public interface StateListener extends EventListener {
    default void setCommands(List<Command> commands) {
    }

    default void setLocale(Locale locale) {
    }

    default void setFallbackLocale(Locale locale) {
    }

    default void setRegions(List<Region> regions) {
    }

    default void setPanelShown(boolean shown) {
    }
}
