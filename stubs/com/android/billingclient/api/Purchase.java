/*
 * Stand-in for the Play Billing library's Purchase (one-letter names as GooglePayActivity calls
 * them).
 */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final String developerPayload;
    private final String orderId;
    private final String originalJson;
    private final String purchaseToken;
    private final String signature;
    private final String sku;

    /** developerPayload is what a() answers: the SDK's order number. */
    public Purchase(String developerPayload, String orderId, String originalJson, String purchaseToken,
                    String signature, String sku) {
        this.developerPayload = developerPayload;
        this.orderId = orderId;
        this.originalJson = originalJson;
        this.purchaseToken = purchaseToken;
        this.signature = signature;
        this.sku = sku;
    }

    /** The developer payload: the SDK's order number. */
    public String a() {
        return developerPayload;
    }

    /** getOrderId: the store's order id. */
    public String b() {
        return orderId;
    }

    /** getOriginalJson. */
    public String c() {
        return originalJson;
    }

    /** getPurchaseToken. */
    public String g() {
        return purchaseToken;
    }

    /** getSignature. */
    public String h() {
        return signature;
    }

    /** getSku. */
    public String i() {
        return sku;
    }

    /** What queryPurchases answers. */
    public static class PurchasesResult {

        private final List<Purchase> purchases;

        public PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        /** getPurchasesList. */
        public List<Purchase> b() {
            return purchases;
        }
    }
}
