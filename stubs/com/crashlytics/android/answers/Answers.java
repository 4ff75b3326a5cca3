package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for the Answers analytics client, which no registry serves: events go to the Android
 * log instead of an analytics service.
 */
public class Answers {

    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.d(TAG, event.toString());
    }

    public void logPurchase(PurchaseEvent event) {
        Log.d(TAG, event.toString());
    }
}
