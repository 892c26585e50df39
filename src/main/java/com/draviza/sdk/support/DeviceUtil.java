package com.draviza.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.draviza.sdk.common.callback.ConfigCallback;

import java.util.UUID;

/**
 * Device facts. Every String returned is non-null printable ASCII, because several go into HTTP
 * headers.
 */
public class DeviceUtil {

    /**
     * Reports the install's account UUID, generated once and then kept in preferences.
     */
    public static void loadUniqueId(Activity activity, ConfigCallback callback) {
        deliver(callback, PreferenceStore.getAccountUuid(activity));
    }

    /**
     * Reports ANDROID_ID, or the account UUID when the device has none.
     */
    public static void getDeviceId(Context context, ConfigCallback callback) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            id = PreferenceStore.getAccountUuid(context);
        }
        deliver(callback, ascii(id));
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    public static String getModel() {
        return ascii(Build.MODEL);
    }

    public static String getOsVersion() {
        return ascii(Build.VERSION.RELEASE);
    }

    public static String getSerial() {
        return ascii(Build.SERIAL);
    }

    // Runs at once on the main thread, otherwise posts there.
    private static void deliver(final ConfigCallback callback, final String id) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onResult(id);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(id);
            }
        });
    }

    // Drops characters OkHttp refuses in header values; null gives "".
    private static String ascii(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x20 && c < 0x7f) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
