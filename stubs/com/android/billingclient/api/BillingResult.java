/*
 * Stand-in for the Play Billing library's BillingResult (one-letter names as GooglePayActivity
 * calls them). Codes: 0 ok, 1 user cancelled, others errors.
 */
package com.android.billingclient.api;

public class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    /** getResponseCode. */
    public int b() {
        return responseCode;
    }

    /** getDebugMessage. */
    public String a() {
        return debugMessage;
    }
}
