package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-report kit, which no registry serves: what the app logs
 * goes to the Android log instead of a crash-report service.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
