/*
 * Stand-in for the Naver login SDK's OAuthLogin. There is no Naver account here: every login ends
 * as cancelled by the user, there is never a token, and logout always succeeds.
 */
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class OAuthLogin {

    private static final OAuthLogin INSTANCE = new OAuthLogin();

    public static OAuthLogin getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
    }

    /** Posts handler.run(false): the user cancelled. */
    public void startOauthLoginActivity(Activity activity, final OAuthLoginHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.run(false);
            }
        });
    }

    public String getAccessToken(Context context) {
        return null;
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return OAuthErrorCode.CLIENT_USER_CANCEL;
    }

    public String getLastErrorDesc(Context context) {
        return OAuthErrorCode.CLIENT_USER_CANCEL.getDesc();
    }

    /** Calls a Naver API with the token; there is none here, so no answer. */
    public String requestApi(Context context, String accessToken, String url) {
        return null;
    }

    public boolean logoutAndDeleteToken(Context context) {
        return true;
    }
}
