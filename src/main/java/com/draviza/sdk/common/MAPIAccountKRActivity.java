package com.draviza.sdk.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.common.callback.AccountLoginCallback;
import com.draviza.sdk.common.callback.AddAccountCallback;
import com.draviza.sdk.core.GameSdkManager;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.support.LoadingManager;
import com.draviza.sdk.support.PreferenceStore;
import com.draviza.sdk.support.ResourceUtil;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Login host of the krFenShe channel. Its own panel (login_account_select_layout) offers Google,
 * Facebook, Naver and guest login; the terms, guest confirmation and account centre fragments are
 * shown in fragment_protocol_dialog. With bind set, a provider account is added to the current
 * user instead of logging in.
 *
 * sdk_params key "account_center" = true opens the account centre (AccountManagementFragment)
 * instead of the login panel.
 */
public class MAPIAccountKRActivity extends BaseActivity implements View.OnClickListener {
    private static final int GOOGLE_SIGN_IN_REQUEST_CODE = 9001;
    private static final String NAVER_PROFILE_URL = "https://openapi.naver.com/v1/nid/me";

    private View loginPanel;
    private CallbackManager callbackManager;
    /**
     * Whether the Google sign-in now running binds (true) or logs in (false).
     */
    private boolean googleBind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        boolean accountCenter = params != null && params.get("account_center", false);
        if (accountCenter) {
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GOOGLE_SIGN_IN_REQUEST_CODE) {
            try {
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data)
                        .getResult(ApiException.class);
                providerLogin(OpenType.GOOGLE, account.getId(), googleBind);
            } catch (ApiException e) {
                providerFailed(googleBind, getString(R.string.bbg_host_login_failed) + ":" + e.getStatusCode());
            }
        } else if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called by ProtocolKrFragment once the agreements are saved.
     */
    public void onProtocolAccepted() {
        Fragment protocolFragment = getSupportFragmentManager().findFragmentByTag(ProtocolKrFragment.TAG);
        if (protocolFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(protocolFragment).commit();
        }
        loginPanel.setVisibility(View.VISIBLE);
    }

    public void googleLogin(boolean bind) {
        this.googleBind = bind;
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
        Intent signInIntent = GoogleSignIn.getClient(this, options).getSignInIntent();
        startActivityForResult(signInIntent, GOOGLE_SIGN_IN_REQUEST_CODE);
    }

    public void facebookLogin(final boolean bind) {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                providerLogin(OpenType.FACEBOOK, loginResult.getAccessToken().getUserId(), bind);
            }

            @Override
            public void onCancel() {
                providerFailed(bind, getString(R.string.bbg_host_login_cancel));
            }

            @Override
            public void onError(FacebookException error) {
                providerFailed(bind, getString(R.string.bbg_host_login_failed) + ":" + error.getMessage());
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
    }

    /**
     * The Naver id is read from the profile API with the access token, off the UI thread.
     */
    public void naverLogin(final boolean bind) {
        final OAuthLogin oAuthLogin = OAuthLogin.getInstance();
        oAuthLogin.init(this,
                getString(ResourceUtil.getStringId(this, "bbg_naver_clientId")),
                getString(ResourceUtil.getStringId(this, "bbg_naver_clientSecret")),
                getString(ResourceUtil.getStringId(this, "bbg_naver_clientName")));
        oAuthLogin.startOauthLoginActivity(this, new OAuthLoginHandler() {
            @Override
            public void run(boolean success) {
                if (!success) {
                    providerFailed(bind, oAuthLogin.getLastErrorDesc(MAPIAccountKRActivity.this));
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String naverId = null;
                        try {
                            String accessToken = oAuthLogin.getAccessToken(MAPIAccountKRActivity.this);
                            String body = oAuthLogin.requestApi(MAPIAccountKRActivity.this, accessToken, NAVER_PROFILE_URL);
                            naverId = new JSONObject(body).getJSONObject("response").getString("id");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        final String account = naverId;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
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

    /**
     * Stores the user before the event, because the receiver of event 4 reads it back.
     */
    public void onLoginSuccess(MAPIUser user) {
        PreferenceStore.setCurrentLoginUser(this, user);
        EventPublisher.instance().publish(4, user.getToken());
        LoadingManager.getInstance().dismiss();
        finish();
    }

    /**
     * Stays open, so another login can be tried.
     */
    public void onLoginFailed(String message) {
        LoadingManager.getInstance().dismiss();
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        EventPublisher.instance().publish(5, message);
    }

    /**
     * Logs in with, or with bind adds, the provider account to the server.
     */
    private void providerLogin(String openType, String account, boolean bind) {
        Map<String, String> params = new HashMap<>();
        params.put("openType", openType);
        params.put("account", account);
        LoadingManager.getInstance().show(this);
        if (bind) {
            GameSdkManager.getInstance().addAccount(this, params, new AddAccountCallback() {
                @Override
                public void onSuccess(Map<String, String> params) {
                    onBindSuccess();
                }

                @Override
                public void onFailure(int code, String message) {
                    onBindFailed(message);
                }
            });
        } else {
            GameSdkManager.getInstance().accountLogin(this, params, new AccountLoginCallback() {
                @Override
                public void onSuccess(MAPIUser user) {
                    onLoginSuccess(user);
                }

                @Override
                public void onFailure(int code, String message) {
                    onLoginFailed(message);
                }
            });
        }
    }

    private void providerFailed(boolean bind, String message) {
        if (bind) {
            onBindFailed(message);
        } else {
            onLoginFailed(message);
        }
    }

    /**
     * addAccount has already stored the user it returned. Binding is reached from the account
     * centre, so going back returns there.
     */
    private void onBindSuccess() {
        LoadingManager.getInstance().dismiss();
        EventPublisher.instance().publish(91);
        Toast.makeText(this, R.string.bbg_host_bind_success, Toast.LENGTH_SHORT).show();
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    /**
     * The message for code 510018 is already bbg_tips_account_exist (GameSdkManager.addAccount).
     */
    private void onBindFailed(String message) {
        LoadingManager.getInstance().dismiss();
        EventPublisher.instance().publish(92, message);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
