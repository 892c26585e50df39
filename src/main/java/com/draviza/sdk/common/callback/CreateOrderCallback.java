package com.draviza.sdk.common.callback;

/**
 * Result of creating an order: the order number, or a failure code with a message.
 */
public interface CreateOrderCallback {

    void CreateOrderSuccess(String orderNum);

    void CreateOrderFail(int code, String message);
}
