/*
 * Turns the two radio-group choices of a dialog into numeric settings, stores them on the activity
 * and schedules PDF creation with them when a dialog button is clicked.
 */
package com.cyvetix.wordtopdf.activities;

import android.content.DialogInterface;
import android.widget.RadioGroup;

import com.cyvetix.wordtopdf.R;
import com.cyvetix.wordtopdf.pdfCreation.PDFCreationJob;

/**
 * Reads the chosen image quality and page layout and starts the pdf creation
 */
class CreatePdfDialogClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    final RadioGroup qualityGroup;

    final RadioGroup layoutGroup;

    CreatePdfDialogClickListener(MainActivity a, RadioGroup qualityGroup, RadioGroup layoutGroup) {

        activity = a;
        this.qualityGroup = qualityGroup;
        this.layoutGroup = layoutGroup;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Low maps to 2, medium to 1, and any other id, including -1 when nothing is checked, maps
        // to 0.
        switch (qualityGroup.getCheckedRadioButtonId()) {
            case R.id.radio_button_low:
                activity.imageQuality = 2;
                break;
            case R.id.radio_button_medium:
                activity.imageQuality = 1;
                break;
            default:
                activity.imageQuality = 0;
                break;
        }

        // Cropped part maps to 0, letter to 1, and any other id or no selection maps to 2.
        switch (layoutGroup.getCheckedRadioButtonId()) {
            case R.id.radio_button_cropped_part:
                activity.pageLayout = 0;
                break;
            case R.id.radio_button_letter:
                activity.pageLayout = 1;
                break;
            default:
                activity.pageLayout = 2;
                break;
        }
        // Reads the values back from the activity fields just set, so the job gets the same
        // numbers the activity keeps.
        PDFCreationJob.schedule(activity, activity.imageQuality, activity.pageLayout, 1);

    }


}
