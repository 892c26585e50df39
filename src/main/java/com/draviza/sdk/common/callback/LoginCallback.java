package com.draviza.sdk.common.callback;

import com.draviza.sdk.api.model.MAPIUser;

/**
 * Result of logging in again with a stored user: the parsed user, or a failure code with a
 * message.
 */
public interface LoginCallback {

    void onSuccess(MAPIUser user);

    void onFailure(int code, String message);
}
