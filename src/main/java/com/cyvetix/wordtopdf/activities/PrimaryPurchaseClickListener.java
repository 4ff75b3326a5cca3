/*
 * Starts the billing purchase of the activity's primary product when clicked, but only once the
 * IabHelper reports setup done.
 */
package com.cyvetix.wordtopdf.activities;

import android.view.View;
import android.widget.Toast;

import com.cyvetix.wordtopdf.R;

/**
 * Click listener to trigger inapp purchase of primary item
 */
class PrimaryPurchaseClickListener implements View.OnClickListener {

    final PurchasesActivity activity;

    PrimaryPurchaseClickListener(PurchasesActivity activity) {

        this.activity = activity;

    }

    @Override
    public void onClick(View v) {
        try {
            // When setup is not done, setup is started again and the user is told the service is
            // unavailable, so a second tap is needed to buy. Purchase results go to
            // primaryPurchaseListener.
            if (activity.iabHelper != null && activity.iabHelper.setupDone)
                activity.iabHelper.launchPurchaseFlow(activity, activity.primaryProduct.getSku(), 202, activity.primaryPurchaseListener, null);
            else {
                if (activity.iabHelper != null)
                    activity.iabHelper.startSetup(activity.setupListener);
                Toast.makeText(activity, activity.getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any exception thrown during the attempt shows the same unavailable message.
            Toast.makeText(activity, activity.getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
        }
    }
}
