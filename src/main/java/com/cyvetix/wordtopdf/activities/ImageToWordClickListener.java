/*
 * Prepares the activity's conversion items for image-to-Word. With several items or no image URI
 * it starts conversion at once; with a single image it first loads the bytes into ScannerHelper
 * and opens a crop screen. The dialog holding the button is dismissed in both cases.
 */
package com.cyvetix.wordtopdf.activities;

import android.graphics.Bitmap;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.cyvetix.wordtopdf.R;
import com.cyvetix.wordtopdf.scanner.ScannerHelper;
import com.crashlytics.android.Crashlytics;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Click listener to trigger image to word conversion
 */
class ImageToWordClickListener implements View.OnClickListener {

        final MainActivity activity;

        final AlertDialog dialog;

        ImageToWordClickListener(MainActivity a, AlertDialog d) {
            activity = a;
            dialog = d;
        }

        @Override
        public void onClick(View view) {
            // Format and type are set on every item before branching, so the crop path and the
            // direct path share them.
            for (int i = 0; i < activity.conversionItems.size(); i++) {
                activity.conversionItems.get(i).setFormat("CC-IMG2DOC");
                activity.conversionItems.get(i).setConversionType("IMAGE_TO_WORD");
            }
            // Only zero or one item combined with a non-null imageUri reaches the crop screen; one
            // item without a URI converts directly.
            if (activity.conversionItems.size() > 1 || activity.imageUri == null) {
                activity.startConversion();
            } else {
                //display crop screen
                try {
                    // Read errors are logged to Crashlytics and not rethrown, so cropping still
                    // starts from the URI.
                    InputStream inputStream = activity.getContentResolver().openInputStream(activity.imageUri);
                    ScannerHelper.setImage(activity.readBytes(inputStream));
                } catch (FileNotFoundException e) {
                    Crashlytics.logException(e);
                } catch (IOException e) {
                    Crashlytics.logException(e);
                }
                // Marks this as the Word path, the opposite of the value the image-to-PDF listener
                // sets.
                activity.isPdfConversion = false;
                // Same crop options as the PDF path: JPEG at quality 90, rotation on, flipping
                // off, gray borders, with the result sent back to the activity.
                CropImage.activity(activity.imageUri).setGuidelines(CropImageView.Guidelines.OFF).
                        setAllowRotation(true).setAllowCounterRotation(true).setAllowFlipping(false)
                        .setOutputCompressFormat(Bitmap.CompressFormat.JPEG).setOutputCompressQuality(90)
                        .setInitialCropWindowPaddingRatio(0.05f).setBorderLineColor(ContextCompat.getColor(activity, R.color.gray_border))
                        .setBorderCornerColor(ContextCompat.getColor(activity, R.color.gray_border)).
                        setGuidelinesColor(ContextCompat.getColor(activity, R.color.gray_border)).
                        start(activity);
            }
            dialog.dismiss();

        }
    }
