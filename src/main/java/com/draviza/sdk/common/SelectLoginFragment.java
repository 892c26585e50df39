/*
 * Shows the login choice screen and logs in automatically when a saved user exists. onCreateView
 * reads the saved user from PreferenceStore. Depending on the game region from SdkManager, it then
 * shows that account with a three-second countdown, logs in at once, or shows the list of login
 * modes. A Timer fires every second on its own thread and posts each tick to the view, where the
 * counter drops until it reaches zero and autoLogin runs. A failed login clears the saved user and
 * role data and brings the mode list back. Button taps hand off to the host activity or replace
 * the main content with another fragment.
 */
package com.draviza.sdk.common;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.draviza.sdk.R;
import com.draviza.sdk.SdkManager;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.common.callback.LoginCallback;
import com.draviza.sdk.core.GameSdkManager;
import com.draviza.sdk.support.LoadingManager;
import com.draviza.sdk.support.PreferenceStore;
import com.draviza.sdk.support.UiUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SelectLoginFragment extends BaseFragment implements View.OnClickListener {
    public final static String TAG = SelectLoginFragment.class.getName();

    /**
     * Host activity, set in onAttach. All login calls, fragment transactions and preference access
     * go through it.
     */
    MAPIAccountActivity activity;
    /**
     * Timer and task of the running countdown, both null when none runs. Only startCountdown and
     * cancelCountdown write them.
     */
    Timer countdownTimer;
    CountdownTask countdownTask;
    private View rootView;
    private LinearLayout selectModeLayout;
    private TextView dravizaLoginButton;
    private TextView facebookLoginButton;
    private TextView googleLoginButton;
    private TextView guestLoginButton;
    private LinearLayout accountSelectLayout;
    private TextView accountTypeText;
    private Button clearButton;
    private TextView autoLoginText;
    private Button bindAccountButton;
    /**
     * Seconds left. startCountdown and cancelCountdown both reset it to 3, and each tick lowers it
     * by one.
     */
    private int countdown = 3;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dravizaLoginButton.setOnClickListener(this);
        facebookLoginButton.setOnClickListener(this);
        googleLoginButton.setOnClickListener(this);
        guestLoginButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        bindAccountButton.setOnClickListener(this);

        // The font asset is loaded on every call. createFromAsset throws if the app has no such
        // asset.
        Typeface typeFace = Typeface.createFromAsset(getResources().getAssets(), "fonts/Roboto-Medium.ttf");
        googleLoginButton.setTypeface(typeFace);
        facebookLoginButton.setTypeface(typeFace);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MAPIAccountActivity)context;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login_mode_draviza_btn) {
            // Instantiated by class name and added to the back stack, so Back returns to this
            // screen.
            Fragment usernameFragment = Fragment.instantiate(activity,
                                                             "com.draviza.sdk.draviza.LoginFragment");
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, usernameFragment).
                            addToBackStack("com.draviza.sdk.draviza.LoginFragment").
                            commit();
        } else if (id == com.draviza.sdk.R.id.login_mode_facebook_btn) {
            // The Facebook and Google taps are throttled. The draviza, guest and clear taps are
            // not.
            if (UiUtils.isClickAllowed()) {
                //facebook login
                loginWithFacebook();
            }
        } else if (id == com.draviza.sdk.R.id.login_mode_google_btn) {
            if (UiUtils.isClickAllowed()) {
                //google login
                loginWithGoogle();
            }
        } else if (id == com.draviza.sdk.R.id.clear_btn) {
            clearSavedAccount();
        } else if (id == com.draviza.sdk.R.id.bind_account_btn) {
            openNewAccountBinding();
        } else if (id == com.draviza.sdk.R.id.login_button) {
            autoLogin();
        } else if (id == com.draviza.sdk.R.id.guest_login_btn) {
            activity.loginAsGuest();
        } else if (id == com.draviza.sdk.R.id.close_button) {
            activity.finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so fields such as the countdown
        // survive while the view is rebuilt. onAttach then stores the new activity.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bbg_fragment_select_login_layout, null, false);
        selectModeLayout = rootView.findViewById(com.draviza.sdk.R.id.select_mode_layout);
        dravizaLoginButton = rootView.findViewById(com.draviza.sdk.R.id.login_mode_draviza_btn);
        facebookLoginButton = rootView.findViewById(com.draviza.sdk.R.id.login_mode_facebook_btn);
        googleLoginButton = rootView.findViewById(com.draviza.sdk.R.id.login_mode_google_btn);
        guestLoginButton = rootView.findViewById(com.draviza.sdk.R.id.guest_login_btn);
        accountSelectLayout = rootView.findViewById(com.draviza.sdk.R.id.login_account_select_layout);
        accountTypeText = rootView.findViewById(com.draviza.sdk.R.id.account_type_text_view);
        clearButton = rootView.findViewById(com.draviza.sdk.R.id.clear_btn);
        autoLoginText = rootView.findViewById(com.draviza.sdk.R.id.auto_login_text);
        bindAccountButton = rootView.findViewById(com.draviza.sdk.R.id.bind_account_btn);

        //读取缓存的自动登录用户
        MAPIUser user = PreferenceStore.getCurrentLoginUser(activity);
        // Regions 000082 and 000083 show the saved account and count down, and region 886852 logs
        // in at once without a countdown. Any other region leaves both layouts as the XML defines
        // them.
        if("000082".equals(SdkManager.getInstance().getGameRegion())
           || "000083".equals(SdkManager.getInstance().getGameRegion())) {
            if(user != null) {
                String openType = user.getOpenType();
                // A device account is shown under a localized label and offers the bind button.
                // Other open types are shown as their raw value.
                if (OpenType.DEVICE.equals(user.getOpenType())) {
                    openType = getString(com.draviza.sdk.R.string.bbg_text_login_device);
                    bindAccountButton.setVisibility(View.VISIBLE);

                }
                // An empty type leaves the panels as they are, though the countdown below still
                // starts. Example: type facebook with nickname player1 is shown as facebook, a
                // line break, then ( player1 ).
                if (!"".equals(openType)) {
                    String typeName = openType;
                    if (!"".equals(user.getNickName())) {
                        typeName = String.format("%s\n( %s )",  openType, user.getNickName());
                    }
                    accountTypeText.setText(typeName);
                    accountSelectLayout.setVisibility(View.VISIBLE);
                    selectModeLayout.setVisibility(View.GONE);
                }
                // Runs for any saved user, whichever branch above was taken.
                startCountdown();
            } else {
                accountSelectLayout.setVisibility(View.GONE);
                selectModeLayout.setVisibility(View.VISIBLE);
            }
        }

        if ("886852".equals(SdkManager.getInstance().getGameRegion())) {
            if (user != null) {
                selectModeLayout.setVisibility(View.GONE);
                // Logs in without a countdown. The mode list stays hidden while the call runs, and
                // clearSavedAccount shows it again if the login fails.
                autoLogin();
            } else {
                selectModeLayout.setVisibility(View.VISIBLE);
                dravizaLoginButton.setVisibility(View.VISIBLE);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The ticks post to this view; onCreateView starts the countdown again.
        cancelCountdown();
    }

    private void openNewAccountBinding() {
        // Stops the countdown before leaving, so no tick reaches autoLogin while the binding
        // screen opens.
        cancelCountdown();
        Fragment deviceAccountFragment = new DeviceBindingFragment();
        Bundle bundle = new Bundle();
        // Passes action=newAccount as the new fragment's argument.
        bundle.putString("action", "newAccount");
        deviceAccountFragment.setArguments(bundle);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, deviceAccountFragment).
                        addToBackStack(DeviceBindingFragment.className).
                        commit();
    }

    private void loginWithFacebook() {
        // The false flag is passed through unchanged to the activity.
        activity.facebookLogin(false);
    }

    private void loginWithGoogle() {
        activity.googleLogin(false);
    }

    private void autoLogin() {
        // Re-reads the saved user instead of using the one from onCreateView, so a user cleared in
        // between is not logged in. With no saved user nothing happens, not even the loading
        // indicator.
        MAPIUser user = PreferenceStore.getCurrentLoginUser(activity);
        if (user != null) {
            LoadingManager.getInstance().show(activity);
            GameSdkManager.getInstance().login(activity, user, new LoginCallback() {
                @Override
                public void onSuccess(MAPIUser user) {
                    activity.onLoginSuccess(user);
                }

                @Override
                public void onFailure(int resultCode, String message) {
                    // Clearing after a failure means the next build of this screen shows the mode
                    // list instead of counting down again.
                    activity.onLoginFailed(message);
                    clearSavedAccount();
                }
            });
        }
    }

    private void startCountdown() {
        // A retained instance may still run the timer of its previous view.
        cancelCountdown();
        // Starts at 3, and the first tick runs at once (delay 0, period 1000 ms). Ticks at 0, 1
        // and 2 s show 2, 1 and 0. The tick at 3 s finds zero, stops the timer and logs in.
        countdown = 3;
        countdownTimer = new Timer();
        countdownTask = new CountdownTask();
        countdownTimer.schedule(countdownTask, 0, 1000);
    }

    private void cancelCountdown() {
        if (countdownTimer != null) {
            // cancel stops future runs, and purge drops cancelled tasks from the timer's queue.
            countdownTimer.cancel();
            countdownTimer.purge();
            countdownTimer = null;
        }
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        countdown = 3;
    }

    private void clearSavedAccount() {
        // Removes the saved user and its role data, then switches to the mode list. A countdown
        // that is still running is not stopped, and its final autoLogin finds no user and does
        // nothing.
        PreferenceStore.setCurrentLoginUser(activity, null);
        PreferenceStore.clearRoleInfo(activity);
        accountSelectLayout.setVisibility(View.GONE);
        selectModeLayout.setVisibility(View.VISIBLE);
        if ("886852".equals(SdkManager.getInstance().getGameRegion())) {
            dravizaLoginButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the Timer's background thread. The work is posted to rootView, so views are touched
     * only on the main thread.
     */
    private class CountdownTask extends TimerTask {

        @Override
        public void run() {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    // Ticks posted after the fragment is detached are dropped here.
                    if (isAdded()) {
                        if (countdown == 0) {
                            cancelCountdown();
                            autoLogin();
                        } else {
                            countdown--;
                            // The string resource is formatted with the count just lowered.
                            autoLoginText.setText(String.format(getResources().getString(com.draviza.sdk.R.string.bbg_text_auto_login),
                                                                countdown));
                        }
                    }
                }
            });

        }
    }
}
