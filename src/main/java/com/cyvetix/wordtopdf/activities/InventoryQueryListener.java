/*
 * When the billing result passed in is a success, asks the activity's IabHelper for inventory
 * details of productIds and delivers them to the activity's inventoryListener. A failed result
 * does nothing.
 */
package com.cyvetix.wordtopdf.activities;

import com.cyvetix.wordtopdf.iab.IabHelper;
import com.cyvetix.wordtopdf.iab.IabResult;
import com.crashlytics.android.Crashlytics;

/**
 * Queries the user's owned items once a successful billing result arrives
 */
class InventoryQueryListener implements IabHelper.OnInventoryQueriedListener {


    final PurchasesActivity activity;

    InventoryQueryListener(PurchasesActivity a) {
        this.activity = a;
    }

    @Override
    public void onInventoryReceived(IabResult result) {
        if (result.isSuccess()) {

            // Any exception from the query is logged and not rethrown.
            try {

                activity.iabHelper.queryInventory(true, activity.productIds, activity.inventoryListener);

            } catch (Exception e) {

                Crashlytics.logException(e);
            }
        }

    }
}
