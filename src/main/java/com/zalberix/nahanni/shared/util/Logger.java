package com.zalberix.nahanni.shared.util;

/**
 * Writes log messages to standard output and errors to standard error.
 */
public class Logger {

    private Logger() {
    }

    public static void logMsg(String msg) {
        logMsg(msg, null);
    }

    /**
     * Log a message, with the stack trace of e when e is not null.
     */
    public static void logMsg(String msg, Throwable e) {
        System.out.println(msg);
        if (e != null) {
            e.printStackTrace(System.out);
        }
    }

    public static void logErr(String msg) {
        logErr(msg, null);
    }

    /**
     * Log an error, with the stack trace of e when e is not null.
     */
    public static void logErr(String msg, Throwable e) {
        System.err.println(msg);
        if (e != null) {
            e.printStackTrace();
        }
    }
}
