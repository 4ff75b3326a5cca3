/*
 * Receives files shared into the app, works out each file's MIME type and extension, checks them
 * against what the user has bought, asks which conversion to run, and queues the files for upload.
 * onCreate starts billing setup, which queries the inventory and stores purchase flags and prices.
 * It also restores the pending queues into ConversionDataCenter, then either sends a free user
 * with a running conversion back to MainActivity or gets read-storage permission before calling
 * getMultipleUris. That method builds FileItems through acceptFileOnActivityResult and passes the
 * shared extension to showConvertDialog, which chooses a dialog from the purchase state. Every
 * chosen conversion ends in startFileUpload, which persists the items, starts UploadFileService
 * and reopens MainActivity.
 */
package com.cyvetix.wordtopdf;

import android.Manifest;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;

import io.fabric.sdk.android.Fabric;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.UUID;

/**
 * Screen for incoming shared files; it keeps per-file scratch values and the pending upload list
 * in fields shared by the dialogs and billing callbacks.
 */
public class AcceptFileActivity extends AppCompatActivity {

  /**
   * Request code matched in onRequestPermissionsResult; the request made with it asks only for
   * READ_EXTERNAL_STORAGE.
   */
  private static final int MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE = 201;
  /**
   * Request code handed to launchPurchaseFlow; its result comes back through onActivityResult,
   * which gives it to mHelper first.
   */
  private static final int REQUEST_PURCHASE_FAST_CONVERSIONS = 202;

  /**
   * Loaded once in onCreate and read only there; getMultipleUris reloads the subscribed flag from
   * storage instead of using this field.
   */
  private boolean mSubscribed;
  private PersistantStorage mPersistantStorage;
  /**
   * Billing helper used for setup, the inventory query and the purchase flow; its activity results
   * must be forwarded in onActivityResult.
   */
  private IabHelper mHelper;
  /**
   * SKUs whose details and ownership are requested in the inventory query, so prices for both are
   * available to the dialogs.
   */
  private ArrayList<String> mAdditionalSkuList;
  /**
   * Loaded only for non-subscribed users; otherwise it keeps the default false, and so does
   * mFileInProcess.
   */
  private boolean mCancelled;
  private AlertDialog mAlertDialogConversionsInfo;
  /**
   * These three are overwritten for each URI by acceptFileOnActivityResult, so after a multi-file
   * share they hold the values of the last file processed.
   */
  private String mInputExtension;
  private String mMimeType;
  private String mFileDisplayName;
  /**
   * Kept in a field so the purchase click handler can restart setup with the same listener when
   * billing is not ready.
   */
  private IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener;
  private static final String TAG = "ConversionApp";
  /**
   * Copy of the launch intent, kept so the URIs can still be read after the asynchronous
   * permission prompt returns.
   */
  private Intent mIntent;
  /**
   * Files accepted from the current share; every dialog handler writes conversion types into these
   * items before startFileUpload queues them.
   */
  private ArrayList<FileItem> mFileItemsForUpload;
  private boolean mFileInProcess;
  /**
   * Reset to false by each conversion dialog and set true once an option is picked; the dismiss
   * listeners finish the activity while it is still false.
   */
  private boolean mConversionSelected = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Crashlytics is registered with Fabric before the first Crashlytics.log call, so the log line
    // is recorded.
    Fabric.with(this, new Crashlytics());
    Crashlytics.log("AcceptFileActivity onCreate()");

    setContentView(R.layout.activity_accept_file);

    // Built with the application context so the helper does not hold on to this activity.
    mHelper = new IabHelper(getApplicationContext(),"YOUR_BASE64_ENCODED_PUBLIC_KEY");
    mAdditionalSkuList = new ArrayList<>();
    mAdditionalSkuList.add("com.cyvetix.wordtopdf.lifetime");
    mAdditionalSkuList.add("com.cyvetix.wordtopdf.businessextension");

    // When setup succeeds, the listener asks for the inventory along with SKU details; a failed
    // setup is ignored here, and an exception from the query only shows a toast.
    mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
      @Override
      public void onIabSetupFinished(IabResult result) {

        if (result.isSuccess()) {
          try {
            mHelper.queryInventoryAsync(true, mAdditionalSkuList, mGotInventoryListener);
          } catch (Exception e) {
            Toast.makeText(AcceptFileActivity.this,getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
          }

        } 
      }
    };

    // The setup result arrives through the listener; purchase flags read later in this method come
    // from storage, which mGotInventoryListener updates only when its query completes.
    mHelper.startSetup(mOnIabSetupFinishedListener);

    mPersistantStorage = new PersistantStorage(this);
    mSubscribed = mPersistantStorage.loadSubscribed(); //true, if user has paid
    // Restores the persisted uploading and processing queues into the shared ConversionDataCenter,
    // so that startFileUpload appends to them instead of replacing them.
    ConversionDataCenter.get(AcceptFileActivity.this).setFileItemsUploading(mPersistantStorage.loadFileItemsUploading());
    ConversionDataCenter.get(AcceptFileActivity.this).setFileItemsInProcess(mPersistantStorage.loadFileItemsProcessing());

    mIntent = new Intent(getIntent());

    // Subscribed users skip loading these flags, so the one-conversion-at-a-time block below can
    // never stop them.
    if (!mSubscribed) {
      mCancelled = mPersistantStorage.loadFileCanceled(); //true if file is cancelled
      mFileInProcess = mPersistantStorage.loadFileInProcess(); //true if file is running
    }

    // A free user with a conversion still running and not cancelled is sent to MainActivity in a
    // cleared task, and nothing from this share is accepted.
    if (!mSubscribed && mFileInProcess && !mCancelled) {
      Toast.makeText(AcceptFileActivity.this, getString(R.string.one_conversion_at_a_time), Toast.LENGTH_LONG).show();
      Intent intent = new Intent(AcceptFileActivity.this, MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(intent);
      finish();

    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

      int hasReadStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

      // When permission is missing the URIs are not read here; reading resumes in
      // onRequestPermissionsResult with the saved mIntent.
      if (hasReadStoragePermission == PackageManager.PERMISSION_DENIED) {
        // We don't have permission so prompt the user
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE);
      } else {
        getMultipleUris(mIntent);
      }

    } else {
      getMultipleUris(mIntent);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {


    // An empty grantResults array, which Android delivers when the prompt is interrupted, counts
    // as a denial and closes the screen.
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE: {

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          getMultipleUris(mIntent);
        } else {
          Toast.makeText(this, getString(R.string.tost_permission_denied), Toast.LENGTH_LONG).show();
          finish();
        }
      }
    }
  }

  /**
   * Turns the intent's URIs into FileItems and either rejects the batch with a toast and finish(),
   * or passes the common extension to showConvertDialog. A multi-item ClipData is preferred;
   * without one the single data URI is used.
   */
  public void getMultipleUris(Intent intent) {

    // The list is rebuilt on each call, so a second call drops items accepted earlier.
    mFileItemsForUpload = null;

    mFileItemsForUpload = new ArrayList<>();

    if (intent != null) {

      Uri uri;
      FileItem fileItem;
      ClipData clipData = intent.getClipData();

      if (clipData != null) {
        for (int i = 0; i < clipData.getItemCount(); i++) {
          uri = clipData.getItemAt(i).getUri();
          fileItem = acceptFileOnActivityResult(uri);
          if (fileItem != null) {
            mFileItemsForUpload.add(fileItem);
          }
          // A non-subscribed user keeps only the first shared item: sharing five files gives at
          // most one FileItem. The break happens even when item 0 was rejected, which leaves the
          // list empty and leads to the wrong-input toast below.
          if (i == 0 && !mPersistantStorage.loadSubscribed()) {
            break;
          }
        }
      } else {
        uri = intent.getData();
        fileItem = acceptFileOnActivityResult(uri);
        if (fileItem != null) {
          mFileItemsForUpload.add(fileItem);
        }
      }

      // The 100-file cap can only be reached by subscribed users, since everyone else stops after
      // one item.
      if (mFileItemsForUpload.size() > 100) {
        Toast.makeText(this, getString(R.string.one_hundred_files_max), Toast.LENGTH_LONG).show();
        finish();
      } else {

        // All items must carry exactly the same extension string, and the comparison is
        // case-sensitive: a.docx with b.DOCX fails as mixed types. An empty list or a null first
        // extension ends in the wrong-input toast.
        if (mFileItemsForUpload.size() > 0 && mFileItemsForUpload.get(0).getInputExtension() != null) {
          String extension = mFileItemsForUpload.get(0).getInputExtension();
          for (int i = 1; i < mFileItemsForUpload.size(); i++) {
            if (!extension.equals(mFileItemsForUpload.get(i).getInputExtension())) {
              Toast.makeText(this, getString(R.string.only_one_type), Toast.LENGTH_LONG).show();
              finish();
              return;
            }
          }

          // The first item's extension picks the dialog, and the conversion chosen there applies
          // to every item.
          showConvertDialog(extension);
        } else {
          Toast.makeText(this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
          finish();
        }

      }
    }
  }

  /**
   * Builds a FileItem for one URI, or returns null after a toast when the URI is null, the network
   * is down, no name or type can be found, or the extension is not allowed for the current
   * purchases. Type, extension and display name are also left in the shared fields.
   */
  public FileItem acceptFileOnActivityResult(Uri uri) {

    FileItem item = null;

    if (uri != null) {

      // Network is checked before any content query, so offline sharing rejects every file even if
      // it is readable.
      if (Utils.isNetworkAvailableAndConnected(this)) {

        // The resolver's MIME type comes first, and the extension is derived from it; only when
        // that fails does the URL string supply the extension.
        mMimeType = getContentResolver().getType(uri);

        mInputExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mMimeType);

        // getFileExtensionFromUrl reads the trailing extension of the URI string, so
        // ".../report.docx" gives "docx", while an opaque content URI usually gives nothing.
        if (mInputExtension == null) {
          mInputExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        }

        if (mMimeType == null && mInputExtension != null) {
          mMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mInputExtension);
        }

        Cursor cursor = null;
        String filename = null;

        // Status 1, RUNNING and a random UUID job id are set before the metadata lookup, so each
        // accepted file gets its own job id even when two share a name.
        item = new FileItem();
        item.setFileStatus(1);
        item.setMimeType(mMimeType);
        item.setInputExtension(mInputExtension);
        item.setConversionStatus("RUNNING");
        String jobID = UUID.randomUUID().toString();
        item.setJobID(jobID);
        item.setFileUri(uri.toString());

        try {

          // The provider's DISPLAY_NAME and SIZE columns give the name and size; any failure
          // inside this try is caught, and processing continues with whatever was already set on
          // the item.
          cursor = getContentResolver().query(uri, null, null, null, null, null);

          if (cursor != null && cursor.moveToFirst()) {

            // If the provider lacks the DISPLAY_NAME column, getColumnIndex returns -1, and the
            // throw from getString is absorbed by the catch below.
            filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));

            mFileDisplayName = filename;

            item.setFilename(filename);

            // get the file size
            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            // The size is kept as the provider's string, and is left unset when the column is
            // null.
            if (!cursor.isNull(sizeIndex)) {

              String fileSize = cursor.getString(sizeIndex);

              item.setFileSize(fileSize);
            }

            // Only when no extension has been found yet is it taken from the display name after
            // the last dot: "notes.final.txt" gives "txt". A missing MIME type is then looked up
            // from that extension.
            if ((mInputExtension == null || mInputExtension.equals("")) && filename.lastIndexOf('.') != -1) { //if no file ext
              int index = filename.lastIndexOf('.');
              mInputExtension = filename.substring(index + 1, filename.length());
              item.setInputExtension(mInputExtension);

              if (mMimeType == null) {
                mMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mInputExtension);
                item.setMimeType(mMimeType);
              }
            }
          }
        } catch (Throwable e) {
          // go on with whatever file details were found so far
        } finally {
          // With a cursor, it is closed. Without one, because the query returned null, the name
          // becomes the last URI path segment with %20 turned into spaces: ".../My%20Report.doc"
          // gives "My Report.doc", and its "doc" replaces any earlier extension.
          if (cursor != null) {
            cursor.close();
          } else {
            filename = uri.toString();
            filename = filename.substring(filename.lastIndexOf('/') + 1);
            filename = filename.replaceAll("%20", " ");

            mFileDisplayName = filename;

            if (mFileDisplayName != null) {

              if (mFileDisplayName.contains(".")) {
                int index = filename.lastIndexOf('.');
                mInputExtension = filename.substring(index + 1, filename.length());
                item.setInputExtension(mInputExtension);
              }

              item.setFilename(mFileDisplayName);
            }
          }
        }

        // A file is kept only if a name was found and at least one of extension or MIME type is
        // known; whichever is missing is then filled from the fixed tables below.
        if (filename != null && (mInputExtension != null || mMimeType != null) && !mInputExtension.equals("")) {
          // Maps a known MIME type to an extension, e.g. "image/x-png" gives "png". An unlisted
          // type leaves "mismatch", which isInputFileFormatSupported rejects.
          if (mInputExtension == null) {
            mInputExtension = "mismatch";
            if (mMimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
              mInputExtension = "docx";
            }
            if (mMimeType.equals("application/msword")) {
              mInputExtension = "doc";
            }
            if (mMimeType.equals("application/vnd.ms-excel")) {
              mInputExtension = "xls";
            }
            if (mMimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
              mInputExtension = "xlsx";
            }
            if (mMimeType.equals("application/vnd.ms-powerpoint")) {
              mInputExtension = "ppt";
            }
            if (mMimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
              mInputExtension = "pptx";
            }
            if (mMimeType.equals("application/vnd.oasis.opendocument.text")) {
              mInputExtension = "odt";
            }
            if (mMimeType.equals("application/vnd.oasis.opendocument.presentation")) {
              mInputExtension = "odp";
            }
            if (mMimeType.equals("application/vnd.oasis.opendocument.spreadsheet")) {
              mInputExtension = "ods";
            }
            if (mMimeType.equals("text/plain")) {
              mInputExtension = "txt";
            }
            if (mMimeType.equals("application/rtf")) {
              mInputExtension = "rtf";
            }
            if (mMimeType.equals("message/rfc822")) {
              mInputExtension = "mht";
            }
            if (mMimeType.equals("application/x-mspublisher")) {
              mInputExtension = "pub";
            }
            if (mMimeType.equals("application/vnd.ms-xpsdocument")) {
              mInputExtension = "xps";
            }
            if (mMimeType.equals("image/bmp")) {
              mInputExtension = "bmp";
            }
            if (mMimeType.equals("image/jpeg")) {
              mInputExtension = "jpg";
            }
            if (mMimeType.equals("image/gif")) {
              mInputExtension = "gif";
            }
            if (mMimeType.equals("image/tiff")) {
              mInputExtension = "tiff";
            }
            if (mMimeType.equals("image/png")) {
              mInputExtension = "png";
            }
            if (mMimeType.equals("image/x-citrix-png")) {
              mInputExtension = "png";
            }
            if (mMimeType.equals("image/x-png")) {
              mInputExtension = "png";
            }
            if (mMimeType.equals("application/pdf")) {
              mInputExtension = "pdf";
            }

            item.setInputExtension(mInputExtension);
          }

          // Reverse mapping from extension to MIME type, e.g. "tif" gives "image/tiff"; an
          // unlisted extension stores "mismatch" as the item's MIME type, since only the extension
          // is checked afterwards.
          if (mMimeType == null) {//if no mimeType
            mMimeType = "mismatch";

            if (mInputExtension.equals("pdf")) {
              mMimeType = "application/pdf";
            }
            if (mInputExtension.equals("docx")) {
              mMimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            }
            if (mInputExtension.equals("doc")) {
              mMimeType = "application/msword";
            }
            if (mInputExtension.equals("xls")) {
              mMimeType = "application/vnd.ms-excel";
            }
            if (mInputExtension.equals("xlsx")) {
              mMimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            }
            if (mInputExtension.equals("ppt")) {
              mMimeType = "application/vnd.ms-powerpoint";
            }
            if (mInputExtension.equals("pptx")) {
              mMimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            }
            if (mInputExtension.equals("odt")) {
              mMimeType = "application/vnd.oasis.opendocument.text";
            }
            if (mInputExtension.equals("odp")) {
              mMimeType = "application/vnd.oasis.opendocument.presentation";
            }
            if (mInputExtension.equals("ods")) {
              mMimeType = "application/vnd.oasis.opendocument.spreadsheet";
            }
            if (mInputExtension.equals("txt")) {
              mMimeType = "text/plain";
            }
            if (mInputExtension.equals("rtf")) {
              mMimeType = "application/rtf";
            }
            if (mInputExtension.equals("mht")) {
              mMimeType = "message/rfc822";
            }
            if (mInputExtension.equals("mhtml")) {
              mMimeType = "message/rfc822";
            }
            if (mInputExtension.equals("pub")) {
              mMimeType = "application/x-mspublisher";
            }
            if (mInputExtension.equals("xps")) {
              mMimeType = "application/vnd.ms-xpsdocument";
            }
            if (mInputExtension.equals("bmp")) {
              mMimeType = "image/bmp";
            }
            if (mInputExtension.equals("jpg")) {
              mMimeType = "image/jpeg";
            }
            if (mInputExtension.equals("gif")) {
              mMimeType = "image/gif";
            }
            if (mInputExtension.equals("tiff")) {
              mMimeType = "image/tiff";
            }
            if (mInputExtension.equals("tif")) {
              mMimeType = "image/tiff";
            }
            if (mInputExtension.equals("png")) {
              mMimeType = "image/png";
            }
            item.setMimeType(mMimeType);
          }

          // Only the extension decides support. A display name without a dot gets the extension
          // appended, so "Scan" with "pdf" becomes "Scan.pdf".
          if (isInputFileFormatSupported(mInputExtension)) {

            if (!mFileDisplayName.contains(".")) {
              mFileDisplayName = mFileDisplayName + "." + mInputExtension;
              item.setFilename(mFileDisplayName);
            }
          } else {
            Toast.makeText(AcceptFileActivity.this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
            item = null;
          }

        } else {
          // Reached when no name was found, or when neither extension nor MIME type could be
          // determined.
          Toast.makeText(AcceptFileActivity.this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
          item = null;
        }
      } else {
        Toast.makeText(AcceptFileActivity.this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
        item = null;
      }
    } else {
      Toast.makeText(AcceptFileActivity.this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
      // The analytics failure event is logged only for a null URI, not for the other rejection
      // paths.
      Answers.getInstance().logCustom(new CustomEvent("Conversions")
        .putCustomAttribute("Output", "Fail")
        .putCustomAttribute("Failure reason", "URI null"));
      item = null;
    }
    return item;
  }

  /**
   * The extension is lowercased first, so "DOCX" matches. doc and docx are always allowed; every
   * other listed extension needs the all-conversions purchase, and anything else, including
   * "mismatch", is refused. The argument must not be null.
   */
  public boolean isInputFileFormatSupported(String inputExtension) {

    switch (inputExtension.toLowerCase()) {
      case "docx":
        return true;
      case "doc":
        return true;
      case "xls":
        return mPersistantStorage.areAllConversionsPurchased();
      case "xlsx":
        return mPersistantStorage.areAllConversionsPurchased();
      case "ppt":
        return mPersistantStorage.areAllConversionsPurchased();
      case "pptx":
        return mPersistantStorage.areAllConversionsPurchased();
      case "pps":
        return mPersistantStorage.areAllConversionsPurchased();
      case "odt":
        return mPersistantStorage.areAllConversionsPurchased();
      case "odp":
        return mPersistantStorage.areAllConversionsPurchased();
      case "ods":
        return mPersistantStorage.areAllConversionsPurchased();
      case "txt":
        return mPersistantStorage.areAllConversionsPurchased();
      case "log":
        return mPersistantStorage.areAllConversionsPurchased();
      case "rtf":
        return mPersistantStorage.areAllConversionsPurchased();
      case "mht":
        return mPersistantStorage.areAllConversionsPurchased();
      case "mhtml":
        return mPersistantStorage.areAllConversionsPurchased();
      case "pub":
        return mPersistantStorage.areAllConversionsPurchased();
      case "bmp":
        return mPersistantStorage.areAllConversionsPurchased();
      case "jpeg":
        return mPersistantStorage.areAllConversionsPurchased();
      case "jpg":
        return mPersistantStorage.areAllConversionsPurchased();
      case "gif":
        return mPersistantStorage.areAllConversionsPurchased();
      case "png":
        return mPersistantStorage.areAllConversionsPurchased();
      case "tiff":
        return mPersistantStorage.areAllConversionsPurchased();
      case "tif":
        return mPersistantStorage.areAllConversionsPurchased();
      case "pdf":
        return mPersistantStorage.areAllConversionsPurchased();
      case "xps":
        return mPersistantStorage.areAllConversionsPurchased();
      default:
        return false;
    }
  }

  /**
   * With the all-conversions purchase, pub, pdf and xps get their own target dialogs; any other
   * supported extension gets the single to-PDF dialog. Free users can only arrive here with doc or
   * docx files, since other types were refused during acceptance.
   */
  public void showConvertDialog(String extension) {

    if (mPersistantStorage.areAllConversionsPurchased()) {
      // Only all-lowercase or all-uppercase spellings match these branches, so "Pdf" falls through
      // to the else, where the lowercased support check sends it to the to-PDF dialog.
      if (extension.equals("pub") || extension.equals("pub".toUpperCase())) {
        showPublisherConversionsDialog();
      } else if (extension.equals("pdf") || extension.equals("pdf".toUpperCase())) {
        showPDFtoConvertDialog();
      } else if (extension.equals("xps") || extension.equals("xps".toUpperCase())) {
        showXPSConversionsDialog();
      } else {
        if (isInputFileFormatSupported(extension)) {
          showToPDFConvertDialog();
        }
      }

    } else {

      // Free users always get the Word-to-PDF conversion codes. Owners of the fast-conversion
      // purchase upload at once, and everyone else chooses in the free dialog.
      for (int i = 0; i < mFileItemsForUpload.size(); i++){
        mFileItemsForUpload.get(i).setConversionType("2PDF");
        mFileItemsForUpload.get(i).setLocalConversionType("DOC2PDF");
      }

      if (mPersistantStorage.areFastConversionsPurchased()) {
        startFileUpload();
      } else {
        showFreeConversionsDialog();
      }
    }
  }

  /**
   * Field initializers run before onCreate's body, so this listener already exists when the setup
   * listener passes it to queryInventoryAsync.
   */
  IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

      if (inventory != null) {
        // Any exception while reading SKU details is swallowed, leaving the stored prices as they
        // were, so the free dialog may show no price.
        try {
          SkuDetails lifetimeSkuDetails = inventory.getSkuDetails("com.cyvetix.wordtopdf.lifetime");
          SkuDetails businessExtensionSkuDetails = inventory.getSkuDetails("com.cyvetix.wordtopdf.businessextension");
          ConversionDataCenter.get(AcceptFileActivity.this).setFastConversionPrice(lifetimeSkuDetails.getPrice());
          ConversionDataCenter.get(AcceptFileActivity.this).setAllConversionsPrice(businessExtensionSkuDetails.getPrice());
        } catch (Exception e) {}
      }

      // A failed query only shows a toast, posted to the main looper, and stored purchase flags
      // are left unchanged.
      if (result.isFailure()) {
        new Handler(getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(AcceptFileActivity.this, getString(R.string.restore_purchase_fail), Toast.LENGTH_LONG).show();
          }
        });

      } else {
        // Both flags are written whether true or false, so a SKU no longer in the inventory is
        // stored as not purchased.
        if (inventory.hasPurchase("com.cyvetix.wordtopdf.lifetime")) {
          mPersistantStorage.storeFastConversionsPurchase(true);
        } else {
          mPersistantStorage.storeFastConversionsPurchase(false);
        }

        if (inventory.hasPurchase("com.cyvetix.wordtopdf.businessextension")) {
          mPersistantStorage.storeAllConversionsPurchase(true);
        } else {
          mPersistantStorage.storeAllConversionsPurchase(false);
        }
      }
    }
  };

  /**
   * Handles the result of the fast-conversion purchase flow started from the free dialog; only the
   * lifetime SKU ever leads to an upload.
   */
  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

      if (result.isFailure()) {

        // An already-owned response is treated like a new purchase: the flag is stored and the
        // upload starts. Any other failure clears ConversionDataCenter's upload items.
        if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
          Toast.makeText(AcceptFileActivity.this, Utils.getPurchaseToastTextFromSKU("com.cyvetix.wordtopdf.lifetime", AcceptFileActivity.this), Toast.LENGTH_LONG).show();
          itemPurchased("com.cyvetix.wordtopdf.lifetime");
          startFileUpload();
        } else {
          ConversionDataCenter.get(AcceptFileActivity.this).setUploadFileItems(null);
        }
      } else if (purchase.getSku().equals("com.cyvetix.wordtopdf.lifetime")) {

        Toast.makeText(AcceptFileActivity.this, Utils.getPurchaseToastTextFromSKU("com.cyvetix.wordtopdf.lifetime", AcceptFileActivity.this), Toast.LENGTH_LONG).show();
        itemPurchased("com.cyvetix.wordtopdf.lifetime");
        startFileUpload();

        // The analytics purchase event records a fixed 4.99 USD, not the price fetched from the
        // inventory.
        Answers.getInstance().logPurchase(new PurchaseEvent()
          .putItemPrice(BigDecimal.valueOf(4.99))
          .putCurrency(Currency.getInstance("USD"))
          .putItemName("Immediate conversions")
          .putSuccess(true));

      } else {
        ConversionDataCenter.get(AcceptFileActivity.this).setUploadFileItems(null);
      }
    }
  };

  /**
   * Stores a flag only for the lifetime SKU; any other SKU does nothing.
   */
  public void itemPurchased(String sku) {
    if (sku.equals("com.cyvetix.wordtopdf.lifetime")) {
      mPersistantStorage.storeFastConversionsPurchase(true);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The billing helper gets the purchase result first; only results it does not claim go to the
    // default handling.
    if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Offers a paid fast conversion or a free upload. The price row appears only after the inventory
   * query has saved a price. No dismiss listener is attached here, so closing this dialog does not
   * finish the activity, which keeps it alive for the purchase callback.
   */
  public void showFreeConversionsDialog() {

    LayoutInflater inflater = LayoutInflater.from(AcceptFileActivity.this);
    View freeConversionsView = inflater.inflate(R.layout.free_conversion_layout2, null);

    LinearLayout fastConversionsLayout = freeConversionsView.findViewById(R.id.fast_conversions_layout);
    LinearLayout slowConversionsLayout = freeConversionsView.findViewById(R.id.slow_conversions_layout);

    TextView itemPriceText = freeConversionsView.findViewById(R.id.item_price_textview);
    TextView itemFreeText = freeConversionsView.findViewById(R.id.item_free_textview);

    if (ConversionDataCenter.get(AcceptFileActivity.this).getFastConversionPrice() != null) {
      itemPriceText.setVisibility(View.VISIBLE);
      itemPriceText.setText("(" + ConversionDataCenter.get(AcceptFileActivity.this).getFastConversionPrice() + ")");
      itemFreeText.setVisibility(View.VISIBLE);
    }

    mAlertDialogConversionsInfo = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
      .setView(freeConversionsView)
      .create();

    mAlertDialogConversionsInfo.show();

    fastConversionsLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // When billing setup is not done, setup is restarted and the user is told the service is
          // unavailable; the dialog still closes and no upload starts.
          if (mHelper == null || !mHelper.mSetupDone) {
            mHelper.startSetup(mOnIabSetupFinishedListener);
            Toast.makeText(AcceptFileActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
          } else {
            mHelper.launchPurchaseFlow(AcceptFileActivity.this, "com.cyvetix.wordtopdf.lifetime", REQUEST_PURCHASE_FAST_CONVERSIONS, mPurchaseFinishedListener, null);
            Answers.getInstance().logCustom(new CustomEvent("UI Actions")
              .putCustomAttribute("Purchase", "Free dialog"));
          }
        } catch (Exception e) {
          Toast.makeText(AcceptFileActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
        }
        mAlertDialogConversionsInfo.dismiss();
      }
    });

    // Uploads with the conversion types already set in showConvertDialog, with no purchase.
    slowConversionsLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startFileUpload();
        mAlertDialogConversionsInfo.dismiss();
      }
    });
  }

  /**
   * Offers six PDF targets. Each one writes the same code to both conversion-type fields of every
   * item and uploads. startFileUpload finishes the activity itself, so the dismiss listener's
   * finish matters only when no target was picked.
   */
  public void showPDFtoConvertDialog() {

    LayoutInflater inflater = LayoutInflater.from(AcceptFileActivity.this);
    View contentView = inflater.inflate(R.layout.conversion_type_dialog, null);

    LinearLayout wordConversionLayout = contentView.findViewById(R.id.word_conversion);
    LinearLayout excelConversionLayout = contentView.findViewById(R.id.excel_conversion);
    LinearLayout powerpointConversionLayout = contentView.findViewById(R.id.powerpoint_conversion);
    LinearLayout imageConversionLayout = contentView.findViewById(R.id.image_conversion);
    LinearLayout autocadConversionLayout = contentView.findViewById(R.id.autocad_conversion);
    LinearLayout textConversionLayout = contentView.findViewById(R.id.text_conversion);

    // Reset so a dismissal from an earlier dialog cannot suppress finishing for this one.
    mConversionSelected = false;

    final AlertDialog fileTypeDialog = new AlertDialog.Builder(this)
      .setView(contentView)
      .create();

    fileTypeDialog.show();

    wordConversionLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        fileTypeDialog.dismiss();
        for (int i = 0; i < mFileItemsForUpload.size(); i++) {
          mFileItemsForUpload.get(i).setConversionType("PDF2DOC");
          mFileItemsForUpload.get(i).setLocalConversionType("PDF2DOC");
        }
        startFileUpload();
        mConversionSelected = true;
        fileTypeDialog.dismiss();
      }
    });

    excelConversionLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        fileTypeDialog.dismiss();
        for (int i = 0; i < mFileItemsForUpload.size(); i++) {
          mFileItemsForUpload.get(i).setConversionType("PDF2XLS");
          mFileItemsForUpload.get(i).setLocalConversionType("PDF2XLS");
        }
        startFileUpload();
        mConversionSelected = true;
        fileTypeDialog.dismiss();
      }
    });

    powerpointConversionLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        fileTypeDialog.dismiss();
        for (int i = 0; i < mFileItemsForUpload.size(); i++) {
          mFileItemsForUpload.get(i).setConversionType("PDF2PPTX");
          mFileItemsForUpload.get(i).setLocalConversionType("PDF2PPTX");
        }
        startFileUpload();
        mConversionSelected = true;
        fileTypeDialog.dismiss();
      }
    });

    imageConversionLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        fileTypeDialog.dismiss();
        for (int i = 0; i < mFileItemsForUpload.size(); i++) {
          mFileItemsForUpload.get(i).setConversionType("PDF2JPEG");
          mFileItemsForUpload.get(i).setLocalConversionType("PDF2JPEG");
        }
        startFileUpload();
        mConversionSelected = true;
        fileTypeDialog.dismiss();
      }
    });

    autocadConversionLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        fileTypeDialog.dismiss();
        for (int i = 0; i < mFileItemsForUpload.size(); i++) {
          mFileItemsForUpload.get(i).setConversionType("PDF2DWG");
          mFileItemsForUpload.get(i).setLocalConversionType("PDF2DWG");
        }
        startFileUpload();
        mConversionSelected = true;
        fileTypeDialog.dismiss();
      }
    });

    textConversionLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        fileTypeDialog.dismiss();
        for (int i = 0; i < mFileItemsForUpload.size(); i++) {
          mFileItemsForUpload.get(i).setConversionType("PDF2TXT");
          mFileItemsForUpload.get(i).setLocalConversionType("PDF2TXT");
        }
        startFileUpload();
        mConversionSelected = true;
        fileTypeDialog.dismiss();
      }
    });

    // Closing the dialog without a choice, such as by tapping outside, ends the screen and leaves
    // the files unqueued.
    fileTypeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (!mConversionSelected) {
          AcceptFileActivity.this.finish();
        }
      }
    });
  }

  /**
   * Offers two Publisher targets, with the same choose-then-upload and dismiss-finishes pattern as
   * the PDF dialog.
   */
  public void showPublisherConversionsDialog() {

    LayoutInflater inflater = LayoutInflater.from(AcceptFileActivity.this);
    View contentView = inflater.inflate(R.layout.conversion_type_dialog_for_pub, null);

    LinearLayout pubToPdfLayout = contentView.findViewById(R.id.pub_to_pdf_conversion);
    LinearLayout pubToWordLayout = contentView.findViewById(R.id.pub_to_word_conversion);

    mConversionSelected = false;

    final AlertDialog pubTypeDialog = new AlertDialog.Builder(this)
      .setView(contentView)
      .create();

    pubTypeDialog.show();

    pubToPdfLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        for (int i = 0; i < mFileItemsForUpload.size(); i++) {
          mFileItemsForUpload.get(i).setConversionType("PUB2PDF");
          mFileItemsForUpload.get(i).setLocalConversionType("PUB2PDF");
        }
        startFileUpload();
        mConversionSelected = true;
        pubTypeDialog.dismiss();
      }
    });

    pubToWordLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        for (int i = 0; i < mFileItemsForUpload.size(); i++) {
          mFileItemsForUpload.get(i).setConversionType("CC-PUB2DOC");
          mFileItemsForUpload.get(i).setLocalConversionType("CC-PUB2DOC");
        }
        startFileUpload();
        mConversionSelected = true;
        pubTypeDialog.dismiss();
      }
    });

    pubTypeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (!mConversionSelected) {
          AcceptFileActivity.this.finish();
        }
      }
    });
  }

  /**
   * Shows a single to-PDF option whose icon and label come from the first item. Each item's local
   * conversion type is also taken from the first item, which matches them all because
   * getMultipleUris requires one shared extension.
   */
  public void showToPDFConvertDialog() {

    LayoutInflater inflater = LayoutInflater.from(AcceptFileActivity.this);
    View contentView = inflater.inflate(R.layout.conversion_type_dialog_2pdf, null);

    LinearLayout wordConversionLayout = contentView.findViewById(R.id.word_conversion);

    ImageView inputConversionIcon = contentView.findViewById(R.id.input_conversion_icon);
    ImageView conversionCheckIcon = contentView.findViewById(R.id.conversion_check_icon_2pdf);
    ImageView conversionLockIcon = contentView.findViewById(R.id.conversion_lock_icon_2pdf);

    TextView conversionPriceText = contentView.findViewById(R.id.conversion_price_text_2pdf);
    TextView conversionTypeText = contentView.findViewById(R.id.conversion_type_text);
    TextView conversionTypeSubtitle = contentView.findViewById(R.id.conversion_type_subtitle);

    mConversionSelected = false;

    Bitmap localConversionIcon = BitmapFactory.decodeResource(getResources(), Utils.getIconResourceIdFromInputExtension(mFileItemsForUpload.get(0)));
    inputConversionIcon.setImageBitmap(localConversionIcon);
    conversionTypeText.setText(Utils.getConversionNameFromInputExtension(mFileItemsForUpload.get(0),this));

    final AlertDialog fileTypeDialog = new AlertDialog.Builder(this)
      .setView(contentView)
      .create();

    fileTypeDialog.show();


    // Shown as unlocked with no price, since showConvertDialog calls this only when all
    // conversions are purchased.
    conversionCheckIcon.setVisibility(View.VISIBLE);
    conversionLockIcon.setVisibility(View.GONE);
    conversionPriceText.setVisibility(View.GONE);
    conversionTypeSubtitle.setText(getString(R.string.unlocked_conversion));

    wordConversionLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        fileTypeDialog.dismiss();
        for (int i = 0; i < mFileItemsForUpload.size(); i++) {
          mFileItemsForUpload.get(i).setConversionType("2PDF");
          mFileItemsForUpload.get(i).setLocalConversionType(Utils.getLocalConversionFromInputExtension(mFileItemsForUpload.get(0)));
        }
        startFileUpload();
        mConversionSelected = true;
        fileTypeDialog.dismiss();
      }
    });


    fileTypeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (!mConversionSelected) {
          AcceptFileActivity.this.finish();
        }
      }
    });
  }

  /**
   * Offers four XPS targets, each writing the same code to both conversion-type fields of every
   * item before uploading.
   */
  public void showXPSConversionsDialog() {

    LayoutInflater inflater = LayoutInflater.from(AcceptFileActivity.this);
    View contentView = inflater.inflate(R.layout.conversion_type_dialog_for_xps, null);

    LinearLayout xpsToPdfLayout = contentView.findViewById(R.id.xps_to_pdf_conversion);
    LinearLayout xpsToWordLayout = contentView.findViewById(R.id.xps_to_word_conversion);
    LinearLayout xpsToExcelLayout = contentView.findViewById(R.id.xps_to_excel_conversion);
    LinearLayout xpsToPowerpointLayout = contentView.findViewById(R.id.xps_to_powerpoint_conversion);

    mConversionSelected = false;

    final AlertDialog xpsTypeDialog = new AlertDialog.Builder(this)
      .setView(contentView)
      .create();

    xpsTypeDialog.show();

    xpsToPdfLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        for (int i = 0; i < mFileItemsForUpload.size(); i++) {
          mFileItemsForUpload.get(i).setConversionType("XPS2PDF");
          mFileItemsForUpload.get(i).setLocalConversionType("XPS2PDF");
        }
        startFileUpload();
        mConversionSelected = true;
        xpsTypeDialog.dismiss();
      }
    });

    xpsToWordLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        for (int i = 0; i < mFileItemsForUpload.size(); i++) {
          mFileItemsForUpload.get(i).setConversionType("XPS2DOC");
          mFileItemsForUpload.get(i).setLocalConversionType("XPS2DOC");
        }
        startFileUpload();
        mConversionSelected = true;
        xpsTypeDialog.dismiss();
      }
    });

    xpsToExcelLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        for (int i = 0; i < mFileItemsForUpload.size(); i++) {
          mFileItemsForUpload.get(i).setConversionType("XPS2XLS");
          mFileItemsForUpload.get(i).setLocalConversionType("XPS2XLS");
        }
        startFileUpload();
        mConversionSelected = true;
        xpsTypeDialog.dismiss();
      }
    });

    xpsToPowerpointLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        for (int i = 0; i < mFileItemsForUpload.size(); i++) {
          mFileItemsForUpload.get(i).setConversionType("XPS2PPT");
          mFileItemsForUpload.get(i).setLocalConversionType("XPS2PPT");
        }
        startFileUpload();
        mConversionSelected = true;
        xpsTypeDialog.dismiss();
      }
    });

    xpsTypeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (!mConversionSelected) {
          AcceptFileActivity.this.finish();
        }
      }
    });
  }

  /**
   * Queues the accepted items and hands them to UploadFileService. The activity finishes on every
   * path, including when there is no network, in which case the items are dropped after a toast.
   */
  public void startFileUpload() {

    if (Utils.isNetworkAvailableAndConnected(this.getApplicationContext())) {

      if (mFileItemsForUpload != null) {

        // The stored cancelled=false and in-process=true flags are what onCreate later reads to
        // stop a free user from starting a second conversion.
        mPersistantStorage.storeFileCanceled(false);
        mPersistantStorage.storeFileInProcess(true);

        // Each item goes both into the in-memory lists the service and MainActivity share and into
        // persistent storage, so the queue survives a restart.
        for (int i = 0; i < mFileItemsForUpload.size(); i++) {
          ConversionDataCenter.get(AcceptFileActivity.this).getFileItems().add(mFileItemsForUpload.get(i));
          ConversionDataCenter.get(AcceptFileActivity.this).getFileItemsUploading().add(mFileItemsForUpload.get(i));

          mPersistantStorage.insertFileItem(mFileItemsForUpload.get(i));
          mPersistantStorage.insertFileItemUploading(mFileItemsForUpload.get(i));
        }

        // The service is started only after every item is in the uploading list; MainActivity is
        // then opened in a cleared task.
        startService(UploadFileService.newIntent(AcceptFileActivity.this));

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

      }
      // A null list skips queueing, but the activity still finishes.
      finish();
    } else {
      Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
      finish();
    }
  }
}
