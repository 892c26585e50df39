/*
 * Runs the SDK's account, role and payment requests against the server and turns each JSON reply
 * into callbacks, stored state and analytics events. A single instance, reached through
 * getInstance, keeps one flag, checkEnabled; the client-config fetch sets it and submitRoleInfo
 * reads it. Token-bearing calls first load the current login user from PreferenceStore and fail
 * early when none is stored. Login, account login and account creation all pass the reply's "data"
 * object through parseUser, which also tags analytics and crash reports with the user's id.
 * Replies are read with a "code" that defaults to 1, so only an explicit 0 counts as success.
 */
package com.draviza.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.api.model.SDKConfig;
import com.draviza.sdk.common.callback.AccountLoginCallback;
import com.draviza.sdk.common.callback.AddAccountCallback;
import com.draviza.sdk.common.callback.CreateOrderCallback;
import com.draviza.sdk.common.callback.LoginCallback;
import com.draviza.sdk.common.callback.RegisterCallback;
import com.draviza.sdk.common.callback.VerifyPayCallback;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.log.DebugLog;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.lib.network.callback.MainThreadCallback;
import com.draviza.sdk.support.DeviceUtil;
import com.draviza.sdk.support.IpManager;
import com.draviza.sdk.support.LoadingManager;
import com.draviza.sdk.support.PreferenceStore;
import com.draviza.sdk.support.ResourceUtil;
import com.draviza.sdk.support.SuspendWindowManager;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameSdkManager {

  /**
   * Starts false and becomes true only when a config reply carries isCheck; nothing in this class
   * sets it back, so it holds for the life of the instance.
   */
  boolean checkEnabled = false;

  private GameSdkManager() {
  }

  public static GameSdkManager getInstance() {
    return Holder.INSTANCE;
  }

  /**
   * Fetches the "suspendWindow" client configuration and applies it. The captcha flag, FAQ URL and
   * an SDKConfig are stored, an ON_SDK_CONFIG_INIT event carries the config, and further flags may
   * enable logging, checking, regions or IP lists. Request errors are ignored.
   */
  public void loadSuspendWindowConfig(final Context context) {
    // 获取客户端配置信息
    Map<String, String> params = new HashMap<>();
    params.put("type", "suspendWindow");
    HttpManager.getInstance().getJson(ApiUrls.getInstance().getClientConfigureUrl(), params,
        new MainThreadCallback() {
          @Override
          public void onSuccess(JSONObject response) {
            int code = response.optInt("code", 1);
            if (code == 0) {
              try {
                // getJSONObject throws when "data" is absent or not an object; the catch below
                // swallows that and any later parse error, keeping whatever was stored before the
                // failure.
                JSONObject data = response.getJSONObject("data");
                if (data == null) {
                  return;
                }
                PreferenceStore
                    .setCaptchaEnabled(context, data.optBoolean("captchaEnable", true));
                SDKConfig sdkConfig = new SDKConfig();
                sdkConfig.setBhmtUrl(data.optString("bhmtUrl"));
                sdkConfig.setFbAppFansUrl(data.optString("fbAppFansUrl"));
                sdkConfig.setFbWebFansUrl(data.optString("fbWebFansUrl"));
                sdkConfig.setGameManualUrl(data.optString("gameManualUrl"));
                sdkConfig.setWindowEnable(data.optBoolean("windowEnable"));
                sdkConfig.setProtocolUrl(data.optString("protocolUrl", ""));
                sdkConfig.setPrivacyUrl(data.optString("privacyUrl", ""));
                PreferenceStore.setFaqUrl(context, data.optString("faqUrl"));
                PreferenceStore.setSdkConfig(context, sdkConfig);

                // 事件通知
                EventPublisher.instance().publish(SDKEventKey.ON_SDK_CONFIG_INIT, context,
                    sdkConfig);

                boolean isClientLog = data.optBoolean("isShowClientLog");
                // This only turns logging on; a false value leaves the current log settings
                // unchanged.
                if (isClientLog) {
                  DebugLog.setEnabled(true);
                  AppsFlyerLib.getInstance().setDebugLog(true);
                  HttpManager.getInstance().enableBodyLogging();
                }
                boolean isCheck = data.optBoolean("isCheck");
                // Besides setting checkEnabled, the suspend window is shown right away.
                if (isCheck) {
                  checkEnabled = true;
                  SuspendWindowManager.show(context);
                }
                String regionCode = data.optString("regionCode", "");
                if (!"".equals(regionCode)) {
                  // regionCode is itself a JSON array held in a string, so "[\"a\",\"b\"]" becomes
                  // a two-element array; an empty or absent value leaves the stored regions
                  // untouched.
                  String[] regs = new Gson().fromJson(regionCode, String[].class);
                  PreferenceStore.setRegionCode(context, regs);
                }
                if (data.has("ip")) {
                  // The raw List type lets Gson choose the element types from the JSON itself.
                  List<String> ipList = new Gson()
                      .fromJson(data.optString("ip"), List.class);
                  IpManager.saveIpList(context, ipList);
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }

          @Override
          public void onError(int code, String message) {
          }
        });
  }

  /**
   * A password is sent only for DRAVIZA accounts. If code is 0 but "data" is missing, neither
   * callback is invoked.
   */
  public void login(final Activity activity, final MAPIUser user, final LoginCallback callback) {
    String url = ApiUrls.getInstance().getLoginUrl();
    Map<String, String> params = new HashMap<>();
    params.put("openType", user.getOpenType());
    params.put("account", user.getAccount());
    if (OpenType.DRAVIZA.equals(user.getOpenType())) {
      params.put("password", user.getPassword());
    }
    HttpManager.getInstance().postJson(url, params, new MainThreadCallback() {
      @Override
      public void onSuccess(JSONObject response) {
        int code = response.optInt("code", 1);
        String desc = response.optString("desc");
        if (code == 0) {
          JSONObject data = response.optJSONObject("data");
          if (data != null) {
            MAPIUser loginUser = parseUser(activity, data);
            // parseUser does not read a password, so the one the caller supplied is copied back
            // for DRAVIZA users.
            if (OpenType.DRAVIZA.equals(loginUser.getOpenType())) {
              loginUser.setPassword(user.getPassword());
            }
            callback.onSuccess(loginUser);
          }
        } else {
          callback.onFailure(code, desc);
        }
      }

      @Override
      public void onError(int code, String message) {
        // Transport errors reach the same onFailure as server rejections, with the transport's
        // code and message.
        callback.onFailure(code, message);
      }
    });
  }

  public void submitRoleInfo(final Activity activity, final String roleId, final String roleName,
      final String serverId, final String serverName, final String level) {
    MAPIUser user = PreferenceStore.getCurrentLoginUser(activity);
    // 用户可能已经退出登录或登录过期
    if (user == null) {
      return;
    }
    final Map<String, String> params = new HashMap<>();
    params.put("level", level);
    params.put("roleId", roleId);
    params.put("roleName", roleName);
    params.put("serverId", serverId);
    params.put("serverName", serverName);
    // Device model and serial go only to the server and to the suspend-window report, not into the
    // saved RoleInfo.
    params.put("model", DeviceUtil.getModel());
    params.put("serial", DeviceUtil.getSerial());
    RoleInfo roleInfo = new RoleInfo();
    roleInfo.setRoleId(roleId);
    roleInfo.setRoleName(roleName);
    roleInfo.setZoneId(serverId);
    roleInfo.setZoneName(serverName);
    roleInfo.setRoleLevel(level);
    // 保存上次提交的角色信息
    PreferenceStore.saveRoleInfo(activity, roleInfo);
    // The role is saved locally before the request is sent, so it stays saved even if the server
    // rejects it.
    HttpManager.getInstance()
        .postWithToken(ApiUrls.getInstance().getRolesUrl(), params, user.getToken(),
            new MainThreadCallback() {
              @Override
              public void onSuccess(JSONObject response) {
                int code = response.optInt("code", 1);
                if (code == 0) {
                  try {
                    // getJSONObject throws JSONException when "data" is missing; the catch below
                    // then skips the events and the success log.
                    JSONObject data = response.getJSONObject("data");
                    // When the server sets isCreate, the same "af_create_role" event goes to
                    // AppsFlyer and Facebook, and to Firebase only if Google Play services report
                    // SUCCESS.
                    if (data.optBoolean("isCreate")) {
                      // af 创建角色事件
                      AppsFlyerLib.getInstance().trackEvent(activity,
                          "af_create_role", null);
                      AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                      logger.logEvent("af_create_role", null);
                      if (GoogleApiAvailability.getInstance()
                          .isGooglePlayServicesAvailable(activity)
                          == ConnectionResult.SUCCESS) {
                        // firebase 创建角色事件
                        FirebaseAnalytics
                            .getInstance(activity)
                            .logEvent("af_create_role", null);
                      }
                    }
                    DebugLog.log("submit roleInfo success");
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                }
              }

              // Failures are ignored, and the role is not resent.
              @Override
              public void onError(int code, String message) {

              }
            });
    // 配置开启检查时同时上报角色信息
    if (checkEnabled) {
      // This runs right after the request is sent, without waiting for its reply, and it passes
      // the same params map, including model and serial.
      SuspendWindowManager.reportRoleInfo(params);
    }
  }

  /**
   * Registers an account with the given params. Success is reported only when code is 0 and "data"
   * is present; registration events then go to AppsFlyer, Facebook and, if available, Firebase.
   * The callback receives the same params map that was sent, and code 0 without data calls neither
   * callback.
   */
  void register(final Activity activity, final Map<String, String> params,
      final RegisterCallback callback) {
    String url = ApiUrls.getInstance().getRegisterUrl();
    HttpManager.getInstance().postJson(url, params, new MainThreadCallback() {
      @Override
      public void onSuccess(JSONObject response) {
        int code = response.optInt("code", 1);
        String desc = response.optString("desc");
        if (code == 0) {
          JSONObject data = response.optJSONObject("data");
          if (data != null) {
            Map<String, Object> eventValues = new HashMap<>();
            eventValues.put("from",
                params.get("openType") == null ? "" : params.get("openType"));
            AppsFlyerLib.getInstance().trackEvent(activity,
                AFInAppEventType.COMPLETE_REGISTRATION, eventValues);
            Bundle bundle = new Bundle();
            bundle.putString("from",
                params.get("openType") == null ? "" : params.get("openType"));
            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
            logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, bundle);
            if (GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(activity)
                == ConnectionResult.SUCCESS) {
              FirebaseAnalytics
                  .getInstance(activity)
                  .logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
            }
            String id = data.optString("id");
            // The new account's id is recorded in PreferenceStore with the value 1 before the
            // callback runs.
            PreferenceStore.checkProtocolUser(activity, id, 1);
            callback.onSuccess(params);
          }
        } else {
          callback.onFailure(code, desc);
        }
      }

      @Override
      public void onError(int code, String message) {
        callback.onFailure(code, message);
      }
    });
  }

  public void accountLogin(final Activity activity, final Map<String, String> params,
      final AccountLoginCallback callback) {
    // Posts to the same path as login; the handler keeps this manager, activity, params and
    // callback so that on code 510004 it can register and then call accountLogin again.
    String url = ApiUrls.getInstance().getSessionLoginUrl();
    HttpManager
        .getInstance()
        .postJson(url,
            params,
            new AccountLoginHandler(this, callback, activity, params));
  }

  /**
   * 新增账号
   *
   * @param activity 添加账号的activity
   * @param params 添加账号所需信息
   * @param callback 回调接口
   */
  public void addAccount(final Activity activity, final Map<String, String> params,
      final AddAccountCallback callback) {
    MAPIUser user = PreferenceStore.getCurrentLoginUser(activity);
    // 用户可能已经退出登录或登录过期
    if (user == null) {
      // With no stored user the failure uses code 510004 and a localized message, and the loading
      // indicator is dismissed after the callback; the reply paths below do not dismiss it.
      callback.onFailure(510004,
          activity.getString(ResourceUtil.getStringId(activity, "bbg_tips_account_exception")));
      LoadingManager.getInstance().dismiss();
      return;
    }
    String url = ApiUrls.getInstance().getAccountsUrl();
    HttpManager.getInstance().postWithToken(url, params, user.getToken(), new MainThreadCallback() {
      @Override
      public void onSuccess(JSONObject response) {
        int code = response.optInt("code", 1);
        String desc = response.optString("desc");
        switch (code) {
          case 0:
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
              MAPIUser user = parseUser(activity, data);
              // The parsed account becomes the current login user, replacing the user whose token
              // authorised this request, and the callback receives the request params rather than
              // that user.
              PreferenceStore.setCurrentLoginUser(activity, user);
              callback.onSuccess(params);
            }
            break;
          case 2:
            callback.onFailure(code, desc);
            break;
          case 510018:
            // For 510018 the server text is replaced by the localized account-exists message.
            callback.onFailure(code, activity.getString(
                ResourceUtil.getStringId(activity, "bbg_tips_account_exist")));
            break;
          default:
            callback.onFailure(code, desc);
        }
      }

      @Override
      public void onError(int code, String message) {
        callback.onFailure(code, message);
      }
    });
  }

  public void createOrder(final Activity activity, Map<String, String> params,
      final CreateOrderCallback callback) {
    MAPIUser user = PreferenceStore.getCurrentLoginUser(activity);
    // 用户可能已经退出登录或登录过期
    if (user == null) {
      // Unlike addAccount, this early exit leaves the loading indicator as it is.
      callback.CreateOrderFail(510004,
          activity.getString(ResourceUtil.getStringId(activity, "bbg_tips_account_exception")));
      return;
    }
    String url = ApiUrls.getInstance().getOrdersUrl();
    HttpManager.getInstance().postWithToken(url, params, user.getToken(), new MainThreadCallback() {
      @Override
      public void onSuccess(JSONObject response) {
        int code = response.optInt("code", 1);
        String desc = response.optString("desc");
        switch (code) {
          case 0:
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
              // Code 0 without data calls neither callback; otherwise the order number is passed
              // on, or an empty string if the field is absent.
              callback.CreateOrderSuccess(data.optString("orderNum"));
            }
            break;
          case 510008:
            // The server's text is replaced by a fixed message.
            callback.CreateOrderFail(code, "Create order failed");
            break;
          case 110013:
            // 110013 is reported through the callback and also shown as a long toast on the UI
            // thread, both as "110013:" followed by the localized account-exception text.
            callback.CreateOrderFail(code,
                "110013:" + activity.getString(
                    ResourceUtil.getStringId(activity, "bbg_tips_account_exception")));
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(activity,
                    "110013:" + activity.getString(
                        ResourceUtil.getStringId(activity, "bbg_tips_account_exception")),
                    Toast.LENGTH_LONG).show();
              }
            });
            break;
          default:
            callback.CreateOrderFail(code, desc);
        }
      }

      @Override
      public void onError(int code, String message) {
        callback.CreateOrderFail(code, message);
      }
    });
  }

  public void verifyPayment(final Activity activity, String orderId, Map<String, String> params,
      final VerifyPayCallback callback) {
    MAPIUser user = PreferenceStore.getCurrentLoginUser(activity);
    // 用户可能已经退出登录或登录过期
    if (user == null) {
      callback.VerifyPayFail(510004,
          activity.getString(ResourceUtil.getStringId(activity, "bbg_tips_account_exception")));
      return;
    }
    // For order id "123" this builds the base followed by "/orders/123/payments".
    String url = ApiUrls.getInstance().getOrderDetailUrl() + orderId + "/payments";
    HttpManager.getInstance().postWithToken(url, params, user.getToken(), new MainThreadCallback() {
      @Override
      public void onSuccess(JSONObject response) {
        int code = response.optInt("code", 1);
        String desc = response.optString("desc");
        if (code == 0) {
          JSONObject data = response.optJSONObject("data");
          if (data != null) {
            String orderNum = data.optString("orderNum");
            // As in createOrder, code 0 without data calls neither callback.
            callback.VerifyPaySuccess(orderNum);
          }
        } else {
          callback.VerifyPayFail(code, desc);
        }
      }

      @Override
      public void onError(int code, String message) {
        callback.VerifyPayFail(code, message);
      }
    });
  }

  /**
   * Builds a MAPIUser from a server "data" object, with empty strings or zero for absent fields.
   * As side effects it tags AppsFlyer and Crashlytics with the user id and open type, and it logs
   * registration events when isCreate is 1. Every caller that parses a reply therefore
   * re-identifies the analytics and crash-report user.
   */
  public MAPIUser parseUser(Activity activity, JSONObject data) {
    String token = data.optString("accessToken");
    String refreshToken = data.optString("refreshToken");
    String openType = data.optString("openType");
    String id = data.optString("id");
    int isCreate = data.optInt("isCreate", 0);
    String account = data.optString("account");
    String email = data.optString("email", "");
    // Read as an int and then widened to long.
    long gameId = data.optInt("gameId");
    String mobile = data.optString("mobile", "");
    String nickName = data.optString("nickName", "");
    String uid = data.optString("uid", "");
    // 设置appsflyer标记
    AppsFlyerLib.getInstance().setCustomerUserId(id);
    // crashlytics 设置用户id
    Crashlytics.setUserIdentifier(id);
    // crashlytics 设置用户openType
    Crashlytics.setString("openType", openType);
    MAPIUser user = new MAPIUser();
    user.setToken(token);
    user.setRefreshToken(refreshToken);
    user.setOpenType(openType);
    user.setId(id);
    user.setIsCreate(isCreate);
    user.setEmail(email);
    user.setAccount(account);
    user.setGameId(gameId);
    user.setMobile(mobile);
    user.setNickName(nickName);
    user.setUid(uid);
    // For DRAVIZA accounts the account name overrides any nickName the server sent.
    if (OpenType.DRAVIZA.equals(openType)) {
      user.setNickName(account);
    }
    // Only an isCreate of exactly 1 logs these events; they are the same three registration events
    // that register sends.
    if (isCreate == 1) {
      Map<String, Object> eventValues = new HashMap<>();
      eventValues.put("from", openType);
      AppsFlyerLib.getInstance()
          .trackEvent(activity, AFInAppEventType.COMPLETE_REGISTRATION, eventValues);
      Bundle bundle = new Bundle();
      bundle.putString("from", openType);
      AppEventsLogger logger = AppEventsLogger.newLogger(activity);
      logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, bundle);
      if (GoogleApiAvailability.getInstance()
          .isGooglePlayServicesAvailable(activity)
          == ConnectionResult.SUCCESS) {
        FirebaseAnalytics
            .getInstance(activity)
            .logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
      }
    }
    return user;
  }

  /**
   * INSTANCE is created by class initialization on the first getInstance call, and only once.
   */
  private static class Holder {

    private static final GameSdkManager INSTANCE = new GameSdkManager();
  }
}
