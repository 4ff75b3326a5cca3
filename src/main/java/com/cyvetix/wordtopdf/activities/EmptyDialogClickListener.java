package com.cyvetix.wordtopdf.activities;

import android.content.DialogInterface;

/**
 * Dialog button click listener that does nothing
 */
class EmptyDialogClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    EmptyDialogClickListener(MainActivity a) {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Do nothing, but close the dialog
    }


}
