/*
 * Two maps keyed by product ID. IabHelper fills them during a query through the package-private
 * adders, and callers read them through getSkuDetails and hasPurchase.
 */
package com.cyvetix.wordtopdf;

import java.util.HashMap;
import java.util.Map;

/**
 * The products and the purchases the billing service reported.
 */
public class Inventory {

    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    void addSkuDetails(SkuDetails skuDetails) {
        // A second entry with the same product ID replaces the first; getSkuDetails gives null for
        // an ID that was never added.
        mSkuMap.put(skuDetails.getSku(), skuDetails);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
