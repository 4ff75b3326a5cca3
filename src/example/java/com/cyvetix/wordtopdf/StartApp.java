/*
 * Runs as one Robolectric test. The start method first prepares the host (the Firebase provider,
 * the billing binding, mounted storage and granted permissions) and only then builds the
 * activities, so anything they look up while being created is already in place. Each screen goes
 * through show, which prints the visible text by walking the view tree with print, then lays the
 * view out at a fixed width and draws it into a PNG. The share step runs only when the document
 * system property is set.
 */
package com.cyvetix.wordtopdf;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in its host, Robolectric, which plays the device's part: it runs Firebase's
 * provider as the platform does at process start, binds the Play Store billing stand-in (unpaid),
 * mounts external storage and lets the user grant the storage permissions. It opens MainActivity
 * and, given a document with -Ddocument=PATH, shares it to AcceptFileActivity. It prints what each
 * screen shows and saves a PNG of each in target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        Application application = RuntimeEnvironment.getApplication();
        // Creates the provider under the authority given here, the way the platform does at
        // process start, so Firebase is initialised before any activity is created.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.cyvetix.wordtopdf.firebaseinitprovider");
        // Maps the billing bind intent, matched by the same action and package that IabHelper
        // uses, to BillingServiceStandIn, so bindService succeeds and onServiceConnected receives
        // its binder.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), new BillingServiceStandIn());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // setup() drives create, start, post-create, resume and visible, so onResume has
        // registered the receiver and filled the list before the screen is printed.
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show("MainActivity", mainActivity.getWindow().getDecorView());

        String document = System.getProperty("document");
        if (document != null) {
            // getAbsoluteFile makes a relative -Ddocument path resolve against the working
            // directory before it becomes a file uri.
            Uri uri = Uri.fromFile(new File(document).getAbsoluteFile());
            Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri);
            // The uri is sent both as EXTRA_STREAM and as ClipData, the two places a receiving
            // activity can read a shared stream from.
            share.setClipData(ClipData.newRawUri(null, uri));
            Robolectric.buildActivity(AcceptFileActivity.class, share).setup();
            // Runs the main-looper tasks the activity posted during setup, so a dialog or toast it
            // shows after setup exists before the code looks for it.
            shadowOf(Looper.getMainLooper()).idle();
            // When no dialog is showing, the activity's answer is taken from the latest toast,
            // whose text is null if no toast was shown.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                show("AcceptFileActivity", dialog.getWindow().getDecorView());
            } else {
                System.out.println("AcceptFileActivity: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
        }
    }

    private static void show(String screen, View view) throws IOException {
        System.out.println("== " + screen);
        print(view);
        // The width is fixed at 720 pixels and the height is measured AT_MOST 1280, so a view that
        // wants 2000 px gets at most 1280 and a shorter view keeps its own height.
        int width = 720;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, width, view.getMeasuredHeight());
        // The bitmap is as tall as the measured view, and createBitmap needs a height above zero,
        // so the view must measure taller than 0.
        Bitmap bitmap = Bitmap.createBitmap(width, view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        // Fills the bitmap white first, so views with transparent backgrounds do not leave
        // transparent pixels in the PNG.
        bitmap.eraseColor(0xFFFFFFFF);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screenshots", screen + ".png");
        // Creates target/screenshots under the working directory if it is missing; a PNG already
        // saved under the same screen name is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // An invisible or gone view is skipped along with its whole subtree, so hidden text is
        // never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty text is printed, indented two spaces; TextView subclasses such as Button
        // are printed too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
