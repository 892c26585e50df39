package com.draviza.sdk.customerservice.callback;

/**
 * Result of closing a question: success, or a failure code with a message.
 */
public interface CloseQuestionCallback {

  void onSuccess();

  void onFailure(int code, String message);
}
