/*
 * Handles the ordered discount broadcast and posts the Notification it carries. It does so only if
 * the result code is still RESULT_OK and the user has not turned off notifications of that
 * discount type in AppSettings.
 */
package com.cyvetix.wordtopdf;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationManagerCompat;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class DiscountReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final AppSettings settings = new AppSettings(context);

		// proceed only if it has not been cancelled
		if (getResultCode() == Activity.RESULT_OK) {
			final int notificationId =
					intent.getIntExtra("discount_notification_request", 0);

			// With no type extra nothing is shown. Any type other than "FC" is checked against the
			// BE setting.
			boolean showNotification = false;
			final String type = intent.getStringExtra("discount_type");
			if (type != null) {
				if (type.equals("FC")) {
					if (!settings.isFcNotificationDisabled()) {
						showNotification = true;
						// The analytics event is logged only when the notification will actually
						// be posted.
						Answers.getInstance().logCustom(new CustomEvent("Promo notifications")
								.putCustomAttribute("FC notifications", "Sent"));
					}
				} else if (!settings.isBeNotificationDisabled()) {
					showNotification = true;
					Answers.getInstance().logCustom(new CustomEvent("Promo notifications")
							.putCustomAttribute("BE notifications", "Sent"));
				}
			}

			if (showNotification) {
				final Notification notification =
						intent.getParcelableExtra("discount_notification");

				final NotificationManagerCompat notificationManager =
						NotificationManagerCompat.from(context);
				// Posting reuses the id from the extra, so it replaces an earlier discount
				// notification.
				notificationManager.notify(notificationId, notification);
			}
		}
	}
}
