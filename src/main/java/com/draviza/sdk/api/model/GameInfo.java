/*
 * Gathers the identifiers a game build needs into static fields that every instance shares: game,
 * package, channel, region and server values from string resources, the AppsFlyer UID and a device
 * id. The no-argument constructor reloads them only when one of six fields is still null, and it
 * always logs them. The two-argument constructor always reloads them, so each new instance
 * overwrites what all earlier instances return.
 */
package com.draviza.sdk.api.model;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.AppContext;
import com.draviza.sdk.SdkManager;
import com.draviza.sdk.log.DebugLog;
import com.draviza.sdk.support.ResourceUtil;

public class GameInfo {
    /**
     * Static, so every getter on any instance reads the values from the most recent initGameInfo
     * call.
     */
    private static String gameId;
    private static String packageId;
    private static String gameChannel;
    private static String appsflyerId;
    private static String gameRegion;
    private static String deviceId;
    private static String versionId;
    private static String serverIp;

    public GameInfo() {
        // gameChannel and versionId are not checked here, so a null in either of them alone does
        // not trigger a reload.
        if (serverIp == null || gameId == null || packageId == null || gameRegion == null || appsflyerId == null || deviceId == null) {
            initGameInfo(AppContext.getContext(), SdkManager.getInstance().getChannelId());
        }

        DebugLog.info(String.format("\ngameId:%s->packageId:%s->gameRegion:%s->appsflyerId:%s->deviceId:%s->serverIp:%s\n", gameId, packageId, gameRegion, appsflyerId, deviceId, serverIp));
    }

    public GameInfo(Context context, String deviceid) {
        initGameInfo(context, deviceid);
    }

    /**
     * Resources are looked up by name at run time through ResourceUtil, not through generated R
     * constants.
     */
    private void initGameInfo(Context context, String deviceid) {
        // initial game info
        gameId = context.getString(ResourceUtil.getStringId(context, "bbg_game_id"));
        packageId = context.getString(ResourceUtil.getStringId(context, "bbg_package_id"));
        gameChannel = context.getString(ResourceUtil.getStringId(context, "bbg_game_channel"));
        gameRegion = context.getString(ResourceUtil.getStringId(context, "bbg_game_region"));
        serverIp = context.getString(ResourceUtil.getStringId(context, "bbg_server_ip"));
        appsflyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        // versionId is fixed to "1" rather than read from resources.
        versionId = "1";
        deviceId = deviceid;
    }

    public String getGameId() {
        return gameId;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getAppsflyerId() {
        return appsflyerId;
    }

    public String getGameRegion() {
        return gameRegion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getServerIp() {
        return serverIp;
    }

    public String getGameChannel() {
        return gameChannel;
    }
}
