// Stand-in for Google Analytics v3's MapBuilder: builds an event hit as a map of Measurement Protocol parameters.
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilder {
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    private MapBuilder() {
    }

    /** Null arguments are left out of the hit. */
    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.put("&t", "event");
        builder.put("&ec", category);
        builder.put("&ea", action);
        builder.put("&el", label);
        builder.put("&ev", value != null ? value.toString() : null);
        return builder;
    }

    private void put(String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    /** A copy of the parameters; later changes to either do not affect the other. */
    public Map<String, String> build() {
        return new LinkedHashMap<String, String>(params);
    }
}
