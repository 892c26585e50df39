/*
 * Stand-in for the Naver login SDK's OAuthLoginHandler: told whether the login screen ended in a
 * login.
 */
package com.nhn.android.naverlogin;

import android.os.Handler;

public abstract class OAuthLoginHandler extends Handler {

    public abstract void run(boolean success);
}
