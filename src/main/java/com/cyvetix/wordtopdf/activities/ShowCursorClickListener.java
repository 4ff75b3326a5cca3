/*
 * Click handler that turns the EditText's cursor back on when the view is tapped, so the field
 * shows where typing will go.
 */
package com.cyvetix.wordtopdf.activities;

import android.view.View;
import android.widget.EditText;

import com.cyvetix.wordtopdf.MainActivity;

class ShowCursorClickListener implements View.OnClickListener {
    final MainActivity activity;
    final EditText editText;

    ShowCursorClickListener(MainActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public void onClick(View view) {
        this.editText.setCursorVisible(true);
    }
}
