/*
 * Dialog button handler that gives every pending item in the activity's conversion list the
 * CC-PUB2DOC type and name. It then redraws the list, dismisses the dialog and starts conversion.
 */
package com.cyvetix.wordtopdf.activities;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class CcPubToDocClickListener implements View.OnClickListener {
    final MainActivity activity;
    final AlertDialog dialog;

    CcPubToDocClickListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        int index = 0;

        // An empty list skips the loop, but conversion is still started.
        while(index < this.activity.conversionItems.size()) {
            this.activity.conversionItems.get(index).setConversionType("CC-PUB2DOC");
            this.activity.conversionItems.get(index).setConversionName("CC-PUB2DOC");
            ++index;
        }

        this.activity.refreshConversionList();
        this.dialog.dismiss();
        this.activity.startConversion();
    }
}
