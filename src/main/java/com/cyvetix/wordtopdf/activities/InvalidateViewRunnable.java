/*
 * Runnable that invalidates the scanner's overlay view so it redraws, letting that request be
 * queued.
 */
package com.cyvetix.wordtopdf.activities;

class InvalidateViewRunnable implements Runnable {
    final ScannerActivity activity;

    InvalidateViewRunnable(ScannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.overlayView.invalidate();
    }
}
