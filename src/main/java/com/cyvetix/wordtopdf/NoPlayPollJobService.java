/*
 * Runs as a scheduled background job that polls the conversion status of documents in the
 * processing list and moves each one to its next state. onStartJob hands the work to PollTask,
 * whose doInBackground loads the processing list from PersistantStorage and asks SoapHelper for
 * the remote statuses. For each item it then drops it, fails it, or moves it to the downloading
 * list and starts DownloadFileService. Each failure raises a notification through a private
 * ordered broadcast, updates storage and logs Answers events. The task calls jobFinished itself:
 * it asks for a reschedule whenever the processing list was non-empty at the start, and not when
 * it was empty.
 */
package com.cyvetix.wordtopdf;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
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
 * JobService and JobParameters exist only from API 21, so the class and its inner task are marked
 * for Lollipop.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NoPlayPollJobService extends JobService{

    private static final String TAG = "ConversionApp";
    /**
     * Action of the ordered broadcast sent by showBackgroundNotification, carrying a built failure
     * Notification in its extras.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "com.cyvetix.wordtopdf.ACTION_SHOW_NOTIFICATION";
    /**
     * Action of the ordered broadcast sent by showNetworkNotification when the device has no
     * connection.
     */
    public static final String ACTION_SHOW_NETWORK_NOTIFICATION = "com.cyvetix.wordtopdf.ACTION_SHOW_NETWORK_NOTIFICATION";
    /**
     * A receiver must hold this permission to get any broadcast this class sends: failure, network
     * and UI refresh.
     */
    public static final String PERM_PRIVATE = "com.cyvetix.wordtopdf.PRIVATE";
    /**
     * Used both as the network notification's PendingIntent request code and as the REQUEST_CODE
     * extra sent with it, so it stays apart from the 0 used by the failure PendingIntents.
     */
    private static final int NETWORK_NOTIFICATION_REQUEST_CODE = 11;

    //for conversion stuck cases
    public static final int CONVERSION_STUCK_CHECK_TIME_PAYING_USER = 61;
    /**
     * A RUNNING conversion is failed once it has run this many whole minutes: 61 for subscribed
     * users, 179 for the rest. The elapsed time is truncated before the >= test. For example,
     * 10,980,000 ms gives 10980 s, which is 183 minutes, so a free user's job is failed;
     * 10,739,999 ms gives 178 and waits for a later poll.
     */
    public static final int CONVERSION_STUCK_CHECK_TIME_FREE_USER = 179;
    /**
     * Sent under PERM_PRIVATE after an item moves to the downloading list.
     */
    public static final String ACTION_REFRESH_UI = "com.cyvetix.wordtopdf.ACTION_REFRESH_UI";

    /**
     * Holds the most recent PollTask; each onStartJob call replaces it.
     */
    PollTask mPollTask;

    /**
     * Starts the poll on the AsyncTask background thread and returns true. The job is then held as
     * in progress until PollTask calls jobFinished, which it does on each of its three exit
     * branches.
     */
    public boolean onStartJob(JobParameters jobParameters) {
        mPollTask = new PollTask();
        mPollTask.execute(jobParameters);
        return true;
    }

    /**
     * Returning false tells the scheduler not to retry this run when it stops the job early.
     * mPollTask is not cancelled here.
     */
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }

    /**
     * All work is done in doInBackground on a background thread. It has no progress or result
     * type, only side effects in storage, notifications, broadcasts and Answers.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class PollTask extends AsyncTask<JobParameters, Void,Void> {
        protected  Void doInBackground(JobParameters... params){
            // Only the first parameter is read; onStartJob always passes exactly one.
            final JobParameters jobParameters = params[0];

            // Fabric must be initialised before Crashlytics.log and before every Answers call made
            // later in this method.
            Fabric.with(NoPlayPollJobService.this, new Crashlytics());
            Crashlytics.log("NoPlayPollJobService started");

            // A single storage instance is shared by every step below, so later loads see earlier
            // writes from this run.
            PersistantStorage storage = new PersistantStorage(NoPlayPollJobService.this);

            SoapHelper soapHelper = new SoapHelper(NoPlayPollJobService.this);

            // These are the items whose conversion is being tracked. An empty list skips all
            // checks and ends the job without a reschedule.
            ArrayList<FileItem> filesInProcess = storage.loadFileItemsProcessing();

            //if there is a json array of items in processing area run check
            if(filesInProcess.size() > 0) {
                //if no mobile network is connected don't do anything;
                if(Utils.isNetworkAvailableAndConnected(getApplicationContext())) {
                    //Check job ids
                    int jobsFound = soapHelper.checkMobileStatutes(filesInProcess);

                    //compare if jobs found equals jobs in processing area
                    if (filesInProcess.size() == jobsFound) {

                        // This loop is reached only with a network connection, and only when
                        // checkMobileStatutes reports as many jobs as there are processing items.
                        // Otherwise no item is touched this run, but the job is still rescheduled.
                        // The loop walks the local list, so removing an item from storage never
                        // shifts i.
                        for (int i = 0; i < filesInProcess.size(); i++) {
                            //check if job was deleted
                            boolean inMainArea = false;
                            // The item counts as deleted if the main list has no entry with its
                            // job id, or if a matching entry has status 7.
                            boolean deleted = false;
                            // The main list is reloaded on every pass, so it reflects
                            // updateFileItem calls already made for earlier items.
                            ArrayList<FileItem> fileItems = storage.loadFileItems();

                            for (int j = 0; j < fileItems.size(); j++) {
                                // Job ids are compared with equals on the processing item's id, so
                                // that id must not be null.
                                if (filesInProcess.get(i).getJobID().equals(fileItems.get(j).getJobID())) {
                                    inMainArea = true;
                                    // A match with status 7 counts as deleted, and the search
                                    // stops at that match.
                                    if (fileItems.get(j).getFileStatus() == 7) {
                                        deleted = true;
                                        break;
                                    }
                                }
                            }

                            // An item missing from the main list is also treated as deleted.
                            if (!inMainArea) {
                                deleted = true;
                            }

                            // A deleted item is only removed from the processing list. No
                            // notification, status change or log follows.
                            if (deleted) {
                                if (filesInProcess.size() > 0) {
                                    storage.deleteFileItemProcessing(filesInProcess.get(i));
                                }
                            } else {
                                //check if any jobs are stuck
                                if (filesInProcess.get(i).getConversionStatus().equals("RUNNING")) {
                                    //if running check if any of the tasks are stucked
                                    long timeFromWhenConversionStarted = (System.currentTimeMillis() - filesInProcess.get(i).getConversionStartedAt()) / 1000 / 60;

                                    //if they are stucked and user is free mark as failed
                                    if (!storage.loadSubscribed() && timeFromWhenConversionStarted >= CONVERSION_STUCK_CHECK_TIME_FREE_USER) {
                                        // Elapsed time is (now - getConversionStartedAt()) / 1000
                                        // / 60, truncated to whole minutes. Free users are failed
                                        // here at 179 minutes or more.
                                        Intent intentN = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                        // Uses the same request code 0 as every other failure
                                        // PendingIntent here; the network notification has its own.
                                        PendingIntent pendingIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0,
                                                intentN, PendingIntent.FLAG_UPDATE_CURRENT);

                                        // The failure notification plays the default sound,
                                        // vibration and lights, cancels itself when tapped and
                                        // opens MainActivity through the PendingIntent above.
                                        Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                .setSmallIcon(R.drawable.notification_icon)
                                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setContentText(filesInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                .setContentIntent(pendingIntent)
                                                .setAutoCancel(true)
                                                .build();

                                        // The loop index is passed as the request code, so
                                        // failures within one run carry different values (0, 1, 2
                                        // ...).
                                        showBackgroundNotification(i, notification);

                                        // Every failure path follows the same sequence: set status
                                        // 5, remove the item from processing, write it to the main
                                        // list, then store the in-process flag as false.
                                        filesInProcess.get(i).setFileStatus(5);
                                        storage.deleteFileItemProcessing(filesInProcess.get(i));
                                        storage.updateFileItem(filesInProcess.get(i));

                                        // The stored in-process flag is set to false after each
                                        // failed item, whether or not other items are still in
                                        // processing.
                                        storage.storeFileInProcess(false);

                                    /*
                                    * Log conversion failure (conversion stuck)
                                    */
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Output", "Fail")
                                                .putCustomAttribute("Failure reason", "Conversion stuck"));
                                        // The Users attribute comes from a fresh loadSubscribed
                                        // read, not from the value tested above.
                                        if (storage.loadSubscribed()) {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Paying")
                                            );
                                        } else {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Free")
                                            );
                                        }
                                    }
                                    //if user is paying and task is running for 61 minutes or more mark conversion as failed
                                    if (storage.loadSubscribed() && timeFromWhenConversionStarted >= CONVERSION_STUCK_CHECK_TIME_PAYING_USER) {
                                        //Show about fail push

                                        Intent intentN = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                        // Paying users are failed at 61 whole minutes or more. For
                                        // example, 3,660,000 ms elapsed gives 61 and fails;
                                        // 3,659,999 ms gives 60 and waits. The free and paying
                                        // checks are separate ifs, and each reads loadSubscribed
                                        // on its own.
                                        PendingIntent pendingIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0,
                                                intentN, PendingIntent.FLAG_UPDATE_CURRENT);

                                        // This notification is identical to the one built in the
                                        // free-user branch.
                                        Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                .setSmallIcon(R.drawable.notification_icon)
                                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setContentText(filesInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                .setContentIntent(pendingIntent)
                                                .setAutoCancel(true)
                                                .build();

                                        // The loop index is again used as the request code.
                                        showBackgroundNotification(i, notification);

                                        // Same failure sequence as the free-user branch.
                                        filesInProcess.get(i).setFileStatus(5);
                                        storage.deleteFileItemProcessing(filesInProcess.get(i));
                                        storage.updateFileItem(filesInProcess.get(i));

                                        storage.storeFileInProcess(false);

                                    /*
                                    * Log conversion failure (conversion stuck)
                                    */
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Output", "Fail")
                                                .putCustomAttribute("Failure reason", "Conversion stuck"));
                                        if (storage.loadSubscribed()) {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Paying")
                                            );
                                        } else {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Free")
                                            );
                                        }
                                    }
                                } else if ((!filesInProcess.get(i).getConversionStatus().equals("FULL") && !filesInProcess.get(i).getConversionStatus().equals("TRIAL")) && !filesInProcess.get(i).getConversionStatus().equals("RUNNING")) {
                                    // Reached when the status is none of FULL, TRIAL or RUNNING.
                                    // Only FAILED acts here; any other status leaves the item in
                                    // processing for the next poll.
                                    if (filesInProcess.get(i).getConversionStatus().equals("FAILED")) {
                                        // A failure reported by the server gets the same
                                        // notification as a stuck conversion.
                                        Intent intentN = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                        PendingIntent pendingIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0,
                                                intentN, PendingIntent.FLAG_UPDATE_CURRENT);

                                        Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                .setSmallIcon(R.drawable.notification_icon)
                                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setContentText(filesInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                .setContentIntent(pendingIntent)
                                                .setAutoCancel(true)
                                                .build();

                                        // The loop index is used as the request code.
                                        showBackgroundNotification(i, notification);

                                        // Same failure sequence as the stuck paths.
                                        filesInProcess.get(i).setFileStatus(5);
                                        storage.deleteFileItemProcessing(filesInProcess.get(i));
                                        storage.updateFileItem(filesInProcess.get(i));

                                        storage.storeFileInProcess(false);

                                        // Logged with reason Conversion, followed by a separate
                                        // Server output Fail event that the stuck paths do not
                                        // send.
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Output", "Fail")
                                                .putCustomAttribute("Failure reason", "Conversion"));
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Server output", "Fail")
                                        );
                                    }
                                } else {
                                    // Reached only for FULL or TRIAL, because RUNNING was taken
                                    // above. Both statuses are logged as a server success before
                                    // anything is saved.
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Server output", "Success")
                                    );

                                    // From Marshmallow on, the storage write permission is granted
                                    // at run time and is checked here before saving. On older
                                    // versions the else branch runs the same success and
                                    // storage-failure steps without this check.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        if (ContextCompat.checkSelfPermission(NoPlayPollJobService.this,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                == PackageManager.PERMISSION_GRANTED) {
                                            // Strips the text after the last dot, so report.docx
                                            // gives report. A name with no dot makes lastIndexOf
                                            // return -1, and substring then throws, so processing
                                            // file names must carry an extension.
                                            String fname = filesInProcess.get(i).getFilename().substring(0, filesInProcess.get(i).getFilename().lastIndexOf('.'));
                                            String finalName = null;
                                            // The output name is the base name plus SoapHelper's
                                            // extension for this item. A null result from the
                                            // collision check sends the item down the
                                            // storage-not-available failure path.
                                            finalName = Utils.checkForNameCollision(fname + SoapHelper.getOutputExtenstion(filesInProcess.get(i)), filesInProcess.get(i), NoPlayPollJobService.this);
                                            if (finalName != null) {
                                                filesInProcess.get(i).setFilename(finalName);
                                                filesInProcess.get(i).setUrl(filesInProcess.get(i).getUrl());
                                                // Status 3 is the value this code sets on success.
                                                filesInProcess.get(i).setFileStatus(3);
                                                // Taken before the main-list lookup so the logged
                                                // conversion time ends here.
                                                long conversionFinished = System.currentTimeMillis();


                                                //Send conversion time to Answers
                                                FileItem conversionFileItem = Utils.findFileItemByJobIdInArray(filesInProcess.get(i).getJobID(), storage.loadFileItems());
                                                // Conversion time is logged in whole seconds from
                                                // the main-list copy's start time; 90,500 ms elapsed
                                                // gives 90. The download start time is set only when
                                                // that copy is found.
                                                if (conversionFileItem != null) {
                                                    Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                            .putCustomAttribute("Conversion time", (conversionFinished - conversionFileItem.getConversionStartedAt()) / 1000)
                                                    );

                                                    filesInProcess.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                                }
                                                // The main list is updated first, then the item
                                                // moves from processing to downloading. Both happen
                                                // before the UI refresh and before the download
                                                // service is started.
                                                storage.updateFileItem(filesInProcess.get(i));
                                                storage.deleteFileItemProcessing(filesInProcess.get(i));
                                                storage.insertFileItemDownloading(filesInProcess.get(i));

                                                Crashlytics.log("PollService converted file:" + filesInProcess.get(i).getFilename());
                                                // Only receivers holding PERM_PRIVATE get the
                                                // refresh.
                                                sendBroadcast(new Intent(ACTION_REFRESH_UI), PERM_PRIVATE);

                                                // Started once for each converted item in this run,
                                                // always with the same intent.
                                                startService(DownloadFileService.newIntent(NoPlayPollJobService.this));
                                            } else {
                                                // A Toast needs a Looper thread, so it is posted to
                                                // the main looper from this background thread.
                                                Handler handler = new Handler(getMainLooper());
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        Toast.makeText(NoPlayPollJobService.this, getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                                                    }
                                                });

                                                // This notification is titled storage not available,
                                                // unlike the other failure notifications.
                                                Intent intentN = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                                PendingIntent pendingIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0,
                                                        intentN, PendingIntent.FLAG_UPDATE_CURRENT);

                                                Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                        .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                        .setSmallIcon(R.drawable.notification_icon)
                                                        .setContentTitle(getString(R.string.storage_not_available))
                                                        .setContentText(filesInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                        .setContentIntent(pendingIntent)
                                                        .setAutoCancel(true)
                                                        .build();

                                                // The loop index is used as the request code.
                                                showBackgroundNotification(i, notification);

                                                // Same failure sequence as the other failure paths.
                                                filesInProcess.get(i).setFileStatus(5);
                                                storage.deleteFileItemProcessing(filesInProcess.get(i));
                                                storage.updateFileItem(filesInProcess.get(i));

                                                storage.storeFileInProcess(false);

                                                // Logged with reason Storage not available.
                                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                        .putCustomAttribute("Output", "Fail")
                                                        .putCustomAttribute("Failure reason", "Storage not available"));
                                            }
                                        } else {
                                            // Permission not granted: the toast and notification
                                            // report a failure, and the item is failed the same
                                            // way as a storage error.
                                            Handler handler = new Handler(getMainLooper());
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(NoPlayPollJobService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                            Intent intentN = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                            PendingIntent pendingIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0,
                                                    intentN, PendingIntent.FLAG_UPDATE_CURRENT);

                                            // The title here joins the app name with
                                            // failed_to_convert instead of conversion_failed.
                                            Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                    .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                    .setSmallIcon(R.drawable.notification_icon)
                                                    .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.failed_to_convert))
                                                    .setContentText(filesInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                    .setContentIntent(pendingIntent)
                                                    .setAutoCancel(true)
                                                    .build();

                                            // The loop index is used as the request code.
                                            showBackgroundNotification(i, notification);

                                            // Same failure sequence as the other failure paths.
                                            filesInProcess.get(i).setFileStatus(5);
                                            storage.deleteFileItemProcessing(filesInProcess.get(i));
                                            storage.updateFileItem(filesInProcess.get(i));

                                            storage.storeFileInProcess(false);

                                            // Logged with reason Storage permission.
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Output", "Fail")
                                                    .putCustomAttribute("Failure reason", "Storage permission"));
                                        }

                                    } else {
                                        // Pre-Marshmallow path: the same name build, success steps
                                        // and storage failure as above, with no permission check.
                                        // The name still needs a dot for the substring to work.
                                        String fname = filesInProcess.get(i).getFilename().substring(0, filesInProcess.get(i).getFilename().lastIndexOf('.'));
                                        String finalName = null;
                                        // A null result here also leads to the
                                        // storage-not-available failure.
                                        finalName = Utils.checkForNameCollision(fname + SoapHelper.getOutputExtenstion(filesInProcess.get(i)), filesInProcess.get(i), NoPlayPollJobService.this);
                                        if (finalName != null) {
                                            filesInProcess.get(i).setFilename(finalName);
                                            filesInProcess.get(i).setUrl(filesInProcess.get(i).getUrl());
                                            filesInProcess.get(i).setFileStatus(3);
                                            long conversionFinished = System.currentTimeMillis();

                                        /*
                                         * Log conversion time
                                         */

                                            FileItem conversionFileItem = Utils.findFileItemByJobIdInArray(filesInProcess.get(i).getJobID(), storage.loadFileItems());
                                            // Conversion time is logged in seconds and the
                                            // download start time is set, both only when the
                                            // main-list copy is found.
                                            if (conversionFileItem != null) {
                                                Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                        .putCustomAttribute("Conversion time", (conversionFinished - conversionFileItem.getConversionStartedAt()) / 1000)
                                                );

                                                filesInProcess.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                            }
                                            // The same order as the Marshmallow branch: update,
                                            // remove from processing, insert into downloading,
                                            // then broadcast and start the service.
                                            storage.updateFileItem(filesInProcess.get(i));
                                            storage.deleteFileItemProcessing(filesInProcess.get(i));
                                            storage.insertFileItemDownloading(filesInProcess.get(i));

                                            Crashlytics.log("PollService converted file:" + filesInProcess.get(i).getFilename());
                                            sendBroadcast(new Intent(ACTION_REFRESH_UI), PERM_PRIVATE);

                                            // Started once for each converted item.
                                            startService(DownloadFileService.newIntent(NoPlayPollJobService.this));
                                        } else {
                                            // Posted to the main looper because this runs off the
                                            // main thread.
                                            Handler handler = new Handler(getMainLooper());
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(NoPlayPollJobService.this, getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                                                }
                                            });

                                            // Same storage failure notification as in the
                                            // Marshmallow branch.
                                            Intent intentN = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                            PendingIntent pendingIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0,
                                                    intentN, PendingIntent.FLAG_UPDATE_CURRENT);

                                            Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                    .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                    .setSmallIcon(R.drawable.notification_icon)
                                                    .setContentTitle(getString(R.string.storage_not_available))
                                                    .setContentText(filesInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                    .setContentIntent(pendingIntent)
                                                    .setAutoCancel(true)
                                                    .build();

                                            // The loop index is used as the request code.
                                            showBackgroundNotification(i, notification);

                                            // Same failure sequence as the other failure paths.
                                            filesInProcess.get(i).setFileStatus(5);
                                            storage.deleteFileItemProcessing(filesInProcess.get(i));
                                            storage.updateFileItem(filesInProcess.get(i));

                                            storage.storeFileInProcess(false);

                                            // Logged with reason Storage not available.
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Output", "Fail")
                                                    .putCustomAttribute("Failure reason", "Storage not available"));

                                        }
                                    }
                                }
                            }
                        }
                    }
                    //polled: finish and ask for the job to be rescheduled, so running jobs are checked again
                    jobFinished(jobParameters, true);
                }else{
                    //Show notification that network is not available
                    if(!storage.loadNetworkNotificationShown()) {
                        // Shown only while the stored flag is false. Once it is set, later runs
                        // without a network skip this notification but still reschedule.
                        Intent intent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                        intent.putExtra("NETWORK_NOTIFICATION", true);
                        // Extras are not part of a PendingIntent's identity, so this one takes its own
                        // request code: the failure notifications' request-code-0 PendingIntent
                        // would otherwise replace or take its NETWORK_NOTIFICATION extra.
                        PendingIntent pendingIntent = PendingIntent.getActivity(NoPlayPollJobService.this, NETWORK_NOTIFICATION_REQUEST_CODE,
                                intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        // Tells the user a connection is required. Unlike the failure
                        // notifications, it is sent through showNetworkNotification.
                        Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                .setTicker(getString(R.string.connection_required))
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setTicker(getString(R.string.connection_required))
                                .setContentTitle(getString(R.string.connection_required))
                                .setContentText(getString(R.string.network_connection_dialog_text))
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .build();

                        // The same code 11 goes out as REQUEST_CODE and was used for the
                        // PendingIntent.
                        showNetworkNotification(NETWORK_NOTIFICATION_REQUEST_CODE, notification);

                        // Stored only after the broadcast has been sent.
                        storage.storeNetowrkNotificationShown(true);
                    }

                    //no network: finish and ask for the job to be rescheduled
                    jobFinished(jobParameters, true);
                }
            }else{
                // Nothing is in processing, so the job finishes without a reschedule.
                jobFinished(jobParameters, false);
            }
            // AsyncTask requires a Void return; all results are in storage and broadcasts.
            return null;
        }
    }

    /**
     * Passes a built notification to receivers through an ordered broadcast under PERM_PRIVATE
     * rather than posting it here. The extras carry the request code, the Notification as a
     * Parcelable and intent_status set to failed. Ordered delivery starts with result RESULT_OK,
     * and a higher-priority receiver may change or abort that result before lower ones see it.
     */
    void showBackgroundNotification(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_SHOW_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        i.putExtra("intent_status", "failed");
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Works like showBackgroundNotification but uses the network action and sends no intent_status
     * extra. Its only caller passes NETWORK_NOTIFICATION_REQUEST_CODE.
     */
    void showNetworkNotification(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_SHOW_NETWORK_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
    }
}
