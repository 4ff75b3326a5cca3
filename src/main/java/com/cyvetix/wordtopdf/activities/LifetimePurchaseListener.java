/*
 * Handles the end of a billing purchase flow for the lifetime product. A success with a known SKU,
 * or the already-owned response, saves lifetime ownership in the activity's preferences and
 * refreshes the activity. Purchase records go through PurchaseLogger with user, device and
 * offer-count details and a flag of "1" only for a recognised successful purchase.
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
class LifetimePurchaseListener implements IabHelper.OnPurchaseFinishedListener {

    final PurchasesActivity activity;

    LifetimePurchaseListener(PurchasesActivity a) {
        this.activity = a;
    }

    @Override
    public void onPurchaseFinished(IabResult result, IabPurchase purchase) {

        PurchaseLogger logger = new PurchaseLogger(activity);
        // The count of offers DataManager lists as shown today, sent as text; no offers gives "0".
        String numberOfScanOfferShownToday =  String.valueOf(DataManager.getInstance(activity).getOffersShownToday().size());

        if (result.isFailure()) {
            // The already-owned case unlocks lifetime and shows the purchase message but logs
            // nothing.
            if (result.getResponse() == 7) { // item already purchased

                Toast.makeText(activity, AppUtils.getPurchaseMessage("com.cyvetix.wordtopdf.lifetime", activity), Toast.LENGTH_LONG).show();
                activity.preferences.setLifetimePurchased(true);
                activity.refreshPurchaseState();
            } else if (result.getResponse() == -1005) {
                // This response code and every other failure both log with flag "0" and change no
                // stored state.
                logger.logPurchase("WordtoPDF", activity.preferences.getUserId(), activity.preferences.getDeviceId(), activity.preferences.getInstallDate(), "lifetime", activity.preferences.getCountry(),
                        "optionsMenuOffer", numberOfScanOfferShownToday, "0", activity.preferences.getAppVersion(), activity.preferences.getExperimentGroup(),activity.preferences.getReferrer());

            } else {
                logger.logPurchase("WordtoPDF", activity.preferences.getUserId(), activity.preferences.getDeviceId(), activity.preferences.getInstallDate(), "lifetime", activity.preferences.getCountry(),
                        "optionsMenuOffer", numberOfScanOfferShownToday, "0", activity.preferences.getAppVersion(), activity.preferences.getExperimentGroup(),activity.preferences.getReferrer());
            }
        } else {

            // purchase is used only on this success branch. Nineteen SKUs count as lifetime: the
            // base name, its _push, _a and _b variants, and _1 to _15. Any other SKU goes to the
            // else branch.
            if (purchase.getSku().equals("com.cyvetix.wordtopdf.lifetime") || purchase.getSku().equals("com.cyvetix.wordtopdf.lifetime_push") ||
                    purchase.getSku().equals("com.cyvetix.wordtopdf.lifetime_a") || purchase.getSku().equals("com.cyvetix.wordtopdf.lifetime_b") ||
                    purchase.getSku().equals("com.cyvetix.wordtopdf.lifetime_1") || purchase.getSku().equals("com.cyvetix.wordtopdf.lifetime_2") ||
                    purchase.getSku().equals("com.cyvetix.wordtopdf.lifetime_3") || purchase.getSku().equals("com.cyvetix.wordtopdf.lifetime_4") ||
                    purchase.getSku().equals("com.cyvetix.wordtopdf.lifetime_5") || purchase.getSku().equals("com.cyvetix.wordtopdf.lifetime_6") ||
                    purchase.getSku().equals("com.cyvetix.wordtopdf.lifetime_7") || purchase.getSku().equals("com.cyvetix.wordtopdf.lifetime_8") ||
                    purchase.getSku().equals("com.cyvetix.wordtopdf.lifetime_9") || purchase.getSku().equals("com.cyvetix.wordtopdf.lifetime_10") ||
                    purchase.getSku().equals("com.cyvetix.wordtopdf.lifetime_11") || purchase.getSku().equals("com.cyvetix.wordtopdf.lifetime_12") ||
                    purchase.getSku().equals("com.cyvetix.wordtopdf.lifetime_13") || purchase.getSku().equals("com.cyvetix.wordtopdf.lifetime_14") ||
                    purchase.getSku().equals("com.cyvetix.wordtopdf.lifetime_15")) {
                logger.logPurchase("WordtoPDF", activity.preferences.getUserId(), activity.preferences.getDeviceId(), activity.preferences.getInstallDate(), "lifetime", activity.preferences.getCountry(),
                        "optionsMenuOffer", numberOfScanOfferShownToday, "1", activity.preferences.getAppVersion(), activity.preferences.getExperimentGroup(),activity.preferences.getReferrer());
                // The message always uses the base lifetime SKU, whichever variant was bought.
                Toast.makeText(activity, AppUtils.getPurchaseMessage("com.cyvetix.wordtopdf.lifetime", activity), Toast.LENGTH_LONG).show();

                // Ownership is saved first, then the activity is asked to refresh its purchase
                // state.
                activity.preferences.setLifetimePurchased(true);
                activity.refreshPurchaseState();
            }else{
                // A successful purchase of an unlisted SKU is logged with "0" and does not unlock
                // lifetime.
                logger.logPurchase("WordtoPDF", activity.preferences.getUserId(), activity.preferences.getDeviceId(), activity.preferences.getInstallDate(), "lifetime", activity.preferences.getCountry(),
                        "optionsMenuOffer", numberOfScanOfferShownToday, "0", activity.preferences.getAppVersion(), activity.preferences.getExperimentGroup(),activity.preferences.getReferrer());
            }
        }
    }

}
