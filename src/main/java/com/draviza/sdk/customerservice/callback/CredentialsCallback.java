package com.draviza.sdk.customerservice.callback;

import org.json.JSONObject;

/**
 * Result of fetching upload credentials: the credentials as JSON, or a failure code with a
 * message.
 */
public interface CredentialsCallback {

  void onSuccess(JSONObject credentials);

  void onFailure(int code, String message);
}
