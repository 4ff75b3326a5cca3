/*
 * Starts the billing purchase of the activity's secondary product on click, as long as the
 * IabHelper exists and its setup is done.
 */
package com.cyvetix.wordtopdf.activities;

import android.view.View;
import android.widget.Toast;

import com.cyvetix.wordtopdf.R;

/**
 * Click listener to trigger inapp purchase of secondary item
 */
class SecondaryPurchaseClickListener implements View.OnClickListener {

    final PurchasesActivity activity;

    SecondaryPurchaseClickListener(PurchasesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        try {
            // Without finished setup, setup is restarted (if a helper exists) and an unavailable
            // message is shown, so the user must tap again. Purchase results reach
            // secondaryPurchaseListener.
            if (activity.iabHelper != null && activity.iabHelper.setupDone)
                activity.iabHelper.launchPurchaseFlow(activity, activity.secondaryProduct.getSku(), 202, activity.secondaryPurchaseListener, null);
            else {
                if (activity.iabHelper != null)
                    activity.iabHelper.startSetup(activity.setupListener);
                Toast.makeText(activity, activity.getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any exception raised while launching gives the same unavailable message.
            Toast.makeText(activity, activity.getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
        }
    }
}
