/*
 * Stand-in for the Samsung IAP SDK's ProductVo: an item as the store sells it.
 */
package com.samsung.android.sdk.iap.lib.vo;

public class ProductVo {

    private final String itemId;
    private final String itemName;
    private final Double itemPrice;
    private final String itemPriceString;
    private final String currencyCode;

    /**
     * Built from separate values, where the SDK's ProductVo parses them from the store's JSON
     * string.
     */
    public ProductVo(String itemId, String itemName, Double itemPrice, String itemPriceString, String currencyCode) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemPrice = itemPrice;
        this.itemPriceString = itemPriceString;
        this.currencyCode = currencyCode;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public Double getItemPrice() {
        return itemPrice;
    }

    public String getItemPriceString() {
        return itemPriceString;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
