package com.draviza.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.draviza.sdk.R;
import com.draviza.sdk.SdkTestBase;
import com.draviza.sdk.param.SDKParams;

import org.junit.Test;

import java.util.Map;

public class InAppWebTest extends SdkTestBase {

    private InAppWebActivity link(String query) {
        return start(InAppWebActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("draviza://web?" + query)));
    }

    @Test
    public void pageLoadsAndTheBarNavigates() {
        // As a popup's "inner" link opens it.
        SDKParams params = new SDKParams();
        params.put("web_url", "http://127.0.0.1/news");
        InAppWebActivity web = start(InAppWebActivity.class, new Intent().putExtra("sdk_params", params));
        WebView page = web.findViewById(R.id.ad_item);
        assertEquals("http://127.0.0.1/news", shadowOf(page).getLastLoadedUrl());
        // The user follows a link inside the page.
        shadowOf(page).pushEntryToHistory("http://127.0.0.1/news");
        shadowOf(page).pushEntryToHistory("http://127.0.0.1/news/1");

        ViewGroup layout = web.findViewById(R.id.ad_item_layout);
        // The navigation bar is the layout's last child. By the checked effects, child 0 goes
        // back, 2 goes forward, 1 reloads and 4 finishes the screen.
        ViewGroup bar = (ViewGroup) layout.getChildAt(layout.getChildCount() - 1);
        bar.getChildAt(0).performClick();
        assertEquals("http://127.0.0.1/news", page.getUrl());
        bar.getChildAt(2).performClick();
        assertEquals("http://127.0.0.1/news/1", page.getUrl());
        bar.getChildAt(1).performClick();
        assertEquals(1, shadowOf(page).getReloadInvocations());
        bar.getChildAt(4).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void deepLinksAsTheCodeParsesThem() {
        // launch() starts the launcher and the SDK, which pass event 35 on to Lua.
        launch();
        WebView inner = link("linkAction=inner&jumpLink=http://127.0.0.1/event").findViewById(R.id.ad_item);
        assertEquals("http://127.0.0.1/event", shadowOf(inner).getLastLoadedUrl());

        InAppWebActivity outer = link("linkAction=outer&jumpLink=http://127.0.0.1/shop");
        Intent view = shadowOf(outer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/shop", view.getDataString());
        assertTrue(outer.isFinishing());

        // Without linkAction the values go to the game: event 35, which the launcher hands to Lua.
        assertTrue(link("reward=5&note").isFinishing());
        // The key note, which has no value, is dropped: only reward reaches the event map and the
        // OnUrlScheme JSON.
        assertEquals("5", ((Map<?, ?>) events.last(35)[0]).get("reward"));
        assertTrue(luaCalls().contains("OnUrlScheme {\"reward\":\"5\"}"));

        // Nothing it knows, and nothing at all: the screen closes.
        assertTrue(link("linkAction=app&jumpLink=x").isFinishing());
        assertTrue(start(InAppWebActivity.class, new Intent()).isFinishing());
        assertTrue(start(InAppWebActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("draviza://web"))).isFinishing());
    }
}
