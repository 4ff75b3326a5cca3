package com.cyvetix.wordtopdf.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that sets the result code of received broadcasts to 0
 */
class FileChooserReceiver extends BroadcastReceiver {
    final FileChooserListActivity activity;

    FileChooserReceiver(FileChooserListActivity a) {
        this.activity = a;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        setResultCode(Activity.RESULT_CANCELED);
    }
}
