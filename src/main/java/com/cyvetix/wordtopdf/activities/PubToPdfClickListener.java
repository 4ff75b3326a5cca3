/*
 * Dialog button handler for PUB to PDF. Every pending item gets the general 2PDF conversion type
 * but the specific name PUB2PDF. Then the list is refreshed, the dialog dismissed and conversion
 * started.
 */
package com.cyvetix.wordtopdf.activities;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class PubToPdfClickListener implements View.OnClickListener {
    final MainActivity activity;
    final AlertDialog dialog;

    PubToPdfClickListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        int index = 0;

        while(index < this.activity.conversionItems.size()) {
            // The type is the same 2PDF value that ToPdfClickListener sets; only the name marks
            // the item as PUB2PDF.
            this.activity.conversionItems.get(index).setConversionType("2PDF");
            this.activity.conversionItems.get(index).setConversionName("PUB2PDF");
            ++index;
        }

        this.activity.refreshConversionList();
        this.dialog.dismiss();
        this.activity.startConversion();
    }
}
