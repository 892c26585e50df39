package com.draviza.sdk.support;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.List;

public class IpManager {

    private static final String IP_LIST = "sp_ip_list";

    /**
     * Stores the server's ip list as JSON, replacing the one stored before.
     */
    public static void saveIpList(Context context, List<String> ipList) {
        SharedPreferences preferences = context.getSharedPreferences(IP_LIST, Context.MODE_PRIVATE);
        preferences.edit().putString(IP_LIST, new Gson().toJson(ipList)).apply();
    }
}
