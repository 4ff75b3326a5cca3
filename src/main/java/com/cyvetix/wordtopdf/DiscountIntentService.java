/*
 * Schedules a one-shot alarm that starts this service. The service builds a promotional
 * notification and sends it out as an ordered broadcast instead of posting it directly. The static
 * schedule methods store the discount type in AppSettings first, and onHandleIntent reads it back
 * to choose the text and extras, so the type must be saved before the alarm fires. Any stored type
 * other than "FC" is handled as "BE".
 */
package com.cyvetix.wordtopdf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import androidx.core.app.NotificationCompat;

public class DiscountIntentService extends IntentService {

	public DiscountIntentService() {
		super("DiscountService");
		// If the process dies before onHandleIntent finishes, the system restarts the service and
		// delivers the same intent again.
		setIntentRedelivery(true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AppSettings settings = new AppSettings(this);
		final String title = getResources().getString(R.string.todays_special_offer);
		final String content;

		// The same "FC" test is repeated at each step, so the text, tap extras and broadcast
		// extras always agree on one type.
		if (settings.getDiscountType().equals("FC")) {
			content = getResources().getString(R.string.are_u_in_a_hurry) + " " +
					getResources().getString(R.string.then_check_out_offer);
		} else {
			content = getResources().getString(R.string.have_more_work_to_do) + " " +
					getResources().getString(R.string.then_check_out_offer);
		}

		final Intent resultIntent = new Intent(this, MainActivity.class);
		resultIntent.putExtra("discount_notification", true);
		if (settings.getDiscountType().equals("FC")) {
			resultIntent.putExtra("discount_type", "FC");
		} else {
			resultIntent.putExtra("discount_type", "BE");
		}
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so a tap opens MainActivity with the latest discount type.
		final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
			resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		final NotificationCompat.Builder builder =
			new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(title)
				.setContentText(content)
				.setColor(getResources().getColor(R.color.red))
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));

		final Notification notification = builder.build();

		final Intent broadcastIntent = new Intent("com.cyvetix.wordtopdf.ACTION_SHOW_DISCOUNT_NOTIFICATION");
		if (settings.getDiscountType().equals("FC")) {
			broadcastIntent.putExtra("discount_type", "FC");
		} else {
			broadcastIntent.putExtra("discount_type", "BE");
		}
		// The offer time is recorded when the notification is built. For "BE" this overwrites the
		// time set in scheduleBeDiscount with this later one.
		settings.setDiscountOffered(true);
		settings.setDiscountOfferTime(System.currentTimeMillis());

		// DiscountReceiver uses this value as the notification id, so each new offer replaces one
		// still on screen.
		broadcastIntent.putExtra("discount_notification_request", 0);
		broadcastIntent.putExtra("discount_notification", notification);
		// The broadcast starts with RESULT_OK, and only holders of the private permission receive
		// it. An earlier receiver can stop the display by changing the result code.
		sendOrderedBroadcast(
			broadcastIntent, "com.cyvetix.wordtopdf.PRIVATE", null, null, Activity.RESULT_OK, null, null);
	}

	public static Intent createIntent(Context context) {
		return new Intent(context, DiscountIntentService.class);
	}

	/**
	 * Set up the FC discount notification to be shown after the given delay.
	 * @param context context
	 * @param delaySeconds delay in seconds
	 */
	public static void scheduleFcDiscount(Context context, long delaySeconds) {
		AppSettings settings = new AppSettings(context);
		settings.setDiscountType("FC");

		// Request code 0 and an identical intent make this the same PendingIntent used by
		// scheduleBeDiscount. Setting an alarm with it replaces any alarm still pending from
		// either method.
		final PendingIntent pendingIntent = PendingIntent.getService(context, 0, createIntent(context), 0);
		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// For example, a delay of 3600 seconds becomes 3,600,000 ms after boot-relative now.
		// ELAPSED_REALTIME does not wake the device, so the alarm fires at the next wake after
		// that time.
		long delayMillis = delaySeconds * 1000;

		alarmManager.set(
			AlarmManager.ELAPSED_REALTIME,
			SystemClock.elapsedRealtime() + delayMillis,
			pendingIntent);
	}

	/**
	 * Set up the BE discount notification to be scheduled immediately.
	 * @param context context
	 */
	public static void scheduleBeDiscount(Context context) {
		AppSettings settings = new AppSettings(context);
		settings.setDiscountOffered(true);
		settings.setDiscountOfferTime(System.currentTimeMillis());
		settings.setDiscountType("BE");

		final PendingIntent pendingIntent = PendingIntent.getService(context, 0, createIntent(context), 0);
		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// A trigger time of now makes the alarm fire as soon as possible, subject to the device
		// being awake.
		alarmManager.set(
			AlarmManager.ELAPSED_REALTIME,
			SystemClock.elapsedRealtime(),
			pendingIntent);
	}
}
