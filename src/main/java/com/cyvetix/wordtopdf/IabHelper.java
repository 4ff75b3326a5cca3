/*
 * Wraps the billing AIDL service. startSetup binds to it and records in mSetupDone whether version
 * 3 in-app billing is supported. queryInventoryAsync reads the purchases and product details on a
 * new thread and posts the outcome to the main thread. launchPurchaseFlow opens the store's
 * purchase screen and remembers the request code and listener, which handleActivityResult later
 * matches against. Every outcome arrives as an IabResult holding either the service's code or one
 * of the negative codes declared here. The query and purchase calls use mService, which only a
 * completed bind sets, so startSetup must have connected first.
 */
package com.cyvetix.wordtopdf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Play Store's in-app billing service (version 3): binds to it, reads the products
 * and the purchases, and starts a purchase. Listeners are called on the main thread. Without the
 * service, setup fails and nothing can be bought.
 */
public class IabHelper {

    /**
     * Codes 0, 3 and 7 are the service's own response values; this class's codes lie below zero,
     * so they cannot be mistaken for the service's codes, which are zero or above.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * Public, and written from the binder callbacks on the main thread; it is true only while the
     * service is connected and reports billing as supported.
     */
    public boolean mSetupDone = false;

    private final Context mContext;
    /**
     * Posts query results back to the main thread from the worker thread the query ran on.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService mService;
    /**
     * The request code and listener of the purchase flow in progress; handleActivityResult clears
     * the listener, so each result is delivered once.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * @param base64PublicKey the app's licence key, for checking purchase signatures; no check is
     *                        made with it here
     */
    public IabHelper(Context context, String base64PublicKey) {
        // Keeps the application context, so the helper holds no activity; the bind made in
        // startSetup is tied to this context.
        mContext = context.getApplicationContext();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface gives null for a null binder, and that case is reported as billing
                // unavailable (3).
                mService = IInAppBillingService.Stub.asInterface(service);
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Setup counts as done only on response 0; a remote error gives -1001 and leaves
                // the flag false.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After the service is lost, later calls have no binder to use; the setup listener
                // is not called again.
                mService = null;
                mSetupDone = false;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // bindService returns false when no service answers the intent. The listener then gets
        // code 3 at once, on the caller's thread, instead of from onServiceConnected.
        if (!mContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
        }
    }

    /**
     * Reads the purchases, and the details of the given products if asked, on a worker thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Filled as the answers arrive, but passed to the listener only on success; any
                // failure delivers null.
                Inventory inventory = new Inventory();
                int response;
                try {
                    // A null continuation token asks for the first page of owned in-app purchases.
                    Bundle purchases = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    // Bundle.getInt gives 0 when RESPONSE_CODE is absent, and 0 reads as success.
                    response = purchases.getInt(RESPONSE_CODE);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        for (String purchaseData : purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                            inventory.addPurchase(new Purchase(purchaseData));
                        }
                    }
                    // Product details are asked for only after the purchase read succeeded, so a
                    // failed purchase read keeps its own code as the result.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        Bundle query = new Bundle();
                        // The list is copied into an ArrayList because the Bundle key takes one;
                        // moreSkus must be non-null whenever querySkuDetails is true.
                        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(moreSkus));
                        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
                        // The details call's code replaces the purchase code, so the result
                        // reports whichever step ran last.
                        response = skuDetails.getInt(RESPONSE_CODE);
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            for (String details : skuDetails.getStringArrayList("DETAILS_LIST")) {
                                inventory.addSkuDetails(new SkuDetails(details));
                            }
                        }
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }

                final IabResult result = new IabResult(response);
                final Inventory finalInventory = result.isSuccess() ? inventory : null;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, finalInventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the billing service to buy the product. The store's purchase screen answers through
     * the activity's onActivityResult, which hands it to {@link #handleActivityResult}.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            // getBuyIntent runs on the caller's thread. A non-zero code, such as 7 for an item
            // already owned, goes straight to the listener with no purchase.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the purchase screen starts, so the later onActivityResult can be
            // matched to this flow.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The three zeros leave the fill-in intent's flags unchanged and add no extra flags.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION), null);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED), null);
        }
    }

    /**
     * @return true when the result belongs to the purchase flow, which then tells its listener
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for any other request code, or when no purchase flow is waiting, so the
        // caller can pass the result on.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so a second result with the same code is not delivered
        // twice.
        mPurchaseListener = null;

        // A missing RESPONSE_CODE extra counts as 0, and a null intent counts as a bad response
        // (-1002).
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        // Example: RESULT_OK with code 0 and purchase data gives a success with the parsed
        // Purchase. RESULT_OK with code 0 but no data falls through to the last branch and becomes
        // -1002.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
            try {
                listener.onIabPurchaseFinished(new IabResult(response), new Purchase(purchaseData));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED), null);
        } else {
            // A zero code that reaches this branch means an unexpected result code or missing
            // data, so it becomes -1002; a non-zero service code is passed on as it is.
            listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response), null);
        }
        return true;
    }
}
