package com.draviza.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.SdkTestBase;
import com.draviza.sdk.param.SDKParams;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

import plugin.MainActivity;

public class PopupAdTest extends SdkTestBase {
    /** Listed out of order: seq 2 is a picture with an "outer" link, seq 1 a web page. */
    private static final String PAGES = "\"contents\":["
            + "{\"contentUrl\":\"http://127.0.0.1/2.png\",\"jumpLink\":\"http://127.0.0.1/shop\",\"linkAction\":\"outer\",\"type\":\"pic\",\"seq\":2},"
            + "{\"contentUrl\":\"http://127.0.0.1/1.html\",\"type\":\"web\",\"seq\":1}]";

    private MainActivity main;

    /** Asks for the popup as the game does; the screen the answer starts, or null. */
    private Intent popupWindows(String id) throws Exception {
        SDKParams params = new SDKParams();
        params.put("popup_window", id);
        DraviZaSdk.defaultSdk().popupWindows(main, params);
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null || System.currentTimeMillis() > end);
        return shadowOf(main).getNextStartedActivity();
    }

    private int popupRequests() {
        int n = 0;
        for (Map<String, String> request : server.getRequests()) {
            n += request.get("path").endsWith("/pop_up_windows") ? 1 : 0;
        }
        return n;
    }

    /** Draws frames for a second, as the display would, so that page scrolls run and settle. */
    private static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            root.draw(canvas);
        }
    }

    /** The page on screen. */
    private static View current(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page on screen");
    }

    @Test
    public void popupShowsPagesInSeqOrderLoopsAndOpensLinks() throws Exception {
        main = launch();
        server.setPopup("7", "{\"title\":\"Summer sale\",\"btnName\":\"Go\",\"btnAction\":\"inner\","
                + "\"btnLink\":\"http://127.0.0.1/event\"," + PAGES + "}");
        PopupAdActivity popup = start(PopupAdActivity.class, popupWindows("7"));
        assertEquals("Summer sale", ((TextView) popup.findViewById(R.id.popup_title)).getText().toString());
        assertEquals("Go", ((Button) popup.findViewById(R.id.popup_go_button)).getText().toString());
        PopupViewPager pager = popup.findViewById(R.id.popup_viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        WebView first = current(pager).findViewById(R.id.ad_item);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals("http://127.0.0.1/1.html", shadowOf(first).getLastLoadedUrl());

        // Back from the first page lands on the last (the picture), forward from it on the first.
        pager.setCurrentItem(0, true);
        frames(popup);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, current(pager).findViewById(R.id.ad_img_scroll).getVisibility());
        pager.setCurrentItem(3, true);
        frames(popup);
        assertEquals(1, pager.getCurrentItem());

        // A tap on the picture hands its "outer" link to another app.
        pager.setCurrentItem(2, false);
        View picture = current(pager).findViewById(R.id.ad_img_scroll);
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 22, 24, 0));
        Intent outer = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outer.getAction());
        assertEquals("http://127.0.0.1/shop", outer.getDataString());

        // Go opens the "inner" link in the in-app web page and closes the popup.
        popup.findViewById(R.id.popup_go_button).performClick();
        InAppWebActivity web = startNext(popup);
        assertEquals("http://127.0.0.1/event", shadowOf((WebView) web.findViewById(R.id.ad_item)).getLastLoadedUrl());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void notTodayEmptyAndMissingData() throws Exception {
        main = launch();
        server.setPopup("8", "{\"title\":\"Notice\",\"btnName\":\"\"," + PAGES + "}");
        ActivityController<PopupAdActivity> shown = Robolectric.buildActivity(PopupAdActivity.class, popupWindows("8")).setup();
        PopupAdActivity popup = shown.get();
        assertEquals(View.GONE, popup.findViewById(R.id.popup_go_button).getVisibility());
        popup.findViewById(R.id.popup_ad_checkbox).performClick();
        popup.findViewById(R.id.close_button).performClick();
        assertTrue(popup.isFinishing());
        shown.pause().stop().destroy();

        // "Not today": the server is not even asked again.
        int asked = popupRequests();
        assertNull(popupWindows("8"));
        assertEquals(asked, popupRequests());
        // Nothing pending on the server for this id.
        assertNull(popupWindows("9"));
        assertEquals(asked + 1, popupRequests());

        // The screen closes without params, without data, and on data it cannot read.
        assertTrue(start(PopupAdActivity.class, new Intent()).isFinishing());
        SDKParams params = new SDKParams();
        params.put("popup_window", "9");
        assertTrue(start(PopupAdActivity.class, new Intent().putExtra("sdk_params", params)).isFinishing());
        params.put("popup_window_data", "{}");
        assertTrue(start(PopupAdActivity.class, new Intent().putExtra("sdk_params", params)).isFinishing());
    }
}
