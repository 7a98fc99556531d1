/*
 * Reports in-app purchases to the distribution service. Both methods take records from the Play
 * Billing library and register each product locally. Each record becomes a JSON object with the
 * product id, purchase time and raw receipt, and the whole array is sent in one asynchronous
 * request. The two methods differ only in the record type they read.
 */
package com.allalin.articlelibrary.data.retrofit.calls;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback;
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase;
import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.data.userSettings.TWXPreferences;
import com.allalin.articlelibrary.kits.TWXDateKit;
import com.allalin.articlelibrary.kits.core.TWXLogger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseCalls extends TWXRetrofitBase {

    ////////////////////////////////////////////////////////
    /************** PURCHASE CALLS **************/
    ////////////////////////////////////////////////////////

    public static void purchaseHistory(Context context, TWXProject project, List<PurchaseHistoryRecord> purchases, TWXRetroCallback<Void> callback) {
        // Each product is registered in preferences before the upload starts, so the local record
        // stays even if the request fails; an empty list still sends an empty array.
        try {
            JSONArray productArray = new JSONArray();
            JSONObject json;
            for (PurchaseHistoryRecord purchase : purchases) {
                String productId = purchase.getSku();

                TWXLogger.info("Register Purchase: " + productId);
                // The record's purchase time is used when it is positive; otherwise the current
                // timestamp from TWXDateKit is sent.
                long purchaseDate = TWXDateKit.getUnixTimestamp();
                if (purchase.getPurchaseTime() > 0) {
                    purchaseDate = purchase.getPurchaseTime();
                }

                TWXPreferences.registerPurchase(productId, context);

                json = new JSONObject();
                json.put("product_identifier", productId);
                json.put("purchased_on", purchaseDate);
                String receipt = purchase.getOriginalJson();
                json.put("receipt", receipt);

                productArray.put(json);
            }

            // The array is serialised with an indent of 4, and the project id fills two of the
            // request's parameters; the request's result reaches callback through TWXCallback.
            getDistributionApi(context,
                    project.getId()).purchase(getBaseValues(context),
                    productArray.toString(4), project.getId(), project.getId())
                    .enqueue(new TWXCallback<>(callback));
        } catch (Exception e) {
            // Errors while building the JSON are reported synchronously on the caller's thread,
            // and no request is sent.
            callback.onFailure(e);
        }
    }

    public static void purchase(Context context, TWXProject project, List<Purchase> purchases, TWXRetroCallback<Void> callback) {
        // Same steps as purchaseHistory, applied to Purchase records.
        try {
            JSONArray productArray = new JSONArray();
            JSONObject json;
            for (Purchase purchase : purchases) {
                String productId = purchase.getSku();

                TWXLogger.info("Register Purchase: " + productId);
                long purchaseDate = TWXDateKit.getUnixTimestamp();
                if (purchase.getPurchaseTime() > 0) {
                    purchaseDate = purchase.getPurchaseTime();
                }

                TWXPreferences.registerPurchase(productId, context);

                json = new JSONObject();
                json.put("product_identifier", productId);
                json.put("purchased_on", purchaseDate);
                String receipt = purchase.getOriginalJson();
                json.put("receipt", receipt);

                productArray.put(json);
            }

            getDistributionApi(context,
                    project.getId()).purchase(getBaseValues(context),
                    productArray.toString(4), project.getId(), project.getId())
                    .enqueue(new TWXCallback<>(callback));
        } catch (Exception e) {
            // As above, a build error is reported here and no request is made.
            callback.onFailure(e);
        }
    }
}
