/*
 * Opens PurchasesActivity from MainActivity when the bound view is clicked, using an explicit
 * intent with no extras.
 */
package com.cyvetix.wordtopdf.activities;

import android.content.Intent;
import android.view.View;

/**
 * Handles the opening of the purchases activity
 */
class OpenPurchasesClickListener implements View.OnClickListener {


    final MainActivity activity;

    OpenPurchasesClickListener(MainActivity a) {
        activity = a;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, PurchasesActivity.class));
    }

}
