/*
 * Stand-in for the Naver login SDK's OAuthLogin. There is no Naver here: the person's part on
 * Naver's login screen is played by {@link #account}, the Naver account id that signs in next. Left
 * null (as shipped) every login ends as cancelled by the user; only tests and the start set it.
 * A signed-in account gets an access token, and the profile API answers that account's id until
 * logoutAndDeleteToken forgets the token.
 */
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class OAuthLogin {

    /** The Naver account id that signs in at the next login; null: the user cancels. */
    public static String account;

    private static final OAuthLogin INSTANCE = new OAuthLogin();

    private String accessToken;
    private String signedIn;

    public static OAuthLogin getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
    }

    /** Posts handler.run(true) when {@link #account} signs in, handler.run(false) when cancelled. */
    public void startOauthLoginActivity(Activity activity, final OAuthLoginHandler handler) {
        final String id = account;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (OAuthLogin.this) {
                    signedIn = id;
                    accessToken = id == null ? null : UUID.randomUUID().toString();
                }
                handler.run(id != null);
            }
        });
    }

    public synchronized String getAccessToken(Context context) {
        return accessToken;
    }

    public synchronized OAuthErrorCode getLastErrorCode(Context context) {
        return signedIn == null ? OAuthErrorCode.CLIENT_USER_CANCEL : OAuthErrorCode.NONE;
    }

    public String getLastErrorDesc(Context context) {
        return getLastErrorCode(context).getDesc();
    }

    /**
     * Calls a Naver API with the token. Only the profile API (/v1/nid/me) is answered, with the
     * signed-in account's id; a token that is not the current one gets null.
     */
    public synchronized String requestApi(Context context, String token, String url) {
        if (token == null || !token.equals(accessToken) || !url.endsWith("/v1/nid/me")) {
            return null;
        }
        return "{\"resultcode\":\"00\",\"message\":\"success\",\"response\":{\"id\":\"" + signedIn + "\"}}";
    }

    public synchronized boolean logoutAndDeleteToken(Context context) {
        accessToken = null;
        signedIn = null;
        return true;
    }
}
