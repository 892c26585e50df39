package com.draviza.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.api.model.SDKConfig;
import com.draviza.sdk.param.SDKParams;

import java.util.HashMap;
import java.util.Map;

/**
 * The floating entry to customer service. It is a small button laid over the game's content view,
 * shown only when the server's client configuration enables the window.
 */
public class SuspendWindowManager {

    private static final String BUTTON_TAG = "bbg_suspend_window";

    // Last role sent to the server (keys roleId, roleName, serverId, serverName).
    private static volatile Map<String, String> roleInfo;

    /**
     * Adds the button once per activity. Does nothing for a non-Activity context, without a stored
     * configuration or when the window is disabled. Never throws.
     */
    public static void show(Context context) {
        try {
            if (!(context instanceof Activity)) {
                return;
            }
            final Activity activity = (Activity) context;
            SDKConfig config = PreferenceStore.getSdkConfig(activity);
            if (config == null || !config.isWindowEnable()) {
                return;
            }
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content == null || content.findViewWithTag(BUTTON_TAG) != null) {
                return;
            }
            Button button = new Button(activity);
            button.setTag(BUTTON_TAG);
            button.setText("Help");
            button.setAllCaps(false);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCustomerService(activity);
                }
            });
            content.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void reportRoleInfo(Map<String, String> params) {
        roleInfo = params == null ? null : new HashMap<>(params);
    }

    private static void openCustomerService(Activity activity) {
        try {
            SDKParams params = new SDKParams();
            Map<String, String> role = roleInfo;
            if (role != null) {
                params.put("role_id", role.get("roleId"));
                params.put("role_name", role.get("roleName"));
                params.put("zone_id", role.get("serverId"));
                params.put("zone_name", role.get("serverName"));
            }
            DraviZaSdk.defaultSdk().openCustomerService(activity, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
