package com.draviza.sdk.customerservice.callback;

/**
 * Result of deleting a question: success, or a failure code with a message.
 */
public interface DeleteCallback {

  void onSuccess();

  void onFailure(int code, String message);
}
