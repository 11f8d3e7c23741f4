/*
 * Gives empty implementations of every callback of the four listener interfaces, so a subclass
 * overrides only the ones it needs, as the internal listener in ConnectionManager does.
 */
package com.cydavik.kxusgui.listeners;

import com.cydavik.smartcard.ConnectionListener;
import com.cydavik.smartcard.ErrorListener;
import com.cydavik.smartcard.StatusListener;

import nn.pp.text.ErrorInfo;
import nn.pp.text.Listener2;

public class NoOpListener implements ConnectionListener, StatusListener, ErrorListener, Listener2 {

    @Override
    public void onConnected(String host) {
    }

    @Override
    public void onInterrupted(String host) {
    }

    @Override
    public void onClosed(String host) {
    }

    @Override
    public void onTerminated(Exception e) {
    }

    @Override
    public void onEvent(ErrorInfo info) {
    }

    /**
     * Declared final, so no subclass can react to messages.
     */
    @Override
    public final void onMessage(String s) {
    }

    @Override
    public void onNotification(String reason) {
    }

    public void reset() {
    }

    @Override
    public void onError(String message) {
    }
}
