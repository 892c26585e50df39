/*
 * Exercises the social screen started through DraviZaSdk.startSocialActivity. The social helper
 * builds SDKParams from key and value pairs and returns the started BbgSocialActivity.
 * dialogParams reads the share or invite arguments that screen sent to Facebook, and facebook runs
 * the Facebook screen to an outcome and feeds its result back. Outcomes are read from recorded
 * events 42 and 43 and from whether the share screen finished. Each test sets main at launch
 * before calling social, because social starts the screen from it.
 */
package com.draviza.sdk.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.SdkTestBase;
import com.draviza.sdk.param.SDKParams;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import plugin.MainActivity;

/**
 * The Facebook SDK is the real one. Where it can, it shows its web dialog in FacebookActivity; the
 * tests then answer as Facebook's page would (a redirect once posted) or as the user would (close).
 */
public class SocialShareTest extends SdkTestBase {
    private MainActivity main;

    /**
     * Arguments alternate key, value, key, value. An odd count throws
     * ArrayIndexOutOfBoundsException at the last key. For example, ("social_action",
     * "action_twitter_share") puts one entry.
     */
    private BbgSocialActivity social(String... keysAndValues) throws Exception {
        SDKParams params = new SDKParams();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        DraviZaSdk.defaultSdk().startSocialActivity(main, params);
        return startNext(main);
    }

    /** The parameters of the dialog that the share screen asked Facebook to show. */
    private static Bundle dialogParams(Activity social, int requestCode) {
        // The share screen may start Facebook only after some work, so this waits until an
        // activity-for-result is pending. Peeking leaves it queued for facebook() to start.
        waitFor(() -> shadowOf(social).peekNextStartedActivityForResult() != null);
        assertEquals(requestCode, shadowOf(social).peekNextStartedActivityForResult().requestCode);
        // Facebook's protocol intent nests the dialog arguments in a "params" bundle inside the
        // METHOD_ARGS extra.
        return shadowOf(social).peekNextStartedActivityForResult().intent
                .getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
    }

    /**
     * Searches the tree depth first, checking children in index order before the view itself. The
     * first WebView found among descendants wins, and null means none was found.
     */
    private static WebView webView(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }

    /**
     * Starts the Facebook screen; its page redirects to {@code redirect}, or the user closes it
     * (null). Its result goes back to the share screen, which must then close.
     */
    private void facebook(Activity social, String redirect) {
        // The request intent is read before the Facebook screen starts, so the same intent can be
        // matched when its result is handed back.
        Intent request = shadowOf(social).peekNextStartedActivityForResult().intent;
        Activity facebook = startNext(social);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancelling the dialog acts as the user closing it. Otherwise the redirect is fed to the
        // page's WebViewClient, as Facebook's page would navigate after posting.
        if (redirect == null) {
            dialog.cancel();
        } else {
            WebView page = webView(dialog.getWindow().getDecorView());
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
        }
        assertTrue(facebook.isFinishing());
        // Hands Facebook's result code and data to the share screen, matched to the original
        // request intent.
        shadowOf(social).receiveResult(request, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        // The share screen finishes only after handling that result, hence a wait rather than a
        // direct assert.
        waitFor(social::isFinishing);
    }

    @Test
    public void linkShareIsPosted() throws Exception {
        main = launch();
        BbgSocialActivity social = social("social_action", "action_facebook_share", "facebook_share_content_url",
                "https://127.0.0.1/game", "facebook_share_tag", "game", "facebook_share_quote", "Join me");
        Bundle params = dialogParams(social, BbgSocialActivity.FACEBOOK_SHARE_REQUEST_CODE);
        assertEquals("https://127.0.0.1/game", params.getString("link"));
        // The hashtag goes out with "#" added to the tag, while link and quote pass unchanged.
        assertEquals("#game", params.getString("hashtag"));
        assertEquals("Join me", params.getString("quote"));
        // A success redirect with a post id ends in event 42 with no arguments and no failure
        // event 43.
        facebook(social, "fbconnect://success?post_id=1_2");
        assertArrayEquals(new Object[0], events.last(42));
        assertNull(events.last(43));
    }

    @Test
    public void photoShareNeedsTheFacebookApp() throws Exception {
        main = launch();
        BbgSocialActivity social = social("social_action", "action_facebook_share",
                "facebook_share_image_uri", "https://127.0.0.1/shot.png", "facebook_share_tag", "game");
        // An image share without the Facebook app records the Facebook error as event 43,
        // finishes, and starts no activity.
        assertArrayEquals(new Object[]{"facebook error:Facebook can not show dialog"}, events.last(43));
        assertTrue(social.isFinishing());
        assertNull(shadowOf(social).peekNextStartedActivity());
    }

    @Test
    public void remoteShareTakesTheServerContent() throws Exception {
        main = launch();
        // The remote action takes link, tag and quote from the server's "share" config. The test
        // gives it no share parameters of its own.
        server.setConfig("share", "{\"shareContentUrl\":\"https://127.0.0.1/event\",\"shareTag\":\"event\",\"shareQuote\":\"New season\"}");
        BbgSocialActivity social = social("social_action", "action_facebook_remote_share");
        Bundle params = dialogParams(social, BbgSocialActivity.FACEBOOK_SHARE_REQUEST_CODE);
        assertEquals("https://127.0.0.1/event", params.getString("link"));
        assertEquals("#event", params.getString("hashtag"));
        assertEquals("New season", params.getString("quote"));
        // Closing the dialog reports the cancel through event 43.
        facebook(social, null);
        assertArrayEquals(new Object[]{"facebook share canceled"}, events.last(43));
    }

    @Test
    public void inviteFriends() throws Exception {
        main = launch();
        BbgSocialActivity social = social("social_action", "action_facebook_invite", "facebook_invite_content", "Come play");
        Bundle params = dialogParams(social, BbgSocialActivity.FACEBOOK_INVITE_REQUEST_CODE);
        assertEquals("Come play", params.getString("message"));
        // The invite dialog is limited to app_non_users, and closing it records neither event 42
        // nor 43.
        assertEquals("app_non_users", params.getString("filters"));
        facebook(social, null);
        assertTrue(events.count(42) + events.count(43) == 0);
    }

    @Test
    public void noServerDataAndUnknownAction() throws Exception {
        main = launch();
        // With the server stopped the remote share has no content, so it records a failure as
        // event 43 and finishes.
        server.stop();
        BbgSocialActivity remote = social("social_action", "action_facebook_remote_share");
        waitFor(remote::isFinishing);
        assertArrayEquals(new Object[]{"Facebook share fail"}, events.last(43));

        // Clears recorded events so the unknown action can be checked for silence: it starts
        // nothing and records nothing.
        events.events.clear();
        BbgSocialActivity unknown = social("social_action", "action_twitter_share");
        assertNull(shadowOf(unknown).peekNextStartedActivity());
        assertTrue(events.events.isEmpty());
    }
}
