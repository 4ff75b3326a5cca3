/*
 * A background IntentService polls the conversion server for every job stored as processing and
 * acts on the status each one reports. With no network it posts one connection-required
 * notification, guarded by a stored flag. Otherwise it calls SoapHelper.checkMobileStatutes with
 * the list and walks the items only when the returned count equals the list size. Finished jobs
 * are renamed against collisions, moved from the processing store to the downloading store and
 * handed to DownloadFileService. Failed, stuck or unsaveable jobs get file status 5, a
 * notification and an analytics event, and an empty processing list cancels the service's alarm.
 */
package com.cyvetix.wordtopdf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import androidx.core.content.ContextCompat;
import androidx.core.app.NotificationCompat;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class NoPlayPollService extends IntentService {

    /**
     * Both thresholds are in minutes and are compared with the timeDiff computed from
     * getConversionStartedAt in onHandleIntent. For example, a job started 180 minutes ago gives
     * 180 >= 179 and is treated as stuck, while one started 178 minutes ago is left running.
     */
    public static final int CONVERSION_STUCK_CHECK_TIME_FREE_USER = 179;
    public static final int CONVERSION_STUCK_CHECK_TIME_PAYING_USER = 179;


    /**
     * Passed to the IntentService constructor, which uses it as the name of the worker thread; it
     * is not used for logging in this class.
     */
    private static final String TAG = "ConversionApp";

    /**
     * Serves both as the PendingIntent request code and as the REQUEST_CODE extra of the network
     * notification broadcast.
     */
    private static final int NETWORK_NOTIFICATION_REQUEST_CODE = 11;

    /**
     * Given as the receiver permission to every broadcast sent here, so only receivers holding it
     * get the notification and refresh intents.
     */
    public static final String PERM_PRIVATE = "com.cyvetix.wordtopdf.PRIVATE";
    /**
     * Action of the ordered broadcast built by showBackgroundNotification for per-job failure
     * notifications.
     */
    public static final String ACTION_SHOW_NOTIFICATION =
            "com.cyvetix.wordtopdf.ACTION_SHOW_NOTIFICATION";

    /**
     * Action of the ordered broadcast built by showNetworkNotification, sent at most once per
     * stored flag state while offline.
     */
    public static final String ACTION_SHOW_NETWORK_NOTIFICATION =
            "com.cyvetix.wordtopdf.ACTION_SHOW_NETWORK_NOTIFICATION";

    /**
     * Sent after a finished job has been moved into the downloading store, so listeners can redraw
     * the file list.
     */
    public static final String ACTION_REFRESH_UI =
            "com.cyvetix.wordtopdf.ACTION_REFRESH_UI";


    /**
     * Explicit intent for this service. The cancellation at the end of onHandleIntent builds its
     * PendingIntent from this same intent with request code 0, and AlarmManager matches alarms by
     * equal intents, so anything that schedules this service should build its alarm the same way.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, NoPlayPollService.class);
    }

    /**
     * setIntentRedelivery(true) makes the service START_REDELIVER_INTENT: if the process dies
     * before onHandleIntent returns, the system restarts the service and delivers the last intent
     * again, so a poll cut short is retried.
     */
    public NoPlayPollService() {
        super(TAG);
        setIntentRedelivery(true);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, which is why Toasts below are
     * posted through a main-looper Handler. The intent itself is not read; every run reloads its
     * state from PersistantStorage.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Fabric is set up with the Crashlytics kit before Crashlytics.log and the Answers events
        // further down are used in this run.
        Fabric.with(this, new Crashlytics());
        Crashlytics.log("NoPlayPollService started");
        PersistantStorage persistantStorage = new PersistantStorage(this);
        SoapHelper soapHelper = new SoapHelper(this);
        // A snapshot of the processing store taken once per run. Later deletions change the store,
        // not this list, so the indices stay stable for the loop and serve as notification request
        // codes.
        ArrayList<FileItem> items = persistantStorage.loadFileItemsProcessing();

        // Offline, no job is touched: items stay in the processing store and are polled again on a
        // later run.
        if (!Utils.isNetworkAvailableAndConnected(getApplicationContext())){

            // The connection notification needs at least one pending job and a false stored flag.
            // Setting the flag afterwards means later offline polls stay silent until the flag is
            // stored as false again.
            if (items.size() > 0 &&
                    !persistantStorage.loadNetworkNotificationShown()) {
                Intent intentNotificationClick = new Intent(this, MainActivity.class);
                // Marks the launch as coming from the connection notification so MainActivity can
                // tell it apart from the failure notifications' plain intent.
                intentNotificationClick.putExtra("NETWORK_NOTIFICATION", true);
                // Its own request code keeps this PendingIntent apart from the failure
                // notifications' request-code-0 one, whose FLAG_UPDATE_CURRENT would otherwise
                // replace the NETWORK_NOTIFICATION extra.
                PendingIntent pendingIntentNotificationClick = PendingIntent.getActivity(this, NETWORK_NOTIFICATION_REQUEST_CODE, intentNotificationClick, PendingIntent.FLAG_UPDATE_CURRENT);

                // The request code travels as the REQUEST_CODE extra; the Notification itself is
                // Parcelable and rides inside the broadcast intent.
                showNetworkNotification(NETWORK_NOTIFICATION_REQUEST_CODE,
                        new NotificationCompat.Builder(this)
                                .setTicker(getString(R.string.connection_required))
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentTitle(getString(R.string.connection_required))
                                .setContentText(getString(R.string.network_connection_dialog_text))
                                .setContentIntent(pendingIntentNotificationClick)
                                .setAutoCancel(true)
                                .build());

                // Stored only after the broadcast is sent, so a run that throws before this line
                // will try the notification again next time.
                persistantStorage.storeNetowrkNotificationShown(true);
            }
        } else {

            // A non-empty list triggers a status poll; an empty one falls through to cancelling
            // the alarm, so polling stops once nothing is processing.
            if (items.size() > 0) {
                // The count returned by checkMobileStatutes gates the whole pass below.
                int statusT = soapHelper.checkMobileStatutes(items);
                // Any shortfall skips every item. For example, with 3 processing jobs and a
                // returned count of 2, nothing is updated and all 3 stay in the processing store
                // for the next poll.
                if (items.size() == statusT) {
                    for (int i = 0; i < items.size(); i++) {



                        items.get(i).setConversionStatus(items.get(i).getConversionStatus());


                        // drop processing items that are missing from the file list or marked deleted there
                        ArrayList<FileItem> tempList = persistantStorage.loadFileItems();
                        // mayDelete ends true when the job is missing from the main list or a
                        // matching entry has file status 7; status records whether any entry
                        // matched.
                        boolean mayDelete = false;
                        boolean status = false;
                        // The main list is reloaded for every item, so each check sees updates
                        // made by earlier iterations of this loop. JobIDs are compared with
                        // equals, so getJobID must not be null.
                        for (int z = 0; z < tempList.size(); z++) {
                            if (items.get(i).getJobID().equals(tempList.get(z).getJobID())) {
                                status = true;
                                if (tempList.get(z).getFileStatus() == 7)
                                    mayDelete = true;


                            }
                        }
                        // A job with no match at all, for example one whose entry was removed from
                        // the main list, is also dropped.
                        if (!status)
                            mayDelete = true;

                        // Dropped jobs leave the processing store with no notification or
                        // analytics. Status strings other than RUNNING, FULL, TRIAL and FAILED
                        // match no branch here, so such jobs stay in the processing store until a
                        // later poll.
                        if (mayDelete) {
                            persistantStorage.deleteFileItemProcessing(items.get(i));
                    }

                        else if (items.get(i).getConversionStatus().equals("RUNNING")) {
                                // Milliseconds since the conversion started, turned into whole
                                // minutes by two integer divisions. For example, 10,800,000 ms
                                // becomes 10,800 s and then 180 minutes; 10,799,999 ms becomes
                                // 10,799 s and then 179 minutes.
                                long timeDiff = ((System.currentTimeMillis() - items.get(i).getConversionStartedAt()) / 1000) / 60;
                            // Free and paying users are checked against separate thresholds. Each
                            // condition reads loadSubscribed again, so while the flag stays the
                            // same at most one of the two blocks fires for an item.
                            if (!persistantStorage.loadSubscribed()
                                    && timeDiff >= CONVERSION_STUCK_CHECK_TIME_FREE_USER) {
                                Intent intentNotificationClick = new Intent(this, MainActivity.class);
                                PendingIntent pendingIntentNotificationClick = PendingIntent.getActivity
                                        (this, 0, intentNotificationClick,
                                                PendingIntent.FLAG_UPDATE_CURRENT);

                                // The loop index is the REQUEST_CODE, so several failures in one
                                // run get distinct codes 0, 1, 2 and so on. The same index can
                                // come up again in a later run.
                                showBackgroundNotification(
                                        i,
                                        new NotificationCompat.Builder(this)
                                                .setTicker(getString(R.string.app_name)
                                                        + " "
                                                        + getString(R.string.conversion_failed))
                                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                .setSmallIcon(R.drawable.notification_icon)
                                                .setContentTitle(getString(R.string.app_name)
                                                        + " "
                                                        + getString(R.string.conversion_failed))
                                                .setContentText(items.get(i).getFilename()
                                                        + " "
                                                        + getString(R.string.failed_to_convert))
                                                .setContentIntent(pendingIntentNotificationClick)
                                                .setAutoCancel(true)
                                                .build());

                                // Every failure path here runs the same four steps. It sets status
                                // 5, removes the job from the processing store and writes the
                                // updated item into the main list so it keeps its failed status.
                                // It then clears the stored file-in-process flag.
                                items.get(i).setFileStatus(5);
                                persistantStorage.deleteFileItemProcessing(items.get(i));
                                persistantStorage.updateFileItem(items.get(i));
                                persistantStorage.storeFileInProcess(false);

                                // The failure event and the user-tier event are logged as two
                                // separate Conversions events. The tier is chosen by reading the
                                // subscription flag once more.
                                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Conversion stuck"));
                                if (persistantStorage.loadSubscribed()) {
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Paying"));
                                }
                                else {
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Free"));
                                }
                            }
                            // Same sequence as the free-user block above, using the paying-user
                            // threshold.
                            if (persistantStorage.loadSubscribed()
                                    && timeDiff >= CONVERSION_STUCK_CHECK_TIME_PAYING_USER) {
                                Intent intentNotificationClick = new Intent(this, MainActivity.class);
                                PendingIntent pendingIntentNotificationClick = PendingIntent.getActivity(this, 0, intentNotificationClick, PendingIntent.FLAG_UPDATE_CURRENT);

                                showBackgroundNotification(i,
                                        new NotificationCompat.Builder(this)
                                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                .setSmallIcon(R.drawable.notification_icon)
                                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setContentText(items.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                .setContentIntent(pendingIntentNotificationClick)
                                                .setAutoCancel(true)
                                                .build());
                                items.get(i).setFileStatus(5);
                                persistantStorage.deleteFileItemProcessing(items.get(i));
                                persistantStorage.updateFileItem(items.get(i));
                                persistantStorage.storeFileInProcess(false);

                                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Conversion stuck"));
                                if (persistantStorage.loadSubscribed()) {
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Paying"));
                                }
                                else {
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Free"));
                                }
                            }
                        } else if (items.get(i).getConversionStatus().equals("FULL")
                                || items.get(i).getConversionStatus().equals("TRIAL")) {
                            // Success is logged as soon as the server reports it, before any local
                            // step that may still fail the job.
                            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Server output", "Success"));
                            // From API 23 WRITE_EXTERNAL_STORAGE is a runtime permission and is
                            // checked here. Below that it is granted at install, and the else
                            // branch saves straight away.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    // Strips the last extension from the stored name, so
                                    // "report.docx" becomes "report". The name must contain a dot;
                                    // with none, lastIndexOf gives -1 and substring(0, -1) throws
                                    // StringIndexOutOfBoundsException.
                                    String filename = items.get(i)
                                            .getFilename()
                                            .substring(0, items.get(i).getFilename().lastIndexOf('.'));


                                    // Builds the output name from the stem plus
                                    // SoapHelper.getOutputExtenstion and lets
                                    // Utils.checkForNameCollision settle it. A null result is
                                    // handled as storage being unavailable and fails the job.
                                    filename = Utils.checkForNameCollision(filename + SoapHelper.getOutputExtenstion(items.get(i)), items.get(i), this);
                                    if (filename != null) {
                                        items.get(i).setFilename(filename);
                                        items.get(i).setUrl(items.get(i).getUrl());
                                        // Status 3 is written for every job that reaches the
                                        // downloading stage in this service.
                                        items.get(i).setFileStatus(3);
                                        long milli = System.currentTimeMillis();
                                        // The conversion start time comes from the main list's
                                        // copy of the job. The logged duration is in whole
                                        // seconds; for example, a start 95,400 ms earlier logs 95.
                                        // downloadStartedAt is set only when that copy is found.
                                        FileItem foundItem = Utils.findFileItemByJobIdInArray(items.get(i).getJobID(), persistantStorage.loadFileItems());
                                        if (foundItem != null) {
                                            Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute("Conversion time", (milli - foundItem.getConversionStartedAt()) / 1000));
                                            items.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                        }
                                        // Order matters: the main list is updated first. The job
                                        // then moves from processing to downloading, so it sits in
                                        // the downloading store before the refresh broadcast and
                                        // the DownloadFileService start go out.
                                        persistantStorage.updateFileItem(items.get(i));
                                        persistantStorage.deleteFileItemProcessing(items.get(i));
                                        persistantStorage.insertFileItemDownloading(items.get(i));
                                        Crashlytics.log("NoPlayPollService converted file:" + items.get(i).getFilename());
                                        sendBroadcast(new Intent(ACTION_REFRESH_UI), PERM_PRIVATE);

                                        // Started once per finished job. Because IntentService
                                        // queues intents, several starts in one poll line up
                                        // rather than run side by side.
                                        startService(DownloadFileService.newIntent(this));

                                    } else {
                                        // onHandleIntent runs off the main thread, and a Toast
                                        // needs a Looper thread, so it is posted to the main
                                        // looper.
                                        Handler h = new Handler(getMainLooper());
                                        h.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(NoPlayPollService.this, getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        // The storage failure notification uses
                                        // storage_not_available as its title, unlike the other
                                        // failure notifications, which use the app name.
                                        Intent intentNotificationClick = new Intent(this, MainActivity.class);
                                        PendingIntent pendingIntentNotificationClick = PendingIntent.getActivity(this, 0, intentNotificationClick, PendingIntent.FLAG_UPDATE_CURRENT);

                                        showBackgroundNotification(i,
                                                new NotificationCompat.Builder(this)
                                                        .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                        .setSmallIcon(R.drawable.notification_icon)
                                                        .setContentTitle(getString(R.string.storage_not_available))
                                                        .setContentText(items.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                        .setContentIntent(pendingIntentNotificationClick)
                                                        .setAutoCancel(true)
                                                        .build());

                                        // Same failure steps as the stuck case, but logged with
                                        // "Storage not available" as the failure reason.
                                        items.get(i).setFileStatus(5);
                                        persistantStorage.deleteFileItemProcessing(items.get(i));
                                        persistantStorage.updateFileItem(items.get(i));
                                        persistantStorage.storeFileInProcess(false);
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Storage not available"));
                                    }
                                } else {
                                    // Permission was not granted, so the job fails at once with
                                    // reason "Storage permission". Nothing here asks for the
                                    // permission, and the job leaves the processing store, so a
                                    // later poll will not retry it.
                                    Handler h = new Handler(getMainLooper());
                                    h.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(NoPlayPollService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                        }
                                    });

                                    Intent intentNotificationClick = new Intent(this, MainActivity.class);
                                    PendingIntent pendingIntentNotificationClick = PendingIntent.getActivity(this, 0, intentNotificationClick, PendingIntent.FLAG_UPDATE_CURRENT);

                                    showBackgroundNotification(i,
                                            new NotificationCompat.Builder(this)
                                                    .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                    .setSmallIcon(R.drawable.notification_icon)
                                                    .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                    .setContentText(items.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                    .setContentIntent(pendingIntentNotificationClick)
                                                    .setAutoCancel(true)
                                                    .build());

                                    items.get(i).setFileStatus(5);
                                    persistantStorage.deleteFileItemProcessing(items.get(i));
                                    persistantStorage.updateFileItem(items.get(i));
                                    persistantStorage.storeFileInProcess(false);
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Storage permission"));
                                }
                            } else {
                                // Pre-API-23 path; it repeats the rename, move and download steps
                                // above without the permission check.
                                String filename = items.get(i)
                                        .getFilename()
                                        .substring(0, items.get(i).getFilename().lastIndexOf('.'));


                                filename = Utils.checkForNameCollision(filename + SoapHelper.getOutputExtenstion(items.get(i)), items.get(i), this);
                                if (filename != null) {
                                    items.get(i).setFilename(filename);
                                    items.get(i).setUrl(items.get(i).getUrl());
                                    items.get(i).setFileStatus(3);
                                    long milli = System.currentTimeMillis();
                                    FileItem foundItem = Utils.findFileItemByJobIdInArray(items.get(i).getJobID(), persistantStorage.loadFileItems());
                                    if (foundItem != null) {
                                        Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute("Conversion time", (milli - foundItem.getConversionStartedAt()) / 1000));
                                        items.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                    }
                                    persistantStorage.updateFileItem(items.get(i));
                                    persistantStorage.deleteFileItemProcessing(items.get(i));
                                    persistantStorage.insertFileItemDownloading(items.get(i));
                                    Crashlytics.log("NoPlayPollService converted file:" + items.get(i).getFilename());
                                    sendBroadcast(new Intent(ACTION_REFRESH_UI), PERM_PRIVATE);

                                    startService(DownloadFileService.newIntent(this));

                                } else {
                                    Handler h = new Handler(getMainLooper());
                                    h.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(NoPlayPollService.this, getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                                        }
                                    });

                                    Intent intentNotificationClick = new Intent(this, MainActivity.class);
                                    PendingIntent pendingIntentNotificationClick = PendingIntent.getActivity(this, 0, intentNotificationClick, PendingIntent.FLAG_UPDATE_CURRENT);

                                    showBackgroundNotification(i,
                                            new NotificationCompat.Builder(this)
                                                    .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                    .setSmallIcon(R.drawable.notification_icon)
                                                    .setContentTitle(getString(R.string.storage_not_available))
                                                    .setContentText(items.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                    .setContentIntent(pendingIntentNotificationClick)
                                                    .setAutoCancel(true)
                                                    .build());

                                    items.get(i).setFileStatus(5);
                                    persistantStorage.deleteFileItemProcessing(items.get(i));
                                    persistantStorage.updateFileItem(items.get(i));
                                    persistantStorage.storeFileInProcess(false);
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Storage not available"));
                                }
                            }
                        } else if (items.get(i).getConversionStatus().equals("FAILED")) {
                            // The server reported the conversion as failed. The job goes through
                            // the same four failure steps, and two events are logged: the failure
                            // reason and the server output.
                            Intent intentNotificationClick = new Intent(this, MainActivity.class);
                            PendingIntent pendingIntentNotificationClick = PendingIntent.getActivity
                                    (this, 0, intentNotificationClick,
                                            PendingIntent.FLAG_UPDATE_CURRENT);

                            showBackgroundNotification(
                                    i,
                                    new NotificationCompat.Builder(this)
                                            .setTicker(getString(R.string.app_name)
                                                    + " "
                                                    + getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setContentTitle(getString(R.string.app_name)
                                                    + " "
                                                    + getString(R.string.conversion_failed))
                                            .setContentText(items.get(i).getFilename()
                                                    + " "
                                                    + getString(R.string.failed_to_convert))
                                            .setContentIntent(pendingIntentNotificationClick)
                                            .setAutoCancel(true)
                                            .build());

                            items.get(i).setFileStatus(5);
                            persistantStorage.deleteFileItemProcessing(items.get(i));
                            persistantStorage.updateFileItem(items.get(i));
                            persistantStorage.storeFileInProcess(false);

                            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Conversion"));
                            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Server output", "Fail"));

                        }

                    }
                }

            }
            else {
                // stop service from running
                PendingIntent pendingIntent = PendingIntent.getService(
                        this,
                        0,
                        NoPlayPollService.newIntent(this),
                        0);

                // A PendingIntent for this service with request code 0 and flags 0 matches the one
                // used for the polling alarm. AlarmManager.cancel removes any alarm with an equal
                // intent, and PendingIntent.cancel invalidates the token itself.
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }

    }

    /**
     * Sent as an ordered broadcast restricted to PERM_PRIVATE holders. Receivers run one at a time
     * in priority order, starting with result code RESULT_OK, and each can change or abort the
     * result before the next. The intent_status extra marks these as failure notices.
     */
    void showBackgroundNotification(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_SHOW_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        i.putExtra("intent_status", "failed");
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null,
                Activity.RESULT_OK, null, null);
    }

    /**
     * Same ordered broadcast as showBackgroundNotification, but with the network action and
     * without the intent_status extra, so receivers can tell the two kinds apart.
     */
    void showNetworkNotification(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_SHOW_NETWORK_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null,
                Activity.RESULT_OK, null, null);
    }

  }
