package com.draviza.sdk.support;

import android.content.Context;

/**
 * Looks up resources of the host app by name.
 */
public class ResourceUtil {

    /**
     * Returns 0 when no string has that name.
     */
    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * Same as getStringId.
     */
    public static int getStringResId(Context context, String name) {
        return getStringId(context, name);
    }

    /**
     * Returns false when no bool has that name.
     */
    public static boolean getBoolean(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "bool", context.getPackageName());
        return id != 0 && context.getResources().getBoolean(id);
    }
}
