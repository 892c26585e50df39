package com.draviza.sdk.common.callback;

/**
 * Receives a single string result, such as a device id.
 */
public interface ConfigCallback {

    void onResult(String result);
}
