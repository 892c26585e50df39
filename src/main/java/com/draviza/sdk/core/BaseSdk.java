/*
 * Abstract base for the SDK's platform entry points, giving default lifecycle behaviour that
 * subclasses can override. initSdk turns on debug logging and Crashlytics, then starts the
 * client-config fetch whose result later controls the suspend window and role reporting. logout
 * clears the stored login user and role info, and it reports the outcome through EventPublisher
 * events rather than through return values.
 */
package com.draviza.sdk.core;

import android.app.Activity;

import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.log.DebugLog;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.support.PreferenceStore;
import com.draviza.sdk.support.ResourceUtil;
import com.draviza.sdk.support.SuspendWindowManager;
import com.crashlytics.android.Crashlytics;
import com.facebook.login.LoginManager;

import io.fabric.sdk.android.Fabric;

public abstract class BaseSdk {

  public void initSdk(Activity activity, SDKParams params) {
    boolean isDebug = ResourceUtil.getBoolean(activity, "bool_test_server_enable");
    // Either the resource flag or an earlier enable keeps logging on; this call never switches it
    // off.
    DebugLog.setEnabled(isDebug || DebugLog.isEnabled());
    Fabric.with(
        new Fabric.Builder(activity)
            .kits(new Crashlytics())
            .debuggable(isDebug)
            .build());
    // The fetch runs asynchronously; its reply may set GameSdkManager's checkEnabled flag, so role
    // reports made before it arrives skip SuspendWindowManager.
    GameSdkManager.getInstance().loadSuspendWindowConfig(activity);
  }

  public void onCreate(Activity activity, SDKParams params){
    SuspendWindowManager.show(activity);
  }

  public void logout(Activity activity, SDKParams params) {
    // 执行退出操作
    try {
      MAPIUser user = PreferenceStore.getCurrentLoginUser(activity);
      // A missing stored user counts as already logged out and is published as a failure event.
      if (user == null) {
        EventPublisher.instance().publish(SDKEventKey.ON_LOGOUT_FAILED, "Account already logout");
        return;
      }
      if (OpenType.FACEBOOK.equals(user.getOpenType())) {
        // The Facebook session is ended only for users whose open type is FACEBOOK.
        LoginManager.getInstance().logOut();
      }
      PreferenceStore.setCurrentLoginUser(activity, null);
      PreferenceStore.clearRoleInfo(activity);
      EventPublisher.instance().publish(SDKEventKey.ON_LOGOUT_SUCCESS);
    } catch (Exception e) {
      // 将异常信息返回给开发者
      EventPublisher.instance().publish(SDKEventKey.ON_LOGOUT_FAILED, e.getMessage());
    }
  }

  /**
   * Empty lifecycle hooks that subclasses may override.
   */
  public void onStart() {
  }

  public void onPause(Activity activity, SDKParams params){

  }

  /**
   * 提交角色信息
   */
  public void submitRoleInfo(Activity activity, String roleId, String roleName, String serverId, String serverName, String level) {
    GameSdkManager.getInstance().submitRoleInfo(activity, roleId, roleName, serverId, serverName, level);
  }

  public void onDestroy(Activity activity, SDKParams params) {

  }
}
