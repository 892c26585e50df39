/*
 * Stand-in for the Samsung IAP SDK's OwnedProductVo: an item bought and not yet consumed. Its JSON
 * carries the pass-through parameter Base64 encoded, as the store sends it.
 */
package com.samsung.android.sdk.iap.lib.vo;

import android.util.Base64;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class OwnedProductVo {

    private final String itemId;
    private final String purchaseId;
    private final String paymentId;
    private final String purchaseDate;
    private final boolean isConsumable;
    private final String jsonString;

    /** passThroughParam is the value given to startPayment (the SDK's order number). */
    public OwnedProductVo(String itemId, String purchaseId, String paymentId, String purchaseDate,
                          String passThroughParam, boolean isConsumable) {
        this.itemId = itemId;
        this.purchaseId = purchaseId;
        this.paymentId = paymentId;
        this.purchaseDate = purchaseDate;
        this.isConsumable = isConsumable;
        this.jsonString = purchaseJson(itemId, passThroughParam, paymentId, purchaseDate, purchaseId);
    }

    /** The purchase as the store reports it in getJsonString (PurchaseVo's too). */
    static String purchaseJson(String itemId, String passThroughParam, String paymentId,
                               String purchaseDate, String purchaseId) {
        Map<String, String> json = new LinkedHashMap<>();
        json.put("mItemId", itemId);
        json.put("mPassThroughParam", passThroughParam == null ? ""
                : Base64.encodeToString(passThroughParam.getBytes(), Base64.NO_WRAP));
        json.put("mPaymentId", paymentId);
        json.put("mPurchaseDate", purchaseDate);
        json.put("mPurchaseId", purchaseId);
        return new JSONObject(json).toString();
    }

    public String getItemId() {
        return itemId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public boolean getIsConsumable() {
        return isConsumable;
    }

    public String getJsonString() {
        return jsonString;
    }

    public String dump() {
        return "ItemId : " + itemId + "\nPurchaseId : " + purchaseId + "\nPaymentId : " + paymentId
                + "\nPurchaseDate : " + purchaseDate + "\nIsConsumable : " + isConsumable;
    }
}
