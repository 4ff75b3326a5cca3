package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for Fabric, which starts the Crashlytics kits and which no registry serves. There is no
 * service to start: it only logs the call.
 */
public class Fabric {

    public static void with(Context context, Crashlytics... kits) {
        Log.d("Fabric", "started with " + kits.length + " kit(s) for " + context.getPackageName());
    }
}
