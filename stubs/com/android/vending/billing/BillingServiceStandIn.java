package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Play Store's billing service, which can't be had here. It answers unpaid: it
 * knows no product, owns nothing, and a buy request ends as the user cancelling. A store item the
 * user already owns is answered as the store does (response 7). Only a test's own call gives it a
 * product with a price ({@link #addProduct}) or an owned item ({@link #addOwnedItem}).
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private final Map<String, String> mPrices = new LinkedHashMap<>();
    private final Set<String> mOwned = new LinkedHashSet<>();

    public void addProduct(String sku, String price) {
        mPrices.put(sku, price);
    }

    public void addOwnedItem(String sku) {
        mOwned.add(sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mPrices.containsKey(sku)) {
                details.add(json("productId", sku, "type", type, "price", mPrices.get(sku)));
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", mOwned.contains(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED);
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(mOwned);
        ArrayList<String> purchases = new ArrayList<>();
        for (String sku : mOwned) {
            purchases.add(json("productId", sku, "packageName", packageName, "purchaseState", "0"));
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        return bundle;
    }

    private static String json(String... namesAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                object.put(namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object.toString();
    }
}
