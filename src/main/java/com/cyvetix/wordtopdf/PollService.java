/*
 * Polls the conversion server for every file still marked as processing and moves each one to its
 * next state. When the network is up, one helper call covers the whole batch. Each item is then
 * dropped (stored as status 7, or gone from the stored list), checked for a stuck RUNNING
 * conversion, handed to downloading after a finished FULL or TRIAL conversion, or marked failed.
 * Failures and the offline warning are not posted directly but sent as ordered broadcasts that
 * require a private permission, while a success starts the download service and sends a UI refresh
 * broadcast. The job id from the triggering intent is kept in a field and used for alarm
 * cancellation and the offline check.
 */
package com.cyvetix.wordtopdf;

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

/**
 * IntentService runs onHandleIntent for queued intents one at a time on a single worker thread, so
 * two passes of this service never touch storage at the same time.
 */
public class PollService extends IntentService {

    /**
     * Passed to the superclass constructor, where IntentService uses it as the worker thread's
     * name.
     */
    private static final String TAG = "ConversionApp";
    /**
     * Job id from the latest intent handled by this instance that carried extras. It is only
     * overwritten when extras are present, so an intent without extras keeps the earlier value,
     * which is null before any.
     */
    private String mJobIdIntent;
    /**
     * Broadcast action for a failed-conversion notification; the built Notification travels as an
     * extra for whichever receiver posts it.
     */
    public static final String ACTION_SHOW_NOTIFICATION =
            "com.cyvetix.wordtopdf.ACTION_SHOW_NOTIFICATION";
    /**
     * Separate action for the offline warning; its intent carries no intent_status extra.
     */
    public static final String ACTION_SHOW_NETWORK_NOTIFICATION =
            "com.cyvetix.wordtopdf.ACTION_SHOW_NETWORK_NOTIFICATION";
    /**
     * Sent with no extras after a file has moved to downloading.
     */
    public static final String ACTION_REFRESH_UI =
            "com.cyvetix.wordtopdf.ACTION_REFRESH_UI";

    /**
     * Minutes a RUNNING conversion may last for an unsubscribed user before it is declared stuck
     * and failed; e.g. 180 elapsed minutes passes the >= 179 test.
     */
    public static final int CONVERSION_STUCK_CHECK_TIME_FREE_USER = 179;
    /**
     * Same limit for subscribed users: a conversion started 61 or more whole minutes ago is
     * failed.
     */
    public static final int CONVERSION_STUCK_CHECK_TIME_PAYING_USER = 61;
    /**
     * Used both as the offline PendingIntent's request code and as the REQUEST_CODE extra of its
     * broadcast.
     */
    private static final int NETWORK_NOTIFICATION_REQUEST_CODE = 11;
    /**
     * Permission that receivers must hold to get any broadcast from this service; passed to both
     * sendBroadcast and sendOrderedBroadcast.
     */
    public static final String PERM_PRIVATE = "com.cyvetix.wordtopdf.PRIVATE";

    /**
     * Explicit intent for this service; callers add the INTENT_ID extra themselves, as the alarm
     * intent built below does.
     */
    public static Intent newIntent(Context c){

        return new Intent(c,PollService.class);
    }

    /**
     * Redelivery is on, so if the process is killed while an intent is being handled, the system
     * restarts the service and delivers that intent again instead of dropping it.
     */
    public PollService(){
        super(TAG);
        setIntentRedelivery(true);
    }

    /**
     * Runs one polling pass. Online, it resolves every processing item against the server's
     * status; offline, it may post a one-time connection warning for the job named in the intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Fabric is set up at the start of every pass so the Crashlytics log calls below have a
        // kit to write to.
        Fabric.with(this, new Crashlytics());
        Crashlytics.log("PollService started");

        // Both helpers are created fresh for each pass; nothing from them is kept in fields.
        PersistantStorage storage = new PersistantStorage(this);
        SoapHelper helper = new SoapHelper(PollService.this);

        // A null intent, or one without extras, leaves mJobIdIntent unchanged.
        if (intent != null && intent.getExtras() != null) {

            // A missing INTENT_ID key yields null here; any present value must be a String or the
            // cast throws.
            mJobIdIntent = (String) intent.getExtras().get("INTENT_ID");
        }


        // Loaded once per pass. Items are changed in place below and written back through storage;
        // this list itself is never reloaded.
        ArrayList<FileItem> fileItems = storage.loadFileItemsProcessing(); //initial load if there is file processing

        // The connectivity result picks between the server pass and the offline-warning branch; an
        // empty processing list makes either branch do nothing.
        if (Utils.isNetworkAvailableAndConnected(getApplicationContext())) {

            if (fileItems.size() > 0) {

                // One call for the whole batch; the count it returns is compared with the list
                // size next.
                int resultStatuses = helper.checkMobileStatutes(fileItems);

                // All or nothing: only when the returned count equals the number of items (e.g. 3
                // of 3) is any item handled. With 2 of 3, all three stay in processing for a later
                // pass.
                if (fileItems.size() == resultStatuses) {

                    // Each processing item gets at most one of: removal, stuck check, handoff to
                    // downloading, or failure. A status string other than RUNNING, FULL, TRIAL or
                    // FAILED gets no action.
                    for (int k = 0; k < fileItems.size(); k++) {

                        // The stored list is reloaded on each iteration, so writes made for
                        // earlier items in this pass are seen when later items are matched.
                        ArrayList<FileItem> storedFileItems = storage.loadFileItems();

                        boolean toBeDeleted = false;
                        // foundJobId separates a job that is gone from the stored list from one
                        // that is still there; toBeDeleted collects both removal reasons.
                        boolean foundJobId = false;

                        // Scans the whole stored list without breaking. If a job id appears more
                        // than once, any copy with status 7 marks the item for deletion.
                        for (int j = 0; j < storedFileItems.size(); j++) {

                            if (fileItems.get(k).getJobID().equals(storedFileItems.get(j).getJobID())) {
                                foundJobId = true;

                                // Status 7 on the stored copy means the processing entry is
                                // dropped without further checks.
                                if (storedFileItems.get(j).getFileStatus() == 7) {

                                    toBeDeleted = true;
                                }
                            }
                        }

                        if(!foundJobId){
                            //It has been deleted/canceled
                            toBeDeleted = true;
                        }

                        // Only the processing entry is removed here; no notification, analytics or
                        // alarm change follows.
                        if (toBeDeleted) {
                            storage.deleteFileItemProcessing(fileItems.get(k));

                        } else
                        if (fileItems.get(k).getConversionStatus().equals("RUNNING")) {
                            //then we are doing background converting..

                            //is the conversion stuck based on the time it took
                            long differenceInMinutes = (System.currentTimeMillis() - fileItems
                                    .get(k).getConversionStartedAt()) / 1000 / 60;

                            // differenceInMinutes is milliseconds divided by 1000 and then by 60,
                            // truncating each time. So 10,740,000 ms gives 179 and triggers this
                            // test, while 10,739,999 ms gives 178 and does not.
                            if (storage.loadSubscribed() == false &&
                                    differenceInMinutes >= CONVERSION_STUCK_CHECK_TIME_FREE_USER) {

                                // Tapping opens MainActivity. With request code 0 and
                                // FLAG_UPDATE_CURRENT, every failure notification shares one
                                // PendingIntent.
                                Intent in = new Intent(this, MainActivity.class);

                                PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                                        in, PendingIntent.FLAG_UPDATE_CURRENT);

                                // The three DEFAULT flags are OR-ed into one set for sound,
                                // vibration and lights; setAutoCancel removes the notification
                                // once it is tapped.
                                Notification n = new NotificationCompat.Builder(this)
                                        .setTicker(getString(R.string.app_name) + " " +
                                                getString(R.string.conversion_failed))
                                        .setDefaults(Notification.DEFAULT_SOUND |
                                                Notification.DEFAULT_VIBRATE |
                                                Notification.DEFAULT_LIGHTS)
                                        .setSmallIcon(R.drawable.notification_icon)
                                        .setContentTitle(getString(R.string.app_name) + " " +
                                                getString(R.string.conversion_failed))
                                        .setContentText(fileItems.get(k).getFilename() + " " +
                                                getString(R.string.failed_to_convert))
                                        .setContentIntent(contentIntent)
                                        .setAutoCancel(true)
                                        .build();

                                // k, the item's position in this pass's list, becomes the
                                // broadcast's REQUEST_CODE, so the first item of any pass gets 0.
                                showBackgroundNotification(k, n);
                                // Failure sequence used on every failure path: set status 5, drop
                                // the item from processing, persist it with the new status, then
                                // clear the stored in-process flag.
                                fileItems.get(k).setFileStatus(5);
                                storage.deleteFileItemProcessing(fileItems.get(k));
                                storage.updateFileItem(fileItems.get(k));
                                storage.storeFileInProcess(false);

                                // Logs the failure reason, then a separate event for the user
                                // type; the subscription flag is read again for that second event.
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Output","Fail")
                                        .putCustomAttribute("Failure reason","Conversion stuck"));
                                if(storage.loadSubscribed()){

                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users","Paying"));
                                }
                                else{
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users","Free"));
                                }
                            }

                            // Paying-user limit. It is a separate if rather than else-if, and it
                            // reads the stored subscription flag again instead of reusing the
                            // earlier read.
                            if (storage.loadSubscribed() &&
                                    differenceInMinutes >= CONVERSION_STUCK_CHECK_TIME_PAYING_USER) {
                                // Same notification, status change and analytics as the free-user
                                // branch; only the minute threshold differs.
                                Intent in = new Intent(this, MainActivity.class);

                                PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                                        in, PendingIntent.FLAG_UPDATE_CURRENT);

                                Notification n = new NotificationCompat.Builder(this)
                                        .setTicker(getString(R.string.app_name) + " " +
                                                getString(R.string.conversion_failed))
                                        .setDefaults(Notification.DEFAULT_SOUND |
                                                Notification.DEFAULT_VIBRATE |
                                                Notification.DEFAULT_LIGHTS)
                                        .setSmallIcon(R.drawable.notification_icon)
                                        .setContentTitle(getString(R.string.app_name) + " " +
                                                getString(R.string.conversion_failed))
                                        .setContentText(fileItems.get(k).getFilename() + " "  +
                                                getString(R.string.failed_to_convert))
                                        .setContentIntent(contentIntent)
                                        .setAutoCancel(true)
                                        .build();

                                showBackgroundNotification(k, n);

                                fileItems.get(k).setFileStatus(5);
                                storage.deleteFileItemProcessing(fileItems.get(k));
                                storage.updateFileItem(fileItems.get(k));
                                storage.storeFileInProcess(false);

                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Output","Fail")
                                        .putCustomAttribute("Failure reason","Conversion stuck"));
                                if(storage.loadSubscribed()){

                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users","Paying"));
                                }
                                else{
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users","Free"));
                                }
                            }

                            // Rebuilds the alarm's intent with the job id kept from the triggering
                            // intent. AlarmManager.cancel matches PendingIntents by request code
                            // and intent filter fields, not extras, so the request code and target
                            // class decide which alarm is cancelled.
                            Intent i = PollService.newIntent(PollService.this);
                            i.putExtra("INTENT_ID", mJobIdIntent);
                            // Request code is the start time in milliseconds narrowed to int,
                            // which keeps only its low 32 bits, plus one. It has to equal the code
                            // the alarm was registered with for cancel to find it.
                            int conversionStartedAt = (int) fileItems.get(k)
                                    .getConversionStartedAt();

                            PendingIntent pi = PendingIntent
                                    .getService(PollService.this, conversionStartedAt + 1, i,
                                            PendingIntent.FLAG_UPDATE_CURRENT);

                            // Cancel runs for every RUNNING item, whether or not it was found
                            // stuck above.
                            AlarmManager alarmManager =
                                    (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                            alarmManager.cancel(pi);

                        } else if (fileItems.get(k).getConversionStatus().equals("FULL") ||
                                fileItems.get(k).getConversionStatus().equals("TRIAL")) {

                            // FULL and TRIAL both count as a server success and take the same path
                            // to downloading.
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Server output","Success"));

                            // From API 23, storage access is a runtime permission, so it is
                            // checked before writing. Older releases grant it at install and go to
                            // the else branch further down.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission
                                        .WRITE_EXTERNAL_STORAGE) ==
                                        PackageManager.PERMISSION_GRANTED) {

                                    // Strips only the last extension, e.g. report.v2.docx becomes
                                    // report.v2, before the output extension is appended.
                                    String noExtension = fileItems.get(k).getFilename().substring(0,
                                            fileItems.get(k).getFilename().lastIndexOf("."));

                                    // A null result is treated as storage being unavailable and
                                    // leads to the failure path below; otherwise the returned name
                                    // replaces the item's filename.
                                    String provFileName = Utils.checkForNameCollision
                                            (noExtension + SoapHelper.getOutputExtenstion(fileItems.get(k)),
                                                    fileItems.get(k), PollService.this);


                                    if (provFileName != null) {

                                        fileItems.get(k).setFilename(provFileName);
                                        fileItems.get(k).setUrl(fileItems.get(k).getUrl());
                                        // Status 3 is set together with the new name before the
                                        // item is persisted.
                                        fileItems.get(k).setFileStatus(3);

                                        // Conversion time is measured from the stored copy's start
                                        // time, looked up by job id in a fresh load of all items;
                                        // e.g. a start 95,000 ms before stopTime logs 95 seconds.
                                        long stopTime = System.currentTimeMillis();
                                        FileItem startedItem = Utils.findFileItemByJobIdInArray(fileItems.get
                                                (k).getJobID(),storage.loadFileItems());

                                        // When no stored copy is found, neither the duration nor
                                        // the download start time is recorded, but the handoff
                                        // below still happens.
                                        if (startedItem != null) {
                                            long diff = stopTime - startedItem.getConversionStartedAt();

                                            Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                    .putCustomAttribute("Conversion time",diff/1000));
                                            fileItems.get(k).setDownloadStartedAt(System.currentTimeMillis());
                                        }

                                        // The item is saved, removed from processing and added to
                                        // downloading before the refresh broadcast is sent and the
                                        // download service is started.
                                        storage.updateFileItem(fileItems.get(k));
                                        storage.deleteFileItemProcessing(fileItems.get(k));
                                        storage.insertFileItemDownloading(fileItems.get(k));

                                        Crashlytics.log("PollService converted file:" +
                                                fileItems.get(k).getFilename());

                                        Intent statusIntent = new Intent(ACTION_REFRESH_UI);
                                        sendBroadcast(statusIntent, PERM_PRIVATE);

                                        startService(DownloadFileService.newIntent(PollService.this));
                                    } else {

                                        // onHandleIntent runs on a worker thread without a Looper,
                                        // so the Toast is posted to the main thread's Looper.
                                        new Handler(getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {

                                                Toast.makeText(PollService.this, getString(
                                                        R.string.storage_not_available), Toast
                                                        .LENGTH_LONG).show();
                                            }
                                        });

                                        // This failure notification uses storage_not_available as
                                        // its title instead of the generic failure title.
                                        Intent in = new Intent(this, MainActivity.class);

                                        PendingIntent contentIntent = PendingIntent.getActivity
                                                (this, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);

                                        Notification n = new NotificationCompat.Builder(this)
                                                .setTicker(getString(R.string.app_name) + " " +
                                                        getString(R.string.conversion_failed))
                                                .setDefaults(Notification.DEFAULT_SOUND |
                                                        Notification.DEFAULT_VIBRATE |
                                                        Notification.DEFAULT_LIGHTS)
                                                .setSmallIcon(R.drawable.notification_icon)
                                                .setContentTitle(getString(R.string
                                                        .storage_not_available))
                                                .setContentText(fileItems.get(k).getFilename() +
                                                        " " + getString(R.string.failed_to_convert))
                                                .setContentIntent(contentIntent)
                                                .setAutoCancel(true)
                                                .build();

                                        showBackgroundNotification(k, n);
                                        fileItems.get(k).setFileStatus(5);
                                        storage.deleteFileItemProcessing(fileItems.get(k));
                                        storage.updateFileItem(fileItems.get(k));
                                        storage.storeFileInProcess(false);

                                        // Logged without the user-type event that the
                                        // stuck-conversion paths add.
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Output","Fail")
                                                .putCustomAttribute("Failure reason","Storage not" +
                                                        " available"));
                                    }

                                } else {

                                    // Permission denied: same toast-then-notify pattern, with the
                                    // permission_denied toast and the generic failure title.
                                    new Handler(getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {

                                            Toast.makeText(PollService.this, getString(
                                                    R.string.permission_denied), Toast
                                                    .LENGTH_LONG).show();
                                        }
                                    });

                                    Intent in = new Intent(this, MainActivity.class);

                                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                                            in, PendingIntent.FLAG_UPDATE_CURRENT);

                                    Notification n = new NotificationCompat.Builder(this)
                                            .setTicker(getString(R.string.app_name) + " " +
                                                    getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_SOUND |
                                                    Notification.DEFAULT_VIBRATE |
                                                    Notification.DEFAULT_LIGHTS)
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setContentTitle(getString(R.string.app_name) + " " +
                                                    getString(R.string.conversion_failed))
                                            .setContentText(fileItems.get(k).getFilename() + " " +
                                                    getString(R.string.failed_to_convert))
                                            .setContentIntent(contentIntent)
                                            .setAutoCancel(true)
                                            .build();

                                    showBackgroundNotification(k, n);
                                    fileItems.get(k).setFileStatus(5);
                                    storage.deleteFileItemProcessing(fileItems.get(k));
                                    storage.updateFileItem(fileItems.get(k));
                                    storage.storeFileInProcess(false);

                                    // Failure reason here is the storage permission, kept distinct
                                    // from the unavailable-storage reason.
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output","Fail")
                                            .putCustomAttribute("Failure reason","Storage " +
                                                    "permission"));
                                }

                            } else {

                                // Pre-23 path: same rename, status 3 and move to downloading as
                                // the permission-granted path, without a permission check.
                                String noExtension = fileItems.get(k).getFilename().substring(0,
                                        fileItems.get(k).getFilename().lastIndexOf("."));

                                String provFileName = Utils.checkForNameCollision
                                        (noExtension + SoapHelper.getOutputExtenstion(fileItems.get(k)),
                                                fileItems.get(k), PollService.this);

                                if (provFileName != null) {

                                    fileItems.get(k).setFilename(provFileName);
                                    fileItems.get(k).setUrl(fileItems.get(k).getUrl());
                                    fileItems.get(k).setFileStatus(3);

                                    long stopTime = System.currentTimeMillis();
                                    FileItem startedItem = Utils.findFileItemByJobIdInArray
                                            (fileItems.get(k).getJobID(), storage
                                                    .loadFileItems());

                                    if (startedItem != null) {
                                        long diff = stopTime - startedItem.getConversionStartedAt();

                                        Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                .putCustomAttribute("Conversion time",diff/1000));
                                        fileItems.get(k).setDownloadStartedAt(System.currentTimeMillis());
                                    }

                                    storage.updateFileItem(fileItems.get(k));
                                    storage.deleteFileItemProcessing(fileItems.get(k));
                                    storage.insertFileItemDownloading(fileItems.get(k));

                                    Crashlytics.log("PollService converted file:" +
                                            fileItems.get(k).getFilename());

                                    Intent statusIntent = new Intent(ACTION_REFRESH_UI);
                                    sendBroadcast(statusIntent, PERM_PRIVATE);

                                    startService(DownloadFileService.newIntent(PollService.this));
                                } else {

                                    new Handler(getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {

                                            Toast.makeText(PollService.this, getString(
                                                    R.string.storage_not_available), Toast
                                                    .LENGTH_LONG).show();
                                        }
                                    });

                                    Intent in = new Intent(this, MainActivity.class);

                                    PendingIntent contentIntent = PendingIntent.getActivity(
                                            this, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);

                                    Notification n = new NotificationCompat.Builder(this)
                                            .setTicker(getString(R.string.app_name) + " " +
                                                    getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_SOUND |
                                                    Notification.DEFAULT_VIBRATE |
                                                    Notification.DEFAULT_LIGHTS)
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setContentTitle(getString(
                                                    R.string.storage_not_available))
                                            .setContentText(fileItems.get(k).getFilename() + " " +
                                                    getString(R.string.failed_to_convert))
                                            .setContentIntent(contentIntent)
                                            .setAutoCancel(true)
                                            .build();

                                    showBackgroundNotification(k, n);
                                    fileItems.get(k).setFileStatus(5);
                                    storage.deleteFileItemProcessing(fileItems.get(k));
                                    storage.updateFileItem(fileItems.get(k));
                                    storage.storeFileInProcess(false);

                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output","Fail")
                                            .putCustomAttribute("Failure reason","Storage not" +
                                                    " available"));
                                }
                            }

                        } else if (fileItems.get(k).getConversionStatus().equals("FAILED")) {

                            // Server-reported failure: notify, set status 5, leave processing and
                            // clear the in-process flag, with no stuck-time or storage checks.
                            Intent in = new Intent(this, MainActivity.class);

                            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                                    in, PendingIntent.FLAG_UPDATE_CURRENT);

                            Notification n = new NotificationCompat.Builder(this)
                                    .setTicker(getString(R.string.app_name) + " " +
                                            getString(R.string.conversion_failed))
                                    .setDefaults(Notification.DEFAULT_SOUND |
                                            Notification.DEFAULT_VIBRATE |
                                            Notification.DEFAULT_LIGHTS)
                                    .setSmallIcon(R.drawable.notification_icon)
                                    .setContentTitle(getString(R.string.app_name) + " " +
                                            getString(R.string.conversion_failed))
                                    .setContentText(fileItems.get(k).getFilename() + " " +
                                            getString(R.string.failed_to_convert))
                                    .setContentIntent(contentIntent)
                                    .setAutoCancel(true)
                                    .build();

                            showBackgroundNotification(k, n);
                            fileItems.get(k).setFileStatus(5);
                            storage.deleteFileItemProcessing(fileItems.get(k));
                            storage.updateFileItem(fileItems.get(k));
                            storage.storeFileInProcess(false);

                            // Two events are logged: the failure reason, then the server outcome.
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Output","Fail")
                                    .putCustomAttribute("Failure reason","Conversion"));
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Server output","Fail"));
                        }
                    }
                }
            }
        }
        else{

            // Offline branch: a warning is shown only when the triggering intent's job id matches
            // one of the items still processing.
            boolean networkNotification = false;

            if (fileItems.size() > 0) {

                // Checks every item without stopping at the first match; the result is the same
                // either way.
                for (int k = 0; k < fileItems.size(); k++) {

                    // With no job id kept from any intent, no item matches and no warning is
                    // shown.
                    if (mJobIdIntent != null) {

                        if (mJobIdIntent.equals(fileItems.get(k).getJobID())) {

                            networkNotification = true;
                        }
                    }
                }

                // Shown only while the stored flag is false. The flag is set right after sending,
                // so later offline passes stay silent while it remains set.
                if (networkNotification && storage.loadNetworkNotificationShown() == false) {

                    Intent in = new Intent(this, MainActivity.class);
                    // MainActivity receives this extra through a PendingIntent with its own request
                    // code, apart from the failure notifications' request-code-0 one.
                    in.putExtra("NETWORK_NOTIFICATION", true);

                    PendingIntent contentIntent = PendingIntent.getActivity(this, NETWORK_NOTIFICATION_REQUEST_CODE,
                            in, PendingIntent.FLAG_UPDATE_CURRENT);

                    // No per-file text: the warning reads the same whichever job matched.
                    Notification n = new NotificationCompat.Builder(this)
                            .setTicker(getString(R.string.connection_required))
                            .setDefaults(Notification.DEFAULT_SOUND |
                                    Notification.DEFAULT_VIBRATE |
                                    Notification.DEFAULT_LIGHTS)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setContentTitle(getString(R.string.connection_required))
                            .setContentText(getString(R.string.network_connection_dialog_text))
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true)
                            .build();

                    // The same constant is the REQUEST_CODE extra, so repeated warnings share one
                    // code, unlike failure notifications, which use the loop index.
                    showNetworkNotification(NETWORK_NOTIFICATION_REQUEST_CODE,n);

                    storage.storeNetowrkNotificationShown(true);
                }
            }
        }
    }

    /**
     * Wraps a built Notification in an ordered broadcast instead of posting it. Ordered delivery
     * reaches receivers one at a time by priority, starting with result RESULT_OK, so an earlier
     * receiver can change the result or abort before later ones run. The intent_status extra is
     * always failed.
     */
    void showBackgroundNotification(int requestCode, Notification notification) {

        Intent i = new Intent(ACTION_SHOW_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        i.putExtra("intent_status", "failed");
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Same ordered, permission-guarded broadcast as the failure version, on the network action and
     * without the intent_status extra.
     */
    void showNetworkNotification(int requestCode, Notification notification) {

        Intent i = new Intent(ACTION_SHOW_NETWORK_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
    }
}
