package com.draviza.sdk.common.callback;

/**
 * Result of verifying a payment with the server: the order number, or a failure code with a
 * message.
 */
public interface VerifyPayCallback {

    void VerifyPaySuccess(String orderNum);

    void VerifyPayFail(int code, String message);
}
