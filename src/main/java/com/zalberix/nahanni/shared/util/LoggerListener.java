package com.zalberix.nahanni.shared.util;

import java.util.Date;

/**
 * Receives log messages.
 */
public interface LoggerListener {
    /**
     * a new log message is available.
     */
    public void logMessage(Date date, String message);
}
