package com.draviza.sdk.common.callback;

import java.util.Map;

/**
 * Result of binding an account: the request parameters on success, or a failure code with a
 * message.
 */
public interface AddAccountCallback {

    void onSuccess(Map<String, String> params);

    void onFailure(int code, String message);
}
