package com.google.analytics.tracking.android;

import java.util.Map;

/**
 * Stand-in for the Google Analytics v3 tracker: it takes fields and hits and sends nothing.
 */
public class Tracker {

    /**
     * The field is dropped; the real tracker keeps it for later hits.
     */
    public void set(String key, String value) {
    }

    public void send(Map<String, String> params) {
    }
}
