/*
 * Turns the server's reply to an account login request into AccountLoginCallback results. A reply
 * with code 0 and a "data" object is parsed into a user through the manager's parseUser. Code
 * 510004 starts a registration with the same request parameters, then a fresh accountLogin with
 * the original parameters and callback, so the caller sees only the final outcome. All other
 * codes, and transport errors, end in onFailure.
 */
package com.draviza.sdk.core;

import android.app.Activity;

import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.common.callback.AccountLoginCallback;
import com.draviza.sdk.common.callback.RegisterCallback;
import com.draviza.sdk.log.DebugLog;
import com.draviza.sdk.lib.network.callback.MainThreadCallback;
import com.draviza.sdk.support.LoadingManager;

import java.util.Map;

import org.json.JSONObject;

class AccountLoginHandler extends MainThreadCallback {

  final GameSdkManager gameSdkManager;
  final AccountLoginCallback callback;
  final Activity activity;
  final Map params;

  AccountLoginHandler(GameSdkManager gameSdkManager, AccountLoginCallback callback,
      Activity activity, Map params) {
    this.gameSdkManager = gameSdkManager;
    this.callback = callback;
    this.activity = activity;
    this.params = params;
  }

  @Override
  public void onSuccess(JSONObject response) {
    // A missing "code" defaults to 1, so a malformed reply falls through to the default failure
    // branch.
    int code = response.optInt("code", 1);
    String desc = response.optString("desc");
    // 响应中含有令牌，只记录结果码和描述
    DebugLog.log("code: " + code + ", desc: " + desc);

    switch (code) {
      case 0:
        JSONObject data = response.optJSONObject("data");
        if (data != null) {
          MAPIUser user = gameSdkManager.parseUser(activity, data);
          callback.onSuccess(user);
        } else {
          // Code 0 without a "data" object is still reported as a failure, carrying code 0 and the
          // server's desc.
          callback.onFailure(code, desc);
        }
        break;
      case 2:
        callback.onFailure(code, desc);
        break;
      case 510004:
        // 返回510004时先注册，注册成功后重新登录
        gameSdkManager.register(activity, params, new RegisterCallback() {
          @Override
          public void onSuccess(Map registeredParams) {
            // The params held by this handler are resent, not the map the register callback
            // supplies; another 510004 reply would start another register-then-login round.
            gameSdkManager.accountLogin(activity, params, callback);
          }

          @Override
          public void onFailure(int code, String message) {
            callback.onFailure(code, message);
          }
        });
        break;
      default:
        callback.onFailure(code, desc);
    }
  }

  @Override
  public void onError(int code, String message) {
    // Only the transport-error path dismisses the loading indicator here; the reply paths above
    // leave it as it is.
    LoadingManager.getInstance().dismiss();
    callback.onFailure(code, message);
  }
}
