/*
 * Broadcast receiver that sets the result code of each ordered broadcast it receives to
 * RESULT_CANCELED, without reading anything from the intent.
 */
package com.cyvetix.wordtopdf.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ResultCodeReceiver extends BroadcastReceiver {
    final ScannerActivity activity;

    ResultCodeReceiver(ScannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.setResultCode(Activity.RESULT_CANCELED);
    }
}
