/*
 * Drives the login screen MAPIAccountKRActivity against the local server. Each test launches the
 * launcher and waits for init, then opens the screen through DraviZaSdk.login. It taps the
 * screen's buttons and checks the server's request paths, the user stored in PreferenceStore, the
 * recorded events and the lines logged for Lua. State carries from step to step through
 * PreferenceStore and the server's account list, so order matters within a test: a user must be
 * logged in before the account centre can bind or sign out.
 */
package com.draviza.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.common.callback.AddAccountCallback;
import com.draviza.sdk.core.GameSdkManager;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.support.PreferenceStore;
import com.nhn.android.naverlogin.OAuthLogin;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import plugin.MainActivity;

/** The krFenShe channel (this build's): MAPIAccountKRActivity as DraviZaSdk.login opens it. */
public class AccountLoginTest extends AccountTestBase {

    /**
     * Sets the agreement flag before login(), which sleeps a second to get past the tap throttle
     * and then starts the screen the SDK asked for.
     */
    private MAPIAccountKRActivity loginPanel(MainActivity main, SDKParams params) throws Exception {
        PreferenceStore.setAgreementAgreed(main, true);
        return login(main, params);
    }

    /**
     * Counts event 4 before tapping, so the wait is for one more than there already were. A test
     * that logged in once before, such as the Naver one, then waits for a second event 4 instead
     * of returning at once.
     */
    private MAPIUser guestLogin(MainActivity main) throws Exception {
        int logins = events.count(4);
        MAPIAccountKRActivity host = loginPanel(main, new SDKParams());
        click(host, R.id.guest_login_btn);
        click(host, R.id.guest_login_confirm);
        waitForEvent(4, logins + 1);
        return PreferenceStore.getCurrentLoginUser(main);
    }

    /**
     * The screen opens on the login choice; the guest button hides that layout before the confirm
     * tap sends the request.
     */
    @Test
    public void guestLoginRegistersUnknownDeviceAndReachesLua() throws Exception {
        MainActivity main = launch();
        MAPIAccountKRActivity host = loginPanel(main, new SDKParams());
        assertEquals(View.VISIBLE, host.findViewById(R.id.login_account_select_layout).getVisibility());
        click(host, R.id.guest_login_btn);
        assertEquals(View.GONE, host.findViewById(R.id.login_account_select_layout).getVisibility());
        click(host, R.id.guest_login_confirm);
        waitForEvent(4, 1);

        // Only the paths from the first /users/login on are compared, since launch() made requests
        // before it. The shown sequence is a login, a register, then a second login.
        assertEquals(List.of("/users/login", "/users/register", "/users/login"), paths().subList(paths().indexOf("/users/login"), paths().size()));
        MAPIUser user = PreferenceStore.getCurrentLoginUser(main);
        assertEquals(OpenType.DEVICE, user.getOpenType());
        // Event 4's first value is the logged-in user's token, the same token that opens the
        // OnLoginSuccess JSON sent to Lua below.
        assertEquals(user.getToken(), events.last(4)[0]);
        assertTrue(host.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(luaCalls().get(luaCalls().size() - 1).startsWith("OnLoginSuccess {\"token\":\"" + user.getToken()));
    }

    /**
     * The server is stopped between the guest tap and the confirm tap, so only the login request
     * fails.
     */
    @Test
    public void guestLoginFailureShowsMessageAndStaysOpen() throws Exception {
        MainActivity main = launch();
        MAPIAccountKRActivity host = loginPanel(main, new SDKParams());
        click(host, R.id.guest_login_btn);
        server.stop();
        click(host, R.id.guest_login_confirm);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        // The failure toast's text is checked only for containing 127.0.0.1.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("127.0.0.1"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // No event 4, no stored user and an unfinished screen show that a failed request leaves
        // the panel open for another try.
        assertEquals(0, events.count(4));
        assertNull(PreferenceStore.getCurrentLoginUser(main));
        assertFalse(host.isFinishing());
    }

    /**
     * cancelProvider asserts the started screen's class name and answers it RESULT_CANCELED with
     * no data. Google's cancel then reports event 5, while Facebook's shows the cancel toast.
     */
    @Test
    public void providerLoginsStartTheirFlowsAndReportTheirAnswer() throws Exception {
        MainActivity main = launch();
        MAPIAccountKRActivity host = loginPanel(main, new SDKParams());
        click(host, R.id.login_mode_google_btn);
        cancelProvider(host, "SignInHubActivity");
        // Event 5's first value is the failure text, checked here as the login-failed string with
        // :8 appended.
        assertEquals(host.getString(R.string.bbg_host_login_failed) + ":8", events.last(5)[0]);

        click(host, R.id.login_mode_facebook_btn);
        cancelProvider(host, "com.facebook.FacebookActivity");
        assertEquals(host.getString(R.string.bbg_host_login_cancel), ShadowToast.getTextOfLatestToast());
        // Two event 5s, one per provider, and no event 4, so neither cancel counts as a login.
        assertEquals(2, events.count(5));
        assertFalse(host.isFinishing());
        assertEquals(0, events.count(4));
    }

    /**
     * With account_center set, login() opens the centre, where the login choice layout is hidden
     * and the bind button shows the provider list.
     */
    @Test
    public void guestBindsThroughAccountCentre() throws Exception {
        MainActivity main = launch();
        MAPIUser guest = guestLogin(main);
        SDKParams params = new SDKParams();
        params.put("account_center", "true");
        MAPIAccountKRActivity centre = login(main, params);
        assertEquals(View.GONE, centre.findViewById(R.id.login_account_select_layout).getVisibility());
        click(centre, R.id.bind_account_btn);
        assertEquals(View.VISIBLE, centre.findViewById(R.id.account_select_layout).getVisibility());
        // The host's own (hidden) panel has a button with the same id.
        centre.findViewById(R.id.account_select_layout).findViewById(R.id.login_mode_google_btn).performClick();
        click(centre, R.id.btn_confirm);
        cancelProvider(centre, "SignInHubActivity");
        // Cancelling Google inside the centre reports event 92 once.
        assertEquals(1, events.count(92));

        // With a provider id in hand, the bind posts it with the guest's token.
        final List<String> answers = new ArrayList<>();
        // Collects each callback answer as a string, so the two addAccount calls below can be
        // checked in order.
        AddAccountCallback callback = new AddAccountCallback() {
            public void onSuccess(Map<String, String> p) {
                answers.add("ok");
            }

            public void onFailure(int code, String msg) {
                answers.add(code + " " + msg);
            }
        };
        Map<String, String> google1 = new HashMap<>();
        google1.put("openType", OpenType.GOOGLE);
        google1.put("account", "g-1");
        GameSdkManager.getInstance().addAccount(centre, google1, callback);
        waitFor(() -> answers.size() == 1);
        assertEquals("ok", answers.get(0));
        // The latest recorded request is the bind; it carries the guest's token as accessToken.
        Map<String, String> bind = server.getRequests().get(server.getRequests().size() - 1);
        assertEquals(guest.getToken(), bind.get("accessToken"));
        MAPIUser bound = PreferenceStore.getCurrentLoginUser(main);
        assertEquals(OpenType.GOOGLE, bound.getOpenType());
        // Binding keeps the guest's user id but changes the stored open type to GOOGLE.
        assertEquals(guest.getId(), bound.getId());

        // Binding the same Google account a second time fails with code 510018 and the
        // account-exists message.
        GameSdkManager.getInstance().addAccount(centre, google1, callback);
        waitFor(() -> answers.size() == 2);
        assertEquals("510018 " + centre.getString(R.string.bbg_tips_account_exist), answers.get(1));

        // A user already bound is only told so; confirming goes back to the centre.
        MAPIAccountKRActivity again = login(main, params);
        // Now that the user is bound, the provider list and the cancel button stay hidden.
        click(again, R.id.bind_account_btn);
        assertEquals(View.GONE, again.findViewById(R.id.account_select_layout).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.btn_cancel).getVisibility());
        click(again, R.id.btn_confirm);
        // Confirming goes back to the centre, whose sign-out button is found.
        assertNotNull(again.findViewById(R.id.sign_out_btn));
    }

    /** Naver's login screen: cancelled, then an account signs in; a guest links one in the centre. */
    @Test
    public void naverSignsInSignsOutAndLinks() throws Exception {
        MainActivity main = launch();
        MAPIAccountKRActivity host = loginPanel(main, new SDKParams());
        click(host, R.id.login_mode_naver_btn);
        // With OAuthLogin.account unset, the Naver tap fails and event 5 carries OAuthLogin's last
        // error description.
        assertEquals(OAuthLogin.getInstance().getLastErrorDesc(host), events.last(5)[0]);
        // OAuthLogin.account is static, so the finally block clears it; otherwise a later test
        // would sign in to Naver without asking for it.
        try {
            OAuthLogin.account = "naver-1";
            click(host, R.id.login_mode_naver_btn);
            waitForEvent(4, 1);
            MAPIUser naver = PreferenceStore.getCurrentLoginUser(main);
            assertEquals(OpenType.NAVER, naver.getOpenType());
            // The server's record for naver-1 points at the user now logged in.
            assertEquals(naver.getId(), account("naver-1").get("userId"));
            // Logout ends the Naver session as well.
            DraviZaSdk.defaultSdk().logout(main, null);
            // Logout reports event 13 and also clears the Naver access token.
            assertEquals(1, events.count(13));
            assertNull(OAuthLogin.getInstance().getAccessToken(main));

            MAPIUser guest = guestLogin(main);
            SDKParams params = new SDKParams();
            params.put("account_center", "true");
            MAPIAccountKRActivity centre = login(main, params);
            click(centre, R.id.bind_account_btn);
            centre.findViewById(R.id.account_select_layout).findViewById(R.id.login_mode_naver_btn).performClick();
            click(centre, R.id.btn_confirm);
            // Linking naver-1, which already has its own user, reports event 92 with the
            // account-exists message.
            waitForEvent(92, 1);
            assertEquals(centre.getString(R.string.bbg_tips_account_exist), events.last(92)[0]);

            // With a new Naver id the same confirm succeeds; event 91 marks the link, and the
            // server's naver-2 record points at the guest.
            OAuthLogin.account = "naver-2";
            click(centre, R.id.btn_confirm);
            waitForEvent(91, 1);
            assertEquals(guest.getId(), account("naver-2").get("userId"));
            assertEquals(OpenType.NAVER, PreferenceStore.getCurrentLoginUser(main).getOpenType());
        } finally {
            OAuthLogin.account = null;
        }
    }

    /**
     * Searches the server's accounts for a NAVER record with this id; if none matches, the test
     * fails with an AssertionError.
     */
    private Map<String, Object> account(String naverId) {
        for (Map<String, Object> account : server.getAccounts()) {
            if (OpenType.NAVER.equals(account.get("openType")) && naverId.equals(account.get("account"))) {
                return account;
            }
        }
        throw new AssertionError("no Naver account " + naverId);
    }

    @Test
    public void signOutClearsUserAndRole() throws Exception {
        MainActivity main = launch();
        guestLogin(main);
        SDKParams role = new SDKParams();
        role.put("role_id", "r1");
        role.put("zone_id", "z1");
        // Stores a role first, so the null check after sign-out shows that sign-out cleared it.
        DraviZaSdk.defaultSdk().submitRoleData(main, role);
        SDKParams params = new SDKParams();
        params.put("account_center", "true");
        MAPIAccountKRActivity centre = login(main, params);
        click(centre, R.id.sign_out_btn);
        click(centre, R.id.btn_confirm);

        // Signing out from the centre reports event 13, clears the user and the role, closes the
        // centre and sends SdkLoginOut to Lua.
        assertEquals(1, events.count(13));
        assertNull(PreferenceStore.getCurrentLoginUser(main));
        assertNull(PreferenceStore.getRoleInfo(main));
        assertTrue(centre.isFinishing());
        assertTrue(luaCalls().contains("SdkLoginOut "));

        // Nobody logged in: the centre does not open, logout reports 14.
        MAPIAccountKRActivity none = login(main, params);
        // With nobody logged in, the centre finishes at once and shows the account-exception
        // toast.
        assertTrue(none.isFinishing());
        assertEquals(none.getString(R.string.bbg_tips_account_exception), ShadowToast.getTextOfLatestToast());
        DraviZaSdk.defaultSdk().logout(main, null);
        assertEquals(1, events.count(14));
    }
}
