/*
 * Runnable that sets the scanner's progress view to GONE, so hiding it can be queued as a task.
 */
package com.cyvetix.wordtopdf.activities;

import android.view.View;

class HideProgressRunnable implements Runnable {
    final ScannerActivity activity;

    HideProgressRunnable(ScannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.progressView.setVisibility(View.GONE);
    }
}
