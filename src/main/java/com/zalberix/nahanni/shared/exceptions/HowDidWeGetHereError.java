package com.zalberix.nahanni.shared.exceptions;

import com.zalberix.nahanni.shared.util.Trace4;

/**
 * This class allows you to treat impossible situations as
 * exceptions anyway.
 * <p/>
 * When you need to do that, always emit a stack trace too.
 */
public class HowDidWeGetHereError extends RuntimeException {
    public HowDidWeGetHereError() {
        // The trace is emitted from the constructor, so merely creating one logs it even if it is
        // never thrown.
        Trace4.emitTrace("throwing a HowDidWeGetHere", this);
    }

    public HowDidWeGetHereError(String why) {
        super(why);
        Trace4.emitTrace("throwing a HowDidWeGetHere", this);
    }

    /**
     * Keeps the cause so the trace shows the underlying failure.
     */
    public HowDidWeGetHereError(String why, Throwable e) {
        super(why, e);
        Trace4.emitTrace("throwing a HowDidWeGetHere", this);
    }
}
