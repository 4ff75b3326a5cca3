/*
 * Handles the end of a billing purchase flow for the business extension. It decides from the
 * result and the returned SKU whether the extension is owned; if so, it saves that in the
 * activity's preferences and asks the activity to refresh. Most outcomes also send a purchase
 * record through PurchaseLogger. The record carries the user and device details from preferences,
 * how many offers DataManager lists as shown today, and a success flag of "1" or "0".
 */
package com.cyvetix.wordtopdf.activities;

import android.widget.Toast;

import analytics.purchases.remote.logging.PurchaseLogger;

import com.cyvetix.wordtopdf.iab.IabHelper;
import com.cyvetix.wordtopdf.iab.IabPurchase;
import com.cyvetix.wordtopdf.iab.IabResult;
import com.cyvetix.wordtopdf.model.AppUtils;
import com.cyvetix.wordtopdf.model.DataManager;

/**
 * Handles actions to take after user completes a purchase
 */
class ExtensionPurchaseListener implements IabHelper.OnPurchaseFinishedListener {

    final PurchasesActivity activity;

    ExtensionPurchaseListener(PurchasesActivity a) {
        this.activity = a;
    }

    @Override
    public void onPurchaseFinished(IabResult result, IabPurchase purchase) {

        PurchaseLogger logger = new PurchaseLogger(activity);
        // Counted once per callback and sent as text, so with no offers shown today the value is
        // "0".
        String numberOfScanOfferShownToday =  String.valueOf(DataManager.getInstance(activity).getOffersShownToday().size());

        if (result.isFailure()) {
            // The already-owned case unlocks the extension like a success but sends no log record.
            if (result.getResponse() == 7) { // item already purchased

                Toast.makeText(activity, AppUtils.getPurchaseMessage("com.cyvetix.wordtopdf.businessextension", activity), Toast.LENGTH_LONG).show();
                activity.preferences.setExtensionPurchased(true);
                activity.refreshPurchaseState();
            } else if (result.getResponse() == -1005) {
                // This response code and any other failure both log the offer with the flag "0"
                // and leave the purchase state unchanged.
                logger.logPurchase("WordtoPDF", activity.preferences.getUserId(), activity.preferences.getDeviceId(), activity.preferences.getInstallDate(), "extension", activity.preferences.getCountry(),
                        "optionsMenuOffer", numberOfScanOfferShownToday, "0", activity.preferences.getAppVersion(), activity.preferences.getExperimentGroup(),activity.preferences.getReferrer());

            } else {
                logger.logPurchase("WordtoPDF", activity.preferences.getUserId(), activity.preferences.getDeviceId(), activity.preferences.getInstallDate(), "extension", activity.preferences.getCountry(),
                        "optionsMenuOffer", numberOfScanOfferShownToday, "0", activity.preferences.getAppVersion(), activity.preferences.getExperimentGroup(),activity.preferences.getReferrer());
            }
        } else {
            // purchase is read only here, on success. Fourteen SKUs count as the extension: the
            // base name, its _push, _a and _b variants, and _1 to _10. Any other SKU falls to the
            // else branch.
            if (purchase.getSku().equals("com.cyvetix.wordtopdf.businessextension") || purchase.getSku().equals("com.cyvetix.wordtopdf.businessextension_push") ||
                    purchase.getSku().equals("com.cyvetix.wordtopdf.businessextension_a") || purchase.getSku().equals("com.cyvetix.wordtopdf.businessextension_b") ||
                    purchase.getSku().equals("com.cyvetix.wordtopdf.businessextension_1") || purchase.getSku().equals("com.cyvetix.wordtopdf.businessextension_2") ||
                    purchase.getSku().equals("com.cyvetix.wordtopdf.businessextension_3") || purchase.getSku().equals("com.cyvetix.wordtopdf.businessextension_4") ||
                    purchase.getSku().equals("com.cyvetix.wordtopdf.businessextension_5") || purchase.getSku().equals("com.cyvetix.wordtopdf.businessextension_6") ||
                    purchase.getSku().equals("com.cyvetix.wordtopdf.businessextension_7") || purchase.getSku().equals("com.cyvetix.wordtopdf.businessextension_8") ||
                    purchase.getSku().equals("com.cyvetix.wordtopdf.businessextension_9") || purchase.getSku().equals("com.cyvetix.wordtopdf.businessextension_10")) {
                logger.logPurchase("WordtoPDF", activity.preferences.getUserId(), activity.preferences.getDeviceId(), activity.preferences.getInstallDate(), "extension", activity.preferences.getCountry(),
                        "optionsMenuOffer", numberOfScanOfferShownToday, "1", activity.preferences.getAppVersion(), activity.preferences.getExperimentGroup(),activity.preferences.getReferrer());
                // The message is always looked up by the base SKU, whichever variant was bought.
                Toast.makeText(activity, AppUtils.getPurchaseMessage("com.cyvetix.wordtopdf.businessextension", activity), Toast.LENGTH_LONG).show();

                // The owned flag is stored first, then the activity is asked to refresh its
                // purchase state.
                activity.preferences.setExtensionPurchased(true);
                activity.refreshPurchaseState();
            }else{
                // A successful purchase of an unlisted SKU is logged with "0" and does not unlock
                // the extension.
                logger.logPurchase("WordtoPDF", activity.preferences.getUserId(), activity.preferences.getDeviceId(), activity.preferences.getInstallDate(), "extension", activity.preferences.getCountry(),
                        "optionsMenuOffer", numberOfScanOfferShownToday, "0", activity.preferences.getAppVersion(), activity.preferences.getExperimentGroup(),activity.preferences.getReferrer());
            }
        }
    }
}
