/*
 * Wraps the smart card reader dialog for a session window so that a reader can be chosen by name
 * without user interaction; reader changes reported by the dialog are ignored.
 */
package com.cydavik.kxusgui.app.layout;

import com.cydavik.kxusgui.util.StringUtils;
import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.connectiondialog.SmartCardReaderDialog;

import java.util.logging.Level;

/**
 * SmartCard reader selection for a session window; selects a preferred
 * reader by name.
 */
public final class SmartCardReaderSelector extends SmartCardReaderDialog {
    public SmartCardReaderSelector(KvmSessionWindow aParentWindow) {
        super(aParentWindow, aParentWindow.getShell());
        display = aParentWindow.getShell().getDisplay();
    }

    /**
     * Exact, case-sensitive match; the first matching device is selected and the search stops.
     * Without a manager or with an empty name it returns silently, and with no match it only logs
     * a warning.
     */
    public final void selectPreferredReader(String readerSelected) {
        if ((smartCardManager == null) || StringUtils.isEmpty(readerSelected)) {
            return;
        }

        for (String candidate : smartCardManager.listDevices()) {
            if (!readerSelected.equals(candidate)) {
                continue;
            }
            selectReader(candidate);
            return;
        }

        logger.log(Level.WARNING, "Preferred SmartCard reader '" +
                readerSelected + "' not found!");
    }

    @Override
    protected final void onReaderChanged(String selected) {
        // no-op
    }
}
