package plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Pair;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.draviza.sdk.SdkTestBase;
import com.draviza.sdk.api.model.ResultModel;
import com.nhn.android.naverlogin.OAuthLogin;
import com.xf.bridge.message.LuaMessage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The program's start for a person: the launcher under Robolectric with the server stand-in
 * running, driven by the steps in -Dsteps, one a line:
 * <ul>
 * <li>a Lua event message, such as {"LuaEventName":"ACCOUNT_LOGIN","Params":{}};
 * <li>"call &lt;LuaMessage method&gt; [argument]": Lua's direct call, on a thread of its own (the GL thread);
 * <li>"click &lt;view id name or text&gt;" on the screen on top or its dialog; "type &lt;view id name&gt;
 * &lt;text or stars&gt;";
 * "back": Back there, or on its dialog; "pick &lt;file&gt;": the photo picker's answer;
 * <li>"grant &lt;permission...&gt;" or "deny": Android's permission screen answering the pending request;
 * <li>"naver &lt;account id&gt;": the account that signs in on Naver's login screen;
 * <li>"server popup &lt;activity id&gt; &lt;json&gt;", "server reply &lt;text&gt;" (to the newest question),
 * "server config &lt;type&gt; &lt;json&gt;": the operator's part on the server stand-in.
 * </ul>
 * As on a device, the battery's sticky broadcast is there from the start, a screen started for a
 * result hands it to the screen that asked when it finishes, and finished screens are destroyed.
 * After each step it prints the SDK events, the calls that reached Lua, the screen and any toast.
 * Not a test: surefire runs it only when named (-Dtest=Play).
 */
public class Play extends SdkTestBase {
    private static final String ASK_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    /** Screens started for a result: the screen that asked, and its request. */
    private final Map<Activity, Pair<Activity, Intent>> requests = new HashMap<>();
    private Pair<Activity, Intent> permissionRequest;
    /** The last request for a result that another app (such as the photo picker) would answer. */
    private Pair<Activity, Intent> outsideRequest;
    private Activity main;
    private int eventsShown;
    private int luaShown;

    @Test
    public void play() throws Exception {
        System.out.println("server stand-in: " + server.getBaseUrl());
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        main = launch();
        settle();
        System.out.println("== start");
        report();
        for (String step : System.getProperty("steps", "").split("\n")) {
            step = step.trim();
            String[] words = step.split(" ", 4);
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("== " + step);
            Dialog dialog = dialog();
            if ((words[0].equals("click") || words[0].equals("type")) && words.length > 1) {
                String name = words[0].equals("click") ? step.substring(6).trim() : words[1];
                View view = find(name, dialog);
                if (view == null) {
                    System.out.println("no view " + name + (dialog != null ? " on the dialog" : " on " + top().getClass().getSimpleName()));
                } else if (words[0].equals("type")) {
                    String text = step.substring(step.indexOf(name) + name.length()).trim();
                    if (view instanceof RatingBar) {
                        ((RatingBar) view).setRating(Float.parseFloat(text));
                    } else {
                        ((TextView) view).setText(text);
                    }
                } else {
                    click(view);
                }
            } else if (words[0].equals("pick") && words.length > 1) {
                if (outsideRequest == null) {
                    System.out.println("no other app was asked for a result");
                    continue;
                }
                shadowOf(outsideRequest.first).receiveResult(outsideRequest.second, Activity.RESULT_OK,
                        new Intent().setData(Uri.fromFile(new File(step.substring(5).trim()))));
                outsideRequest = null;
            } else if (step.equals("back")) {
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    top().onBackPressed();
                }
            } else if (words[0].equals("call") && words.length > 1) {
                call(words[1], step.substring(step.indexOf(words[1]) + words[1].length()).trim());
            } else if (words[0].equals("grant") || step.equals("deny")) {
                List<String> granted = Arrays.asList(step.split(" +"));
                if (permissionRequest == null) {
                    System.out.println("no permission request is pending");
                } else {
                    answerPermissions(permissionRequest.first, permissionRequest.second, granted.subList(1, granted.size()));
                    permissionRequest = null;
                }
            } else if (words[0].equals("naver") && words.length > 1) {
                OAuthLogin.account = words[1];
            } else if (words[0].equals("server") && words.length > 2) {
                operate(words, step);
            } else if (step.startsWith("{")) {
                LuaMessage.PopLuaEvent(step);
            } else {
                System.out.println("unknown step");
            }
            settle();
            report();
        }
    }

    /** Calls the LuaMessage method on a thread with no Looper, as Lua does, and prints its answer. */
    private void call(String name, String argument) throws InterruptedException {
        Method found = null;
        for (Method method : LuaMessage.class.getMethods()) {
            if (method.getName().equals(name) && !name.equals("PopLuaEvent")) {
                found = method;
            }
        }
        if (found == null) {
            System.out.println("no LuaMessage." + name);
            return;
        }
        final Method method = found;
        final Object[] args = method.getParameterCount() == 0 ? new Object[0] : new Object[]{argument};
        final Object[] answer = {"(still running)"};
        Thread gl = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Object value = method.invoke(null, args);
                    answer[0] = method.getReturnType() == void.class ? "(returned)" : value;
                } catch (Exception e) {
                    answer[0] = e.getCause() == null ? e : e.getCause();
                }
            }
        }, "GLThread");
        gl.start();
        long end = System.currentTimeMillis() + 10000;
        while (gl.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            gl.join(20);
        }
        System.out.println("  " + name + ": " + answer[0]);
    }

    /** The server operator: words are "server", the kind, then its arguments. */
    private void operate(String[] words, String step) {
        if (words[1].equals("popup") && words.length == 4) {
            server.setPopup(words[2], words[3]);
        } else if (words[1].equals("config") && words.length == 4) {
            server.setConfig(words[2], words[3]);
        } else if (words[1].equals("reply") && !server.getComplaints().isEmpty()) {
            List<Map<String, Object>> questions = server.getComplaints();
            long newest = ((Number) questions.get(questions.size() - 1).get("id")).longValue();
            server.addStaffReply(newest, step.substring(step.indexOf("reply") + 5).trim(), "staff");
        } else {
            System.out.println("cannot do " + step);
        }
    }

    /**
     * The view in sight with that id name (the app's, or Android's such as button1, a dialog's OK)
     * on the dialog when one shows, else on the screen on top; failing that, the one showing that text.
     */
    private View find(String name, Dialog dialog) {
        Activity top = top();
        View root = (dialog != null ? dialog.getWindow() : top.getWindow()).getDecorView();
        int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
        id = id != 0 ? id : top.getResources().getIdentifier(name, "id", "android");
        return find(root, id, name);
    }

    private static View find(View view, int id, String text) {
        if (view.isShown() && (id != 0 ? view.getId() == id
                : view instanceof TextView && text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A tap: it reaches the first clickable view around the one found, or selects a list's row. */
    private static void click(View view) {
        for (View v = view; ; v = (View) v.getParent()) {
            if (v.isClickable() || !(v.getParent() instanceof View)) {
                (v.isClickable() ? v : view).performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
    }

    /** The dialog showing over the screen on top, if any. */
    private Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context context = dialogs.get(i).getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialogs.get(i).isShowing() && context == top()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private Activity top() {
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity screen = started.get(i).get();
            if (!screen.isFinishing()) {
                return screen;
            }
        }
        return main;
    }

    /**
     * Runs the main looper for a while as Android would: starts every screen the program asks for,
     * hands the results of finished screens on, and destroys them.
     */
    private void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            // The main looper's clock moves on with real time, so delayed posts run as on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(main).getNextStartedActivityForResult()) != null) {
                // The same start, from the list without request codes.
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (ASK_PERMISSIONS.equals(next.intent.getAction())) {
                    permissionRequest = Pair.create(top(), next.intent);
                    System.out.println("  permission screen asks for " + Arrays.toString(next.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
                } else if (next.intent.getComponent() == null) {
                    System.out.println("  intent for another app: " + next.intent);
                    outsideRequest = next.requestCode >= 0 ? Pair.create(top(), next.intent) : outsideRequest;
                } else {
                    Activity from = top();
                    try {
                        Activity screen = start(Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class), next.intent);
                        if (next.requestCode >= 0) {
                            requests.put(screen, Pair.create(from, next.intent));
                        }
                    } catch (ClassNotFoundException e) {
                        System.out.println("  no such screen: " + next.intent.getComponent().getClassName());
                    }
                }
            }
            for (int i = 0; i < started.size(); i++) {
                ActivityController<?> controller = started.get(i);
                Activity screen = controller.get();
                if (screen.isFinishing() && !screen.isDestroyed()) {
                    Pair<Activity, Intent> request = requests.remove(screen);
                    if (request != null && !request.first.isDestroyed()) {
                        shadowOf(request.first).receiveResult(request.second, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                    }
                    controller.pause().stop().destroy();
                }
            }
            Thread.sleep(20);
        }
    }

    private void report() {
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
        Dialog dialog = dialog();
        View message = dialog != null ? dialog.findViewById(android.R.id.message) : null;
        if (dialog != null) {
            System.out.println("  dialog: " + (message instanceof TextView
                    ? ((TextView) message).getText().toString().replace("\n", " / ") : dialog.getClass().getSimpleName()));
        }
    }
}
