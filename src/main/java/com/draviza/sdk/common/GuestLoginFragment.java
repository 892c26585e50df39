/*
 * Offers a guest sign-in inside MAPIAccountKRActivity. Confirm fetches the device id
 * asynchronously and logs in with it as a DEVICE account; on success it stores the user, publishes
 * the login token and closes the host activity. Cancel removes this fragment and shows the host's
 * login_account_select_layout again. The loading indicator shown at the start is dismissed on both
 * the success and the failure path.
 */
package com.draviza.sdk.common;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.common.callback.ConfigCallback;
import com.draviza.sdk.common.callback.AccountLoginCallback;
import com.draviza.sdk.core.GameSdkManager;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.support.DeviceUtil;
import com.draviza.sdk.support.LoadingManager;
import com.draviza.sdk.support.PreferenceStore;

import java.util.HashMap;
import java.util.Map;

public class GuestLoginFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = GuestLoginFragment.class.getName();
    MAPIAccountKRActivity activity;
    /**
     * Kept as a field so the success path can post its delayed work through this view's handler.
     */
    private Button confirmButton;

    public GuestLoginFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (MAPIAccountKRActivity) context;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.guest_login_confirm) {
            loginAsGuest();
        } else if (id == R.id.guest_login_cancel) {
            // Removing the fragment alone would leave the provider list hidden, so the host's
            // selection layout is made visible again.
            activity.getSupportFragmentManager().beginTransaction().remove(this).commit();
            activity.findViewById(R.id.login_account_select_layout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.bbg_fragment_guest_login, null, false);
        this.confirmButton = root.findViewById(R.id.guest_login_confirm);
        Button cancelBtn = root.findViewById(R.id.guest_login_cancel);
        confirmButton.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        return root;
    }

    /**
     * Flow: show loading, wait for the device id callback, send openType and account to
     * accountLogin, then branch on its callback.
     */
    private void loginAsGuest() {
        LoadingManager.getInstance().show(activity);
        DeviceUtil.getDeviceId(activity, new ConfigCallback() {
            @Override
            public void onResult(String androidId) {
                Map<String, String> params = new HashMap<>();
                params.put("openType", OpenType.DEVICE);
                params.put("account", androidId);
                GameSdkManager.getInstance().accountLogin(activity, params, new AccountLoginCallback() {
                    @Override
                    public void onSuccess(MAPIUser user) {
                        // Runs 300 ms later on the UI thread through the button's handler; the
                        // user is saved first, so the stored user is already set when
                        // ON_LOGIN_SUCCESS is published with the token.
                        confirmButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PreferenceStore.setCurrentLoginUser(activity, user);
                                EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_SUCCESS, user.getToken());
                                LoadingManager.getInstance().dismiss();
                                activity.finish();
                            }
                        }, 300);
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        // The server message is shown as is, and the fragment stays open so the
                        // user can retry or cancel.
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                        LoadingManager.getInstance().dismiss();
                    }
                });
            }
        });
    }
}
