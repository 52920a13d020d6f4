package com.google.analytics.tracking.android;

/**
 * Stand-in for the Google Analytics v3 logger: it takes the level and logs nothing.
 */
public class Logger {

    public enum LogLevel { ERROR }

    /**
     * The level is ignored here; the real logger filters output by it.
     */
    public void setLogLevel(LogLevel level) {
    }
}
