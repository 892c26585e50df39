/*
 * Stand-in for the Play Billing library's BillingFlowParams (one-letter names as GooglePayActivity
 * calls them). The values are public so a test's client can answer for the order in d(...).
 */
package com.android.billingclient.api;

public class BillingFlowParams {

    public final SkuDetails skuDetails;
    /** Set by b(...): the game id plus the user's uid. */
    public final String gameUserId;
    /** Set by c(...): the user's uid. */
    public final String userId;
    /** Set by d(...): the SDK's order number. */
    public final String orderNum;

    private BillingFlowParams(SkuDetails skuDetails, String gameUserId, String userId, String orderNum) {
        this.skuDetails = skuDetails;
        this.gameUserId = gameUserId;
        this.userId = userId;
        this.orderNum = orderNum;
    }

    /** newBuilder. */
    public static Builder l() {
        return new Builder();
    }

    public static class Builder {

        private SkuDetails skuDetails;
        private String gameUserId;
        private String userId;
        private String orderNum;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder b(String gameUserId) {
            this.gameUserId = gameUserId;
            return this;
        }

        public Builder c(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder d(String orderNum) {
            this.orderNum = orderNum;
            return this;
        }

        /** build. */
        public BillingFlowParams a() {
            return new BillingFlowParams(skuDetails, gameUserId, userId, orderNum);
        }
    }
}
