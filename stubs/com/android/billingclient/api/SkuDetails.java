/*
 * Stand-in for the Play Billing library's SkuDetails (one-letter names as GooglePayActivity calls
 * them).
 */
package com.android.billingclient.api;

public class SkuDetails {

    private final String title;
    private final String description;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String type;

    public SkuDetails(String title, String description, String price, long priceAmountMicros,
                      String priceCurrencyCode, String type) {
        this.title = title;
        this.description = description;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.type = type;
    }

    /** getDescription. */
    public String a() {
        return description;
    }

    /** getPrice: the price as shown. */
    public String k() {
        return price;
    }

    /** getPriceAmountMicros. */
    public long l() {
        return priceAmountMicros;
    }

    /** getPriceCurrencyCode (ISO 4217). */
    public String m() {
        return priceCurrencyCode;
    }

    /** getTitle. */
    public String q() {
        return title;
    }

    /** getType. */
    public String r() {
        return type;
    }
}
