package com.draviza.sdk;

import android.content.Context;

/**
 * Holds the application context for code that has no Context of its own. The launcher sets it
 * before anything else runs.
 */
public class AppContext {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        AppContext.context = context;
    }
}
