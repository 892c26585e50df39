package com.draviza.sdk.common;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.common.callback.AccountLoginCallback;
import com.draviza.sdk.common.callback.AddAccountCallback;
import com.draviza.sdk.common.callback.ConfigCallback;
import com.draviza.sdk.core.GameSdkManager;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.support.DeviceUtil;
import com.draviza.sdk.support.LoadingManager;
import com.draviza.sdk.support.PreferenceStore;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Login host of the kr/en channel. It shows SelectLoginFragment in main_content and runs the
 * guest, Facebook and Google logins the fragments ask for. With bind set, the provider account is
 * added to the current user instead of logging in.
 */
public class MAPIAccountActivity extends BaseActivity {
    private static final int GOOGLE_SIGN_IN_REQUEST_CODE = 9001;

    private CallbackManager callbackManager;
    /**
     * Whether the Google sign-in now running binds (true) or logs in (false).
     */
    private boolean googleBind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showLoginScreen(savedInstanceState);
    }

    /**
     * Sets up this host's screen; MAPIAccountKRActivity shows its own.
     */
    protected void showLoginScreen(Bundle savedInstanceState) {
        setContentView(R.layout.bbg_activity_account);
        // SelectLoginFragment is retained, so after a recreation the restored one is kept.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.main_content, new SelectLoginFragment(), SelectLoginFragment.TAG)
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
     * Logs in with the device account.
     */
    public void loginAsGuest() {
        DeviceUtil.getDeviceId(this, new ConfigCallback() {
            @Override
            public void onResult(String deviceId) {
                providerLogin(OpenType.DEVICE, deviceId, false);
            }
        });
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

    public void googleLogin(boolean bind) {
        this.googleBind = bind;
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
        Intent signInIntent = GoogleSignIn.getClient(this, options).getSignInIntent();
        startActivityForResult(signInIntent, GOOGLE_SIGN_IN_REQUEST_CODE);
    }

    /**
     * Stores the user before the event, because the receiver of event 4 reads it back.
     */
    public void onLoginSuccess(MAPIUser user) {
        PreferenceStore.setCurrentLoginUser(this, user);
        EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_SUCCESS, user.getToken());
        LoadingManager.getInstance().dismiss();
        finish();
    }

    /**
     * Stays open, so another login can be tried: SelectLoginFragment resets its views.
     */
    public void onLoginFailed(String message) {
        LoadingManager.getInstance().dismiss();
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_FAILED, message);
    }

    /**
     * Logs in with, or with bind adds, the provider account to the server.
     */
    protected void providerLogin(String openType, String account, boolean bind) {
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

    protected void providerFailed(boolean bind, String message) {
        if (bind) {
            onBindFailed(message);
        } else {
            onLoginFailed(message);
        }
    }

    /**
     * addAccount has already stored the user it returned. Going back returns to the screen that
     * started the bind: SelectLoginFragment, or the KR account centre.
     */
    private void onBindSuccess() {
        LoadingManager.getInstance().dismiss();
        EventPublisher.instance().publish(SDKEventKey.ON_DEVICE_BIND_SUCCESS);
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
        EventPublisher.instance().publish(SDKEventKey.ON_DEVICE_BIND_FAIL, message);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
