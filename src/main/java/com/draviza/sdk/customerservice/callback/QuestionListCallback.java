package com.draviza.sdk.customerservice.callback;

import org.json.JSONArray;

/**
 * Result of loading the question list: the questions as JSON, or a failure code with a message.
 */
public interface QuestionListCallback {

  void onSuccess(JSONArray questions);

  void onFailure(int code, String message);
}
