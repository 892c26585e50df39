package com.draviza.sdk.log;

import android.util.Log;

import com.draviza.sdk.SdkConfig;

/**
 * SDK logging with one switch, off unless SdkConfig.DEBUG. The switch also selects the stores'
 * test modes and the HTTP logging. Errors are logged whether it is on or not.
 */
public class DebugLog {
    private static final String TAG = "DraviZaSdk";

    private static boolean enabled = SdkConfig.DEBUG;

    public static void setEnabled(boolean enabled) {
        DebugLog.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isDebug() {
        return enabled;
    }

    public static boolean isDebugMode() {
        return enabled;
    }

    public static void log(Object msg) {
        if (enabled) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void debug(Object msg) {
        if (enabled) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void info(String msg) {
        if (enabled) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void print(Object msg) {
        if (enabled) {
            Log.v(TAG, String.valueOf(msg));
        }
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void logError(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
