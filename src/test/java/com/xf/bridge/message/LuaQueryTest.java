/*
 * Exercises LuaMessage's static queries after the launcher is up, with Robolectric shadows
 * supplying the device state. setWifiIp and setNetwork install the WiFi connection and active
 * network the queries are checked against. serve runs a local HTTP server for UpdateApk, which
 * updateFromGlThread calls off the main thread. Config queries are compared with the shipped
 * values, and bad or missing input with each query's default. Log checks read the BridgeEntry tag,
 * and last picks the newest entry.
 */
package com.xf.bridge.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.SdkTestBase;
import com.sun.net.httpserver.HttpServer;
import com.xf.bridge.tool.PlatformTool;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import plugin.MainActivity;
import plugin.Xfconfig;

/** The platform and config queries Lua makes on LuaMessage, with the launcher started. */
public class LuaQueryTest extends SdkTestBase {

    @Test
    public void deviceQueriesAnswerFromAndroidServices() throws Exception {
        MainActivity main = launch();
        // The phone gives no device id here: the SDK's unique id stands in.
        assertFalse(DraviZaSdk.defaultSdk().getUniqueId().isEmpty());
        // READ_PHONE_STATE is not granted here, so the device id query yields the SDK unique id;
        // deviceQueryBranches grants it and gets the set device id instead.
        assertEquals(DraviZaSdk.defaultSdk().getUniqueId(), LuaMessage.GetDeviceUniqueSymbol());

        // An IPv4 address of this host that has a hardware address (loopback has none).
        String ip = "127.0.0.1";
        String mac = "";
        // The last matching IPv4 address wins. If no interface has a hardware address, ip stays
        // loopback and mac stays empty, which matches what GetMacAddress returns for loopback
        // below.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof Inet4Address && ni.getHardwareAddress() != null) {
                    ip = a.getHostAddress();
                    // %012x prints the bytes as twelve lower-case hex digits with leading zeros
                    // and no separators, e.g. 02 1a 00 00 00 01 becomes 021a00000001. Signum 1
                    // keeps a high first byte from making the BigInteger negative.
                    mac = String.format("%012x", new BigInteger(1, ni.getHardwareAddress()));
                }
            }
        }
        setWifiIp(main, ip);
        assertEquals(ip, LuaMessage.GetDeviceIp());
        // The expected MAC is the host interface's own, found through the address set as the WiFi
        // IP.
        assertEquals(mac, LuaMessage.GetMacAddress());

        setNetwork(main, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // LTE maps to 4G; deviceQueryBranches covers the other mappings.
        assertEquals("4G", LuaMessage.GetNetworkType());

        main.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The level is divided by the scale, so 45 / 100 gives 0.45, returned as a string.
        assertEquals("0.45", LuaMessage.GetElectricity());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only the mounted state yields the path; read-only gives an empty string in
        // deviceQueryBranches.
        assertEquals(Environment.getExternalStorageDirectory().getPath(), LuaMessage.GetSdCardPath());
        assertFalse(LuaMessage.GetIsEmulator());

        ShadowBuild.setBrand("samsung");
        ShadowBuild.setModel("SM-G991N");
        ShadowBuild.setId("TP1A.220624.014");
        ShadowBuild.setVersionRelease("13");
        JSONObject info = new JSONObject(LuaMessage.GetMobileInfo());
        assertEquals("13", info.getString("SysVersion"));
        // Mobile joins brand and model with a single space.
        assertEquals("samsung SM-G991N", info.getString("Mobile"));
        assertEquals("TP1A.220624.014", info.getString("Build"));
    }

    @Test
    public void deviceQueryBranches() throws Exception {
        MainActivity main = launch();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals("356938035643809", LuaMessage.GetDeviceUniqueSymbol());

        setNetwork(main, ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("wifi", LuaMessage.GetNetworkType());
        setNetwork(main, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPAP);
        assertEquals("3G", LuaMessage.GetNetworkType());
        setNetwork(main, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("2G", LuaMessage.GetNetworkType());
        // A subtype outside the 2G, 3G and 4G mappings, here NR, gives an empty string, as does
        // having no active network.
        setNetwork(main, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR);
        assertEquals("", LuaMessage.GetNetworkType());
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("", LuaMessage.GetNetworkType());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // A read-only card counts as unavailable.
        assertEquals("", LuaMessage.GetSdCardPath());
        // Loopback holds no hardware address.
        setWifiIp(main, "127.0.0.1");
        assertEquals("", LuaMessage.GetMacAddress());
    }

    @Test
    public void configQueriesReadShippedConfig() throws Exception {
        MainActivity main = launch();
        // The JSON argument names the key; the expected values are those in the shipped config and
        // manifest meta-data.
        assertEquals("krFenShe", LuaMessage.GetCommonDataByTagName("{\"tagName\":\"channel\"}"));
        assertEquals(main.getString(R.string.facebook_app_id),
                LuaMessage.GetMetaDataString("{\"arg\":\"com.facebook.sdk.ApplicationId\"}"));
        assertEquals(5, LuaMessage.GetMetaDataInt("{\"arg\":\"iap:api_version\"}"));
        assertEquals("1.0.0", LuaMessage.GetProValue("{\"fileName\":\"config\",\"key\":\"version\"}"));

        JSONArray items = new JSONArray(LuaMessage.GetPaymentItems());
        assertEquals(3, items.length());
        // Each Lua item is a JSON object with money, id and img strings, and comparing whole
        // strings also fixes the key order toString produces.
        assertEquals("{\"money\":\"1100\",\"id\":\"gem_60\",\"img\":\"gem1.png\"}", items.get(0).toString());
        assertEquals("gem_330", items.getJSONObject(1).getString("id"));
        assertEquals("gem_680", items.getJSONObject(2).getString("id"));

        JSONArray storeItems = Xfconfig.GetArrayPaymentItems();
        assertEquals(3, storeItems.length());
        // The store form of the same first item keeps money and maps each store key to a product
        // id, all gem_60 here.
        assertEquals("{\"money\":\"1100\",\"galaxy_pay_19\":\"gem_60\",\"google_pay_18\":\"gem_60\",\"onestore_pay\":\"gem_60\"}",
                storeItems.get(0).toString());
        assertEquals("11000", storeItems.getJSONObject(2).getString("money"));
    }

    @Test
    public void missingKeysAndBadJsonGiveDefaults() {
        launch();
        // A missing key and unparsable JSON are told apart: the first gives null, the second the
        // empty string.
        assertNull(LuaMessage.GetCommonDataByTagName("{\"tagName\":\"nothing\"}"));
        assertEquals("", LuaMessage.GetCommonDataByTagName("not json"));
        assertNull(LuaMessage.GetMetaDataString("{\"arg\":\"nothing\"}"));
        assertEquals("", LuaMessage.GetMetaDataString("not json"));
        // The int query returns 0 for a missing key and -1 for bad JSON.
        assertEquals(0, LuaMessage.GetMetaDataInt("{\"arg\":\"nothing\"}"));
        assertEquals(-1, LuaMessage.GetMetaDataInt("not json"));
        // GetProValue returns null in all three cases, whether the key, the file or the JSON is
        // bad.
        assertNull(LuaMessage.GetProValue("{\"fileName\":\"config\",\"key\":\"nothing\"}"));
        assertNull(LuaMessage.GetProValue("{\"fileName\":\"nothing\",\"key\":\"version\"}"));
        assertNull(LuaMessage.GetProValue("not json"));
        assertFalse(PlatformTool.OpenUrl("not json"));
        // Counting entries before and after shows that bad JSON is dropped without a log line.
        int logged = ShadowLog.getLogsForTag("BridgeEntry").size();
        LuaMessage.LuaLog("not json");
        assertEquals(logged, ShadowLog.getLogsForTag("BridgeEntry").size());
    }

    @Test
    public void openUrlStartsViewAndLuaLogLogs() {
        final MainActivity main = launch();
        LuaMessage.OpenUrl("{\"url\":\"http://127.0.0.1/notice\"}");
        // The activity may start after OpenUrl returns, so the test polls until one appears.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/notice"), view.getData());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));

        LuaMessage.LuaLog("{\"msg\":\"enter lobby\"}");
        // Only the msg field is logged, under the BridgeEntry tag.
        assertEquals("enter lobby", last(ShadowLog.getLogsForTag("BridgeEntry")).msg);
    }

    @Test
    public void updateApkDownloadsAndStartsInstaller() throws Exception {
        MainActivity main = launch();
        final byte[] apk = "PK\3\4 update".getBytes("UTF-8");
        HttpServer http = serve(200, apk);
        try {
            // Stopping the server in finally frees the port even when the update call fails.
            updateFromGlThread("http://127.0.0.1:" + http.getAddress().getPort() + "/game.apk");
        } finally {
            http.stop(0);
        }
        // There is no looper idle before this check, so the download and the installer start have
        // both happened by the time UpdateApk returns on its thread.
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        // The read grant lets the installer open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The installer reads the downloaded file through the manifest's FileProvider.
        Cursor file = main.getContentResolver().query(install.getData(), null, null, null, null);
        assertTrue(file.moveToFirst());
        // The provider reports the size of the downloaded file, which must equal the served body.
        assertEquals(apk.length, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        file.close();
        // The download is saved as update.apk in the app's external files directory.
        assertEquals(new String(apk, "UTF-8"), new String(
                Files.readAllBytes(new File(main.getExternalFilesDir(null), "update.apk").toPath()), "UTF-8"));
    }

    @Test
    public void updateApkFailedDownloadIsLoggedWithoutInstall() throws Exception {
        MainActivity main = launch();
        HttpServer http = serve(404, new byte[0]);
        try {
            updateFromGlThread("http://127.0.0.1:" + http.getAddress().getPort() + "/game.apk");
        } finally {
            http.stop(0);
        }
        // A 404 starts nothing, and the newest BridgeEntry log line reports the failure.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(last(ShadowLog.getLogsForTag("BridgeEntry")).msg.startsWith("update apk failed"));
    }

    private static void setWifiIp(Context context, String ip) throws Exception {
        // A fresh WifiInfo carrying the address becomes the WifiManager's connection info.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    private static void setNetwork(Context context, int type, int subtype) {
        // Installs a connected active network of the given type and subtype, which GetNetworkType
        // maps to a label.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    private static HttpServer serve(final int status, final byte[] body) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            // For HttpServer a length of -1 means no body, while 0 would mean chunked, so the
            // empty 404 sends no body.
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        return http;
    }

    /** Lua calls UpdateApk on its GL thread, which prepares a Looper there. */
    private static void updateFromGlThread(final String url) throws InterruptedException {
        // UpdateApk runs on a separate thread rather than the main looper, as when Lua calls it,
        // and the URL is placed into the JSON argument as is.
        Thread gl = new Thread(() -> LuaMessage.UpdateApk("{\"url\":\"" + url + "\"}"));
        gl.start();
        // join waits at most ten seconds, so a hung download fails the assertion below instead of
        // blocking the run.
        gl.join(10000);
        assertFalse("UpdateApk did not return", gl.isAlive());
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list, so each log check also requires at least one entry under the
        // tag.
        return list.get(list.size() - 1);
    }
}
