/*
 * Billing setup callback for the purchases screen. On success it starts an asynchronous inventory
 * query for the activity's SKU list, with results going to the activity's inventory listener. A
 * failed setup does nothing, and an exception while starting the query is only logged.
 */
package com.cyvetix.wordtopdf.activities;

import com.cyvetix.wordtopdf.iab.IabHelper;
import com.cyvetix.wordtopdf.iab.IabResult;
import com.crashlytics.android.Crashlytics;

class SetupFinishedListener implements IabHelper.OnInventoryQueriedListener {
    final PurchasesActivity activity;

    SetupFinishedListener(PurchasesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInventoryQueried(IabResult result) {
        if (result.isSuccess()) {
            try {
                this.activity.iabHelper.queryInventoryAsync(true, this.activity.skuList, this.activity.inventoryListener);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

    }
}
