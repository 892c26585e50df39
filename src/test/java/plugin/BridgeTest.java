/*
 * Drives the bridge end to end under Robolectric: each test launches the main activity, then feeds
 * Lua event messages through LuaMessage.PopLuaEvent or calls the SDK directly. It checks the SDK
 * events the test base records, the calls that reached Lua, started activities, stored preferences
 * and what the server received.
 */
package plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.appsflyer.AppsFlyerProperties;
import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.SdkTestBase;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.common.MAPIAccountKRActivity;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.support.PreferenceStore;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.xf.bridge.message.LuaMessage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class BridgeTest extends SdkTestBase {

    /**
     * Wraps a name and raw params text in the bridge's message shape. Params is inserted unquoted,
     * so it must itself be JSON, such as {}. Idling the main looper afterwards lets work the
     * bridge posted there run before any assertion.
     */
    private static void lua(String name, String params) {
        LuaMessage.PopLuaEvent("{\"LuaEventName\":\"" + name + "\",\"Params\":" + params + "}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void luaLoginOpensTheAccountScreen() {
        MainActivity main = launch();
        lua("NOT_AN_EVENT", "{}");
        lua("ACCOUNT_LOGIN", "{}");
        // getNextStartedActivity hands out started intents oldest first. The account screen comes
        // first and nothing follows it, so the unknown event started nothing and the login started
        // exactly one screen.
        assertEquals(MAPIAccountKRActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void loginRoleAndLogoutReachLuaAndServer() {
        final MainActivity main = launch();
        assertEquals("Null", DraviZaSdk.defaultSdk().getCurrentUserType(main));
        lua("ACCOUNT_LOGOUT", "{}");
        // Logging out while no one is logged in reports event 14, and Lua is still told to hide
        // its loading view.
        assertEquals("Account already logout", events.last(14)[0]);
        assertTrue(luaCalls().contains("HideLoadingView "));

        MAPIUser user = login(main);
        DraviZaSdk.defaultSdk().sendSdkEvent(4, user.getToken());
        // Event 4 with the token reaches Lua as an OnLoginSuccess call whose JSON begins with that
        // token.
        assertTrue(luaCalls().get(luaCalls().size() - 1).startsWith("OnLoginSuccess {\"token\":\"" + user.getToken()));
        assertEquals("DEVICE", DraviZaSdk.defaultSdk().getCurrentUserType(main));

        lua("GAME_DATA_ON_ROLE_CREATE", "{\"role_id\":\"r1\",\"role_name\":\"Hero\",\"role_level\":3,\"zone_id\":\"s1\",\"zone_name\":\"One\"}");
        // The role reaches the server off the test's thread, so the test polls until exactly one
        // role is recorded.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.getRoles().size() == 1;
            }
        });
        assertEquals("r1", server.getRoles().get(0).get("roleId"));
        assertEquals("Hero", PreferenceStore.getRoleInfo(main).getRoleName());
        // role_level is sent as the number 3 and arrives at the server as the string "3".
        assertEquals("3", server.getRoles().get(0).get("level"));

        lua("BBG_EXTRA_DEFINE", "{\"action\":\"account_center\"}");
        Intent centre = shadowOf(main).getNextStartedActivity();
        assertEquals(MAPIAccountKRActivity.class.getName(), centre.getComponent().getClassName());
        assertEquals("true", ((SDKParams) centre.getSerializableExtra("sdk_params")).get("account_center", ""));

        lua("ACCOUNT_LOGOUT", "{}");
        // A logout after login reports event 13 once, calls SdkLoginOut in Lua and clears both the
        // stored user and the stored role.
        assertEquals(1, events.count(13));
        assertTrue(luaCalls().contains("SdkLoginOut "));
        assertNull(PreferenceStore.getCurrentLoginUser(main));
        assertNull(PreferenceStore.getRoleInfo(main));
    }

    /**
     * Takes event 42 with two String parameters. A send with fewer arguments fills the rest with
     * null, as the [one, null] check shows.
     */
    static class Receiver extends SDKEventReceiver {
        final List<Object> got = new ArrayList<>();

        @Subscribe(event = 42)
        void onShare(String a, String b) {
            got.add(a);
            got.add(b);
        }
    }

    @Test
    public void receiversGetEventsUntilUnregistered() throws Exception {
        MainActivity main = launch();
        Receiver receiver = new Receiver();
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(receiver);
        DraviZaSdk.defaultSdk().sendSdkEvent(42, "one");
        assertEquals("[one, null]", receiver.got.toString());
        // Unregistering also ends the channel: a login then reports that there is none.
        DraviZaSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
        DraviZaSdk.defaultSdk().sendSdkEvent(42, "two");
        // The count is still two, because the second send came after unregistering and was not
        // delivered.
        assertEquals(2, receiver.got.size());
        DraviZaSdk.defaultSdk().login(main, null);
        assertEquals("channelOperation is null", events.last(5)[0]);
    }

    @Test
    public void logEventsGoOutUnderFacebookNames() {
        MainActivity main = launch();
        // With debug and app-event logging on, the Facebook SDK writes event names to the log that
        // ShadowLog collects.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        lua("GAME_DATA_ON_LEVEL_UP", "{\"role_id\":\"r1\",\"role_level\":\"9\"}");
        DraviZaSdk.defaultSdk().addLogEvent(main, "my_event", new Bundle());
        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged.append(item.tag).append(' ').append(item.msg).append('\n');
        }
        // The level-up Lua event is logged under Facebook's level-achieved name, and a custom name
        // passes through unchanged.
        assertTrue(logged.toString().contains("fb_mobile_level_achieved"));
        assertTrue(logged.toString().contains("my_event"));
    }

    @Test
    public void applicationStartsAppsFlyer() {
        // Robolectric creates BBGApplicition as the application, and by the time the test runs it
        // has set the AppsFlyer key read here.
        assertTrue(RuntimeEnvironment.getApplication() instanceof BBGApplicition);
        assertEquals("YOUR_APPSFLYER_DEV_KEY", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
    }
}
