package com.xf.bridge.tool;

import android.content.Context;
import android.content.res.AssetManager;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Holds the game activity set by the launcher. Every getter dereferences it, so init must run
 * first.
 */
public class ActivityTool {
    private static Cocos2dxActivity activity;

    public static void init(Cocos2dxActivity a) {
        activity = a;
    }

    /**
     * The activity itself, not the application context: callers start activities with it without
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static Context getContext() {
        return activity;
    }

    public static AssetManager getAssetManager() {
        return activity.getAssets();
    }

    public static Cocos2dxActivity getCocos2dxActivity() {
        return activity;
    }
}
