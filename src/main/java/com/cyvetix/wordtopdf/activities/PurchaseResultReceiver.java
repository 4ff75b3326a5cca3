package com.cyvetix.wordtopdf.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that sets the result code of received broadcasts to 0
 */
class PurchaseResultReceiver extends BroadcastReceiver {

    final PurchasesActivity activity;

    PurchaseResultReceiver(PurchasesActivity a) {

        activity = a;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        setResultCode(Activity.RESULT_CANCELED);
    }
}
