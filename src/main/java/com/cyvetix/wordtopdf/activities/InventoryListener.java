/*
 * Takes the result of a billing inventory query for the purchases screen and turns it into prices
 * and entitlement flags. When an inventory is present, it looks up SKU details for the lifetime
 * and business-extension variants chosen in settings. It stores both prices in DataManager and
 * asks the activity to show them; any exception in that block is only logged to Crashlytics. Next
 * it checks the result. On failure it posts a toast to the main thread. On success it sets each
 * purchased flag in settings according to whether any listed SKU for that product is owned.
 */
package com.cyvetix.wordtopdf.activities;

import android.os.Handler;

import com.cyvetix.wordtopdf.iab.IabHelper;
import com.cyvetix.wordtopdf.iab.IabResult;
import com.cyvetix.wordtopdf.iab.Inventory;
import com.cyvetix.wordtopdf.model.AppUtils;
import com.cyvetix.wordtopdf.model.DataManager;
import com.crashlytics.android.Crashlytics;

class InventoryListener implements IabHelper.InventoryQueryListener {
    final PurchasesActivity activity;

    InventoryListener(PurchasesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInventoryQueryFinished(IabResult result, Inventory inv) {
        if (inv != null) {
            try {
                // The variant is stored in settings as a string and parsed to choose a SKU. A
                // non-numeric value throws NumberFormatException, which is caught below, so the
                // rest of the block, including showPrices, is skipped.
                String lifetimeSku = AppUtils.getLifetimeSku(Integer.parseInt(this.activity.settings.getLifetimeVariant()));
                this.activity.lifetimeSkuDetails = inv.getSkuDetails(lifetimeSku);
                DataManager.getInstance(this.activity).setLifetimePrice(this.activity.lifetimeSkuDetails.getPrice());
                String businessExtensionSku = AppUtils.getBusinessExtensionSku(Integer.parseInt(this.activity.settings.getBusinessExtensionVariant()));
                this.activity.businessExtensionSkuDetails = inv.getSkuDetails(businessExtensionSku);
                DataManager.getInstance(this.activity).setBusinessExtensionPrice(this.activity.businessExtensionSkuDetails.getPrice());
                this.activity.showPrices();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        // Posting through a Handler on the activity's main looper shows the toast on the main
        // thread, whichever thread delivers this callback.
        if (result.isFailure()) {
            (new Handler(this.activity.getMainLooper())).post(new RestoreFailToastRunnable(this));
        } else {
            // Owning any one lifetime SKU counts as purchased: the base id, the lettered, push and
            // numbered variants up to 15. The flag is set to false only when none of them is in
            // the inventory.
            if (!inv.hasPurchase("com.cyvetix.wordtopdf.lifetime") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.lifetime_a") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.lifetime_b") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.lifetime_push") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.lifetime_1") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.lifetime_2") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.lifetime_3") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.lifetime_4") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.lifetime_5") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.lifetime_6") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.lifetime_7") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.lifetime_8") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.lifetime_9") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.lifetime_10") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.lifetime_11") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.lifetime_12") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.lifetime_13") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.lifetime_14") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.lifetime_15")) {
                this.activity.settings.setLifetimePurchased(false);
            } else {
                this.activity.settings.setLifetimePurchased(true);
            }

            // Business extension is checked the same way, with numbered variants up to 10. Both
            // flags are rewritten on each successful query, so a SKU that is no longer in the
            // inventory clears its flag.
            if (!inv.hasPurchase("com.cyvetix.wordtopdf.businessextension") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.businessextension_a") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.businessextension_b") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.businessextension_push") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.businessextension_1") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.businessextension_2") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.businessextension_3") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.businessextension_4") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.businessextension_5") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.businessextension_6") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.businessextension_7") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.businessextension_8") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.businessextension_9") &&
                    !inv.hasPurchase("com.cyvetix.wordtopdf.businessextension_10")) {
                this.activity.settings.setBusinessExtensionPurchased(false);
            } else {
                this.activity.settings.setBusinessExtensionPurchased(true);
            }
        }

    }
}
