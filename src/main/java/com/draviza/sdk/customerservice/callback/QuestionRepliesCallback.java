package com.draviza.sdk.customerservice.callback;

import org.json.JSONArray;

/**
 * Result of loading a question's replies: the replies as JSON, or a failure code with a message.
 */
public interface QuestionRepliesCallback {

  void onSuccess(JSONArray replies);

  void onFailure(int code, String message);
}
