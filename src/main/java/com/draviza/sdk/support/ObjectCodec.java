package com.draviza.sdk.support;

import android.util.Base64;

/**
 * Turns serialized objects into single-line Base64 text for SharedPreferences and back.
 */
public class ObjectCodec {

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
