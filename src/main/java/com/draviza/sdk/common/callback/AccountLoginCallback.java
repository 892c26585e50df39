package com.draviza.sdk.common.callback;

import com.draviza.sdk.api.model.MAPIUser;

/**
 * Result of an account login: the parsed user, or a failure code with a message.
 */
public interface AccountLoginCallback {

    void onSuccess(MAPIUser user);

    void onFailure(int code, String message);
}
