/*
 * Dialog handler for converting to PDF. Every pending item gets type 2PDF and a display name that
 * AppUtils works out for that item. Then the list is refreshed, the dialog closed and conversion
 * started.
 */
package com.cyvetix.wordtopdf.activities;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.cyvetix.wordtopdf.model.AppUtils;

class ToPdfClickListener implements View.OnClickListener {
    final MainActivity activity;
    final AlertDialog dialog;

    ToPdfClickListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        int index = 0;

        while(index < this.activity.conversionItems.size()) {
            this.activity.conversionItems.get(index).setConversionType("2PDF");
            // The name is requested after the type is set, so the helper sees each item with its
            // new 2PDF type.
            this.activity.conversionItems.get(index).setConversionName(AppUtils.getConversionName(this.activity.conversionItems.get(index)));
            ++index;
        }

        this.activity.refreshConversionList();
        this.dialog.dismiss();
        this.activity.startConversion();
    }
}
