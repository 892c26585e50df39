/*
 * Stand-in for the ONE store IAP SDK's PurchaseData (v5 API): one purchase.
 */
package com.onestore.iap.api;

public class PurchaseData {

    private final String orderId;
    private final String packageName;
    private final String productId;
    private final long purchaseTime;
    private final String purchaseId;
    private final String developerPayload;
    private final int purchaseState;
    private final String purchaseData;
    private final String signature;

    /**
     * developerPayload is the SDK's order number given to launchPurchaseFlowAsync; purchaseData is
     * the signed purchase as the store sends it.
     */
    public PurchaseData(String orderId, String packageName, String productId, long purchaseTime,
                        String purchaseId, String developerPayload, int purchaseState,
                        String purchaseData, String signature) {
        // Unlike the SDK, which reads these fields out of the signed purchase JSON, the stub takes
        // each one separately, so they need not match purchaseData.
        this.orderId = orderId;
        this.packageName = packageName;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.purchaseId = purchaseId;
        this.developerPayload = developerPayload;
        this.purchaseState = purchaseState;
        this.purchaseData = purchaseData;
        this.signature = signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getSignature() {
        return signature;
    }
}
