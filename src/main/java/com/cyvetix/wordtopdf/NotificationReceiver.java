package com.cyvetix.wordtopdf;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

/**
 * Posts the failure and network notifications that the poll services send as ordered broadcasts,
 * unless a receiver ahead of it (MainActivity, while it shows) has cancelled them.
 */
public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (getResultCode() == Activity.RESULT_OK) {
			final Notification notification = intent.getParcelableExtra("NOTIFICATION");
			NotificationManagerCompat.from(context).notify(intent.getIntExtra("REQUEST_CODE", 0), notification);
		}
	}
}
