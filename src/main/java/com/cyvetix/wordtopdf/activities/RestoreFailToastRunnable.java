/*
 * Shows a long toast with the restore-purchase failure text, using the inventory listener's
 * activity as context. The inventory listener posts it to the main looper when a query fails.
 */
package com.cyvetix.wordtopdf.activities;

import android.widget.Toast;

import com.cyvetix.wordtopdf.R;

class RestoreFailToastRunnable implements Runnable {
    final InventoryListener listener;

    RestoreFailToastRunnable(InventoryListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Toast.makeText(this.listener.activity, this.listener.activity.getString(R.string.restore_purchase_fail), Toast.LENGTH_LONG).show();
    }
}
