/*
 * Uploads every file that persistent storage lists as uploading, then arranges for the conversion
 * result to be checked later. onHandleIntent takes a snapshot of the uploading and processing
 * lists and stamps the upload start time on the stored item. It then uploads through SoapHelper,
 * and on success moves the item into the processing list with status 2, broadcasts UI refreshes
 * and schedules polling. Polling uses PollService alarms when Play Services are available, and
 * otherwise NoPlayPollService alarms or a NoPlayPollJobService job. A failed upload is marked with
 * status 8 and leaves the uploading list. The volatile mUploadingJobID links the worker loop to
 * onTaskRemoved, which marks an interrupted upload as failed.
 */
package com.cyvetix.wordtopdf;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.iid.FirebaseInstanceId;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class UploadFileService extends IntentService {

    private static final String TAG = "ConversionApp";
    /**
     * 10980000 ms is 183 minutes, so the backup poll first fires about three hours and three
     * minutes after the upload finishes.
     */
    private static final int STUCK_CONVERSION_CHECK_TIME = 10980000;
    /**
     * 600000 ms, so after its first run the backup poll repeats roughly every ten minutes.
     */
    private static final int RETRY_INTERVAL_STUCK_CONVERSIONS = 600000;
    public static final String ACTION_REFRESH_UI = "com.cyvetix.wordtopdf.ACTION_REFRESH_UI";
    public static final String PERM_PRIVATE = "com.cyvetix.wordtopdf.PRIVATE";
    /**
     * 15000 ms, the repeat interval for non-subscriber NoPlayPollService alarms.
     */
    private static final int RETRY_INTERVAL = 15000;
    /**
     * 4000 ms, used as the subscriber alarm repeat interval and as the job's linear backoff step.
     */
    private static final int RETRY_INTERVAL_PAID = 4000;
    /**
     * 3600000 ms, so non-subscribers wait one hour before the first check.
     */
    private static final int WAIT_BEFORE_FIRST_CHECK_FREE = 3600000;
    /**
     * 7000 ms, the subscriber's first-check delay; the job's deadline is this plus one second.
     */
    private static final int WAIT_BEFORE_FIRST_CHECK = 7000;
    /**
     * Job ID of the file being uploaded, or null when none; onTaskRemoved reads it on another thread.
     */
    private volatile String mUploadingJobID = null;

    public UploadFileService() {
        super(TAG);
        // With redelivery on, an intent whose onHandleIntent did not finish is delivered again,
        // and the loop then re-runs over whatever storage still lists as uploading.
        this.setIntentRedelivery(true);
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, UploadFileService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Fabric.with(this, new Crashlytics());

        PersistantStorage persistantStorage = new PersistantStorage(this);
        SoapHelper soapHelper = new SoapHelper(getApplicationContext());
        // Both lists are snapshots taken once; the job-state checks further down reload storage,
        // so they see changes made during the upload.
        ArrayList<FileItem> filesInProcess = persistantStorage.loadFileItemsProcessing();
        ArrayList<FileItem> filesInUpload = persistantStorage.loadFileItemsUploading();
        if(filesInUpload.size() > 0) {

            for (int i = 0; i < filesInUpload.size(); i++) {

                ConversionDataCenter.get(this).setUploadPercent(0);
                Crashlytics.log("UploadFileService uploading file, filename: " + filesInUpload.get(i).getFilename());
                Crashlytics.log("UploadFileService uploading file, filesize: " + filesInUpload.get(i).getFileSize());

                FileItem storedFileItem = Utils.findFileItemByJobIdInArray(filesInUpload.get(i).getJobID(), persistantStorage.loadFileItems());
                // The start time is written only while it is still 0, so a redelivered intent
                // keeps the first start time and the reported upload time spans the retries.
                if(storedFileItem != null && storedFileItem.getUploadStartedAt() == 0) {
                    storedFileItem.setUploadStartedAt(System.currentTimeMillis());
                    persistantStorage.updateFileItem(storedFileItem);
                }

                String deviceToken = FirebaseInstanceId.getInstance().getToken();

                // This is set before the blocking upload so that onTaskRemoved, running on another
                // thread, can tell which job to fail.
                mUploadingJobID = filesInUpload.get(i).getJobID();

                // A null URI short-circuits the condition, so uploadFile is not called and the
                // item goes down the failure branch.
                if(filesInUpload.get(i).getFileUri() != null && soapHelper.uploadFile(filesInUpload.get(i), deviceToken)) {
                    Crashlytics.log("UploadFileService upload complete, filename: " + filesInUpload.get(i).getFilename());
                    boolean isJobDeleted = false;
                    // The job may have been removed or marked as failed while uploading. In such cases don't do anything.
                    ArrayList<FileItem> filesJobsBeforeUpdate = persistantStorage.loadFileItems();
                    boolean isJobIdFound = false;
                    for(int j = 0; j < filesJobsBeforeUpdate.size(); j++) {
                        if(filesInUpload.get(i).getJobID().equals(filesJobsBeforeUpdate.get(j).getJobID())) {
                            isJobIdFound = true;
                            if(filesJobsBeforeUpdate.get(j).getFileStatus() == 8) {
                                isJobDeleted = true;
                            }
                        }
                    }
                    if(!isJobIdFound) {
                        isJobDeleted = true;
                    }

                    if(!isJobDeleted) {
                        if (storedFileItem != null) {
                            // The upload time is computed in whole seconds; for example, a start
                            // at 1000000 ms and an end at 1045500 ms gives 45.
                            long conversionStartedAt = System.currentTimeMillis();
                            Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                    .putCustomAttribute("Upload time (sec)", ((conversionStartedAt - storedFileItem.getUploadStartedAt())/1000)));
                            storedFileItem.setConversionStartedAt(conversionStartedAt);
                            filesInUpload.get(i).setConversionStartedAt(conversionStartedAt);
                            storedFileItem.setFileStatus(2);
                            persistantStorage.updateFileItem(storedFileItem);
                        }

                        // The contains check keeps a redelivered intent from adding the same job
                        // to the processing list twice.
                        if(!Utils.isFileItemInArray(filesInProcess, filesInUpload.get(i))) {
                            persistantStorage.insertFileItemProcessing(filesInUpload.get(i));
                        }

                        String jobID = filesInUpload.get(i).getJobID();
                        // The long timestamp is narrowed to an int request code, and the backup
                        // alarm uses this value plus one so its PendingIntent stays distinct from
                        // the first one.
                        int alarmID = (int)filesInUpload.get(i).getConversionStartedAt();

                        // The item is inserted into processing before it is removed from
                        // uploading, so a crash between the two steps leaves it listed rather than
                        // lost.
                        persistantStorage.deleteFileItemUploading(filesInUpload.get(i));

                        Intent updateProcessIntent = new Intent(ACTION_REFRESH_UI);
                        updateProcessIntent.putExtra("intent_status", "conversion_start");
                        sendBroadcast(updateProcessIntent, PERM_PRIVATE);

                        // Only non-subscribers get the extra slow_conversion_start broadcast, sent
                        // after conversion_start.
                        if(!persistantStorage.loadSubscribed()) {
                            Intent slowConversionIntent = new Intent(ACTION_REFRESH_UI);
                            slowConversionIntent.putExtra("intent_status", "slow_conversion_start");
                            sendBroadcast(slowConversionIntent, PERM_PRIVATE);
                        }

                        // Check if Play Services are available
                        if(persistantStorage.loadPlayServicesAvailable()) {

                            Answers.getInstance().logCustom(new CustomEvent("Play Services")
                                    .putCustomAttribute("FCM", "Yes"));

                            // Create the pending intent for the poll service.
                            Intent pollIntent = PollService.newIntent(this);
                            pollIntent.putExtra("INTENT_ID", jobID);
                            PendingIntent pendingIntent = PendingIntent.getService(this, alarmID, pollIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            // Set the alarm to start up a backup polling service in case no notification arrives.
                            Intent backupServiceIntent = PollService.newIntent(this);
                            backupServiceIntent.putExtra("INTENT_ID", jobID);
                            PendingIntent backupPendingIntent = PendingIntent.getService(this, alarmID + 1, backupServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
                            // ELAPSED_REALTIME alarms do not wake the device, so an inexact repeat
                            // may be delayed until the device is awake.
                            manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + STUCK_CONVERSION_CHECK_TIME, RETRY_INTERVAL_STUCK_CONVERSIONS, backupPendingIntent);

                        } else {
                            Answers.getInstance().logCustom(new CustomEvent("Play Services")
                                    .putCustomAttribute("FCM", "No"));
                            // Below Android 5 use alarms; from Android 5 on, subscribers use the job scheduler.
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                // Request code 0 with the same intent yields an equal
                                // PendingIntent each time, so later uploads replace this alarm
                                // rather than adding more.
                                PendingIntent pendingIntent = PendingIntent.getService(this, 0, NoPlayPollService.newIntent(this), 0);
                                AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
                                if(!persistantStorage.loadSubscribed()) {
                                    manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + WAIT_BEFORE_FIRST_CHECK_FREE, RETRY_INTERVAL, pendingIntent);
                                } else {
                                    manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + WAIT_BEFORE_FIRST_CHECK, RETRY_INTERVAL_PAID, pendingIntent);
                                }
                            } else {
                                if(!persistantStorage.loadSubscribed()) {
                                    PendingIntent pendingIntent = PendingIntent.getService(this, 0, NoPlayPollService.newIntent(this), 0);
                                    AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
                                    manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + WAIT_BEFORE_FIRST_CHECK_FREE, RETRY_INTERVAL, pendingIntent);
                                } else {
                                    JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                                    // The fixed job ID 1 means scheduling again replaces any
                                    // pending job with that ID. The job runs between 7 and 8
                                    // seconds after scheduling and backs off linearly in 4-second
                                    // steps.
                                    JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(this, NoPlayPollJobService.class))
                                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                                            .setMinimumLatency(WAIT_BEFORE_FIRST_CHECK)
                                            .setOverrideDeadline(WAIT_BEFORE_FIRST_CHECK + 1000)
                                            .setBackoffCriteria(RETRY_INTERVAL_PAID, JobInfo.BACKOFF_POLICY_LINEAR)
                                            .setPersisted(true);

                                    jobScheduler.schedule(builder.build());
                                }
                            }
                        }
                    } else {
                        persistantStorage.deleteFileItemUploading(filesInUpload.get(i));
                    }

                } else {
                    // On failure, status 8 is written to storage, the item leaves the uploading
                    // list, the UI is told, and the in-process flag is cleared.
                    filesInUpload.get(i).setFileStatus(8);
                    persistantStorage.updateFileItem(filesInUpload.get(i));
                    persistantStorage.deleteFileItemUploading(filesInUpload.get(i));
                    Intent failedIntent = new Intent(ACTION_REFRESH_UI);
                    failedIntent.putExtra("intent_status", "failed");
                    sendBroadcast(failedIntent, PERM_PRIVATE);

                    // Set in process to false.
                    persistantStorage.storeFileInProcess(false);
                    // Only a null URI is reported with a failure reason here; upload failures are
                    // not reported to Answers on this path.
                    if(filesInUpload.get(i).getFileUri() == null) {
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "URI null"));
                    }
                }
                // The ID is cleared after each file, so a task removal between files fails
                // nothing.
                mUploadingJobID = null;
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            // The volatile field is copied once, so the null check and the lookup use the same
            // value even if the worker thread clears it meanwhile.
            String uploadingJobID = mUploadingJobID;
            if(uploadingJobID != null) {
                PersistantStorage persistantStorage = new PersistantStorage(this);
                // If the job is no longer in the uploading list, the lookup result is dereferenced
                // on the next line; the catch block swallows whatever is thrown, and the service
                // still stops.
                FileItem uploadingFileItem = Utils.findFileItemByJobIdInArray(uploadingJobID, persistantStorage.loadFileItemsUploading());
                uploadingFileItem.setFileStatus(8);
                persistantStorage.updateFileItem(uploadingFileItem);
                persistantStorage.deleteFileItemUploading(uploadingFileItem);
                persistantStorage.storeFileInProcess(false);

                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "Task removed"));
            }
        } catch(Exception e) {
            return;
        } finally {
            // stopSelf runs in finally, so the service stops whether or not an upload was marked
            // failed.
            this.stopSelf();
        }
    }
}
