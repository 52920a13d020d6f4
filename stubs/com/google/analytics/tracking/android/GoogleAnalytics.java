package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Stand-in for Google Analytics v3, which no registry serves. Trackers take hits and send nothing.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * A new tracker on every call; the real class returns the same tracker for the same id.
     */
    public Tracker getTracker(String trackingId) {
        return new Tracker();
    }

    public Logger getLogger() {
        return logger;
    }
}
