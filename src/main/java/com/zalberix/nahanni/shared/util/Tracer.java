package com.zalberix.nahanni.shared.util;

/**
 * Tracing facilities.
 */
public interface Tracer {
    /**
     * Capture an event.
     */
    public void event(String description);

    /**
     * Capture an event together with an exception.
     */
    public void event(String description, Throwable e);

    /**
     * Dump a stack trace and a message.
     */
    public String emitTrace(String description);

    /**
     * Dump a stack trace and a message, plus diagnostics for a
     * given exception.
     */
    public String emitTrace(String description, Throwable e);

    /**
     * Dump a stack trace, plus diagnostics for a given exception.
     */
    public String emitTrace(Throwable e);
}
