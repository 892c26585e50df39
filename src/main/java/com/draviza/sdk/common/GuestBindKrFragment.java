/*
 * Drives the account screen for the signed-in user inside MAPIAccountKRActivity, which onAttach
 * casts the host to. onCreate reads the ActionSignOut flag from the arguments. onCreateView uses
 * that flag and the stored user to choose one of three states: a sign-out confirmation, a provider
 * list for a guest (DEVICE) user, or a notice that the account is already bound. Tapping a
 * provider switches to the confirm panel and remembers the choice. Confirm then starts the host's
 * Google, Facebook or Naver login with true, logs out in sign-out mode, or pops the back stack.
 */
package com.draviza.sdk.common;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draviza.sdk.R;
import com.draviza.sdk.SdkManager;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.exception.ActivityNullPointerException;
import com.draviza.sdk.support.PreferenceStore;

public class GuestBindKrFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = GuestBindKrFragment.class.getName();
    MAPIAccountKRActivity activity;
    private LinearLayout accountSelectLayout;
    private LinearLayout confirmLayout;
    private TextView confirmLayoutText;
    /**
     * Open type picked by showBoundAccount. It stays null until a provider button is tapped, and
     * while it is null confirm pops the back stack instead of starting a login.
     */
    private String selectedOpenType;
    /**
     * Set from the ActionSignOut argument; when true, the confirm button logs out instead of
     * binding.
     */
    private boolean signOutMode = false;

    /**
     * Hides the provider list, shows the confirm panel with the chosen type placed into the bind
     * prompt, and records the type for the confirm branch in onClick.
     */
    private void showBoundAccount(String type) {
        accountSelectLayout.setVisibility(View.GONE);
        confirmLayout.setVisibility(View.VISIBLE);
        confirmLayoutText.setText(getString(R.string.bbg_text_account_fragment_account_select_bind, type));
        this.selectedOpenType = type;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is any other activity; every later call to the
        // host goes through this reference.
        activity = (MAPIAccountKRActivity) context;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login_mode_facebook_btn) {
            showBoundAccount(OpenType.FACEBOOK);
        } else if (id == R.id.login_mode_google_btn) {
            showBoundAccount(OpenType.GOOGLE);
        } else if (id == R.id.login_mode_naver_btn) {
            showBoundAccount(OpenType.NAVER);
        } else if (id == R.id.btn_confirm) {
            // Sign-out mode takes precedence over any selected provider.
            if (signOutMode) {
                try {
                    SdkManager.getInstance().logout(activity, null);
                    // finish is inside the try, so if logout throws, the screen stays open and
                    // only the stack trace is printed.
                    activity.finish();
                } catch (ActivityNullPointerException e) {
                    e.printStackTrace();
                }
            } else {
                if (OpenType.GOOGLE.equals(selectedOpenType)) {
                    activity.googleLogin(true);
                } else if (OpenType.FACEBOOK.equals(selectedOpenType)) {
                    activity.facebookLogin(true);
                } else if (OpenType.NAVER.equals(selectedOpenType)) {
                    activity.naverLogin(true);
                } else {
                    // Reached when confirm is tapped with nothing selected, as in the
                    // already-bound state where the confirm panel is shown directly.
                    activity.getSupportFragmentManager().popBackStack();
                }

            }
        } else if (id == R.id.btn_cancel) {
            activity.getSupportFragmentManager().popBackStack();
        } else if (id == R.id.select_login_back) {
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the flag is set by the time the layout state is
        // chosen; without arguments the mode stays false.
        if (getArguments() != null) {
            this.signOutMode = getArguments().getBoolean("ActionSignOut");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.bbg_fragment_kr_guest_bind, null);
        this.accountSelectLayout = root.findViewById(R.id.account_select_layout);
        this.confirmLayout = root.findViewById(R.id.confirm_layout);
        this.confirmLayoutText = root.findViewById(R.id.confirm_layout_text);
        TextView confirmTitle = root.findViewById(R.id.confirm_title);
        // With no stored user the fragment shows a toast and finishes the host, but it still wires
        // the buttons and returns the view.
        MAPIUser currentUser = PreferenceStore.getCurrentLoginUser(this.activity);
        if (currentUser != null) {
            if (signOutMode) {
                this.accountSelectLayout.setVisibility(View.GONE);
                this.confirmLayout.setVisibility(View.VISIBLE);
                confirmTitle.setText(getString(R.string.bbg_text_account_fragment_sign_out));
                this.confirmLayoutText.setText(getString(R.string.bbg_text_account_fragment_account_is_sign_out));
            } else if (currentUser.getOpenType().equals(OpenType.DEVICE)) { //此时是GUEST的样子
                this.accountSelectLayout.setVisibility(View.VISIBLE);
                this.confirmLayout.setVisibility(View.GONE);
            } else {
                this.accountSelectLayout.setVisibility(View.GONE);
                this.confirmLayout.setVisibility(View.VISIBLE);
                // Hiding cancel leaves confirm as the only button on the panel, and with no
                // provider chosen it pops the back stack.
                root.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
                this.confirmLayoutText.setText(getString(R.string.bbg_text_account_fragment_account_bound));
            }
        } else {
            this.showToast(getString(R.string.bbg_tips_account_exception));
            this.activity.finish();
        }

        TextView googleBtn = root.findViewById(R.id.login_mode_google_btn);
        TextView fbBtn = root.findViewById(R.id.login_mode_facebook_btn);
        TextView naverBtn = root.findViewById(R.id.login_mode_naver_btn);
        ImageView backBtn = root.findViewById(R.id.select_login_back);

        googleBtn.setOnClickListener(this);
        fbBtn.setOnClickListener(this);
        naverBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);

        root.findViewById(R.id.btn_confirm).setOnClickListener(this);

        root.findViewById(R.id.btn_cancel).setOnClickListener(this);

        ImageView closeBtn = root.findViewById(R.id.select_login_back);
        closeBtn.setOnClickListener(this);

        return root;
    }
}
