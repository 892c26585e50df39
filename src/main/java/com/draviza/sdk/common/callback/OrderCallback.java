package com.draviza.sdk.common.callback;

/**
 * Order callback for web payment, which can also receive a payment page url.
 */
public interface OrderCallback extends CreateOrderCallback {

    void CreateOrderWebSuccess(String url);
}
