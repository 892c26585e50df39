/*
 * When created, the activity picks one of three starting states and keeps loginPanel and the
 * fragment container in step: the account centre for a stored user, the terms fragment until
 * agreement is saved, or the login panel. Button clicks hand off to the inherited Google and
 * Facebook logins, to naverLogin, or to the guest fragment. onProtocolAccepted later swaps the
 * terms fragment for the panel. naverLogin turns a Naver sign-in into an account id on a worker
 * thread, then returns to the UI thread to call the shared providerLogin or providerFailed.
 */
package com.draviza.sdk.common;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.support.PreferenceStore;
import com.draviza.sdk.support.ResourceUtil;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import org.json.JSONObject;

/**
 * Login host of the krFenShe channel. Its own panel (login_account_select_layout) offers Google,
 * Facebook, Naver and guest login; the terms, guest confirmation and account centre fragments are
 * shown in fragment_protocol_dialog. The provider logins and binds are MAPIAccountActivity's; Naver
 * is added here.
 *
 * sdk_params key "account_center" = true opens the account centre (AccountManagementFragment)
 * instead of the login panel.
 */
public class MAPIAccountKRActivity extends MAPIAccountActivity implements View.OnClickListener {
    /**
     * The JSON reply of this endpoint is read as response.id, which becomes the Naver account.
     */
    private static final String NAVER_PROFILE_URL = "https://openapi.naver.com/v1/nid/me";

    /**
     * Shown only while the fragment container is empty: each path that adds a fragment hides it
     * first, and restoring state recomputes it.
     */
    private View loginPanel;

    @Override
    protected void showLoginScreen(Bundle savedInstanceState) {
        // Runs from the base onCreate in place of the base layout, so no SelectLoginFragment is
        // added here.
        setContentView(R.layout.bbg_activity_account_kr);
        loginPanel = findViewById(R.id.login_account_select_layout);
        findViewById(R.id.login_mode_google_btn).setOnClickListener(this);
        findViewById(R.id.login_mode_facebook_btn).setOnClickListener(this);
        findViewById(R.id.login_mode_naver_btn).setOnClickListener(this);
        findViewById(R.id.guest_login_btn).setOnClickListener(this);

        if (savedInstanceState != null) {
            // The fragments are restored by the system; the panel shows only when none is.
            boolean hasFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_protocol_dialog) != null;
            loginPanel.setVisibility(hasFragment ? View.GONE : View.VISIBLE);
            return;
        }

        SDKParams params = (SDKParams) getIntent().getSerializableExtra("sdk_params");
        // A missing sdk_params extra, or one without the key, falls back to the login path.
        boolean accountCenter = params != null && params.get("account_center", false);
        if (accountCenter) {
            // The account centre needs a stored user; without one, a toast is shown and the
            // activity closes before any fragment is added.
            if (PreferenceStore.getCurrentLoginUser(this) == null) {
                Toast.makeText(this, R.string.bbg_tips_account_exception, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            loginPanel.setVisibility(View.GONE);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_protocol_dialog, new AccountManagementFragment())
                    .commit();
        } else if (!PreferenceStore.isAgreementAgreed(this)) {
            // Agreement is not yet saved, so the terms fragment covers the screen until
            // onProtocolAccepted shows the panel.
            loginPanel.setVisibility(View.GONE);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_protocol_dialog, new ProtocolKrFragment(), ProtocolKrFragment.TAG)
                    .commit();
        } else {
            loginPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each panel button passes false, so these calls log in rather than bind.
        if (id == R.id.login_mode_google_btn) {
            googleLogin(false);
        } else if (id == R.id.login_mode_facebook_btn) {
            facebookLogin(false);
        } else if (id == R.id.login_mode_naver_btn) {
            naverLogin(false);
        } else if (id == R.id.guest_login_btn) {
            // GuestLoginFragment's Cancel removes it and shows the panel again.
            loginPanel.setVisibility(View.GONE);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_protocol_dialog, new GuestLoginFragment(), GuestLoginFragment.TAG)
                    .commit();
        }
    }

    /**
     * Called by ProtocolKrFragment once the agreements are saved.
     */
    public void onProtocolAccepted() {
        Fragment protocolFragment = getSupportFragmentManager().findFragmentByTag(ProtocolKrFragment.TAG);
        // The fragment is looked up by tag, so a second call, or a call after the fragment is
        // already gone, just shows the panel.
        if (protocolFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(protocolFragment).commit();
        }
        loginPanel.setVisibility(View.VISIBLE);
    }

    /**
     * The Naver id is read from the profile API with the access token, off the UI thread.
     */
    public void naverLogin(final boolean bind) {
        final OAuthLogin oAuthLogin = OAuthLogin.getInstance();
        // Initialised on each call with the client id, secret and name, looked up by resource name
        // through ResourceUtil.
        oAuthLogin.init(this,
                getString(ResourceUtil.getStringId(this, "bbg_naver_clientId")),
                getString(ResourceUtil.getStringId(this, "bbg_naver_clientSecret")),
                getString(ResourceUtil.getStringId(this, "bbg_naver_clientName")));
        oAuthLogin.startOauthLoginActivity(this, new OAuthLoginHandler() {
            @Override
            public void run(boolean success) {
                if (!success) {
                    // On failure, the Naver error description becomes the message and goes to the
                    // bind or login failure path, as bind selects.
                    providerFailed(bind, oAuthLogin.getLastErrorDesc(MAPIAccountKRActivity.this));
                    return;
                }
                // requestApi does network I/O, which Android does not allow on the main thread, so
                // the token and profile are fetched here.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String naverId = null;
                        try {
                            String accessToken = oAuthLogin.getAccessToken(MAPIAccountKRActivity.this);
                            String body = oAuthLogin.requestApi(MAPIAccountKRActivity.this, accessToken, NAVER_PROFILE_URL);
                            // Any failure, such as a null body, unparseable JSON or a missing key,
                            // is caught and leaves naverId null.
                            naverId = new JSONObject(body).getJSONObject("response").getString("id");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        final String account = naverId;
                        // providerLogin shows the loading dialog and providerFailed shows toasts,
                        // so both must run on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Null and empty ids both count as failure and get the generic
                                // login-failed message.
                                if (account == null || account.isEmpty()) {
                                    providerFailed(bind, getString(R.string.bbg_host_login_failed));
                                } else {
                                    providerLogin(OpenType.NAVER, account, bind);
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }
}
