/*
 * Sets up what Android and the Play Store provide around the app in the Robolectric tests: the
 * application with Firebase initialised, mounted external storage and storage permissions. It also
 * binds a billing service, writes documents, builds share intents and reports started services.
 * Test classes call start while initialising their fields, so each test instance is set up before
 * its test runs. startedServices drains Robolectric's record as it reads, and idleUntil lets
 * background work finish before the assertions.
 */
package com.cyvetix.wordtopdf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's part in the tests: what Android and the Play Store do around the app.
 */
class TestHost {

    /**
     * The store item IDs the billing tests seed; BillingTest expects owning both to set both
     * purchase flags.
     */
    static final String LIFETIME = "com.cyvetix.wordtopdf.lifetime";
    static final String BUSINESS_EXTENSION = "com.cyvetix.wordtopdf.businessextension";

    static Application start() {
        Application application = RuntimeEnvironment.getApplication();
        // On a device this provider runs at app start; setting it up here lets app code that uses
        // Firebase find it initialised.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.cyvetix.wordtopdf.firebaseinitprovider");
        // Set again at each start, since StorageTest switches it to removed within a test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(application).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return application;
    }

    static void bindStore(BillingServiceStandIn store) {
        // A bindService call with this action and package gets the given binder, connected as the
        // named component; BillingTest calls again to swap stores.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), store);
    }

    static File document(String name, String content) throws IOException {
        // Writing again under the same name replaces the content, as FileOutputStream truncates
        // the file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * A share of the files, as Android hands it to the receiving activity.
     */
    static Intent share(File... files) {
        // One file gives ACTION_SEND and several give ACTION_SEND_MULTIPLE; with none, files[0]
        // throws.
        Intent intent = new Intent(files.length == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        // Every Uri goes into the ClipData in order, the first creating it and the rest appended.
        ClipData clipData = ClipData.newRawUri(null, Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clipData.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        intent.setClipData(clipData);
        return intent;
    }

    /**
     * The classes of the app's services started since the last call; bindings are left out.
     */
    static List<String> startedServices() {
        List<String> services = new ArrayList<>();
        for (Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); intent != null;
             intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            // Intents without a component, such as implicit ones, are skipped.
            if (intent.getComponent() != null) {
                services.add(intent.getComponent().getClassName());
            }
        }
        return services;
    }

    /**
     * Runs the main thread until the condition holds, while worker threads finish their part.
     */
    static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; on timeout it returns quietly and the
        // caller's assertions report the failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeping gives other threads time to progress, since idling runs only main-looper
            // work.
            Thread.sleep(10);
        }
    }
}
