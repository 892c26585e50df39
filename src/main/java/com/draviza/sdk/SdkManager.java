/*
 * Holds process-wide SDK state in a lazily created singleton: identifiers read from string
 * resources, a channel id, and the BaseSdk channel operation that performs login, logout and role
 * submission. initialize must run first. It reads the resources, then asks DeviceUtil for a unique
 * id, and in that callback picks a BaseSdk class by channel type and creates it by reflection.
 * Until the callback assigns channelOperation, it is null: login and logout then publish failure
 * events, and the other forwarding methods do nothing. unregisterReceiver drops the channel
 * operation again, so initialize has to run again before channel calls work.
 */
package com.draviza.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.draviza.sdk.api.model.GameInfo;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.common.BbgSocialActivity;
import com.draviza.sdk.common.callback.ConfigCallback;
import com.draviza.sdk.core.BaseSdk;
import com.draviza.sdk.customerservice.MAPICustomerServiceActivity;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.exception.ActivityNullPointerException;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.support.DeviceUtil;
import com.draviza.sdk.support.PreferenceStore;
import com.draviza.sdk.support.ResourceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SdkManager {
    /**
     * The JVM initializes this holder class, and so builds the single instance, only when
     * getInstance first reads it.
     */
    private static class SdkManagerHolder {
        static final SdkManager instance = new SdkManager();
    }

    public static SdkManager getInstance() {
        return SdkManagerHolder.instance;
    }

    /**
     * Set only inside the loadUniqueId callback, so it stays null until that callback runs; the
     * getters below turn null into "".
     */
    private String channelId;
    private String gameRegion;
    private String senderId;
    private String gameId;
    /**
     * Concrete BaseSdk for the current channel type; null before initialization finishes, when no
     * class matches, and after unregisterReceiver.
     */
    private BaseSdk channelOperation;

    /**
     * Wrapped with Collections.synchronizedList so that add and remove calls from different
     * threads are serialized.
     */
    private List<SDKEventReceiver> receivers = Collections.synchronizedList(new ArrayList<SDKEventReceiver>());

    private SdkManager() {
    }

    public void initialize(final Activity activity, final SDKParams sdkParams) {
        // These three string resources must exist, because they are read before the unique id is
        // requested.
        gameRegion = activity.getString(ResourceUtil.getStringId(activity, "bbg_game_region"));
        senderId = activity.getString(ResourceUtil.getStringId(activity, "gcm_defaultSenderId"));
        gameId = activity.getString(ResourceUtil.getStringId(activity, "bbg_game_id"));
        DeviceUtil.loadUniqueId(activity, new ConfigCallback() {
            @Override
            public void onResult(String id) {
                channelId = id;
                new GameInfo(activity, id);
                String className = "";
                try {
                    // Example: no bbg_game_area resource, region "000082" and a
                    // bbg_naver_clientName resource present gives KR_FEN_SHE_TAG, which selects
                    // KrFenSheChannelOperation.
                    String channelType = getChannelType(activity);
                    // The channel operation class is chosen by channel type and loaded by reflection.
                    if ("vn".equals(channelType)) {
                        className = "com.draviza.sdk.common.VnChannelOperation";
                    } else if ("ht".equals(channelType)) {
                        className = "com.draviza.sdk.common.HtChannelOperation";
                    } else if ("jp".equals(channelType)) {
                        className = "com.draviza.sdk.common.JpChannelOperation";
                    } else if (SdkConfig.KR_FEN_SHE_TAG.equals(channelType)) {
                        className = "com.draviza.sdk.common.KrFenSheChannelOperation";
                    } else if ("kr".equals(channelType)
                            || "en".equals(channelType)) {
                        // Both "kr" and "en" use the same operation class.
                        className = "com.draviza.sdk.common.KrChannelOperation";
                    } else {
                        // For any other type there is no class to load.
                        EventPublisher.instance().publish(SDKEventKey.ON_INIT_FAILED, "channelOperation is null");
                        // Returning here leaves channelOperation as it was, which is null on a
                        // first initialization.
                        return;
                    }

                    // The class must be in the build and have a public no-argument constructor. A
                    // missing class, a failed cast or an exception from initSdk all end in the
                    // catch below.
                    channelOperation = (BaseSdk) Class.forName(className).newInstance();

                    // channelOperation is assigned before initSdk runs, so if initSdk throws, it
                    // stays set even though ON_INIT_FAILED is published.
                    channelOperation.initSdk(activity, sdkParams);
                } catch (Exception ignore) {
                    EventPublisher.instance().publish(SDKEventKey.ON_INIT_FAILED, "channelOperation is null");
                }
            }
        });
    }

    /**
     * Returns "" until the loadUniqueId callback has stored an id.
     */
    public String getChannelId() {
        return channelId == null ? "" : channelId;
    }

    public String getSenderId() {
        return senderId == null ? "" : senderId;
    }

    public String getGameRegion() {
        return gameRegion == null ? "" : gameRegion;
    }

    public String getGameId() {
        return gameId == null ? "" : gameId;
    }

    /**
     * Null is ignored. The list accepts duplicates, so registering the same receiver twice stores
     * it twice.
     */
    void registerReceiver(SDKEventReceiver receiver) {
        if (null != receiver) {
            receivers.add(receiver);
        }
    }

    /**
     * Besides removing the receiver, this drops channelOperation and cancels all HTTP requests.
     * After it, login and logout publish failure events until initialize runs again. List.remove
     * drops only the first matching entry.
     */
    void unregisterReceiver(SDKEventReceiver receiver) {
        if (channelOperation != null) {
            channelOperation.onStart();
            channelOperation = null;
        }

        if (null != receiver) {
            receivers.remove(receiver);
            receiver.detach();
        }

        if (HttpManager.getInstance() != null) {
            HttpManager.getInstance().cancelAllRequest();
        }
    }

    public void publishEvent(int eventId, Object... objects) {
        EventPublisher.instance().publish(eventId, objects);
    }

    /**
     * An explicit bbg_game_area resource takes precedence. Otherwise the region code is mapped,
     * for example "000081" to "jp". An unmatched region gives "", which makes initialize publish
     * ON_INIT_FAILED.
     */
    public String getChannelType(Context context) {
        if (ResourceUtil.getStringId(context, "bbg_game_area") != 0) {
            return context.getString(ResourceUtil.getStringId(context, "bbg_game_area"));
        }

        String type;
        switch (context.getString(ResourceUtil.getStringId(context, "bbg_game_region"))) {
            case "886852":
                type = "ht";
                break;
            case "000083":
                type = "en";
                break;
            case "000081":
                type = "jp";
                break;
            case "000082":
                // For this region, the presence of the bbg_naver_clientName resource decides
                // between the tagged channel and plain "kr".
                if (ResourceUtil.getStringId(context, "bbg_naver_clientName") != 0) {
                    type = SdkConfig.KR_FEN_SHE_TAG;
                } else {
                    type = "kr";
                }

                break;
            default:
                type = "";
                break;
        }

        return type;
    }

    /**
     * Returns the string "Null", not a null reference, when no user is stored.
     */
    public String getUserType(Activity activity) {
        MAPIUser user = PreferenceStore.getCurrentLoginUser(activity);
        if (user == null) {
            return "Null";
        } else {
            return user.getOpenType();
        }
    }

    /**
     * A missing channel operation is reported as an ON_LOGIN_FAILED event, not as an exception.
     */
    public void login(Activity activity, SDKParams params)
            throws ActivityNullPointerException {
        checkActivity(activity);

        if (null != channelOperation) {
            channelOperation.onCreate(activity, params);
        } else {
            EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_FAILED, "channelOperation is null");
        }
    }

    public void logout(Activity activity, SDKParams params) throws ActivityNullPointerException {
        checkActivity(activity);

        if (null != channelOperation) {
            channelOperation.logout(activity, params);
        } else {
            EventPublisher.instance().publish(SDKEventKey.ON_LOGOUT_FAILED, "channelOperation is null");
        }
    }

    /**
     * Unlike login and logout, this does nothing silently when channelOperation is null.
     */
    public void openAccountCenter(Activity activity, SDKParams params)
            throws ActivityNullPointerException {
        checkActivity(activity);

        if (null != channelOperation) {
            channelOperation.onPause(activity, params);
        }
    }

    /**
     * Needs a stored login user. Without one it shows a short toast and returns without starting
     * an activity.
     */
    public void openCustomerService(Activity atv, SDKParams params)
            throws ActivityNullPointerException {
        checkActivity(atv);
        MAPIUser user = PreferenceStore.getCurrentLoginUser(atv);
        if (null == user) {
            Toast.makeText(atv, atv.getString(R.string.bbg_tips_account_exception), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(atv,
                MAPICustomerServiceActivity.class);
        intent.putExtra("sdk_params", new SDKParams(params));
        atv.startActivity(intent);
    }

    public void popupWindows(Activity activity, SDKParams params)
            throws ActivityNullPointerException {
        checkActivity(activity);

        if (null != channelOperation) {
            channelOperation.onPause(activity, params);
        }
    }

    /**
     * Needs neither channelOperation nor a logged-in user; only a non-null activity.
     */
    public void startSocialActivity(Activity activity, SDKParams params) throws ActivityNullPointerException {
        checkActivity(activity);
        Intent intent = new Intent(activity, BbgSocialActivity.class);
        intent.putExtra("sdk_params", new SDKParams(params));
        activity.startActivity(intent);
    }

    /**
     * Missing keys default to "". Note the argument order passed on: server id and name come
     * before the role level.
     */
    void submitRoleData(Activity activity, SDKParams roleData) throws ActivityNullPointerException {
        checkActivity(activity);
        if (null == roleData) {
            throw new IllegalArgumentException("sdkParams can't be null");
        }
        String roleId = roleData.get("role_id", "");
        String roleName = roleData.get("role_name", "");
        String roleLevel = roleData.get("role_level", "");
        String serverId = roleData.get("zone_id", "");
        String serverName = roleData.get("zone_name", "");

        if (null != channelOperation) {
            channelOperation.submitRoleInfo(activity, roleId, roleName, serverId, serverName, roleLevel);
        }
    }

    /**
     * Either throws or returns true. DraviZaSdk.pay also calls it before it reads its params.
     */
    boolean checkActivity(Activity activity) throws ActivityNullPointerException {
        if (null == activity) {
            throw new ActivityNullPointerException("activity can't be null");
        }
        return true;
    }
}
