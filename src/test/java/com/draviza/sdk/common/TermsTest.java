/*
 * Covers the consent screens of the KR login. login opens MAPIAccountKRActivity, which shows
 * ProtocolKrFragment over a hidden login panel until the consents are accepted. The accepted
 * choices are kept in PreferenceStore, so later logins skip the terms. Other tests open the terms
 * and privacy pages in a CustomDialog that hides the loading dialog, and run KrChannelOperation to
 * show the older ProtocolActivity once after a new guest login. State is read through preferences,
 * fragment tags, view visibility and the latest toast.
 */
package com.draviza.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.draviza.sdk.R;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.support.LoadingManager;
import com.draviza.sdk.support.PreferenceStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import plugin.MainActivity;

/** J5: the KR consents, the terms dialog, and the legacy terms screen. */
public class TermsTest extends AccountTestBase {

    private static String protocolToast() {
        // The consent toast uses a custom view, so its text is read from the protocol_toast
        // TextView rather than the toast's plain text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.protocol_toast)).getText().toString();
    }

    private static boolean termsShown(MAPIAccountKRActivity host) {
        // The terms count as shown while a fragment under ProtocolKrFragment.TAG is in the host's
        // fragment manager.
        return host.getSupportFragmentManager().findFragmentByTag(ProtocolKrFragment.TAG) != null;
    }

    @Test
    public void agreeAllSavesConsentsAndShowsLoginPanel() throws Exception {
        MainActivity main = launch();
        MAPIAccountKRActivity host = login(main, new SDKParams());
        assertTrue(termsShown(host));
        assertEquals(View.GONE, host.findViewById(R.id.login_account_select_layout).getVisibility());

        // A real second passes between the terms appearing and the agree-all tap, and pass(500)
        // follows the tap before any state is read.
        Thread.sleep(1000);
        click(host, R.id.protocol_all_agree);
        pass(500);
        // Agree-all sets the required agreement and both optional consents, advertising and night
        // push.
        assertTrue(PreferenceStore.isAgreementAgreed(main));
        assertTrue(PreferenceStore.isCollectAdvertise(main));
        assertTrue(PreferenceStore.isPushAtNight(main));
        assertFalse(termsShown(host));
        assertEquals(View.VISIBLE, host.findViewById(R.id.login_account_select_layout).getVisibility());

        // The saved agreement: the next login opens on the login panel.
        MAPIAccountKRActivity next = login(main, new SDKParams());
        assertFalse(termsShown(next));
        assertEquals(View.VISIBLE, next.findViewById(R.id.login_account_select_layout).getVisibility());
    }

    @Test
    public void agreeRightAfterAgreeAllSavesOnce() throws Exception {
        MainActivity main = launch();
        MAPIAccountKRActivity host = login(main, new SDKParams());
        Thread.sleep(1000);
        click(host, R.id.protocol_all_agree);
        // Both taps run back to back before pass(500), so the plain agree lands while agree-all is
        // still being handled. The outcome must match agree-all alone.
        click(host, R.id.protocol_agree);
        pass(500);
        assertTrue(PreferenceStore.isAgreementAgreed(main));
        assertFalse(termsShown(host));
    }

    @Test
    public void agreeNeedsTermsAndPrivacy() throws Exception {
        MainActivity main = launch();
        MAPIAccountKRActivity host = login(main, new SDKParams());
        String tip = host.getString(R.string.mapi_protocol_agree_tip);

        // With nothing checked, agree only shows the tip toast.
        click(host, R.id.protocol_agree);
        assertEquals(tip, protocolToast());
        // Checks 1 and 4 alone are not enough: the tip appears again and nothing is saved.
        click(host, R.id.item_layout_check1);
        click(host, R.id.item_layout_check4);
        click(host, R.id.protocol_agree);
        assertEquals(tip, protocolToast());
        assertFalse(PreferenceStore.isAgreementAgreed(main));
        assertTrue(termsShown(host));

        // Adding check 2 lets agree pass. Advertising stays off while night push is on, and the
        // login panel appears.
        click(host, R.id.item_layout_check2);
        click(host, R.id.protocol_agree);
        assertTrue(PreferenceStore.isAgreementAgreed(main));
        assertFalse(PreferenceStore.isCollectAdvertise(main));
        assertTrue(PreferenceStore.isPushAtNight(main));
        assertEquals(View.VISIBLE, host.findViewById(R.id.login_account_select_layout).getVisibility());
    }

    @Test
    public void termsPagesOpenInDialogThatHidesTheLoader() throws Exception {
        MainActivity main = launch();
        MAPIAccountKRActivity host = login(main, new SDKParams());
        // Shows the shared loading dialog and runs pending work, so the loader is really showing
        // before a terms page opens.
        LoadingManager.getInstance().show(host);
        pass(0);
        Dialog loader = ShadowDialog.getLatestDialog();
        assertTrue(loader.isShowing());

        // Opening the terms page must hide the loader. Its title and URL come from string
        // resources.
        click(host, R.id.item_button1);
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page instanceof CustomDialog);
        assertTrue(page.isShowing());
        assertFalse(loader.isShowing());
        assertEquals(host.getString(R.string.mapi_protocol_compact1),
                ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals(host.getString(R.string.bbg_kr_protocol_url),
                shadowOf((WebView) page.findViewById(R.id.user_protocol_web_view)).getLastLoadedUrl());
        // The dialog's own back button closes it.
        page.findViewById(R.id.back_layout).performClick();
        pass(0);
        assertFalse(page.isShowing());

        // The privacy button opens the same kind of dialog with the privacy URL.
        click(host, R.id.item_button2);
        assertEquals(host.getString(R.string.bbg_kr_privacy_url),
                shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.user_protocol_web_view)).getLastLoadedUrl());
    }

    @Test
    public void newUserSeesLegacyTermsOnceOnKrChannel() throws Exception {
        MainActivity main = launch();
        // As KrChannelOperation starts it.
        MAPIAccountActivity kr = start(MAPIAccountActivity.class,
                new Intent(main, MAPIAccountActivity.class).putExtra("sdk_params", new SDKParams()));
        // A guest login on a fresh install marks the legacy terms as due.
        click(kr, R.id.guest_login_btn);
        waitForEvent(4, 1);
        assertTrue(PreferenceStore.shouldShowProtocol(main));

        // onCreate starts two screens in order: first the legacy ProtocolActivity, taken here,
        // then the account screen that host() reads next.
        new KrChannelOperation().onCreate(main, new SDKParams());
        ProtocolActivity terms = startNext(main);
        View startButton = terms.findViewById(R.id.protocol_start_btn);
        assertEquals(MAPIAccountActivity.class.getName(), host(main));
        // The start button stays unclickable until both checks are on.
        assertFalse(startButton.isClickable());
        terms.findViewById(R.id.protocol_check1).performClick();
        assertFalse(startButton.isClickable());
        terms.findViewById(R.id.protocol_check2).performClick();
        assertTrue(startButton.isClickable());
        // Starting clears the due flag while keeping the logged-in user.
        startButton.performClick();
        assertTrue(terms.isFinishing());
        assertFalse(PreferenceStore.shouldShowProtocol(main));
        assertNotNull(PreferenceStore.getCurrentLoginUser(main));

        // With the flag cleared, onCreate starts only the account screen and nothing after it.
        new KrChannelOperation().onCreate(main, new SDKParams());
        assertEquals(MAPIAccountActivity.class.getName(), host(main));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static String host(MainActivity main) {
        // getNextStartedActivity removes the intent it returns, so each call reads the next screen
        // started from main.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }
}
