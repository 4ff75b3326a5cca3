/*
 * Moves the scan dialog from its progress view to its result view. Progress is set to GONE, and
 * the result layout is made visible and faded in from fully transparent to opaque over 450 ms.
 */
package com.cyvetix.wordtopdf.activities;

import android.view.View;
import android.view.animation.AlphaAnimation;

class FadeInRunnable implements Runnable {
    final ScanDialogHolder holder;

    FadeInRunnable(ScanDialogHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        this.holder.progressLayout.setVisibility(View.GONE);
        AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
        animation.setDuration(450L);
        this.holder.resultLayout.setVisibility(View.VISIBLE);
        this.holder.resultLayout.startAnimation(animation);
    }
}
