/*
 * Dialog button handler for PDF to XLS. It writes PDF2XLS as type and name onto every pending
 * conversion item. It then refreshes the activity's list, dismisses the dialog and starts the
 * conversion run.
 */
package com.cyvetix.wordtopdf.activities;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class PdfToXlsClickListener implements View.OnClickListener {
    final MainActivity activity;
    final AlertDialog dialog;

    PdfToXlsClickListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        int index = 0;

        while(index < this.activity.conversionItems.size()) {
            this.activity.conversionItems.get(index).setConversionType("PDF2XLS");
            this.activity.conversionItems.get(index).setConversionName("PDF2XLS");
            ++index;
        }

        this.activity.refreshConversionList();
        this.dialog.dismiss();
        this.activity.startConversion();
    }
}
