/*
 * Stand-in for the Samsung IAP SDK's PurchaseVo: a finished payment. Its JSON carries the
 * pass-through parameter Base64 encoded, as the store sends it.
 */
package com.samsung.android.sdk.iap.lib.vo;

public class PurchaseVo {

    private final String itemId;
    private final String itemName;
    private final String itemDesc;
    private final Double itemPrice;
    private final String currencyCode;
    private final String type;
    private final boolean isConsumable;
    private final String paymentId;
    private final String purchaseId;
    private final String passThroughParam;
    private final String jsonString;

    /** passThroughParam is the value given to startPayment (the SDK's order number). */
    public PurchaseVo(String itemId, String itemName, String itemDesc, Double itemPrice, String currencyCode,
                      String type, boolean isConsumable, String paymentId, String purchaseId,
                      String purchaseDate, String passThroughParam) {
        // Built from separate values, where the SDK's PurchaseVo parses them from the store's JSON
        // string.
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemDesc = itemDesc;
        this.itemPrice = itemPrice;
        this.currencyCode = currencyCode;
        this.type = type;
        this.isConsumable = isConsumable;
        this.paymentId = paymentId;
        this.purchaseId = purchaseId;
        this.passThroughParam = passThroughParam;
        // getJsonString gives only these five fields, rebuilt, where the SDK's PurchaseVo keeps
        // the full JSON the store sent.
        this.jsonString = OwnedProductVo.purchaseJson(itemId, passThroughParam, paymentId, purchaseDate, purchaseId);
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public Double getItemPrice() {
        return itemPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getType() {
        return type;
    }

    public boolean getIsConsumable() {
        return isConsumable;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPassThroughParam() {
        return passThroughParam;
    }

    public String getJsonString() {
        return jsonString;
    }

    public String dump() {
        return "ItemId : " + itemId + "\nItemName : " + itemName + "\nItemPrice : " + itemPrice
                + "\nCurrencyCode : " + currencyCode + "\nPaymentId : " + paymentId
                + "\nPurchaseId : " + purchaseId + "\nPassThroughParam : " + passThroughParam;
    }
}
