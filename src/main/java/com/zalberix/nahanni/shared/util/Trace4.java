package com.zalberix.nahanni.shared.util;

/**
 * A static hook for debugging traces.
 * <p/>
 * The implementation is set up elsewhere; without one, all calls do nothing.
 */
public class Trace4 {
    /**
     * Null until setTracer is called; every method checks it, so tracing is optional.
     */
    private static Tracer _tracer = null;

    /**
     * Set the implementation of the tracer.
     */
    public static void setTracer(Tracer tracer) {
        // Passing null turns tracing off again; there is no locking, so another thread may briefly
        // see the old tracer.
        _tracer = tracer;
    }

    /**
     * Capture an event.
     */
    public static void event(String description) {
        if (_tracer != null) {
            _tracer.event(description);
        }
    }

    /**
     * Capture an event together with an exception.
     */
    public static void event(String description, Throwable e) {
        if (_tracer != null) {
            _tracer.event(description, e);
        }
    }

    /**
     * Dump a stack trace and a message.
     */
    public static String emitTrace(String description) {
        if (_tracer == null) {
            // Without a tracer, callers get null rather than a trace string and must allow for it.
            return null;
        }
        return _tracer.emitTrace(description);
    }

    /**
     * Dump a stack trace and a message, plus diagnostics for a
     * given exception.
     */
    public static String emitTrace(String description, Throwable e) {
        // Same null result as the single-argument form when no tracer is set.
        if (_tracer == null) {
            return null;
        }
        return _tracer.emitTrace(description, e);
    }

    /**
     * Dump a stack trace, plus diagnostics for a given exception.
     */
    public static String emitTrace(Throwable e) {
        if (_tracer == null) {
            return null;
        }
        return _tracer.emitTrace(e);
    }
}
