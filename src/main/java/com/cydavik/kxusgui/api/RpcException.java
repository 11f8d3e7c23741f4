package com.cydavik.kxusgui.api;

import nn.pp.obmevex.ConsoleException;

/**
 * Wraps failures of remote calls.
 */
public final class RpcException extends ConsoleException {
    /**
     * Empty constructor which defaults to the base class constructor.
     */
    public RpcException() {
    }

    /**
     * A constructor that accepts a string message and defaults to the base class constructor.
     * @param message The overriding message.
     */
    public RpcException(String message) {
        super(message);
    }

    /**
     * A constructor that accepts a throwable type and defaults to the base class constructor.
     * @param e A throwable to pass to base class
     */
    public RpcException(Throwable e) {
        // The cause is kept for the base class. The D-Bus clients wrap every Throwable this way,
        // including runtime errors.
        super(e);
    }
}
