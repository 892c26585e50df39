package com.draviza.sdk.customerservice.callback;

/**
 * Result of submitting feedback: success, or a failure code with a message.
 */
public interface FeedbackCallback {

  void onSuccess();

  void onFailure(int code, String message);
}
