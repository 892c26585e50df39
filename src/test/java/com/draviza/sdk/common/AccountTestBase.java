package com.draviza.sdk.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.SdkTestBase;
import com.draviza.sdk.param.SDKParams;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import plugin.MainActivity;

/** What the account screen tests share: taps as a person makes them, and the server's paths. */
abstract class AccountTestBase extends SdkTestBase {

    /** Moves the main looper's clock on, so delayed posts run. */
    static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        pass(0);
    }

    /** Checks that the provider's screen was asked for, and answers it "cancelled" (no data). */
    static void cancelProvider(Activity host, String screen) {
        Intent asked = shadowOf(host).getNextStartedActivityForResult().intent;
        assertTrue(asked.getComponent().getClassName().endsWith(screen));
        shadowOf(host).receiveResult(asked, Activity.RESULT_CANCELED, null);
    }

    /** Waits for the event while the clock moves on (the guest login reports after 300 ms). */
    void waitForEvent(final int event, final int count) {
        waitFor(() -> {
            pass(50);
            return events.count(event) >= count;
        });
    }

    /** DraviZaSdk.login, then the screen it asks for; taps less than a second apart are dropped. */
    <T extends Activity> T login(MainActivity main, SDKParams params) throws Exception {
        Thread.sleep(1000);
        DraviZaSdk.defaultSdk().login(main, params);
        return startNext(main);
    }

    /** The server paths asked for, without the base path. */
    List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (Map<String, String> r : server.getRequests()) {
            paths.add(r.get("path").replace("/sdk/v1", ""));
        }
        return paths;
    }
}
