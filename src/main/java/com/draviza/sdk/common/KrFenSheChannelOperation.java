/*
 * Opens MAPIAccountKRActivity on create and signs a Naver user out of the Naver login library on
 * logout. On pause, it fetches popup ad content for the popup_window id held in the params. When
 * the server answers with code 0 and a non-empty activityContent object, that JSON is stored in
 * the params as popup_window_data and PopupAdActivity is started with them. PopupAdActivity needs
 * both entries to be non-empty.
 */
package com.draviza.sdk.common;

import android.app.Activity;
import android.content.Intent;

import com.draviza.sdk.SdkManager;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.core.ApiUrls;
import com.draviza.sdk.core.BaseSdk;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.lib.network.callback.MainThreadCallback;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.support.PreferenceStore;
import com.nhn.android.naverlogin.OAuthLogin;

import org.json.JSONObject;

public class KrFenSheChannelOperation extends BaseSdk {

    @Override
    public void initSdk(Activity activity, SDKParams params) {
        EventPublisher.instance().publish(SDKEventKey.ON_INIT_SUCCESS);
        super.initSdk(activity, params);
    }

    @Override
    public void onCreate(Activity activity, SDKParams params) {
        super.onCreate(activity, params);
        Intent intent = new Intent(activity, MAPIAccountKRActivity.class)
                .putExtra("sdk_params", params);
        activity.startActivity(intent);
    }

    @Override
    public void logout(Activity activity, SDKParams params) {
        // Read before super.logout, so the Naver check uses the user type from before sign-out.
        String userType = SdkManager.getInstance().getUserType(activity);
        super.logout(activity, params);
        if (userType.equals(OpenType.NAVER)) {
            OAuthLogin.getInstance().logoutAndDeleteToken(activity);
        }
    }

    @Override
    public void onPause(Activity activity, SDKParams params) {
        super.onPause(activity, params);
        if(params == null) {
            return;
        }
        String popupWindow = params.get("popup_window", "");
        // The per-id flag checked here is the one PopupAdActivity writes with setPopupAdToday when
        // its checkbox is ticked.
        if (!PreferenceStore.shouldShowPopupAdToday(activity, popupWindow)) {
            return;
        }
        HttpManager.getInstance().getJson(ApiUrls.getInstance().getPopUpWindowsUrl(popupWindow), null, new MainThreadCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // A missing code defaults to 1, so only an explicit 0 counts as success; a missing
                // data object throws from getJSONObject and lands in the catch.
                if (jsonObject.optInt("code", 1) == 0) {
                    try {
                        JSONObject dataJSONObject = jsonObject.getJSONObject("data");
                        if(dataJSONObject == null) return ;

                        JSONObject popupWindowDataJSONObject = dataJSONObject.optJSONObject("activityContent");
                        if(popupWindowDataJSONObject != null && !popupWindowDataJSONObject.toString().equals("{}")){
                            // This changes the caller's params object, which is then passed on as
                            // the popup's input.
                            params.put("popup_window_data", popupWindowDataJSONObject.toString());
                            Intent intent = new Intent(activity, PopupAdActivity.class)
                                    .putExtra("sdk_params", params);
                            activity.startActivity(intent);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(int code, String message) {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
