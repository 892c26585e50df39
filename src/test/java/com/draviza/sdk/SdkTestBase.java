package com.draviza.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.common.callback.AccountLoginCallback;
import com.draviza.sdk.core.GameSdkManager;
import com.draviza.sdk.event.EventRecorder;
import com.draviza.sdk.support.PreferenceStore;
import com.draviza.sdk.support.UiUtils;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import plugin.MainActivity;
import sdkserver.SdkServer;

/**
 * Starts what the program needs around it: the providers Robolectric does not start, the server
 * stand-in on the port bbg_server_ip names, an event recorder, and the launcher when asked.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected SdkServer server;
    protected EventRecorder events;
    /** The screens started so far, in order. */
    protected final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUpSdk() throws Exception {
        // Android grants the manifest's normal permissions at install; Robolectric does not.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WAKE_LOCK);
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.draviza.sdk.FacebookInitProvider");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.draviza.sdk.firebaseinitprovider");
        // The port that bbg_server_ip names.
        server = SdkServer.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.bbg_server_ip)).getPort());
        events = new EventRecorder();
        // UiUtils' one-second throttle of login and pay counts wall time across tests.
        Field last = UiUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
    }

    @After
    public void tearDownSdk() {
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<?> c = started.get(i);
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        events.detach();
        server.stop();
    }

    /** Starts the launcher as Android would and waits until the SDK's init has reported. */
    protected MainActivity launch() {
        final MainActivity main = start(MainActivity.class, new Intent());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return events.count(1) + events.count(2) > 0 && PreferenceStore.getSdkConfig(main) != null;
            }
        });
        return main;
    }

    /** Logs the device account in as the login screens do: account login, then the user stored. */
    protected static MAPIUser login(final Activity activity) {
        Map<String, String> account = new HashMap<>();
        account.put("openType", OpenType.DEVICE);
        account.put("account", PreferenceStore.getAccountUuid(activity));
        final MAPIUser[] in = new MAPIUser[1];
        GameSdkManager.getInstance().accountLogin(activity, account, new AccountLoginCallback() {
            @Override
            public void onSuccess(MAPIUser u) {
                PreferenceStore.setCurrentLoginUser(activity, u);
                in[0] = u;
            }

            @Override
            public void onFailure(int code, String message) {
                fail(code + " " + message);
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return in[0] != null;
            }
        });
        return in[0];
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        return c.get();
    }

    /** Starts the activity that {@code from} asked Android to start last. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            fail("no activity started from " + from);
        }
        try {
            return (T) start((Class<T>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Answers the permission request {@code ask} that {@code asker} made, as Android's permission
     * screen does: the listed permissions granted, the others refused.
     */
    protected static void answerPermissions(Activity asker, Intent ask, List<String> granted) {
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        String[] asked = ask.getStringArrayExtra(names);
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            if (granted.contains(asked[i])) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked[i]);
            } else {
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        shadowOf(asker).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(names, asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** Runs the main looper until the condition holds; OkHttp answers on its own threads. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What reached Lua through the engine stand-in, one "function value" line per call. */
    protected static List<String> luaCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            calls.add(item.msg);
        }
        return calls;
    }
}
