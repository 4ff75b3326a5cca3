/*
 * Runs on IntentService's worker thread. Each start intent walks the downloading list stored in
 * PersistantStorage and fetches each job's url into the save folder. It then records status 4 or 6
 * on the job, removes the job from the downloading list and broadcasts a refresh under the private
 * permission, so MainActivity reloads its rows. IntentService handles intents one at a time, so
 * two starts never run their downloads at once.
 */
package com.cyvetix.wordtopdf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches every converted file in the downloading list from its url into the save folder, under
 * the name the poll services chose for it.
 */
public class DownloadFileService extends IntentService {

    private static final String TAG = "ConversionApp";

    public DownloadFileService() {
        super(TAG);
        // With redelivery, if the process dies mid-download the system restarts the service with
        // the same intent, and the stored downloading list is walked again.
        setIntentRedelivery(true);
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, DownloadFileService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PersistantStorage persistantStorage = new PersistantStorage(this);

        // The list is loaded once, so jobs added while this loop runs wait for the next start.
        for (FileItem fileItem : persistantStorage.loadFileItemsDownloading()) {
            Intent refreshIntent = new Intent(UploadFileService.ACTION_REFRESH_UI);
            File file = new File(Utils.getSaveFolder(), fileItem.getFilename());
            try {
                download(fileItem.getUrl(), file);
                fileItem.setFileStatus(4);
            } catch (IOException e) {
                // On failure the partly written file is deleted, so no broken copy is left under
                // the job's name.
                file.delete();
                fileItem.setFileStatus(6);
                refreshIntent.putExtra("intent_status", "failed");
            }
            persistantStorage.updateFileItem(fileItem);
            // The job leaves the downloading list on failure as well, so later starts do not retry
            // a failed download.
            persistantStorage.deleteFileItemDownloading(fileItem);
            // Clears the in-progress flag after each job, even when more jobs remain in the list.
            persistantStorage.storeFileInProcess(false);
            sendBroadcast(refreshIntent, UploadFileService.PERM_PRIVATE);
        }
    }

    private static void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any code other than 200, after the connection's own redirect handling, becomes an
            // IOException that carries the code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // Both streams are closed even when the copy throws, and disconnect runs afterwards in
            // the finally block.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                Utils.copy(in, out);
            }
        } finally {
            connection.disconnect();
        }
    }
}
