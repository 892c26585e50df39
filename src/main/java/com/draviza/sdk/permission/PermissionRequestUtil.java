package com.draviza.sdk.permission;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

/**
 * Starts a runtime permission request through PermissionFragment and holds the callback it
 * reports to.
 */
public class PermissionRequestUtil {
    private static final String TAG = "PermissionFragment";

    public static CallBack callBack;

    public interface CallBack {
        /**
         * @param denied the permissions still refused, each mapped to its rationale
         */
        void PermissionRequestFinish(HashMap<String, String> denied);
    }

    /**
     * @param permissions    permission to the rationale shown for it
     * @param mustPermission permissions the user is asked for again (or sent to settings) until
     *                       granted
     */
    public static void request(FragmentActivity activity, HashMap<String, String> permissions,
                               String[] mustPermission, CallBack callBack) {
        PermissionRequestUtil.callBack = callBack;
        Bundle args = new Bundle();
        args.putSerializable("permissionList", permissions);
        args.putStringArray("mustPermission", mustPermission != null ? mustPermission : new String[0]);
        PermissionFragment fragment = new PermissionFragment();
        fragment.setArguments(args);
        // The fragment pops itself from the back stack once it has reported.
        activity.getSupportFragmentManager().beginTransaction()
                .add(fragment, TAG)
                .addToBackStack(TAG)
                .commit();
    }
}
