/*
 * Immutable outcome of requestConnectionInfo that holds a message or an error code with its
 * parameters, and a nonzero code marks the result as an error.
 */
package com.cydavik.kxusgui.api;

import com.cydavik.kxusgui.util.StringUtils;

import java.util.List;

/**
 * Result of a connection info request: a message, or an error code together with its parameters.
 */
public final class ConnectionInfoResult {
    private final String message;
    private final int errorCode;
    private final List<String> errorParameters;

    public ConnectionInfoResult(final String message, final int errorCode, final List<String> errorParameters) {
        this.message = message;
        this.errorCode = errorCode;
        this.errorParameters = errorParameters;
    }

    public final String getMessage() {
        return message;
    }

    /**
     * Any nonzero code counts as an error, negative codes included.
     */
    public final boolean hasError() {
        return errorCode != 0;
    }

    @Override
    public final String toString() {
        // An error hides the message: code 5 gives "error code: 5 - error parameters: " followed
        // by StringUtils.join of the parameters, and the message itself is returned only for code
        // 0.
        if (errorCode != 0) {
            return "error code: " + errorCode + " - error parameters: " + StringUtils.join(errorParameters);
        } else {
            return message;
        }
    }
}
