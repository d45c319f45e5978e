/*
 * Signals a rejected pod name as a checked exception that callers must catch or declare.
 */
package com.zalberix.nahanni.shared.exceptions;

/**
 * An invalid pod name.
 */
public class ZalbeRixInvalidPodNameException extends Exception {
    public ZalbeRixInvalidPodNameException() {
    }

    public ZalbeRixInvalidPodNameException(String why) {
        super(why);
    }

    /**
     * Chains the lower-level failure as this exception's cause.
     */
    public ZalbeRixInvalidPodNameException(String why, Throwable cause) {
        super(why, cause);
    }
}
