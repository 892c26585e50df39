package com.draviza.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.exception.ActivityNullPointerException;
import com.draviza.sdk.log.DebugLog;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.support.UiUtils;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Facade over SdkManager. Most calls delegate straight through, while pay and addLogEvent do their
 * own work here.
 */
public class DraviZaSdk {

    private DraviZaSdk() {
    }

    /**
     * The holder class is initialized on the first defaultSdk() call, so JVM class initialization
     * creates the single instance lazily and thread-safely.
     */
    private static class SdkHolder {
        static final DraviZaSdk instance = new DraviZaSdk();
    }

    public static DraviZaSdk defaultSdk() {
        return SdkHolder.instance;
    }

    /**
     * Initializes the SDK.
     *
     * @param activity    an Activity
     * @param initOptions Other extended parameters for initialization.
     * @throws ActivityNullPointerException declared for callers of the SDK.
     */
    public void initSdk(Activity activity, SDKParams initOptions)
            throws ActivityNullPointerException {
        // No null check runs here, and SdkManager.initialize dereferences the activity at once.
        SdkManager.getInstance().initialize(activity, initOptions);
    }

    /**
     * Logs out the current user.
     *
     * @param activity an Activity
     * @param params   Other extended parameters for logout.
     * @throws ActivityNullPointerException when the activity is null.
     */
    public void logout(Activity activity, SDKParams params)
            throws ActivityNullPointerException {
        SdkManager.getInstance().logout(activity, params);
    }

    /**
     * Opens the user account center.
     *
     * @param activity an Activity
     * @param params   Other extended parameters.
     * @throws ActivityNullPointerException when the activity is null.
     */
    public void openAccountCenter(Activity activity, SDKParams params)
            throws ActivityNullPointerException {
        SdkManager.getInstance().openAccountCenter(activity, params);
    }

    /**
     * Opens the customer service page.
     *
     * @param activity an Activity
     * @param params   Other extended parameters.
     * @throws ActivityNullPointerException when the activity is null.
     */
    public void openCustomerService(Activity activity, SDKParams params)
            throws ActivityNullPointerException {
        SdkManager.getInstance().openCustomerService(activity, params);
    }

    /**
     * Shows the SDK window.
     *
     * @param activity an Activity
     * @param params   Other extended parameters.
     * @throws ActivityNullPointerException when the activity is null.
     */
    public void popupWindows(Activity activity, SDKParams params)
            throws ActivityNullPointerException {
        SdkManager.getInstance().popupWindows(activity, params);
    }

    /**
     * Opens the social page.
     *
     * @param activity an Activity
     * @param params   Other extended parameters.
     * @throws ActivityNullPointerException when the activity is null.
     */
    public void startSocialActivity(Activity activity, SDKParams params)
            throws ActivityNullPointerException {
        SdkManager.getInstance().startSocialActivity(activity, params);
    }

    /**
     * Submits the role info.
     * @param activity an Activity
     * @param params Other extended parameters.
     * @throws ActivityNullPointerException when the activity is null.
     */
    public void submitRoleData(Activity activity, SDKParams params)
            throws ActivityNullPointerException {
        SdkManager.getInstance().submitRoleData(activity, params);
    }

    /**
     * Starts the login.
     *
     * @param activity an Activity
     * @param params   Other extended parameters.
     * @throws ActivityNullPointerException Activity是空导致的异常
     */
    public void login(Activity activity, SDKParams params)
            throws ActivityNullPointerException {
        // Rapid repeated taps are dropped silently, and no event reports the skipped login.
        if (UiUtils.isClickAllowed()) {
            SdkManager.getInstance().login(activity, params);
        }
    }

    /**
     * Starts the payment with the pay way given in the params.
     *
     * @param activity an Activity
     * @param params   Other extended parameters.
     * @throws ActivityNullPointerException when the activity is null.
     */
    public void pay(Activity activity, SDKParams params)
            throws ActivityNullPointerException {
        // Validation runs before the click throttle, so bad params throw even when the tap itself
        // would be ignored.
        SdkManager.getInstance().checkActivity(activity);
        if (null == params) {
            throw new IllegalArgumentException("sdkParams can't be null");
        }

        String payWay = params.get("pay_way", null);
        if (payWay == null) {
            throw new IllegalArgumentException("PAY_WAY can't be null");
        }

        Intent intent = new Intent();
        // Target screens are named by string, so a renamed or unbundled class only fails when
        // startActivity runs.
        switch (payWay) {
            case "onestore":
                intent.setClassName(activity, "com.draviza.sdk.pay.onestore.OneStorePayActivity");
                break;
            case "onestore_v5":
                // Under the krFenShe channel type, OneStore v5 and Samsung open their FenShe
                // screens instead.
                if (SdkConfig.KR_FEN_SHE_TAG.equals(
                        SdkManager.getInstance().getChannelType(activity))) {
                    intent.setClassName(activity, "com.draviza.sdk.pay.onestore.FenSheOneStorePayActivity");
                } else {
                    intent.setClassName(activity, "com.draviza.sdk.pay.onestore.IapOneStorePayActivity");
                }
                break;
            case "samsung":
                if (SdkConfig.KR_FEN_SHE_TAG.equals(
                        SdkManager.getInstance().getChannelType(activity))) {
                    intent.setClassName(activity, "com.draviza.sdk.pay.samsung.FenSheSamsungPayActivity");
                } else {
                    intent.setClassName(activity, "com.draviza.sdk.pay.samsung.SamsungPayActivity");
                }
                break;
            case "google":
                intent.setClassName(activity, "com.draviza.sdk.pay.google.GooglePayActivity");
                break;
            case "web":
                intent.setClassName(activity, "com.draviza.sdk.pay.web.WebPayActivity");
                break;
            // Matching is exact and case-sensitive, and any other value throws.
            default:
                throw new IllegalArgumentException("PAY_WAY must be choose");
        }

        // Only the launch is throttled; the intent is built and validated on every call.
        if (UiUtils.isClickAllowed()) {
            intent.putExtra("sdk_params", params);
            activity.startActivity(intent);
        }
    }

    /**
     * @param eventId Event id
     * @param objects Event object array
     */
    public void sendSdkEvent(int eventId, Object... objects) {
        SdkManager.getInstance().publishEvent(eventId, objects);
    }

    /**
     * The corresponding is {@link #unregisterSDKEventReceiver(SDKEventReceiver)}.
     *
     * @param receiver Event receiver.
     */
    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        SdkManager.getInstance().registerReceiver(receiver);
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        SdkManager.getInstance().unregisterReceiver(receiver);
    }

    /**
     * Get app unique id.
     *
     * @return Unique id.
     */
    public String getUniqueId() {
        // Returns the id loaded during initSdk, or "" until that callback has run.
        return SdkManager.getInstance().getChannelId();
    }


    /**
     * Maps five SDK event names to their Facebook and Firebase names, and any other name goes
     * unchanged to both. The event must not be null because the switch dereferences it. The bundle
     * must not be null because the debug log calls toString on it after both sends.
     */
    public void addLogEvent(Activity activity, String event, Bundle bundle) {
        String eventAppEvents;
        String eventFirebase;
        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
        switch (event) {
            case "event_complete_registration":
                eventAppEvents = "fb_mobile_complete_registration";
                eventFirebase = FirebaseAnalytics.Event.SIGN_UP;
                break;
            case "event_tutorial_completion":
                eventAppEvents = "fb_mobile_tutorial_completion";
                eventFirebase = FirebaseAnalytics.Event.TUTORIAL_COMPLETE;
                break;
            case "event_level_achieved":
                eventAppEvents = "fb_mobile_level_achieved";
                eventFirebase = FirebaseAnalytics.Event.LEVEL_UP;
                break;
            case "event_achievement_unlocked":
                eventAppEvents = "fb_mobile_achievement_unlocked";
                eventFirebase = FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT;
                break;
            case "event_rated":
                eventAppEvents = "fb_mobile_rate";
                eventFirebase = FirebaseAnalytics.Event.POST_SCORE;
                break;
            default:
                eventAppEvents = event;
                eventFirebase = event;
                break;
        }

        // Facebook logging always runs, but Firebase runs only when Play services report SUCCESS,
        // so devices without them send to Facebook alone.
        logger.logEvent(eventAppEvents, bundle);

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result == ConnectionResult.SUCCESS) {
            FirebaseAnalytics.getInstance(activity).logEvent(eventFirebase, bundle);
        }
        DebugLog.log(",eventAppEvents;" + eventAppEvents + ",eventFirebase:" + eventFirebase
                + ",bundle:" + bundle.toString());
    }

    /**
     * Get the type of the current logged-in user.
     * @param activity An activity.
     * @return The type of user, or "Null" when no user is logged in.
     */
    public String getCurrentUserType(Activity activity) {
        // "Null" is a literal string returned when no user is stored, not a null reference.
        return SdkManager.getInstance().getUserType(activity);
    }
}
