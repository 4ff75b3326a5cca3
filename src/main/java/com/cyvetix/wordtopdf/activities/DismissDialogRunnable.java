/*
 * Puts the dismissal of the holder's dialog into a Runnable so it can be queued and run later.
 */
package com.cyvetix.wordtopdf.activities;

class DismissDialogRunnable implements Runnable {
    final ScanDialogHolder holder;

    DismissDialogRunnable(ScanDialogHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        this.holder.dialog.dismiss();
    }
}
