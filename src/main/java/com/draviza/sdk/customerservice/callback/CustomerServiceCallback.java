/*
 * Callback reporting a customer-service outcome: success, or code plus message.
 */
package com.draviza.sdk.customerservice.callback;

public interface CustomerServiceCallback {

  void onSuccess();

  void onFailure(int code, String message);
}
