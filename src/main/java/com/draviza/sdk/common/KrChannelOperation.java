/*
 * Reports init success once the base init has run. On create, it opens MAPIAccountActivity with
 * the same params, then ProtocolActivity when the app defines a bbg_kr_policy_url string and
 * PreferenceStore says the protocol should be shown.
 */
package com.draviza.sdk.common;

import android.app.Activity;
import android.content.Intent;

import com.draviza.sdk.core.BaseSdk;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.support.PreferenceStore;
import com.draviza.sdk.support.ResourceUtil;

public class KrChannelOperation extends BaseSdk {
    @Override
    public void initSdk(Activity activity, SDKParams params) {
        super.initSdk(activity, params);
        EventPublisher.instance().publish(SDKEventKey.ON_INIT_SUCCESS);
    }

    @Override
    public void onCreate(Activity activity, SDKParams params) {
        super.onCreate(activity, params);
        Intent intent = new Intent(activity, MAPIAccountActivity.class)
                .putExtra("sdk_params", params);
        activity.startActivity(intent);
        // 协议展示
        if (ResourceUtil.getStringId(activity, "bbg_kr_policy_url") != 0 && PreferenceStore.shouldShowProtocol(activity)) {
            // Started after the account screen, so it opens on top of it.
            activity.startActivity(new Intent(activity, ProtocolActivity.class));
        }
    }
}
