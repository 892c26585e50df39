/*
 * Displays a popup ad described by JSON that the opener puts in sdk_params as popup_window_data,
 * together with the popup_window id. onCreate closes the activity if either value is empty.
 * Otherwise renderPopup fills in the title, the optional action button and a pager of pages, and
 * logPopupEvent reports the view. The action button opens its link in InAppWebActivity or an
 * outside viewer and then closes; back presses and outside touches do not close the popup.
 * onDestroy saves the per-id flag when the checkbox is ticked.
 */
package com.draviza.sdk.common;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.R;
import com.draviza.sdk.api.model.PagerData;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.support.PreferenceStore;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupAdActivity extends BaseActivity implements View.OnClickListener {

    PopupViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    CheckBox dontShowAgainCheckBox;
    TextView titleText;
    Button goButton;
    Button closeButton;

    String popupWindowId;
    /**
     * Filled from btnAction and btnLink; onClick acts only on inner or outer with a non-empty
     * link.
     */
    String buttonAction = "";
    String buttonLink = "";

    /**
     * Reads title, btnName, btnAction, btnLink and a contents array of PagerData entries from
     * popupJsObj; an empty btnName hides the go button.
     */
    private void renderPopup(JSONObject popupJsObj) {
        setContentView(R.layout.bbg_activity_popup_ad_layout);
        titleText = findViewById(R.id.popup_title);
        goButton = findViewById(R.id.popup_go_button);
        goButton.setOnClickListener(this);
        closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);
        viewPager = findViewById(R.id.popup_viewpager);
        dontShowAgainCheckBox = findViewById(R.id.popup_ad_checkbox);

        buttonAction = popupJsObj.optString("btnAction");
        buttonLink = popupJsObj.optString("btnLink");
        String btnText = popupJsObj.optString("btnName");
        String title = popupJsObj.optString("title");

        titleText.setText(title);
        if (btnText.isEmpty() == true) {
            goButton.setVisibility(View.GONE);
        } else {
            goButton.setText(btnText);
        }

        JSONArray contentJsArray = popupJsObj.optJSONArray("contents");

        Gson gson = new Gson();
        List<PagerData> pagerDataList = gson.fromJson(contentJsArray.toString(), new TypeToken<List<PagerData>>() {
        }.getType());

        // With no pages the pager gets no adapter, so only the title and buttons are shown.
        if (pagerDataList == null || pagerDataList.size() == 0) {
            return;
        }

        for (PagerData data : pagerDataList) {
            Log.i("BBGSDK", data.toString());
        }

        // Orders pages by ascending seq before the wraparound copies are added.
        Collections.sort(pagerDataList, new Comparator<PagerData>() {
            @Override
            public int compare(PagerData lhs, PagerData rhs) {
                return lhs.seq - rhs.seq;
            }
        });

        // 将最后一页复制到首位，第一页复制到末尾
        PagerData front = pagerDataList.get(pagerDataList.size() - 1);
        // For pages with seq 1, 2, 3 the list becomes 3, 1, 2, 3, 1, and a single page A becomes
        // A, A, A; front is captured before either insertion.
        pagerDataList.add(pagerDataList.get(0));
        pagerDataList.add(0, front);

        pagerAdapter = new ViewPagerAdapter(this, pagerDataList);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setAutoPlay(false);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // A non-default font scale is reset by applying a default configuration, whose fontScale
        // is 1, so text ignores the system font size.
        if (res.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults(); //设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.close_button) {
            finish();
        } else if (id == R.id.popup_go_button) {
            // An inner link opens in InAppWebActivity through the web_url param, which that
            // activity reads when it has no data URI.
            if (buttonLink.isEmpty() == false && buttonAction.equals("inner")) {
                SDKParams params = new SDKParams();
                params.put("web_url", buttonLink);
                Intent intent = new Intent(this, InAppWebActivity.class);
                intent.putExtra("sdk_params", params);
                startActivity(intent);
            }
            if (buttonLink.isEmpty() == false && buttonAction.equals("outer")) {
                Uri uri = Uri.parse(buttonLink);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            }
            // The popup closes after the button is tapped whatever the action, including an
            // unknown action or an empty link.
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != 1) {
            // Reapplies the default configuration before the framework handles the change.
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the window do not close it.
        setFinishOnTouchOutside(false);

        Intent i = getIntent();
        SDKParams sdkParams = (SDKParams) i.getSerializableExtra("sdk_params");

        if (null == sdkParams) {
            finish();
            return;
        }
        popupWindowId = sdkParams.get("popup_window", "");
        String popupWindowData = sdkParams.get("popup_window_data", "");
        if (popupWindowId.isEmpty() == true || popupWindowData.isEmpty() == true) {
            finish();
            return;
        }

        // JSON parse errors and anything thrown while rendering or logging close the activity.
        try {
            JSONObject popupJsObj = new JSONObject(popupWindowData);
            renderPopup(popupJsObj);
            logPopupEvent();

        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The checkbox is null when onCreate finished early, so no flag is written then.
        if (null != dontShowAgainCheckBox && dontShowAgainCheckBox.isChecked() == true && popupWindowId != null) {
            PreferenceStore.setPopupAdToday(this, popupWindowId);
        }
    }

    @Override
    public void onBackPressed() {

    }

    /**
     * Sends one event named pop_up_windows_ plus the id, with empty values, to AppsFlyer and
     * Facebook, and to Firebase only when Google Play services report SUCCESS.
     */
    private void logPopupEvent() {
        String eventName = "pop_up_windows_" + popupWindowId;
        HashMap<String, Object> eventValue = new HashMap<String, Object>();
        AppsFlyerLib.getInstance().trackEvent(this, eventName, eventValue);

        Bundle eventValueFa = new Bundle();
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        logger.logEvent(eventName, eventValueFa);
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            FirebaseAnalytics.getInstance(this).logEvent(eventName, eventValueFa);
        }
    }
}
