/*
 * Stand-in for the Play Billing library's Purchase (no served version still has getSku()).
 * It only reads the purchase JSON handed to it and answers nothing about payment.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final JSONObject parsedJson;

    /**
     * This stub drops the signature, while Play Billing's Purchase keeps it and returns it from
     * getSignature().
     */
    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.parsedJson = new JSONObject(originalJson);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public long getPurchaseTime() {
        return parsedJson.optLong("purchaseTime");
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
