/*
 * Shows a consent screen with four checkboxes, two required and two optional, and records the
 * choices. Tapping a row flips its checkbox. The two required rows also recolor the agree button
 * by whether both are ticked, and the two optional rows show a dated toast. The agree button saves
 * only when both required boxes are ticked, while the agree-all button ticks all four and saves
 * 500 ms later. Saving sends analytics events, subscribes to messaging topics, writes the choices
 * to PreferenceStore and returns control to the host activity through onProtocolAccepted.
 */
package com.draviza.sdk.common;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.R;
import com.draviza.sdk.log.DebugLog;
import com.draviza.sdk.support.PreferenceStore;
import com.draviza.sdk.support.ResourceUtil;
import com.draviza.sdk.support.UiUtils;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 韩国协议Fragment
 *
 */
public class ProtocolKrFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = ProtocolKrFragment.class.getName();

    /**
     * Host activity, set in onAttach. Every dialog, toast, analytics call and preference write in
     * this class goes through it.
     */
    MAPIAccountKRActivity activity;
    /**
     * Container found in onCreateView. Its message queue runs both the sizing step and the delayed
     * agree-all save.
     */
    private View rootLayout;
    /**
     * The first required box. Together with privacyCheck it decides isRequiredAgreed.
     */
    private CheckBox termsCheck;
    private CheckBox privacyCheck;
    /**
     * The optional boxes. In saveAgreements their states choose which analytics events are sent
     * and which messaging topics are subscribed, and both states are stored in PreferenceStore.
     */
    private CheckBox adCheck;
    private CheckBox nightPushCheck;
    /**
     * Rows that act as the click targets. Each tap on a row flips the matching checkbox in
     * onClick.
     */
    private LinearLayout termsRow;
    private LinearLayout privacyRow;
    private LinearLayout adRow;
    private LinearLayout nightPushRow;

    /**
     * Its background shows whether both required boxes are ticked. Only the taps on the first two
     * rows change it.
     */
    private Button agreeButton;
    /**
     * Four-digit year, month and day joined by dots in the default locale, filled into the toast
     * strings. It is computed once when the fragment is constructed, so it keeps that day while
     * the screen stays open.
     */
    String today = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(new Date());


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        this.activity = (MAPIAccountKRActivity) context;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each page button opens a ProtocolDialog titled by a fixed string. Its URL comes from a
        // string resource that ResourceUtil finds by name.
        if (id == R.id.item_button1) {
            String pageUrl = getString(ResourceUtil.getStringId(activity, "bbg_kr_protocol_url"));
            ProtocolDialog dialog = new ProtocolDialog();
            dialog.showDialog(activity, getString(R.string.mapi_protocol_compact1), pageUrl);

        } else if (id == R.id.item_button2) {
            String pageUrl = getString(ResourceUtil.getStringId(activity, "bbg_kr_privacy_url"));
            ProtocolDialog dialog = new ProtocolDialog();
            dialog.showDialog(activity, getString(R.string.mapi_protocol_compact2), pageUrl);
        } else if (id == R.id.protocol_all_agree) {
            // Taps refused by UiUtils.isClickAllowed do nothing at all, so no boxes are ticked and
            // no save is scheduled.
            if (UiUtils.isClickAllowed()) {
                this.termsCheck.setChecked(true);
                this.privacyCheck.setChecked(true);
                this.adCheck.setChecked(true);
                this.nightPushCheck.setChecked(true);
                // The save waits 500 ms after all four boxes are ticked, whatever their earlier
                // states were.
                rootLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped once the fragment is gone: the agree button saved, or the
                        // screen closed.
                        if (isAdded()) {
                            saveAgreements();
                        }
                    }
                }, 500);
            }
        } else if (id == R.id.protocol_agree) {
            // Both required boxes must be ticked. The optional ones may be in any state. Otherwise
            // a toast explains the refusal and nothing is saved.
            if (isRequiredAgreed()) {
                saveAgreements();
            } else {
                ProtocolToast.INSTANCE.showToast(activity, R.string.mapi_protocol_agree_tip);
            }
        } else if (id == R.id.item_layout_check1) {
            // Flips the box, then recolors the agree button: confirm background when both required
            // boxes are ticked, cancel background otherwise. Example: privacy ticked and terms
            // unticked, a tap here ticks terms and gives the confirm background.
            this.termsCheck.setChecked(!this.termsCheck.isChecked());
            if (isRequiredAgreed()) {
                this.agreeButton.setBackgroundResource(R.drawable.bbg_dialog_kr_btn_confirm_bg);
            } else {
                this.agreeButton.setBackgroundResource(R.drawable.bbg_dialog_kr_btn_cancel_bg);
            }
        } else if (id == R.id.item_layout_check2) {
            this.privacyCheck.setChecked(!this.privacyCheck.isChecked());
            if (isRequiredAgreed()) {
                this.agreeButton.setBackgroundResource(R.drawable.bbg_dialog_kr_btn_confirm_bg);
            } else {
                this.agreeButton.setBackgroundResource(R.drawable.bbg_dialog_kr_btn_cancel_bg);
            }
        } else if (id == R.id.item_layout_check3) {
            // Optional rows leave the agree button alone. Each flip shows a toast dated with
            // today, one string for ticking and another for unticking.
            this.adCheck.setChecked(!this.adCheck.isChecked());
            if (this.adCheck.isChecked()) {
                ProtocolToast.INSTANCE.showToast(activity, getString(R.string.mapi_protocol_dialog_tip1, today));
            } else {
                ProtocolToast.INSTANCE.showToast(activity, getString(R.string.mapi_protocol_dialog_tip3, today));
            }
        } else if (id == R.id.item_layout_check4) {
            this.nightPushCheck.setChecked(!this.nightPushCheck.isChecked());
            if (this.nightPushCheck.isChecked()) {
                ProtocolToast.INSTANCE.showToast(activity, getString(R.string.mapi_protocol_dialog_tip2, today));
            } else {
                ProtocolToast.INSTANCE.showToast(activity, getString(R.string.mapi_protocol_dialog_tip4, today));
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so no container applies the layout params of the XML root.
        // Sizing is done in the post below.
        View rootView = inflater.inflate(R.layout.bbg_fragment_kr_protocol, null, false);
        this.termsCheck = rootView.findViewById(R.id.item_check1);
        this.privacyCheck = rootView.findViewById(R.id.item_check2);
        this.adCheck = rootView.findViewById(R.id.item_check3);
        this.nightPushCheck = rootView.findViewById(R.id.item_check4);
        this.termsRow = rootView.findViewById(R.id.item_layout_check1);
        this.privacyRow = rootView.findViewById(R.id.item_layout_check2);
        this.adRow = rootView.findViewById(R.id.item_layout_check3);
        this.nightPushRow = rootView.findViewById(R.id.item_layout_check4);
        this.termsRow.setOnClickListener(this);
        this.privacyRow.setOnClickListener(this);
        this.adRow.setOnClickListener(this);
        this.nightPushRow.setOnClickListener(this);
        Button pageButton1 = rootView.findViewById(R.id.item_button1);
        Button pageButton2 = rootView.findViewById(R.id.item_button2);
        Button allAgree = rootView.findViewById(R.id.protocol_all_agree);
        agreeButton = rootView.findViewById(R.id.protocol_agree);

        pageButton1.setOnClickListener(this);
        pageButton2.setOnClickListener(this);
        allAgree.setOnClickListener(this);
        agreeButton.setOnClickListener(this);

        rootLayout = rootView.findViewById(R.id.layout_kr_protocol);
        // Posted so it runs after the first layout pass, when getHeight and getWidth return
        // measured sizes instead of zero.
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                DebugLog.debug("height:" + rootLayout.getHeight()
                           + ",width:" + rootLayout.getWidth());
                // The three regions resized here belong to the activity's window, outside this
                // fragment's view, so they are found through the decor view.
                View parent = activity.getWindow().getDecorView();
                DebugLog.debug("height:" + parent.getHeight()
                           + ",width:" + parent.getWidth());

                // Height grows by a fifth of the spare vertical space. Each side column gets a
                // third of the spare horizontal space and the center keeps the rest. Example:
                // decor 1080x2000, root 900x1000 gives height 1000 + 1000/5 = 1200, side width
                // (1080 - 900)/3 = 60, center width 1080 - 120 = 960.
                int height = rootLayout.getHeight() + (parent.getHeight() - rootLayout.getHeight()) / 5;
                int width = (parent.getWidth() - rootLayout.getWidth()) / 3;

                View centerLayout = parent.findViewById(R.id.kr_layout_center);
                ViewGroup.LayoutParams params = centerLayout.getLayoutParams();
                params.height = height;
                params.width = parent.getWidth() - width * 2;
                centerLayout.setLayoutParams(params);

                View rightLayout = parent.findViewById(R.id.kr_layout_right);
                params = rightLayout.getLayoutParams();
                params.height = height;
                params.width = width;
                rightLayout.setLayoutParams(params);

                View leftLayout = parent.findViewById(R.id.kr_layout_left);
                params = leftLayout.getLayoutParams();
                params.height = height;
                params.width = width;
                leftLayout.setLayoutParams(params);
            }
        });
        return rootView;
    }

    /**
     * True only when the first two boxes are both ticked. The optional boxes never affect it.
     */
    private boolean isRequiredAgreed() {
        return termsCheck.isChecked() && privacyCheck.isChecked();
    }

    /**
     * Reached from the agree button and from the delayed agree-all run. Each optional choice is
     * handled alike: when ticked, one event name goes to AppsFlyer, the Facebook logger and
     * Firebase Analytics, then a toast and a topic subscription follow. Every call subscribes to
     * exactly one topic per choice.
     */
    private void saveAgreements() {
        // 保存
        if (adCheck.isChecked()) {
            AppsFlyerLib.getInstance().trackEvent(activity, "agree_ad_protocal", null);
            AppEventsLogger.newLogger(activity).logEvent("agree_ad_protocal", null);
            // Firebase Analytics is skipped when Google Play services do not report SUCCESS. The
            // AppsFlyer and Facebook events are still sent.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                mFirebaseAnalytics.logEvent("agree_ad_protocal", null);
            }
            ProtocolToast.INSTANCE.showToast(activity, getString(R.string.mapi_protocol_dialog_tip1, today));
            // Ticked subscribes to allowAdvertise, unticked to refuseAdvertise. Neither branch
            // unsubscribes from the other topic.
            FirebaseMessaging.getInstance().subscribeToTopic("allowAdvertise");
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("refuseAdvertise");
        }
        PreferenceStore.setCollectAdvertise(activity, adCheck.isChecked());

        if (nightPushCheck.isChecked()) {
            AppsFlyerLib.getInstance().trackEvent(activity, "agree_night_push_protocal", null);
            AppEventsLogger.newLogger(activity).logEvent("agree_night_push_protocal", null);
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                mFirebaseAnalytics.logEvent("agree_night_push_protocal", null);
            }
            ProtocolToast.INSTANCE.showToast(activity, getString(R.string.mapi_protocol_dialog_tip2, today));
            // Ticked subscribes to normalPush, unticked to nightPush.
            FirebaseMessaging.getInstance().subscribeToTopic("normalPush");
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("nightPush");
        }
        PreferenceStore.setPushAtNight(activity, nightPushCheck.isChecked());

        // The agreement flag is written after both optional choices are stored, then the activity
        // is told.
        PreferenceStore.setAgreementAgreed(activity, true);
        activity.onProtocolAccepted();
    }


    /**
     * Single enum instance that builds toasts from a custom layout. Every showToast makes a new
     * Toast, so cancelToast only reaches the one shown last.
     */
    public enum ProtocolToast {
        INSTANCE;

        private Toast toast;
        private TextView toastText;

        public void showToast(Context context, String msg) {
            // A fresh Toast is built on each call. Earlier ones are not cancelled and may still be
            // queued or on screen.
            toast = new Toast(context);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            View layout = LayoutInflater.from(context).inflate(R.layout.bbg_toast_kr_protocol, null);
            toastText = layout.findViewById(R.id.protocol_toast);

            toast.setView(layout);
            toastText.setText(msg);
            toast.show();
        }

        /**
         * Resolves the resource through the given context and delegates to the String overload.
         */
        public void showToast(Context context, @StringRes int msg) {
            showToast(context, context.getString(msg));
        }

        /**
         * Does nothing when no toast has been shown yet or after a previous cancel.
         */
        public void cancelToast() {
            if (toast != null) {
                toast.cancel();
                toast = null;
                toastText = null;
            }
        }
    }
}
