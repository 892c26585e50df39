/*
 * Stand-in for Crashlytics (crash reporting). Nothing is reported: the user id and keys set on it
 * are written to the log.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "userIdentifier=" + identifier);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, key + "=" + value);
    }
}
