/*
 * Keeps the discount-offer settings in their own private preferences file, separate from the job
 * state in PersistantStorage. Every setter writes through apply, which updates the in-memory
 * values at once and saves them to disk in the background.
 */
package com.cyvetix.wordtopdf;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored settings of the discount offers.
 */
public class AppSettings {

    private static final String PREFS_NAME = "AppSettings";
    private static final String DISCOUNT_TYPE = "discount_type";
    private static final String DISCOUNT_OFFERED = "discount_offered";
    private static final String DISCOUNT_OFFER_TIME = "discount_offer_time";
    private static final String FC_NOTIFICATION_DISABLED = "fc_notification_disabled";
    private static final String BE_NOTIFICATION_DISABLED = "be_notification_disabled";

    private final SharedPreferences mPreferences;

    public AppSettings(Context context) {
        // Every instance opened with the same name shares the process's single preferences object,
        // so a value written through one instance is seen by the others.
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * "FC" (fast conversions) or "BE" (business extension); empty when no offer was scheduled.
     */
    public String getDiscountType() {
        return mPreferences.getString(DISCOUNT_TYPE, "");
    }

    public void setDiscountType(String discountType) {
        mPreferences.edit().putString(DISCOUNT_TYPE, discountType).apply();
    }

    public void setDiscountOffered(boolean offered) {
        mPreferences.edit().putBoolean(DISCOUNT_OFFERED, offered).apply();
    }

    public void setDiscountOfferTime(long offerTime) {
        mPreferences.edit().putLong(DISCOUNT_OFFER_TIME, offerTime).apply();
    }

    /**
     * Both notification flags read false until true is stored under their keys; this class only
     * reads them.
     */
    public boolean isFcNotificationDisabled() {
        return mPreferences.getBoolean(FC_NOTIFICATION_DISABLED, false);
    }

    public boolean isBeNotificationDisabled() {
        return mPreferences.getBoolean(BE_NOTIFICATION_DISABLED, false);
    }
}
