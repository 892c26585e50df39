/*
 * Shows the device binding screen in MAPIAccountActivity and starts a Google or Facebook login
 * with the binding flag set. The login starts either from a button or at creation, when the
 * arguments name a target. The back area pops this fragment off the host's back stack. View fields
 * are filled in onCreateView and given click listeners in onActivityCreated, which runs after the
 * view exists.
 */
package com.draviza.sdk.common;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draviza.sdk.R;

public class DeviceBindingFragment extends BaseFragment implements View.OnClickListener {
    public static final String className = DeviceBindingFragment.class.getName();

    /**
     * Null until onCreateView runs; onActivityCreated relies on them being set by then.
     */
    private LinearLayout backLayout;
    private TextView googleButton;
    private TextView facebookButton;
    MAPIAccountActivity activity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        googleButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        backLayout.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast ties this fragment to MAPIAccountActivity; any other host throws
        // ClassCastException.
        this.activity = (MAPIAccountActivity)context;
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();

        if (vid == R.id.login_mode_facebook_btn) {
            // Both login buttons pass true, the same flag that the argument-driven path in
            // onCreate uses.
            activity.facebookLogin(true);
        } else if (vid == R.id.login_mode_google_btn) {
            activity.googleLogin(true);
        } else if (vid == R.id.back_layout) {
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so activity is set. The login starts before the view
        // exists, once: a recreated fragment's login is already under way.
        if (getArguments() != null && savedInstanceState == null) {
            // device_bind_action defaults to empty, which starts no login; only the two exact
            // values below start one, and any other text is ignored.
            String action = getArguments().getString("device_bind_action", "");
            if (action != null && !"".equals(action)) {
                if ("device_bind_to_google".equals(action)) {
                    activity.googleLogin(true);
                }
                if ("device_bind_to_facebook".equals(action)) {
                    activity.facebookLogin(true);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.bbg_fragment_device_binding_layout, null);
        backLayout = fragmentView.findViewById(R.id.back_layout);
        googleButton = fragmentView.findViewById(R.id.login_mode_google_btn);
        facebookButton = fragmentView.findViewById(R.id.login_mode_facebook_btn);
        return fragmentView;
    }
}
