package com.draviza.sdk.common.callback;

import java.util.Map;

/**
 * Result of a registration: the request parameters on success, or a failure code with a message.
 */
public interface RegisterCallback {

    void onSuccess(Map<String, String> params);

    void onFailure(int code, String message);
}
