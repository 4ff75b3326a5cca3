/*
 * Holds a purchase's fields through chained setters and joins them into one string for logging.
 */
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Stand-in for an Answers purchase event, logged by {@link Answers}.
 */
public class PurchaseEvent {

    private BigDecimal mItemPrice;
    private Currency mCurrency;
    private String mItemName;
    private boolean mSuccess;

    public PurchaseEvent putItemPrice(BigDecimal itemPrice) {
        mItemPrice = itemPrice;
        return this;
    }

    public PurchaseEvent putCurrency(Currency currency) {
        mCurrency = currency;
        return this;
    }

    public PurchaseEvent putItemName(String itemName) {
        mItemName = itemName;
        return this;
    }

    public PurchaseEvent putSuccess(boolean success) {
        mSuccess = success;
        return this;
    }

    @Override
    public String toString() {
        return "Purchase " + mItemName + " " + mItemPrice + " " + mCurrency + " success=" + mSuccess;
    }
}
