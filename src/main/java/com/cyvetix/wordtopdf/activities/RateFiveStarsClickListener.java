/*
 * Handles the five-star choice in the rating dialog. It sets all five star images to the same
 * drawable and shows the five-star caption. It records the rating as 5 on the activity's rated
 * flag and in settings, and logs the event to Answers and to the activity's analytics. Last, it
 * opens the app's store listing. The rating is stored before any navigation, so it is kept even if
 * no store page can be opened.
 */
package com.cyvetix.wordtopdf.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvetix.wordtopdf.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

class RateFiveStarsClickListener implements View.OnClickListener {
    final MainActivity activity;
    final ImageView star1;
    final ImageView star2;
    final ImageView star3;
    final ImageView star4;
    final ImageView star5;
    final TextView ratingText;
    final Dialog dialog;

    RateFiveStarsClickListener(MainActivity activity, ImageView star1, ImageView star2, ImageView star3, ImageView star4, ImageView star5, TextView ratingText, Dialog dialog) {
        this.activity = activity;
        this.star1 = star1;
        this.star2 = star2;
        this.star3 = star3;
        this.star4 = star4;
        this.star5 = star5;
        this.ratingText = ratingText;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        this.star1.setImageResource(2131165442);
        this.star2.setImageResource(2131165442);
        this.star3.setImageResource(2131165442);
        this.star4.setImageResource(2131165442);
        this.star5.setImageResource(2131165442);
        this.ratingText.setVisibility(View.VISIBLE);
        this.ratingText.setText(this.activity.getString(R.string.five_star));
        this.activity.rated = true;
        this.activity.settings.setRating(5);
        Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app").putCustomAttribute("Rate (Stars)", "5"));
        Bundle bundle = new Bundle();
        bundle.putInt("Rate_Stars", 5);
        this.activity.analytics.logEvent("A_Rate_and_recommend_app", bundle);
        // The store link is built from the running package name, so the listing shown always
        // matches the installed build.
        String packageName = this.activity.getPackageName();

        // If no app handles the market scheme, startActivity throws ActivityNotFoundException and
        // the web listing is opened instead. The dialog is dismissed on both paths.
        try {
            this.dialog.dismiss();
            this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            this.dialog.dismiss();
            this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }

    }
}
