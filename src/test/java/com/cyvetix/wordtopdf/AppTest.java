/*
 * Robolectric tests that drive the app's flows end to end through TestHost. They cover sharing
 * documents into AcceptFileActivity and choosing a conversion, listing jobs in MainActivity and
 * refreshing on a broadcast, and posting notifications from PollService. Other tests cover
 * scheduling and showing discount offers and completing a purchase started from an offer. Results
 * are read back through PersistantStorage, shadowed system services, and the latest dialog or
 * toast. The main looper is idled after each step that posts work, so that work has run before the
 * asserts.
 */
package com.cyvetix.wordtopdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Sharing documents, the job list, notifications and discount offers, as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * JUnit makes a new instance for each test method, so these fields are set up again for every
     * test.
     */
    private final Application mApplication = TestHost.start();
    private final PersistantStorage mStorage = new PersistantStorage(mApplication);

    /**
     * Builds AcceptFileActivity with the share intent from TestHost.share and runs it through
     * setup, then idles the looper so the dialog or toast it posts is in place.
     */
    private void share(File... documents) {
        Robolectric.buildActivity(AcceptFileActivity.class, TestHost.share(documents)).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The row text comes from the adapter item's toString, which the asserts expect as the file
     * name and the status on two lines.
     */
    private static String listed(MainActivity mainActivity, int position) {
        return ((ListView) mainActivity.findViewById(R.id.file_list)).getAdapter().getItem(position).toString();
    }

    /**
     * Counts the notifications still posted in the shadowed NotificationManager.
     */
    private int notifications() {
        NotificationManager notificationManager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notificationManager).getAllNotifications().size();
    }

    @Test
    public void sharedWordDocumentIsQueuedForTheFreeConversionAndListed() throws Exception {
        share(TestHost.document("report.docx", "words"));
        // slow_conversions_layout picks the free conversion in the dialog shown after sharing.
        ShadowDialog.getLatestDialog().findViewById(R.id.slow_conversions_layout).performClick();

        FileItem queued = mStorage.loadFileItemsUploading().get(0);
        assertEquals("report.docx", queued.getFilename());
        // The server conversion type is 2PDF, while the local code DOC2PDF records that the input
        // is a Word document.
        assertEquals("2PDF", queued.getConversionType());
        assertEquals("DOC2PDF", queued.getLocalConversionType());
        // The job must appear under the same ID both in the upload queue and in the full job list.
        assertEquals(queued.getJobID(), mStorage.loadFileItems().get(0).getJobID());
        assertTrue(TestHost.startedServices().contains(UploadFileService.class.getName()));
        Intent opened = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // MainActivity is built from the intent that AcceptFileActivity started, so the extras it
        // carries are part of what is tested.
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        assertEquals("report.docx\nUploading", listed(mainActivity, 0));
    }

    @Test
    public void sharedPdfOffersThePdfConversionsWhenAllAreBought() throws Exception {
        // Both purchases are stored first; without them, sharing a PDF is refused, as the next
        // test shows.
        mStorage.storeFastConversionsPurchase(true);
        mStorage.storeAllConversionsPurchase(true);
        int[] options = {R.id.word_conversion, R.id.excel_conversion, R.id.powerpoint_conversion,
                R.id.image_conversion, R.id.autocad_conversion, R.id.text_conversion};
        String[] types = {"PDF2DOC", "PDF2XLS", "PDF2PPTX", "PDF2JPEG", "PDF2DWG", "PDF2TXT"};
        // Each pass shares the same PDF again and picks the next option; jobs pile up in the
        // upload queue in order, so the i-th queued job must carry types[i].
        for (int i = 0; i < options.length; i++) {
            share(TestHost.document("scan.pdf", "pdf"));
            ShadowDialog.getLatestDialog().findViewById(options[i]).performClick();
            assertEquals(types[i], mStorage.loadFileItemsUploading().get(i).getConversionType());
        }
    }

    @Test
    public void refusedTypesAreToldAndNothingIsQueued() throws Exception {
        // With no purchases stored, a shared PDF is refused with wrong_file_input.
        share(TestHost.document("scan.pdf", "pdf"));
        assertEquals(mApplication.getString(R.string.wrong_file_input), ShadowToast.getTextOfLatestToast());

        mStorage.storeFastConversionsPurchase(true);
        mStorage.storeAllConversionsPurchase(true);
        // Even with all purchases, sharing a Word file and a spreadsheet together is refused with
        // only_one_type, and neither attempt queues anything.
        share(TestHost.document("report.docx", "words"), TestHost.document("sheet.xlsx", "cells"));
        assertEquals(mApplication.getString(R.string.only_one_type), ShadowToast.getTextOfLatestToast());
        assertTrue(mStorage.loadFileItemsUploading().isEmpty());
    }

    @Test
    public void mainActivityListsTheJobsAndRefreshes() {
        // Registering the com.google.android.gms package lets MainActivity find it, and the
        // activity then records that it is available.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(mApplication.getPackageManager()).installPackage(playServices);
        FileItem fileItem = new FileItem();
        fileItem.setJobID("job-1");
        fileItem.setFilename("report.docx");
        // File status 2 is listed as Converting and 4 as Saved, as the two asserts check.
        fileItem.setFileStatus(2);
        mStorage.insertFileItem(fileItem);

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(mStorage.loadPlayServicesAvailable());
        assertEquals("report.docx\nConverting", listed(mainActivity, 0));

        fileItem.setFileStatus(4);
        mStorage.updateFileItem(fileItem);
        // The refresh broadcast is sent with the private permission; the listed status only
        // changes if MainActivity rereads the job from storage.
        mApplication.sendBroadcast(new Intent(UploadFileService.ACTION_REFRESH_UI), UploadFileService.PERM_PRIVATE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("report.docx\nSaved", listed(mainActivity, 0));
    }

    @Test
    public void networkNotificationOpensTheConnectionDialog() {
        // The NETWORK_NOTIFICATION extra makes MainActivity open the connection AlertDialog as it
        // starts.
        Robolectric.buildActivity(MainActivity.class,
                new Intent(mApplication, MainActivity.class).putExtra("NETWORK_NOTIFICATION", true)).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApplication.getString(R.string.network_connection_dialog_text),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void failureNotificationIsPostedUnlessTheListShows() {
        // The service is only created; the test calls its notification methods directly.
        PollService pollService = Robolectric.buildService(PollService.class).create().get();
        Notification notification = new Notification();
        pollService.showBackgroundNotification(0, notification);
        shadowOf(Looper.getMainLooper()).idle();
        // With no activity showing, the notification is posted.
        assertEquals(1, notifications());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // While MainActivity is resumed, the notification is held back, so the count stays at 1.
        pollService.showBackgroundNotification(1, notification);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications());

        // After the pause, a network notification is posted again, bringing the count to 2.
        controller.pause();
        pollService.showNetworkNotification(11, notification);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, notifications());
    }

    @Test
    public void discountOfferIsScheduledAndNotifiedUnlessDisabled() {
        // The delay is in seconds, so 3600 is expected as 3,600,000 ms after the current elapsed
        // realtime; Robolectric's clock does not move on its own, so exact equality holds.
        DiscountIntentService.scheduleFcDiscount(mApplication, 3600);
        AlarmManager alarmManager = (AlarmManager) mApplication.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 3600 * 1000, alarm.triggerAtTime);
        assertEquals(DiscountIntentService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // onHandleIntent gets null, so the kind of offer cannot come from the intent; the test
        // expects the FC offer that was just scheduled.
        Robolectric.buildService(DiscountIntentService.class).create().get().onHandleIntent(null);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notificationManager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        // The offer notification has id 0, and tapping it must open MainActivity with
        // discount_type FC.
        Notification notification = shadowOf(notificationManager).getNotification(0);
        assertNotNull(notification);
        assertEquals(mApplication.getString(R.string.are_u_in_a_hurry) + " " + mApplication.getString(R.string.then_check_out_offer),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent offer = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("FC", offer.getStringExtra("discount_type"));

        notificationManager.cancelAll();
        // commit writes the disable flag into the AppSettings preferences synchronously, before
        // the business-extension offer is scheduled, so that offer is not shown.
        mApplication.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit()
                .putBoolean("be_notification_disabled", true).commit();
        DiscountIntentService.scheduleBeDiscount(mApplication);
        alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        // scheduleBeDiscount takes no delay, so the alarm is due at the current elapsed realtime.
        assertEquals(SystemClock.elapsedRealtime(), alarm.triggerAtTime);
        assertEquals("BE", new AppSettings(mApplication).getDiscountType());
        Robolectric.buildService(DiscountIntentService.class).create().get().onHandleIntent(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications());
    }

    @Test
    public void discountOfferStartsThePurchase() throws Exception {
        // The store reports the business extension as already owned, so the purchase started by
        // the offer can complete.
        BillingServiceStandIn store = new BillingServiceStandIn();
        store.addOwnedItem(TestHost.BUSINESS_EXTENSION);
        TestHost.bindStore(store);
        Robolectric.buildActivity(MainActivity.class, new Intent(mApplication, MainActivity.class)
                .putExtra("discount_notification", true).putExtra("discount_type", "BE")).setup();
        // The purchase completes after setup returns, so the looper is idled until storage records
        // it.
        TestHost.idleUntil(() -> mStorage.areAllConversionsPurchased());
        assertTrue(mStorage.areAllConversionsPurchased());
        assertEquals(mApplication.getString(R.string.all_conversions_purchased), ShadowToast.getTextOfLatestToast());
    }
}
