/*
 * Each job list is stored as one JSON array string under its own key. Every change reads the whole
 * array, edits it in memory and writes it back through apply. The read-modify-write steps hold a
 * single static lock, so threads in the same process do not lose each other's inserts, updates or
 * deletes; plain loads and the boolean flags take no lock. Jobs are told apart only by job ID,
 * which update and delete compare with equals. The purchase and progress flags are single booleans
 * that read false until set.
 */
package com.cyvetix.wordtopdf;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The app's stored state in SharedPreferences: the job lists, kept as JSON and matched by job ID,
 * and the purchase and progress flags.
 */
public class PersistantStorage {

    private static final String PREFS_NAME = "ConversionApp";
    private static final String FILE_ITEMS = "file_items";
    private static final String FILE_ITEMS_UPLOADING = "file_items_uploading";
    private static final String FILE_ITEMS_PROCESSING = "file_items_processing";
    private static final String FILE_ITEMS_DOWNLOADING = "file_items_downloading";
    private static final String FAST_CONVERSIONS_PURCHASED = "fast_conversions_purchased";
    private static final String ALL_CONVERSIONS_PURCHASED = "all_conversions_purchased";
    private static final String FILE_IN_PROCESS = "file_in_process";
    private static final String FILE_CANCELED = "file_canceled";
    private static final String NETWORK_NOTIFICATION_SHOWN = "network_notification_shown";
    private static final String PLAY_SERVICES_AVAILABLE = "play_services_available";
    /**
     * The activity and the services change the lists from their own threads.
     */
    private static final Object LOCK = new Object();

    private final SharedPreferences mPreferences;

    public PersistantStorage(Context context) {
        // Every instance uses the same file name, so all of them read and write the same lists and
        // flags.
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public ArrayList<FileItem> loadFileItems() {
        return loadList(FILE_ITEMS);
    }

    public void insertFileItem(FileItem fileItem) {
        insert(FILE_ITEMS, fileItem);
    }

    /**
     * Replaces the stored job that has the same job ID.
     */
    public void updateFileItem(FileItem fileItem) {
        synchronized (LOCK) {
            // Every stored job with the same ID is replaced. A job whose ID is not stored is not
            // added; the list is written back unchanged.
            ArrayList<FileItem> fileItems = loadList(FILE_ITEMS);
            for (int i = 0; i < fileItems.size(); i++) {
                // The comparison calls equals on the stored job, so each stored job needs a
                // non-null ID; a null ID on the passed job simply matches nothing.
                if (fileItems.get(i).getJobID().equals(fileItem.getJobID())) {
                    fileItems.set(i, fileItem);
                }
            }
            storeList(FILE_ITEMS, fileItems);
        }
    }

    public ArrayList<FileItem> loadFileItemsUploading() {
        return loadList(FILE_ITEMS_UPLOADING);
    }

    public void insertFileItemUploading(FileItem fileItem) {
        insert(FILE_ITEMS_UPLOADING, fileItem);
    }

    public void deleteFileItemUploading(FileItem fileItem) {
        delete(FILE_ITEMS_UPLOADING, fileItem);
    }

    public ArrayList<FileItem> loadFileItemsProcessing() {
        return loadList(FILE_ITEMS_PROCESSING);
    }

    public void insertFileItemProcessing(FileItem fileItem) {
        insert(FILE_ITEMS_PROCESSING, fileItem);
    }

    public void deleteFileItemProcessing(FileItem fileItem) {
        delete(FILE_ITEMS_PROCESSING, fileItem);
    }

    public ArrayList<FileItem> loadFileItemsDownloading() {
        return loadList(FILE_ITEMS_DOWNLOADING);
    }

    public void insertFileItemDownloading(FileItem fileItem) {
        insert(FILE_ITEMS_DOWNLOADING, fileItem);
    }

    public void deleteFileItemDownloading(FileItem fileItem) {
        delete(FILE_ITEMS_DOWNLOADING, fileItem);
    }

    /**
     * True if the user has paid for fast conversions.
     */
    public boolean loadSubscribed() {
        // Reads only the fast-conversions flag; the all-conversions purchase does not count here.
        return areFastConversionsPurchased();
    }

    public void storeFastConversionsPurchase(boolean purchased) {
        mPreferences.edit().putBoolean(FAST_CONVERSIONS_PURCHASED, purchased).apply();
    }

    public boolean areFastConversionsPurchased() {
        return mPreferences.getBoolean(FAST_CONVERSIONS_PURCHASED, false);
    }

    public void storeAllConversionsPurchase(boolean purchased) {
        mPreferences.edit().putBoolean(ALL_CONVERSIONS_PURCHASED, purchased).apply();
    }

    public boolean areAllConversionsPurchased() {
        return mPreferences.getBoolean(ALL_CONVERSIONS_PURCHASED, false);
    }

    public void storeFileInProcess(boolean inProcess) {
        mPreferences.edit().putBoolean(FILE_IN_PROCESS, inProcess).apply();
    }

    public boolean loadFileInProcess() {
        return mPreferences.getBoolean(FILE_IN_PROCESS, false);
    }

    public void storeFileCanceled(boolean canceled) {
        mPreferences.edit().putBoolean(FILE_CANCELED, canceled).apply();
    }

    public boolean loadFileCanceled() {
        return mPreferences.getBoolean(FILE_CANCELED, false);
    }

    /**
     * Writes the same key that loadNetworkNotificationShown reads.
     */
    public void storeNetowrkNotificationShown(boolean shown) {
        mPreferences.edit().putBoolean(NETWORK_NOTIFICATION_SHOWN, shown).apply();
    }

    public boolean loadNetworkNotificationShown() {
        return mPreferences.getBoolean(NETWORK_NOTIFICATION_SHOWN, false);
    }

    public void storePlayServicesAvailable(boolean available) {
        mPreferences.edit().putBoolean(PLAY_SERVICES_AVAILABLE, available).apply();
    }

    public boolean loadPlayServicesAvailable() {
        return mPreferences.getBoolean(PLAY_SERVICES_AVAILABLE, false);
    }

    private void insert(String key, FileItem fileItem) {
        synchronized (LOCK) {
            ArrayList<FileItem> fileItems = loadList(key);
            // Appends even when a job with the same ID is already stored, so duplicates can exist;
            // delete then removes all of them.
            fileItems.add(fileItem);
            storeList(key, fileItems);
        }
    }

    private void delete(String key, FileItem fileItem) {
        synchronized (LOCK) {
            ArrayList<FileItem> fileItems = loadList(key);
            // Walks backwards, so removing an element does not shift the ones still to be checked.
            // Every match is removed: for jobs A, B, A with A deleted, only B is left.
            for (int i = fileItems.size() - 1; i >= 0; i--) {
                if (fileItems.get(i).getJobID().equals(fileItem.getJobID())) {
                    fileItems.remove(i);
                }
            }
            storeList(key, fileItems);
        }
    }

    private ArrayList<FileItem> loadList(String key) {
        ArrayList<FileItem> fileItems = new ArrayList<>();
        try {
            // A missing key reads as an empty array.
            JSONArray array = new JSONArray(mPreferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                FileItem fileItem = new FileItem();
                // In storeList a null value removes its key, so a null field is absent here and
                // comes back as null through the fallback.
                fileItem.setFilename(json.optString("filename", null));
                fileItem.setFileSize(json.optString("fileSize", null));
                fileItem.setMimeType(json.optString("mimeType", null));
                fileItem.setInputExtension(json.optString("inputExtension", null));
                fileItem.setConversionStatus(json.optString("conversionStatus", null));
                fileItem.setJobID(json.optString("jobID", null));
                fileItem.setFileUri(json.optString("fileUri", null));
                fileItem.setConversionType(json.optString("conversionType", null));
                fileItem.setLocalConversionType(json.optString("localConversionType", null));
                fileItem.setUrl(json.optString("url", null));
                // Numbers absent from the JSON read as 0.
                fileItem.setFileStatus(json.optInt("fileStatus"));
                fileItem.setUploadStartedAt(json.optLong("uploadStartedAt"));
                fileItem.setConversionStartedAt(json.optLong("conversionStartedAt"));
                fileItem.setDownloadStartedAt(json.optLong("downloadStartedAt"));
                fileItems.add(fileItem);
            }
        } catch (JSONException e) {
            // an unreadable list is read as empty
        }
        // If the stored string is not an array, the list is empty; if a later element is not an
        // object, the elements read before it are kept and returned.
        return fileItems;
    }

    private void storeList(String key, ArrayList<FileItem> fileItems) {
        JSONArray array = new JSONArray();
        try {
            for (FileItem fileItem : fileItems) {
                // Each field is written under the same name that loadList reads back.
                array.put(new JSONObject()
                        .put("filename", fileItem.getFilename())
                        .put("fileSize", fileItem.getFileSize())
                        .put("mimeType", fileItem.getMimeType())
                        .put("inputExtension", fileItem.getInputExtension())
                        .put("conversionStatus", fileItem.getConversionStatus())
                        .put("jobID", fileItem.getJobID())
                        .put("fileUri", fileItem.getFileUri())
                        .put("conversionType", fileItem.getConversionType())
                        .put("localConversionType", fileItem.getLocalConversionType())
                        .put("url", fileItem.getUrl())
                        .put("fileStatus", fileItem.getFileStatus())
                        .put("uploadStartedAt", fileItem.getUploadStartedAt())
                        .put("conversionStartedAt", fileItem.getConversionStartedAt())
                        .put("downloadStartedAt", fileItem.getDownloadStartedAt()));
            }
        } catch (JSONException e) {
            // Wrapped as an unchecked exception, so callers need no JSONException handling.
            throw new IllegalStateException(e);
        }
        // apply updates memory at once and writes to disk later, so a load straight after this
        // sees the new list even before it is saved.
        mPreferences.edit().putString(key, array.toString()).apply();
    }
}
