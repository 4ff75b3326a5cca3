/*
 * Checks restoring and buying purchases through AcceptFileActivity, with a BillingServiceStandIn
 * bound where the app looks for the Play Store billing service. Each test seeds the store with
 * priced products or owned items and binds it with TestHost.bindStore. It then shares a Word
 * document to open the activity's dialog and reads the purchase flags and upload queue back from
 * PersistantStorage. BillingServiceStandIn answers a buy request with 7 for an owned item and 1
 * (cancelled) otherwise, and that answer decides each buying test's outcome.
 */
package com.cyvetix.wordtopdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Restoring and buying purchases through AcceptFileActivity, with the Play Store stand-in bound
 * as the device binds the Play Store.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private final Application mApplication = TestHost.start();
    private final PersistantStorage mStorage = new PersistantStorage(mApplication);

    /**
     * setup() takes the activity through create, start and resume, and idling the main looper runs
     * posted work so the dialog exists before getLatestDialog reads it. Each call rewrites
     * report.docx and opens a new activity.
     */
    private Dialog shareWordDocument() throws Exception {
        Robolectric.buildActivity(AcceptFileActivity.class,
                TestHost.share(TestHost.document("report.docx", "words"))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void purchasesAndPricesAreRestoredOnStart() throws Exception {
        BillingServiceStandIn store = new BillingServiceStandIn();
        store.addProduct(TestHost.LIFETIME, "$4.99");
        store.addOwnedItem(TestHost.LIFETIME);
        store.addOwnedItem(TestHost.BUSINESS_EXTENSION);
        TestHost.bindStore(store);
        shareWordDocument();
        // Restoring finishes off the main thread, so the test idles until the flag turns rather
        // than asserting right after setup.
        TestHost.idleUntil(() -> mStorage.areAllConversionsPurchased());
        assertTrue(mStorage.areFastConversionsPurchased());
        assertTrue(mStorage.areAllConversionsPurchased());

        BillingServiceStandIn emptyStore = new BillingServiceStandIn();
        emptyStore.addProduct(TestHost.LIFETIME, "$4.99");
        // Rebinding swaps the store, so the second share restores from one that owns nothing; both
        // flags going back to false shows that restoring clears the flags as well as sets them.
        TestHost.bindStore(emptyStore);
        shareWordDocument();
        TestHost.idleUntil(() -> !mStorage.areAllConversionsPurchased());
        assertFalse(mStorage.areFastConversionsPurchased());
        assertFalse(mStorage.areAllConversionsPurchased());

        TextView price = shareWordDocument().findViewById(R.id.item_price_textview);
        assertEquals(View.VISIBLE, price.getVisibility());
        // The store's "$4.99" is shown wrapped in parentheses.
        assertEquals("($4.99)", price.getText().toString());
    }

    @Test
    public void cancelledPurchaseLeavesTheUserUnpaid() throws Exception {
        TestHost.bindStore(new BillingServiceStandIn());
        // This store owns nothing, so getBuyIntent answers 1 and the click ends as a cancel.
        shareWordDocument().findViewById(R.id.fast_conversions_layout).performClick();
        assertFalse(mStorage.loadSubscribed());
        assertTrue(mStorage.loadFileItemsUploading().isEmpty());
        assertTrue(TestHost.startedServices().isEmpty());
    }

    @Test
    public void itemAlreadyOwnedCountsAsBoughtAndQueuesTheFiles() throws Exception {
        BillingServiceStandIn store = new BillingServiceStandIn();
        store.addOwnedItem(TestHost.LIFETIME);
        TestHost.bindStore(store);
        // Owning the item makes getBuyIntent answer 7, which the app takes as bought: the file is
        // queued and UploadFileService is the one service started.
        shareWordDocument().findViewById(R.id.fast_conversions_layout).performClick();
        assertTrue(mStorage.loadSubscribed());
        assertEquals("report.docx", mStorage.loadFileItemsUploading().get(0).getFilename());
        assertEquals(List.of(UploadFileService.class.getName()), TestHost.startedServices());
    }

    @Test
    public void withoutBillingServiceNothingIsBought() throws Exception {
        // No store is bound, so binding fails and the click only shows the service_unavailable
        // toast.
        shareWordDocument().findViewById(R.id.fast_conversions_layout).performClick();
        assertEquals(mApplication.getString(R.string.service_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(mStorage.loadSubscribed());
        assertTrue(mStorage.loadFileItemsUploading().isEmpty());
    }
}
