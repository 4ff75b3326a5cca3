package com.cyvetix.wordtopdf.activities;

import android.content.DialogInterface;

import com.cyvetix.wordtopdf.MainActivity;

/**
 * Dialog button click listener that does nothing
 */
public class EmptyDialogClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    public EmptyDialogClickListener(MainActivity a) {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Do nothing, but close the dialog
    }


}
