// Stand-in for Google Analytics v3's Log: passes messages on to the Android log (tag "GAV3").
package com.google.analytics.tracking.android;

public final class Log {
    private Log() {
    }

    public static void i(String message) {
        android.util.Log.i("GAV3", message);
    }
}
