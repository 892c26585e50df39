package plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.draviza.sdk.SdkTestBase;
import com.draviza.sdk.api.model.ResultModel;
import com.xf.bridge.message.LuaMessage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start for a person: the launcher under Robolectric with the server stand-in
 * running, driven by the steps in -Dsteps (one a line): a Lua event message such as
 * {"LuaEventName":"ACCOUNT_LOGIN","Params":{}}, or "click <view id name>" on the screen on top.
 * After each step it prints the SDK events, the calls that reached Lua, the screen and any toast.
 * Not a test: surefire runs it only when named (-Dtest=Play).
 */
public class Play extends SdkTestBase {
    private final List<Activity> screens = new ArrayList<>();
    private int eventsShown;
    private int luaShown;

    @Test
    public void play() throws Exception {
        System.out.println("server stand-in: " + server.getBaseUrl());
        screens.add(launch());
        report("start");
        for (String step : System.getProperty("steps", "").split("\n")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            if (step.startsWith("click ")) {
                Activity top = top();
                int id = top.getResources().getIdentifier(step.substring(6).trim(), "id", top.getPackageName());
                View view = id == 0 ? null : top.getWindow().getDecorView().findViewById(id);
                if (view == null) {
                    System.out.println("no view " + step.substring(6) + " on " + top.getClass().getSimpleName());
                } else {
                    view.performClick();
                }
            } else {
                LuaMessage.PopLuaEvent(step);
            }
            settle();
            report(step);
        }
    }

    private Activity top() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).isFinishing()) {
                return screens.get(i);
            }
        }
        return screens.get(0);
    }

    /** Runs the main looper for a while, starting every activity the program asks for. */
    private void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            // The main looper's clock moves on with real time, so delayed posts run as on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() == null) {
                    System.out.println("  intent for another app: " + next);
                    continue;
                }
                try {
                    screens.add(start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next));
                } catch (ClassNotFoundException e) {
                    System.out.println("  no such screen: " + next.getComponent().getClassName());
                }
            }
            Thread.sleep(20);
        }
    }

    private void report(String step) {
        System.out.println("== " + step);
        for (; eventsShown < events.events.size(); eventsShown++) {
            Object[] e = events.events.get(eventsShown);
            StringBuilder sb = new StringBuilder("  SDK event " + e[0]);
            for (int i = 1; i < e.length; i++) {
                sb.append(' ').append(e[i] instanceof ResultModel ? "ResultModel{statusCode="
                        + ((ResultModel) e[i]).getStatusCode() + ", msg=" + ((ResultModel) e[i]).getMsg() + "}" : e[i]);
            }
            System.out.println(sb);
        }
        List<String> lua = luaCalls();
        for (; luaShown < lua.size(); luaShown++) {
            System.out.println("  to Lua: " + lua.get(luaShown));
        }
        System.out.println("  screen: " + top().getClass().getSimpleName()
                + (ShadowToast.getTextOfLatestToast() == null ? "" : ", last toast: " + ShadowToast.getTextOfLatestToast()));
    }
}
