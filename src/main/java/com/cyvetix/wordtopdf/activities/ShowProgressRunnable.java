/*
 * Runnable that makes the scanner's progress view visible. It pairs with HideProgressRunnable, so
 * either change can be queued as a task.
 */
package com.cyvetix.wordtopdf.activities;

import android.view.View;

class ShowProgressRunnable implements Runnable {
    final ScannerActivity activity;

    ShowProgressRunnable(ScannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.progressView.setVisibility(View.VISIBLE);
    }
}
