/*
 * Drives document jobs through upload, polling and download by calling the app's services directly
 * against a ConversionServer on port 8085, then checks each job's stored status and queues in
 * PersistantStorage. queue writes a document and records it both as a job and in the uploading
 * queue, as the activity would. run calls a service's onHandleIntent on the test thread, and poll
 * runs one of the three poll services and then any DownloadFileService it started. The loop tests
 * repeat a scenario for each poll service, so saved files, broadcasts and jobs from one pass carry
 * into the next. stopServer frees the port after each test.
 */
package com.cyvetix.wordtopdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import conversionserver.ConversionServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Upload, poll and download against the stand-in conversion server, through the app's services.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversionJobsTest {

    /**
     * The three poll paths the app can schedule, iterated in this order; the saved-name check at
     * the end of finishedJobIsSavedWithTheSameBytes relies on three passes.
     */
    private static final List<Class<?>> POLL_SERVICES = List.of(
            PollService.class, NoPlayPollService.class, NoPlayPollJobService.class);

    private final Application mApplication = TestHost.start();
    private final PersistantStorage mStorage = new PersistantStorage(mApplication);
    /**
     * Stays null when a test starts no server, as failedUploadMarksTheJobFailed needs nothing
     * listening.
     */
    private ConversionServer mServer;

    @After
    public void stopServer() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    private void serve(long conversionMillis) throws Exception {
        // The tests pass 0 where one poll should finish the job, and 60000 or an hour where the
        // job must still be running when polled.
        mServer = new ConversionServer(8085, conversionMillis);
        mServer.start();
    }

    /**
     * Queues a document as AcceptFileActivity does, and runs the upload.
     */
    private FileItem upload(String name, String content) throws Exception {
        FileItem fileItem = queue(name, content);
        run(UploadFileService.class);
        return fileItem;
    }

    private FileItem queue(String name, String content) throws Exception {
        File document = TestHost.document(name, content);
        FileItem fileItem = new FileItem();
        // A random job ID keeps the uploads of the loop tests apart even though their file names
        // repeat.
        fileItem.setJobID(UUID.randomUUID().toString());
        fileItem.setFilename(name);
        fileItem.setFileUri(Uri.fromFile(document).toString());
        fileItem.setConversionType("2PDF");
        fileItem.setConversionStatus("RUNNING");
        fileItem.setFileStatus(1);
        // Written to both the job list and the uploading queue: UploadFileService works from the
        // queue, while the assertions read the job list.
        mStorage.insertFileItem(fileItem);
        mStorage.insertFileItemUploading(fileItem);
        return fileItem;
    }

    private void run(Class<? extends IntentService> service) {
        run(service, null);
    }

    /**
     * onHandleIntent is protected in android.app.IntentService, so the test can reach it only
     * through the overrides declared in this package, hence the cast to each concrete type. Any
     * class not matched earlier is cast to NoPlayPollService.
     */
    private void run(Class<? extends IntentService> service, Intent intent) {
        // create() runs onCreate without onStartCommand, so the intent is handled synchronously by
        // the call below and not on a worker thread.
        IntentService intentService = Robolectric.buildService(service).create().get();
        if (intentService instanceof UploadFileService) {
            ((UploadFileService) intentService).onHandleIntent(intent);
        } else if (intentService instanceof DownloadFileService) {
            ((DownloadFileService) intentService).onHandleIntent(intent);
        } else if (intentService instanceof PollService) {
            ((PollService) intentService).onHandleIntent(intent);
        } else {
            ((NoPlayPollService) intentService).onHandleIntent(intent);
        }
    }

    private ShadowJobService poll(Class<?> service) {
        return poll(service, null);
    }

    /**
     * Runs one poll of the given service, then the downloads it started, as Android would.
     * Gives the job's shadow when the service is NoPlayPollJobService, else null.
     */
    @SuppressWarnings("unchecked")
    private ShadowJobService poll(Class<?> service, Intent intent) {
        ShadowJobService job = null;
        if (service == NoPlayPollJobService.class) {
            // With the executor replaced by a direct run, any AsyncTask the job starts completes
            // inside onStartJob, so the checks that follow see its result.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            NoPlayPollJobService jobService = Robolectric.buildService(NoPlayPollJobService.class).create().get();
            // The job parameters are null; the outcome is read from the shadow's finished and
            // reschedule flags instead.
            jobService.onStartJob(null);
            job = shadowOf(jobService);
        } else {
            run((Class<? extends IntentService>) service, intent);
        }
        // startedServices drains the record of started services, so this check also clears it
        // before the next poll.
        if (TestHost.startedServices().contains(DownloadFileService.class.getName())) {
            run(DownloadFileService.class);
        }
        return job;
    }

    private FileItem stored(FileItem fileItem) {
        // Reloads the job from storage, so assertions see what the services saved rather than the
        // test's own copy.
        return Utils.findFileItemByJobIdInArray(fileItem.getJobID(), mStorage.loadFileItems());
    }

    private int broadcasts(String action) {
        int count = 0;
        // Counts every broadcast since the application started, so callers compare against a count
        // taken beforehand.
        for (Intent intent : shadowOf(mApplication).getBroadcastIntents()) {
            if (intent.getAction().equals(action)) {
                count++;
            }
        }
        return count;
    }

    private String scheduledAlarmTarget() {
        AlarmManager alarmManager = (AlarmManager) mApplication.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        // The alarm's PendingIntent holds the intent whose component names the service that will
        // poll; null means no alarm is pending.
        return alarm == null ? null : shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void uploadMovesTheJobToProcessingAndSchedulesThePollThatFits() throws Exception {
        serve(0);
        mStorage.storePlayServicesAvailable(true);
        FileItem fileItem = upload("report.docx", "words");
        assertEquals(2, stored(fileItem).getFileStatus());
        assertTrue(mStorage.loadFileItemsUploading().isEmpty());
        assertEquals(fileItem.getJobID(), mStorage.loadFileItemsProcessing().get(0).getJobID());
        // With Play services available, polling goes through an AlarmManager alarm for
        // PollService.
        assertEquals(PollService.class.getName(), scheduledAlarmTarget());

        mStorage.storePlayServicesAvailable(false);
        // Clears the first upload's alarm so the next lookup sees only the one this upload sets.
        ShadowAlarmManager.reset();
        upload("free.docx", "words");
        assertEquals(NoPlayPollService.class.getName(), scheduledAlarmTarget());

        mStorage.storeFastConversionsPurchase(true);
        // Without Play services a free user gets an alarm, while a fast-conversions purchaser gets
        // JobScheduler job 1 running NoPlayPollJobService.
        upload("paid.docx", "words");
        JobScheduler jobScheduler = (JobScheduler) mApplication.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(NoPlayPollJobService.class.getName(),
                jobScheduler.getPendingJob(1).getService().getClassName());
    }

    @Test
    public void failedUploadMarksTheJobFailed() throws Exception {
        // No server is started, so the upload request fails and the job ends at status 8, in
        // neither queue.
        FileItem fileItem = upload("report.docx", "no server is listening");
        assertEquals(8, stored(fileItem).getFileStatus());
        assertTrue(mStorage.loadFileItemsUploading().isEmpty());
        assertTrue(mStorage.loadFileItemsProcessing().isEmpty());
    }

    @Test
    public void removingTheTaskDuringALaterUploadFailsThatFile() throws Exception {
        FileItem first = queue("first.docx", "words");
        FileItem second = queue("second.docx", "words");
        UploadFileService service = Robolectric.buildService(UploadFileService.class).create().get();
        AtomicInteger uploads = new AtomicInteger();
        // A hand-made server on the same loopback port lets the test act between the first and
        // second upload request.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8085), 0);
        server.createContext("/ConversionService", exchange -> {
            exchange.getRequestBody().readAllBytes();
            if (uploads.incrementAndGet() == 2) {
                // the user swipes the app away while the second file uploads
                service.onTaskRemoved(null);
            }
            // A success reply, so the first file's status 2 comes from a normal upload and the
            // second file's 8 comes only from onTaskRemoved.
            byte[] answer = "<Envelope><Body><Result>true</Result></Body></Envelope>".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            // onHandleIntent runs on the test thread while the server's thread calls
            // onTaskRemoved, so the removal lands during the second file's upload.
            service.onHandleIntent(null);
        } finally {
            // stop(0) frees the port at once, and the finally block does so even when the upload
            // throws.
            server.stop(0);
        }
        assertEquals(2, stored(first).getFileStatus());
        assertEquals(8, stored(second).getFileStatus());
        assertTrue(mStorage.loadFileItemsUploading().isEmpty());
    }

    @Test
    public void finishedJobIsSavedWithTheSameBytes() throws Exception {
        serve(0);
        for (Class<?> service : POLL_SERVICES) {
            // Each pass writes different text, so the byte comparison catches a pass that picked
            // up another pass's file.
            FileItem fileItem = upload("report.docx", "the document of " + service.getSimpleName());
            poll(service);
            FileItem saved = stored(fileItem);
            // The service's simple name is the assertion message, naming the poll path that
            // failed.
            assertEquals(service.getSimpleName(), 4, saved.getFileStatus());
            File file = new File(Utils.getSaveFolder(), saved.getFilename());
            assertArrayEquals(("the document of " + service.getSimpleName()).getBytes(), Files.readAllBytes(file.toPath()));
            assertTrue(mStorage.loadFileItemsProcessing().isEmpty());
            assertTrue(mStorage.loadFileItemsDownloading().isEmpty());
        }
        // All three passes upload report.docx, so the saved names run report.pdf, report (1).pdf,
        // report (2).pdf, and the third job, at index 2, holds the last.
        assertEquals("report (2).pdf", mStorage.loadFileItems().get(2).getFilename());
    }

    @Test
    public void failedConversionMarksTheJobFailedAndAsksForANotification() throws Exception {
        serve(0);
        for (Class<?> service : POLL_SERVICES) {
            int before = broadcasts(PollService.ACTION_SHOW_NOTIFICATION);
            // An empty document makes the conversion fail; the job must end at 5, and exactly one
            // notification broadcast must be added.
            FileItem fileItem = upload("empty.docx", "");
            poll(service);
            assertEquals(service.getSimpleName(), 5, stored(fileItem).getFileStatus());
            assertTrue(mStorage.loadFileItemsProcessing().isEmpty());
            assertEquals(before + 1, broadcasts(PollService.ACTION_SHOW_NOTIFICATION));
        }
    }

    @Test
    public void offlinePollAsksForOneNetworkNotification() throws Exception {
        // A minute-long conversion keeps the job running through both polls, so only the missing
        // network decides what is broadcast.
        serve(60000);
        FileItem fileItem = upload("report.docx", "words");
        ConnectivityManager connectivityManager = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        for (Class<?> service : POLL_SERVICES) {
            // The shown flag persists across passes, so it is reset to let each service send its
            // own warning.
            mStorage.storeNetowrkNotificationShown(false);
            int before = broadcasts(PollService.ACTION_SHOW_NETWORK_NOTIFICATION);
            // PollService warns about the job its alarm names
            Intent intent = PollService.newIntent(mApplication).putExtra("INTENT_ID", fileItem.getJobID());
            poll(service, intent);
            // Polling twice while offline must still add only one broadcast, and the job must stay
            // at 2.
            poll(service, intent);
            assertEquals(service.getSimpleName(), before + 1, broadcasts(PollService.ACTION_SHOW_NETWORK_NOTIFICATION));
            assertEquals(2, stored(fileItem).getFileStatus());
        }
    }

    @Test
    public void deletedJobIsDropped() throws Exception {
        serve(0);
        for (Class<?> service : POLL_SERVICES) {
            FileItem fileItem = upload("report.docx", "words");
            FileItem deleted = stored(fileItem);
            // Status 7 is stored before polling; the poll must drop the job from the processing
            // queue and leave the 7 unchanged.
            deleted.setFileStatus(7);
            mStorage.updateFileItem(deleted);
            poll(service);
            assertTrue(service.getSimpleName(), mStorage.loadFileItemsProcessing().isEmpty());
            assertEquals(7, stored(fileItem).getFileStatus());
        }
    }

    @Test
    public void stuckJobFailsForAFreeUserOnlyAfterItsThreshold() throws Exception {
        // An hour-long conversion keeps the server reporting the job as running, so only the job's
        // age can fail it.
        serve(60 * 60 * 1000);
        for (Class<?> service : POLL_SERVICES) {
            FileItem fileItem = upload("report.docx", "words");
            ArrayList<FileItem> processing = mStorage.loadFileItemsProcessing();
            FileItem running = processing.get(0);
            // The processing entry is deleted and inserted again so it carries the changed start
            // time.
            mStorage.deleteFileItemProcessing(running);
            // Started 178 minutes ago the job must stay at 2, and at 180 minutes below it must end
            // at 5, so a free user's cutoff lies between the two.
            running.setConversionStartedAt(System.currentTimeMillis() - 178 * 60 * 1000);
            mStorage.insertFileItemProcessing(running);
            ShadowJobService job = poll(service);
            assertEquals(service.getSimpleName(), 2, stored(fileItem).getFileStatus());
            // Only the NoPlayPollJobService pass returns a shadow.
            if (job != null) {
                // the job is still running, so the job service ends asking to be run again
                assertTrue(job.getIsJobFinished());
                assertTrue(job.getIsRescheduleNeeded());
            }

            mStorage.deleteFileItemProcessing(running);
            running.setConversionStartedAt(System.currentTimeMillis() - 180 * 60 * 1000);
            mStorage.insertFileItemProcessing(running);
            poll(service);
            assertEquals(service.getSimpleName(), 5, stored(fileItem).getFileStatus());
            assertTrue(mStorage.loadFileItemsProcessing().isEmpty());
            if (job != null) {
                // nothing is processing: the job ends without asking to be run again
                job = poll(service);
                assertTrue(job.getIsJobFinished());
                assertFalse(job.getIsRescheduleNeeded());
            }
        }
    }
}
