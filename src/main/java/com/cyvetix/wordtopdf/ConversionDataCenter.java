/*
 * Holds one process-wide instance with the job lists, the two price strings and the upload
 * percentage, kept only in memory and lost when the process ends. Callers get the instance through
 * get and then read or replace its fields. The getters hand out the live lists, so a change made
 * through one holder is seen by every other holder.
 */
package com.cyvetix.wordtopdf;

import android.content.Context;

import java.util.ArrayList;

/**
 * The jobs and prices the running app holds in memory, shared by its screens and services.
 */
public class ConversionDataCenter {

    private static ConversionDataCenter sConversionDataCenter;

    /**
     * These lists start empty rather than null, so their getters return a list before anything is
     * set; the setters replace the list object, not its contents.
     */
    private ArrayList<FileItem> mFileItems = new ArrayList<>();
    private ArrayList<FileItem> mFileItemsUploading = new ArrayList<>();
    private ArrayList<FileItem> mFileItemsInProcess = new ArrayList<>();
    private ArrayList<FileItem> mUploadFileItems;
    /**
     * Null until a setter stores a price; the price is held as the text given, with no parsing.
     */
    private String mFastConversionPrice;
    private String mAllConversionsPrice;
    private int mUploadPercent;

    /**
     * Created on the first call. The method is synchronized on the class, so two threads calling
     * at the same time still get the same instance.
     */
    public static synchronized ConversionDataCenter get(Context context) {
        if (sConversionDataCenter == null) {
            sConversionDataCenter = new ConversionDataCenter();
        }
        return sConversionDataCenter;
    }

    public ArrayList<FileItem> getFileItems() {
        return mFileItems;
    }

    public ArrayList<FileItem> getFileItemsUploading() {
        return mFileItemsUploading;
    }

    public void setFileItemsUploading(ArrayList<FileItem> fileItemsUploading) {
        mFileItemsUploading = fileItemsUploading;
    }

    public void setFileItemsInProcess(ArrayList<FileItem> fileItemsInProcess) {
        mFileItemsInProcess = fileItemsInProcess;
    }

    public void setUploadFileItems(ArrayList<FileItem> uploadFileItems) {
        mUploadFileItems = uploadFileItems;
    }

    public String getFastConversionPrice() {
        return mFastConversionPrice;
    }

    public void setFastConversionPrice(String fastConversionPrice) {
        mFastConversionPrice = fastConversionPrice;
    }

    public void setAllConversionsPrice(String allConversionsPrice) {
        mAllConversionsPrice = allConversionsPrice;
    }

    public void setUploadPercent(int uploadPercent) {
        mUploadPercent = uploadPercent;
    }
}
