/*
 * Signals a rejected deployment name as a checked exception, so callers must catch or declare it.
 */
package com.zalberix.nahanni.shared.exceptions;

/**
 * An invalid deployment name.
 */
public class ZalbeRixInvalidDeploymentNameException extends Exception {
    public ZalbeRixInvalidDeploymentNameException() {
    }

    public ZalbeRixInvalidDeploymentNameException(String why) {
        super(why);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public ZalbeRixInvalidDeploymentNameException(String why, Throwable cause) {
        super(why, cause);
    }
}
