/*
 * Parses a billing product description from JSON. productId is required, and the constructor
 * throws when it is absent; price is optional and becomes an empty string when missing.
 */
package com.cyvetix.wordtopdf;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the billing service describes it.
 */
public class SkuDetails {

    private final String mSku;
    private final String mPrice;

    public SkuDetails(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        mSku = object.getString("productId");
        mPrice = object.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
