/*
 * Starts the port scanner client by opening a PortScannerWindow on the shared display, with
 * location and size taken from the LOCATION and SIZE arguments.
 */
package com.cydavik.kxusgui;

import com.cydavik.kxusgui.viewer.PortScannerWindow;

/**
 * Client running the DUS Port Scanner window.
 *
 */
public final class PortScannerClient extends KxUserStationClient {

    public PortScannerClient(final String[] arguments) {
        super(arguments, "Port Scanner");
    }

    @Override
    final void start() {
        PortScannerWindow window = new PortScannerWindow(display, logger);
        // By default, onDispose disposes the display, which ends the event loop in main.
        window.addDisposeListener((evt) -> onDispose(evt));
        window.setWindowBounds(getPoint("LOCATION", null), getDimension("SIZE", null));
        window.open();
    }

}
