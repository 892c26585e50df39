/*
 * Drives the kr/en select-login screen under Robolectric. Each test launches the host, opens
 * MAPIAccountActivity with empty SDK params, taps views by id, and checks saved preferences,
 * recorded events and the server paths the screen requested. The current login user saved in
 * PreferenceStore is the state that passes between screens: a guest login writes it, the next
 * screen opens on the saved-account panel and logs in after a countdown, and clearing or a failed
 * login wipes it. A user must be saved before the screen opens for the countdown and bind paths to
 * appear.
 */
package com.draviza.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.support.PreferenceStore;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import plugin.MainActivity;

/**
 * The kr/en channel's screens. This build's resources select krFenShe, so MAPIAccountActivity is
 * started with the Intent KrChannelOperation.onCreate builds.
 */
public class SelectLoginTest extends AccountTestBase {

    /**
     * Builds the Intent the channel operation would build, with an empty SDKParams under
     * "sdk_params", and starts it through the base class's start helper.
     */
    private MAPIAccountActivity openKr(MainActivity main) {
        return start(MAPIAccountActivity.class,
                new Intent(main, MAPIAccountActivity.class).putExtra("sdk_params", new SDKParams()));
    }

    /**
     * Writes a device-type user with the given account and an empty nickname as the current login
     * user, so the next screen treats it as a saved account. An account the test server does not
     * know, such as "no-such-device", makes the automatic login fail.
     */
    private static MAPIUser saveGuest(MainActivity main, String account) {
        MAPIUser guest = new MAPIUser();
        guest.setOpenType(OpenType.DEVICE);
        guest.setAccount(account);
        guest.setNickName("");
        PreferenceStore.setCurrentLoginUser(main, guest);
        return guest;
    }

    private static int visibility(Activity screen, int id) {
        // Throws NullPointerException if the id is not in the screen's current layout.
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void guestLoginThenSavedAccountLogsInAfterCountdown() throws Exception {
        MainActivity main = launch();
        MAPIAccountActivity first = openKr(main);
        assertEquals(View.VISIBLE, visibility(first, R.id.select_mode_layout));
        click(first, R.id.guest_login_btn);
        waitForEvent(4, 1);
        assertTrue(first.isFinishing());
        // The guest login stored itself as the current user. Its id is compared after the second
        // login to show that the same account came back.
        MAPIUser guest = PreferenceStore.getCurrentLoginUser(main);
        assertEquals(OpenType.DEVICE, guest.getOpenType());

        MAPIAccountActivity second = openKr(main);
        // With a saved user the screen opens on the account-select panel instead of mode
        // selection, and offers the bind button for the saved device account.
        assertEquals(View.VISIBLE, visibility(second, R.id.login_account_select_layout));
        assertEquals(View.VISIBLE, visibility(second, R.id.bind_account_btn));
        assertTrue(((TextView) second.findViewById(R.id.account_type_text_view)).getText().toString()
                .startsWith(second.getString(R.string.bbg_text_login_device)));
        // There is no tap here: the saved-account panel logs in by itself once its countdown ends,
        // so the test only waits.
        waitForEvent(4, 2);
        assertTrue(second.isFinishing());
        // The latest event 4 carries the token of the user now stored, which ties the callback to
        // the fresh login.
        assertEquals(PreferenceStore.getCurrentLoginUser(main).getToken(), events.last(4)[0]);
        assertEquals(guest.getId(), PreferenceStore.getCurrentLoginUser(main).getId());
        // Counts every /users/login request the server saw during this test, across the guest
        // login and the saved-account login.
        assertEquals(3, Collections.frequency(paths(), "/users/login"));
    }

    @Test
    public void savedAccountIsForgottenOnRequestOrWhenItsLoginFails() throws Exception {
        MainActivity main = launch();
        // The saved device account is unknown to the server, so any login attempt with it fails.
        MAPIUser gone = saveGuest(main, "no-such-device");

        MAPIAccountActivity host = openKr(main);
        // Clearing forgets the saved account at once and swaps the panel back to login-mode
        // selection.
        click(host, R.id.clear_btn);
        assertNull(PreferenceStore.getCurrentLoginUser(main));
        assertEquals(View.VISIBLE, visibility(host, R.id.select_mode_layout));
        // The countdown (3 s, real time) runs on but finds no saved account.
        int asked = paths().size();
        final long end = System.currentTimeMillis() + 4500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(asked, paths().size());

        // Restoring the same unknown account and reopening lets the countdown fire a real login,
        // which the server rejects.
        PreferenceStore.setCurrentLoginUser(main, gone);
        MAPIAccountActivity again = openKr(main);
        // Event 5 comes from the failed login. The toast shows the server's message, the saved
        // user is removed, and the screen stays open on mode selection.
        waitForEvent(5, 1);
        assertEquals("account does not exist", ShadowToast.getTextOfLatestToast());
        assertNull(PreferenceStore.getCurrentLoginUser(main));
        assertEquals(View.VISIBLE, visibility(again, R.id.select_mode_layout));
        assertFalse(again.isFinishing());
    }

    @Test
    public void countdownStopsWithItsView() throws Exception {
        MainActivity main = launch();
        saveGuest(main, "no-such-device");
        openKr(main);
        // Takes the controller of the screen just opened so it can be recreated and then driven
        // through teardown.
        ActivityController<?> screen = started.get(started.size() - 1);
        SelectLoginFragment login = (SelectLoginFragment) ((MAPIAccountActivity) screen.get())
                .getSupportFragmentManager().findFragmentByTag(SelectLoginFragment.TAG);
        // Keeps the timer from the first view. The fragment object looked up here is checked again
        // after each lifecycle step.
        Timer first = login.countdownTimer;
        screen.recreate();
        assertNotSame(first, login.countdownTimer);
        // A cancelled java.util.Timer throws IllegalStateException on schedule, so reaching fail
        // means the recreate left the first countdown running.
        try {
            first.schedule(new TimerTask() {
                public void run() {
                }
            }, 0);
            fail("the rotated view's countdown still runs");
        } catch (IllegalStateException cancelled) {
        }
        // A full teardown must also drop the timer reference, leaving the field null.
        screen.pause().stop().destroy();
        assertNull(login.countdownTimer);
    }

    @Test
    public void guestStartsProviderBindFromDeviceBinding() throws Exception {
        MainActivity main = launch();
        saveGuest(main, "no-such-device");
        MAPIAccountActivity host = openKr(main);

        // Bind, tapped from the saved guest panel, opens the provider choices. Each provider
        // sign-in is then cancelled and reported through event 92.
        click(host, R.id.bind_account_btn);
        click(host, R.id.login_mode_google_btn);
        cancelProvider(host, "SignInHubActivity");
        // The Google cancel comes back as the failure text with a ":8" suffix, while the Facebook
        // cancel uses the plain cancel text.
        assertEquals(host.getString(R.string.bbg_host_login_failed) + ":8", events.last(92)[0]);
        click(host, R.id.login_mode_facebook_btn);
        cancelProvider(host, "com.facebook.FacebookActivity");
        assertEquals(host.getString(R.string.bbg_host_login_cancel), events.last(92)[0]);

        // Back leaves the binding panel and returns to the saved-account panel.
        click(host, R.id.back_layout);
        assertEquals(View.VISIBLE, visibility(host, R.id.login_account_select_layout));
    }
}
