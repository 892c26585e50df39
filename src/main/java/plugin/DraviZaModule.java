/*
 * Connects bridge wrapper calls to the DraviZa SDK. Each wrapper method turns its call into an
 * action name and passes it with the JSON params to runSdk, which calls the matching SDK method on
 * the game activity and, on a caught failure, tells Lua to hide its loading view. Several
 * callbacks share one action: role creation and game entry both submit role data, and extra and
 * log data both log an event. onLogin, onPayStart and onPaySuccess make no SDK call and are only
 * logged. ActivityTool.init must have run before any call that reaches runSdk.
 */
package plugin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.exception.ActivityNullPointerException;
import com.draviza.sdk.param.SDKParams;
import com.xf.bridge.message.JavaMessage;
import com.xf.bridge.module.IModule;
import com.xf.bridge.tool.ActivityTool;
import com.xf.bridge.wrapper.IWrapperAccount;
import com.xf.bridge.wrapper.IWrapperAccountData;
import com.xf.bridge.wrapper.IWrapperGameData;
import com.xf.bridge.wrapper.IWrapperIAP;
import com.xf.bridge.wrapper.IWrapperIAPData;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The DraviZa module named in PluginConfig.xml. Lua events arrive on the GL thread, so every SDK
 * call is moved to the UI thread first. Params are copied into SDKParams under the same keys.
 */
public class DraviZaModule extends IModule implements IWrapperAccount, IWrapperAccountData,
        IWrapperGameData, IWrapperIAPData, IWrapperIAP {
    /**
     * Same log tag as ModuleManager, UpdateHandler and MainActivity.
     */
    private static final String TAG = "BridgeEntry";

    public DraviZaModule() {
        super("DraviZa");
    }

    @Override
    public void login(JSONObject params) {
        runSdk("login", params);
    }

    @Override
    public void logout(JSONObject params) {
        runSdk("logout", params);
    }

    @Override
    public void pay(JSONObject params) {
        runSdk("pay", params);
    }

    @Override
    public void onRoleCreate(JSONObject params) {
        // Creating a role goes through the "role" action, which submits role data.
        runSdk("role", params);
    }

    @Override
    public void onEnterGame(JSONObject params) {
        // Same action as onRoleCreate, so entering the game submits role data as well.
        runSdk("role", params);
    }

    @Override
    public void onLevelUp(JSONObject params) {
        // The "level_up" action both submits role data and logs event_level_achieved with the same
        // params.
        runSdk("level_up", params);
    }

    @Override
    public void onExtra(JSONObject params) {
        // Logs an SDK event named by params "event"; a missing key gives an empty event name.
        runSdk("log_event", params);
    }

    @Override
    public void onLogData(JSONObject params) {
        // Same action as onExtra.
        runSdk("log_event", params);
    }

    /**
     * params.action picks the SDK screen: customer_service, account_center, popup or share.
     */
    @Override
    public void onBbgData(JSONObject params) {
        // Null params, or params without "action", give the empty action, which reaches runSdk's
        // default branch and is only logged.
        runSdk(params == null ? "" : params.optString("action"), params);
    }

    @Override
    public void onRegister(JSONObject params) {
        // Registration is reported only as the event_complete_registration log event.
        runSdk("register", params);
    }

    @Override
    public void onLogin(JSONObject params) {
        // Only logged; no SDK call is made.
        Log.i(TAG, "onLogin " + params);
    }

    @Override
    public void onPayStart(JSONObject params) {
        Log.i(TAG, "onPayStart " + params);
    }

    @Override
    public void onPaySuccess(JSONObject params) {
        Log.i(TAG, "onPaySuccess " + params);
    }

    /**
     * The activity is read at call time; if ActivityTool.init has not run it is null and the call
     * throws NullPointerException before anything is posted.
     */
    private void runSdk(final String action, final JSONObject params) {
        final Activity activity = ActivityTool.getCocos2dxActivity();
        // runOnUiThread runs the task at once when already on the UI thread, otherwise queues it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DraviZaSdk sdk = DraviZaSdk.defaultSdk();
                // Built inside the task for every action, so the JSON params are read when the
                // task runs, not when runSdk was called.
                SDKParams sdkParams = toParams(params);
                // Only ActivityNullPointerException and IllegalArgumentException are caught; any
                // other exception leaves the UI-thread task uncaught.
                try {
                    switch (action) {
                        case "login":
                            sdk.login(activity, sdkParams);
                            break;
                        case "logout":
                            sdk.logout(activity, sdkParams);
                            break;
                        case "pay":
                            sdk.pay(activity, sdkParams);
                            break;
                        case "role":
                            sdk.submitRoleData(activity, sdkParams);
                            break;
                        case "level_up":
                            sdk.submitRoleData(activity, sdkParams);
                            // Logged after the role submit; if submitRoleData throws a caught
                            // exception, the level event is not logged.
                            sdk.addLogEvent(activity, "event_level_achieved", toBundle(params));
                            break;
                        case "log_event":
                            // For params {"event":"tutorial_done","step":3} this logs
                            // tutorial_done with a Bundle holding both keys, step as "3".
                            sdk.addLogEvent(activity, params == null ? "" : params.optString("event"), toBundle(params));
                            break;
                        case "register":
                            sdk.addLogEvent(activity, "event_complete_registration", toBundle(params));
                            break;
                        case "customer_service":
                            sdk.openCustomerService(activity, sdkParams);
                            break;
                        case "account_center":
                            // The KR login screen opens its account centre for this key;
                            // openAccountCenter only asks for popups.
                            sdkParams.put("account_center", "true");
                            sdk.login(activity, sdkParams);
                            break;
                        case "popup":
                            sdk.popupWindows(activity, sdkParams);
                            break;
                        case "share":
                            sdk.startSocialActivity(activity, sdkParams);
                            break;
                        default:
                            // Reached by unknown or empty bbg actions; nothing is sent back to
                            // Lua.
                            Log.i(TAG, "not defined action " + action);
                            break;
                    }
                } catch (ActivityNullPointerException | IllegalArgumentException e) {
                    Log.e(TAG, action + " failed: " + e);
                    // On a caught failure Lua is told to hide its loading view.
                    JavaMessage.CallLuaGL(JavaMessage.HIDE_LOADING_VIEW);
                }
            }
        });
    }

    /**
     * Values go in as strings: SDKParams readers ask for String defaults (and parse "true"/"false"
     * for Boolean ones), and Lua may send numbers.
     */
    private static SDKParams toParams(JSONObject params) {
        SDKParams sdkParams = new SDKParams();
        if (params != null) {
            // Each value is stored as optString text: {"amount":99,"vip":true} gives "99" and
            // "true"; a nested object becomes its JSON text.
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                sdkParams.put(key, params.optString(key));
            }
        }
        return sdkParams;
    }

    /**
     * Never null: addLogEvent logs bundle.toString().
     */
    private static Bundle toBundle(JSONObject params) {
        Bundle bundle = new Bundle();
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Same string conversion as toParams, so SDK events get every value as a String
                // extra.
                bundle.putString(key, params.optString(key));
            }
        }
        return bundle;
    }
}
