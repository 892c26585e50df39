/*
 * Shows the account management screen inside MAPIAccountKRActivity and routes its buttons. Binding
 * and sign-out both swap in GuestBindKrFragment, the second one with a sign-out flag, while cancel
 * closes the host activity. Each swap goes through the host's fragment manager into the
 * fragment_protocol_dialog container and is put on the back stack, so Back returns to this screen.
 */
package com.draviza.sdk.common;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.draviza.sdk.R;

public class AccountManagementFragment extends BaseFragment implements View.OnClickListener {
    public static final String className = AccountManagementFragment.class.getName();
    MAPIAccountKRActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means this fragment can only be attached to MAPIAccountKRActivity; any other
        // host throws ClassCastException.
        this.activity = (MAPIAccountKRActivity) context;
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.bind_account_btn) {
            Fragment bindKrFragment = new GuestBindKrFragment();

            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_protocol_dialog, bindKrFragment)
                    .addToBackStack(GuestBindKrFragment.TAG)
                    .commit();

        } else if (vid == R.id.sign_out_btn) {
            Fragment bindKrFragment = new GuestBindKrFragment();
            Bundle bundle = new Bundle();
            // GuestBindKrFragment receives ActionSignOut=true here and no arguments from the bind
            // button; that flag is the only difference between the two paths.
            bundle.putBoolean("ActionSignOut", true);
            bindKrFragment.setArguments(bundle);

            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_protocol_dialog, bindKrFragment)
                    .addToBackStack(GuestBindKrFragment.TAG)
                    .commit();
        } else if (vid == R.id.account_init_btn) {
            // no action
        } else if (vid == R.id.cancel_btn) {
            activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's XML layout attributes are not applied here; the
        // fragment manager attaches the view afterwards.
        View fragmentView = inflater.inflate(R.layout.bbg_fragment_kr_accout_management, null, false);
        fragmentView.findViewById(R.id.bind_account_btn).setOnClickListener(this);
        fragmentView.findViewById(R.id.sign_out_btn).setOnClickListener(this);
        fragmentView.findViewById(R.id.account_init_btn).setOnClickListener(this);
        fragmentView.findViewById(R.id.cancel_btn).setOnClickListener(this);
        return fragmentView;
    }
}
