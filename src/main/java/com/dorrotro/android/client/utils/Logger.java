/*
 * Sends every log call through a replaceable static ILogger, which by default writes to Android's
 * Log. A global switch can silence all output. Each short-named method maps to one Log priority
 * and passes its message, with or without a throwable, to the current logger.
 */
package com.dorrotro.android.client.utils;

import android.util.Log;

public final class Logger {

    public interface ILogger {
        void println(int priority, String tag, String msg);
        void println(int priority, String tag, String msg, Throwable tr);
    }

    private static class SystemLogger implements ILogger {

        @Override
        public void println(int priority, String tag, String msg) {
            // Long messages are split into 4000-character pieces. For example, 9000 characters
            // print as 0–4000, then 4000–8000, then 8000–9000, after which rest reaches 0 and the
            // loop ends.
            int rest = msg.length();
            if (rest <= 4000) {
                Log.println(priority, tag, msg);
            } else {
                int offset = 0;
                while (true) {
                    int len = Math.min(rest, 4000);
                    rest -= len;
                    int newOffset = offset + len;
                    Log.println(priority, tag, msg.substring(offset, newOffset));
                    if (rest <= 0) {
                        break;
                    }
                    offset = newOffset;
                }
            }
        }

        @Override
        public void println(int priority, String tag, String msg, Throwable tr) {
            // Only ERROR passes the throwable to Log.e, which prints its stack trace. Other
            // priorities append the throwable's text to the message and go through the chunking
            // path.
            if (priority == Log.ERROR) {
                Log.e(tag, msg, tr);
            } else {
                println(priority, tag, msg + ": " + tr);
            }
        }

    }

    public static final String TAG_CONFIG_REPORTER = "ConfigReporter";

    private static boolean enabled = true;
    private static ILogger logger = new SystemLogger();

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    private static void log(int priority, String tag, String msg) {
        if (enabled) {
            // The logger is read once into a local, so a concurrent setLogger(null) cannot clear
            // it between the check and the call. A null logger drops every message.
            ILogger instance = logger;
            if (instance != null) {
                instance.println(priority, tag, msg);
            }
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        log(Log.DEBUG, tag, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }

    public static void i(String tag, String msg, Throwable tr) {
        log(Log.INFO, tag, msg, tr);
    }

    public static void v(String tag, String msg, Throwable tr) {
        log(Log.VERBOSE, tag, msg, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(Log.WARN, tag, msg, tr);
    }

    private static void log(int priority, String tag, String msg, Throwable tr) {
        if (enabled) {
            ILogger instance = logger;
            if (instance != null) {
                instance.println(priority, tag, msg, tr);
            }
        }
    }

    /**
     * Returns the previous setting, so a caller can restore it later.
     */
    public static boolean setLogEnabled(boolean enable) {
        boolean result = enabled;
        enabled = enable;
        return result;
    }

    /**
     * Returns the replaced logger, so tests or callers can swap one in and put the old one back.
     * Passing null silences logging.
     */
    public static ILogger setLogger(ILogger newLogger) {
        ILogger result = logger;
        logger = newLogger;
        return result;
    }

}
