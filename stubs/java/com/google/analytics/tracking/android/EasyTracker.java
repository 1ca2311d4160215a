// Stand-in for Google Analytics v3's EasyTracker: writes each hit to the Android log (tag "EasyTracker") and
// sends nothing anywhere.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Map;

public final class EasyTracker {
    private static EasyTracker instance;

    private EasyTracker() {
    }

    /** The one tracker of the process; the context is not kept. */
    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void send(Map<String, String> params) {
        android.util.Log.i("EasyTracker", String.valueOf(params));
    }
}
