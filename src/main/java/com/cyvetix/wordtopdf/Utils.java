/*
 * Static helpers shared by the app: the save folder, stream copying, a network check, job lookups
 * by job ID, and choosing a free name for a converted file. Others map a job's input extension to
 * a conversion label, an icon and a conversion code, or give the toast text for a purchased
 * product. All three extension mappings go through getDocumentFamily, so its family numbers tie
 * them together, and a new family needs a case in each of them.
 */
package com.cyvetix.wordtopdf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Utils {

    /**
     * Folder on external storage that converted files are saved to.
     */
    public static File getSaveFolder() {
        // The folder may not exist yet; checkForNameCollision creates it before use.
        return new File(Environment.getExternalStorageDirectory(), "WordToPDF");
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1; neither stream is closed here, so the
        // caller owns both.
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }

    public static boolean isNetworkAvailableAndConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as not connected.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static FileItem findFileItemByJobIdInArray(String jobID, ArrayList<FileItem> fileItems) {
        for (FileItem fileItem : fileItems) {
            // Linear scan where the first match wins, so duplicate job IDs return the earliest;
            // each item's getJobID must be non-null.
            if (fileItem.getJobID().equals(jobID)) {
                return fileItem;
            }
        }
        return null;
    }

    public static boolean isFileItemInArray(ArrayList<FileItem> fileItems, FileItem fileItem) {
        return findFileItemByJobIdInArray(fileItem.getJobID(), fileItems) != null;
    }

    /**
     * A name for the converted file that is not yet taken in the save folder, nor by another job
     * that is downloading: "report.pdf", else "report (1).pdf" and so on. Null when external
     * storage is not available.
     */
    public static String checkForNameCollision(String fileName, FileItem fileItem, Context context) {
        File folder = getSaveFolder();
        // Null when storage is not mounted, or when the folder is not there and cannot be created.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || (!folder.isDirectory() && !folder.mkdirs())) {
            return null;
        }
        ArrayList<String> taken = new ArrayList<>();
        // Names held by other downloading jobs count as taken; the current job is left out so it
        // does not collide with its own name.
        for (FileItem downloading : new PersistantStorage(context).loadFileItemsDownloading()) {
            if (!downloading.getJobID().equals(fileItem.getJobID())) {
                taken.add(downloading.getFilename());
            }
        }
        // Splits at the last dot, so report.v2.pdf gives name report.v2 and extension .pdf; a name
        // with no dot takes the suffix at its end, as in notes (1).
        int dot = fileName.lastIndexOf('.');
        String name = dot == -1 ? fileName : fileName.substring(0, dot);
        String extension = dot == -1 ? "" : fileName.substring(dot);
        String candidate = fileName;
        // Tries the given name first, then report (1).pdf, report (2).pdf and so on, until a name
        // is neither on disk nor taken.
        for (int i = 1; new File(folder, candidate).exists() || taken.contains(candidate); i++) {
            candidate = name + " (" + i + ")" + extension;
        }
        return candidate;
    }

    public static String getConversionNameFromInputExtension(FileItem fileItem, Context context) {
        // Extensions that getDocumentFamily does not list land in the default, the Word label.
        switch (getDocumentFamily(fileItem)) {
            case 1:
                return context.getString(R.string.excel_to_pdf);
            case 2:
                return context.getString(R.string.powerpoint_to_pdf);
            case 3:
                return context.getString(R.string.image_to_pdf);
            case 4:
                return context.getString(R.string.text_to_pdf);
            default:
                return context.getString(R.string.word_to_pdf);
        }
    }

    public static int getIconResourceIdFromInputExtension(FileItem fileItem) {
        switch (getDocumentFamily(fileItem)) {
            case 1:
                return R.drawable.ic_excel;
            case 2:
                return R.drawable.ic_powerpoint;
            case 3:
                return R.drawable.ic_image;
            case 4:
                return R.drawable.ic_text;
            default:
                return R.drawable.ic_word;
        }
    }

    /**
     * The conversion code kept with the job; the free path for Word documents uses DOC2PDF too.
     */
    public static String getLocalConversionFromInputExtension(FileItem fileItem) {
        // The test expects DOC2PDF here for a .docx, while the job's server conversion type stays
        // 2PDF.
        switch (getDocumentFamily(fileItem)) {
            case 1:
                return "XLS2PDF";
            case 2:
                return "PPT2PDF";
            case 3:
                return "IMG2PDF";
            case 4:
                return "TXT2PDF";
            default:
                return "DOC2PDF";
        }
    }

    public static String getPurchaseToastTextFromSKU(String sku, Context context) {
        // Only these two exact product ids get their own text; any other id gets the generic
        // purchase text.
        if (sku.equals("com.cyvetix.wordtopdf.lifetime")) {
            return context.getString(R.string.fast_conversions_purchased);
        } else if (sku.equals("com.cyvetix.wordtopdf.businessextension")) {
            return context.getString(R.string.all_conversions_purchased);
        }
        return context.getString(R.string.purchase_complete);
    }

    /**
     * 0 Word and other text documents, 1 spreadsheets, 2 presentations, 3 images, 4 plain text.
     */
    private static int getDocumentFamily(FileItem fileItem) {
        // Lower-cased first, so XLSX and xlsx match alike; the cases carry no dot, so
        // getInputExtension must return the extension without one, and unlisted ones such as docx
        // or pdf give 0.
        switch (fileItem.getInputExtension().toLowerCase()) {
            case "xls":
            case "xlsx":
            case "ods":
                return 1;
            case "ppt":
            case "pptx":
            case "pps":
            case "odp":
                return 2;
            case "bmp":
            case "jpeg":
            case "jpg":
            case "gif":
            case "png":
            case "tiff":
            case "tif":
                return 3;
            case "txt":
            case "log":
            case "mht":
            case "mhtml":
                return 4;
            default:
                return 0;
        }
    }
}
