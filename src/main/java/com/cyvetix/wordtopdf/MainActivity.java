/*
 * Shows the stored jobs as two-line rows, with the filename above a status label. The rows are
 * reloaded on each resume and on every refresh or notification broadcast while the screen is in
 * the foreground. When opened with the discount extras, it picks a product from the discount type,
 * sets up billing and goes straight into the purchase flow. The purchase result returns through
 * onActivityResult to IabHelper and then to mPurchaseFinishedListener, which records the purchase
 * in PersistantStorage.
 */
package com.cyvetix.wordtopdf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cyvetix.wordtopdf.activities.EmptyDialogClickListener;

import java.util.ArrayList;

/**
 * The app's start: the list of conversion jobs with their states. Notifications open it, for the
 * network dialog or for a discount offer.
 */
public class MainActivity extends AppCompatActivity {

  /**
   * The request code that IabHelper.handleActivityResult uses to match the billing result.
   */
  private static final int REQUEST_PURCHASE_DISCOUNT = 203;

  private PersistantStorage mPersistantStorage;
  private ArrayAdapter<String> mAdapter;
  private IabHelper mHelper;
  /**
   * Set only when the screen is opened from a discount notification; the purchase listener reads
   * it, so it must be set before the flow starts.
   */
  private String mDiscountSku;

  /**
   * Reloads the list when a job changes. While this screen shows, a failure notification is
   * cancelled before the manifest's NotificationReceiver posts it, since the list shows the failure.
   */
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (PollService.ACTION_SHOW_NOTIFICATION.equals(intent.getAction())) {
        // Setting the ordered broadcast's result to cancelled makes NotificationReceiver, which
        // runs after this priority-1 receiver, skip posting the notification.
        setResultCode(Activity.RESULT_CANCELED);
      }
      loadFileItems();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    mPersistantStorage = new PersistantStorage(this);
    // Refreshed on every create, so the stored value follows installs and removals of the package.
    mPersistantStorage.storePlayServicesAvailable(isPlayServicesInstalled());

    ListView listView = findViewById(R.id.file_list);
    // The empty_text view shows in place of the list while the adapter has no rows.
    listView.setEmptyView(findViewById(R.id.empty_text));
    mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
    listView.setAdapter(mAdapter);

    if (getIntent().getBooleanExtra("NETWORK_NOTIFICATION", false)) {
      new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
        .setTitle(R.string.connection_required)
        .setMessage(R.string.network_connection_dialog_text)
        .setPositiveButton(R.string.ok, new EmptyDialogClickListener(this))
        .show();
    }

    if (getIntent().getBooleanExtra("discount_notification", false)) {
      // Any discount type other than FC, including a missing extra, selects the business extension
      // product.
      mDiscountSku = "FC".equals(getIntent().getStringExtra("discount_type"))
        ? "com.cyvetix.wordtopdf.lifetime" : "com.cyvetix.wordtopdf.businessextension";
      mHelper = new IabHelper(getApplicationContext(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
      mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
          if (result.isSuccess()) {
            // Runs from onServiceConnected on the main thread, so the purchase screen starts from
            // there.
            mHelper.launchPurchaseFlow(MainActivity.this, mDiscountSku, REQUEST_PURCHASE_DISCOUNT, mPurchaseFinishedListener, null);
          } else {
            // Shown both when binding fails and when the service does not support billing.
            Toast.makeText(MainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
          }
        }
      });
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    IntentFilter filter = new IntentFilter(UploadFileService.ACTION_REFRESH_UI);
    filter.addAction(PollService.ACTION_SHOW_NOTIFICATION);
    // ahead of the manifest's NotificationReceiver
    filter.setPriority(1);
    // Only broadcasts from senders that hold PERM_PRIVATE are delivered to this receiver.
    registerReceiver(mReceiver, filter, UploadFileService.PERM_PRIVATE, null);
    // Reloads here as well, because broadcasts sent while the screen was paused were not received.
    loadFileItems();
  }

  @Override
  protected void onPause() {
    // Unregistered on pause, so while the screen is not showing the ordered notification
    // broadcasts reach NotificationReceiver without being cancelled.
    unregisterReceiver(mReceiver);
    super.onPause();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results the billing helper does not claim, and every result when no discount flow was
    // started, go to the default handling.
    if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  private void loadFileItems() {
    // The status code indexes this array directly, so it needs an entry at each stored code, which
    // is 0 through 8 for the codes in FileItem.
    String[] statuses = getResources().getStringArray(R.array.file_status);
    // Cleared and refilled from storage each time, so the rows always follow the stored list in
    // its stored order.
    mAdapter.clear();
    for (FileItem fileItem : mPersistantStorage.loadFileItems()) {
      mAdapter.add(fileItem.getFilename() + "\n" + statuses[fileItem.getFileStatus()]);
    }
  }

  private boolean isPlayServicesInstalled() {
    try {
      // Checks only that the package is installed, not its version or whether it is enabled.
      getPackageManager().getPackageInfo("com.google.android.gms", 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
      // Already owned (7) is treated like a new purchase, so the flag is stored in both cases; any
      // other failure, including a cancel, changes nothing.
      if (result.isSuccess() || result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
        Toast.makeText(MainActivity.this, Utils.getPurchaseToastTextFromSKU(mDiscountSku, MainActivity.this), Toast.LENGTH_LONG).show();
        if (mDiscountSku.equals("com.cyvetix.wordtopdf.lifetime")) {
          mPersistantStorage.storeFastConversionsPurchase(true);
        } else {
          mPersistantStorage.storeAllConversionsPurchase(true);
        }
      }
    }
  };
}
