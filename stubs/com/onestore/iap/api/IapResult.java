/*
 * Stand-in for the ONE store IAP SDK's IapResult (v5 API): the outcome an onError callback reports.
 */
package com.onestore.iap.api;

public enum IapResult {
    RESULT_OK("success"),
    RESULT_USER_CANCELED("user canceled"),
    RESULT_SERVICE_UNAVAILABLE("service unavailable"),
    RESULT_NEED_LOGIN("need login");

    private final String description;

    IapResult(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
