package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics v3 hit builder. The hits it builds are only handed to the
 * stand-in Tracker, which sends nothing, so the builder keeps no fields.
 */
public class MapBuilder {

    public static MapBuilder createAppView() {
        return new MapBuilder();
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder();
    }

    public static MapBuilder createTransaction(String transactionId, String affiliation, Double revenue,
                                               Double tax, Double shipping, String currencyCode) {
        return new MapBuilder();
    }

    public static MapBuilder createItem(String transactionId, String name, String sku, String category,
                                        Double price, Long quantity, String currencyCode) {
        return new MapBuilder();
    }

    /**
     * Always an empty map here. The real builder returns the fields given to the create method and
     * to set(), so code reading the built map gets nothing.
     */
    public Map<String, String> build() {
        return new HashMap<String, String>();
    }
}
