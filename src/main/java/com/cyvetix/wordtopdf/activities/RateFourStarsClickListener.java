/*
 * Click handler for the fourth star of the rating dialog. It fills stars one to four, empties the
 * fifth, shows the four-star text, marks the activity as rated and stores the rating. It then logs
 * the rating to Answers and to the activity's analytics, closes the dialog and opens the app's
 * store page. The views and the dialog it acts on are all passed in by whoever builds the dialog.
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

/**
 * Handles a four star rating of the user and opens the store page
 */
class RateFourStarsClickListener implements View.OnClickListener {

    final MainActivity activity;

    final ImageView starOne;

    final ImageView starTwo;

    final ImageView starThree;

    final ImageView starFour;

    final ImageView starFive;

    final TextView ratingText;

    final Dialog dialog;

    RateFourStarsClickListener(MainActivity activity,
                               ImageView starOne,
                               ImageView starTwo,
                               ImageView starThree,
                               ImageView starFour,
                               ImageView starFive,
                               TextView ratingText,
                               Dialog dialog) {

        this.activity = activity;
        this.starOne = starOne;
        this.starTwo = starTwo;
        this.starThree = starThree;
        this.starFour = starFour;
        this.starFive = starFive;
        this.ratingText = ratingText;
        this.dialog = dialog;

    }

    @Override
    public void onClick(View view) {
        starOne.setImageResource(R.drawable.rate_star_filled_button);
        starTwo.setImageResource(R.drawable.rate_star_filled_button);
        starThree.setImageResource(R.drawable.rate_star_filled_button);
        starFour.setImageResource(R.drawable.rate_star_filled_button);
        // The fifth star is set empty explicitly, so the row shows four even if it showed five
        // before.
        starFive.setImageResource(R.drawable.rate_star_empty_button);
        ratingText.setVisibility(View.VISIBLE);
        ratingText.setText(activity.getString(R.string.four_star));
        // The rated flag and the stored rating are set before the app is left for the store page.
        activity.rated = true;
        activity.preferences.setRating(4);
        // The same rating goes to two analytics sinks under different event and key names; a
        // rename of the rating event has to change both.
        Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                .putCustomAttribute("Rate (Stars)", "4"));
        Bundle bundle = new Bundle();
        bundle.putInt("Rate_Stars", 4);
        activity.analytics.logEvent("A_Rate_and_recommend_app", bundle);
        final String appPackageName = activity.getPackageName();
        // The market scheme opens the store app; when nothing handles it, startActivity throws
        // ActivityNotFoundException and the store web page opens instead, with the dialog
        // dismissed on both paths.
        try {
            dialog.dismiss();
            activity.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            dialog.dismiss();
            activity.startActivity(new Intent(
                    Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" +
                    appPackageName)
            ));
        }
    }
}
