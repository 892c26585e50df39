/*
 * Game launcher that wires the SDK to Lua. onCreate stores the application context for the SDK and
 * this activity in ActivityTool, registers an event receiver, starts the SDK, loads the bridge
 * modules and then checks phone-state and storage permissions. The receiver turns login, payment,
 * logout and in-app message events into JavaMessage calls to Lua, sending JSON text where there is
 * data and a hide-loading message on failures; init, config, float window and share events are
 * only logged. onDestroy unregisters the same receiver.
 */
package plugin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.draviza.sdk.AppContext;
import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.exception.ActivityNullPointerException;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.permission.PermissionRequestUtil;
import com.draviza.sdk.support.PreferenceStore;
import com.xf.bridge.message.JavaMessage;
import com.xf.bridge.module.ModuleManager;
import com.xf.bridge.tool.ActivityTool;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's launcher. Starts the SDK, loads the bridge modules and passes SDK events on to Lua.
 */
public class MainActivity extends Cocos2dxActivity {
    /**
     * Same log tag as the bridge classes.
     */
    private static final String TAG = "BridgeEntry";

    /**
     * Kept in a field so onDestroy can unregister the very instance registered here.
     */
    private SDKEventReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK gets the application context, which outlives this activity.
        AppContext.setContext(getApplicationContext());
        // Must come before loadModules and any bridge event, since DraviZaModule and UpdateHandler
        // reach the activity through ActivityTool.
        ActivityTool.init(this);
        // Registered before initSdk, or the init result (event 1) is missed.
        receiver = new SDKEventReceiver() {
            @Subscribe(event = SDKEventKey.ON_INIT_SUCCESS)
            void onInitSuccess() {
                Log.i(TAG, "init success");
            }

            @Subscribe(event = SDKEventKey.ON_INIT_FAILED)
            void onInitFailed(String msg) {
                Log.i(TAG, "init failed: " + msg);
            }

            @Subscribe(event = SDKEventKey.ON_LOGIN_SUCCESS)
            void onLoginSuccess(String token) {
                // Lua receives the token, plus userId, openType and nickName when a user is
                // stored; a JSONException sends whatever keys were put before it.
                JSONObject json = new JSONObject();
                try {
                    json.put("token", token);
                    // Read from preferences when login succeeds; a null user sends the token
                    // alone.
                    MAPIUser user = PreferenceStore.getCurrentLoginUser(MainActivity.this);
                    if (user != null) {
                        json.put("userId", user.getId());
                        json.put("openType", user.getOpenType());
                        json.put("nickName", user.getNickName());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JavaMessage.CallLuaGL(JavaMessage.ON_LOGIN_SUCCESS, json.toString());
            }

            @Subscribe(event = SDKEventKey.ON_LOGIN_FAILED)
            void onLoginFailed(String msg) {
                Log.i(TAG, "login failed: " + msg);
                // The failure message stays in the log; Lua only hides its loading view.
                JavaMessage.CallLuaGL(JavaMessage.HIDE_LOADING_VIEW);
            }

            @Subscribe(event = SDKEventKey.ON_ORDER_PAY_SUCC)
            void onPaySuccess(ResultModel result) {
                JSONObject json = new JSONObject();
                try {
                    // Lua gets statusCode and msg as one JSON object in text form.
                    json.put("statusCode", result.getStatusCode());
                    json.put("msg", result.getMsg());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JavaMessage.CallLuaGL(JavaMessage.ON_PAY_SUCCESS, json.toString());
            }

            // ON_PAY_USER_EXIT is handled as a failed payment: logged, then Lua hides its loading
            // view.
            @Subscribe(event = SDKEventKey.ON_PAY_USER_EXIT)
            void onPayFailed(ResultModel result) {
                // A null result logs "pay failed: null".
                Log.i(TAG, "pay failed: " + (result == null ? null : result.getStatusCode() + " " + result.getMsg()));
                JavaMessage.CallLuaGL(JavaMessage.HIDE_LOADING_VIEW);
            }

            @Subscribe(event = SDKEventKey.ON_LOGOUT_SUCCESS)
            void onLogoutSuccess() {
                // Logout success is forwarded to Lua with no payload.
                JavaMessage.CallLuaGL(JavaMessage.ON_LOGIN_OUT);
            }

            @Subscribe(event = SDKEventKey.ON_LOGOUT_FAILED)
            void onLogoutFailed(String msg) {
                Log.i(TAG, "logout failed: " + msg);
                JavaMessage.CallLuaGL(JavaMessage.HIDE_LOADING_VIEW);
            }

            @Subscribe(event = SDKEventKey.ON_SDK_CONFIG_INIT)
            void onSdkConfig() {
                Log.i(TAG, "sdk config loaded");
            }

            @Subscribe(event = SDKEventKey.ON_SHOW_FLOAT_WINDOW)
            void onShowFloatWindow() {
                Log.i(TAG, "show float window");
            }

            @Subscribe(event = SDKEventKey.ON_IN_APP_MESSAGE)
            void onInAppMessage(Map data) {
                // The message map is sent to Lua as JSON text under ON_URLSCHEME.
                JavaMessage.CallLuaGL(JavaMessage.ON_URLSCHEME, new JSONObject(data).toString());
            }

            @Subscribe(event = SDKEventKey.ON_FACEBOOK_SHARE_SUCCESS)
            void onShareSuccess() {
                Log.i(TAG, "share success");
            }

            @Subscribe(event = SDKEventKey.ON_FACEBOOK_SHARE_FAILED)
            void onShareFailed(String msg) {
                Log.i(TAG, "share failed: " + msg);
            }
        };
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(receiver);
        // Only ActivityNullPointerException is caught, and setup goes on to load the modules even
        // after it.
        try {
            DraviZaSdk.defaultSdk().initSdk(this, new SDKParams());
        } catch (ActivityNullPointerException e) {
            e.printStackTrace();
        }
        // Loaded after initSdk is called, so bridge events dispatched later find the configured
        // modules.
        ModuleManager.getInstance().loadModules("PluginConfig.xml");
        // Storage (update downloads) is required. Lua hears IsExistPermissions when both are granted
        // already, else PermissionsAllow with the ones still refused once the request ends.
        HashMap<String, String> permissions = new HashMap<>();
        // Each permission maps to a string resource text handed to PermissionRequestUtil with it.
        permissions.put(Manifest.permission.READ_PHONE_STATE, getString(R.string.bbg_text_permission_phone));
        permissions.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.bbg_text_permission_storage));
        boolean granted = true;
        // The loop checks every permission; granted stays true only if all are already granted,
        // and one refusal makes it false.
        for (String permission : permissions.keySet()) {
            granted &= ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            JavaMessage.CallLuaGL(JavaMessage.ISEXISTPERMISSIONS);
            // Returns early so no request is made when nothing is missing.
            return;
        }
        PermissionRequestUtil.request(this, permissions, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionRequestUtil.CallBack() {
            @Override
            public void PermissionRequestFinish(HashMap<String, String> denied) {
                // denied maps each permission still refused to its text; an empty map sends "{}".
                JavaMessage.CallLuaGL(JavaMessage.PERMISSIONS_ALLOW, new JSONObject(denied).toString());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Besides removing the receiver, this ends the SDK's channel operation and cancels its
        // requests.
        DraviZaSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
        // The receiver is removed before super.onDestroy tears the activity down.
        super.onDestroy();
    }
}
