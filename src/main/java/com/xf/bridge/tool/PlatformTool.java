/*
 * Static helpers that answer bridge calls with device, network, configuration and app facts.
 * Several entry points take a JSON string and read fields with optString, so absent fields read as
 * empty strings. Results are plain strings or JSON text, and failures are mostly swallowed into an
 * empty, default or null result. Configuration comes from the PluginConfig.xml asset through
 * DomXmlParser, parsed again on every call, and from properties assets through DomProParser.
 */
package com.xf.bridge.tool;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.draviza.sdk.DraviZaSdk;
import com.xf.bridge.parser.DomProParser;
import com.xf.bridge.parser.DomXmlParser;
import com.xf.bridge.tool.update.UpdateHandler;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class PlatformTool {
    /**
     * 【描述】通过系统接口获取设备唯一标示[没有时使用SDK的uniqueId]
     */
    public static String GetDeviceUniqueSymbol() {
        String deviceId = "";
        // Any exception from the telephony lookup is swallowed, leaving deviceId empty so the
        // fallback below applies.
        try {
            TelephonyManager mTelephonyMgr = (TelephonyManager) ActivityTool.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = mTelephonyMgr.getDeviceId();
        } catch (Exception e) {

        }
        Log.i("GetDeviceUniqueSymbol", "deviceId=" + deviceId + "uniqueId=" + DraviZaSdk.defaultSdk().getUniqueId());
        // Null and empty ids both fall back to the unique id of the SDK's default instance, which
        // the log line above also reads.
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = DraviZaSdk.defaultSdk().getUniqueId();
        }
        return deviceId;
    }

    /**
     * android id
     */
    public static String getAndroidId() {
        String android_id = Settings.Secure.getString(ActivityTool.getContext()
                .getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings may return null when no id is set; callers get "" instead.
        if (android_id == null) {
            android_id = "";
        }
        return android_id;
    }

    /**
     * 【描述】 使用系统默认浏览器打开 网页 [参数解析失败返回false]
     */
    public static boolean OpenUrl(String params) {
        try {
            JSONObject paramsObj = new JSONObject(params);
            final String url = paramsObj.optString("url");
            // The intent is started on a new thread, so true means only that the JSON parsed. A
            // missing url yields an empty string, and a failed launch is not reported back.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(uri);
                    ActivityTool.getContext().startActivity(intent);
                }
            }).start();
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * 【描述】获取设备IP地址[没有返回空]
     */
    public static String GetDeviceIp() {
        String s = GetLocalIp();
        if (s == null) {
            s = "";
        }
        return s;
    }

    /**
     * 获取ip
     */
    public static String GetLocalIp() {
        WifiManager wifiManager = (WifiManager) ActivityTool.getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        return (ipAddress & 0xFF) + "." +
                ((ipAddress >> 8) & 0xFF) + "." +
                ((ipAddress >> 16) & 0xFF) + "." +
                (ipAddress >> 24 & 0xFF);
    }

    /**
     * 【描述】检测当前设备是否为模拟器[错误返回false]
     */
    public static boolean GetIsEmulator() {
        String qemuFiles[] = {//QEMU模拟器的一些特征文件:
                "/system/lib/libc_malloc_debug_qemu.so",
                "/sys/qemu_trace",
                "/system/bin/qemu-props"
        };
        boolean result = false;
        File qemu_file = null;
        // Stops at the first marker file that exists; if none is present the result is false.
        for (int i = 0; i < qemuFiles.length; i++) {
            qemu_file = new File(qemuFiles[i]);
            if (qemu_file.exists()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 【描述】返回网络连接方式，返回wifi,2G,3G,4G， 错误返回空[没有返回空]
     */
    public static String GetNetworkType() {
        String netType = "";
        ConnectivityManager connectivityManager = (ConnectivityManager) ActivityTool.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return netType;
        }
        // Types other than wifi and mobile, and mobile subtypes not listed below, leave netType
        // empty.
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = "wifi";
        } else if (nType == ConnectivityManager.TYPE_MOBILE) {
            int nSubType = networkInfo.getSubtype();
            if (nSubType == TelephonyManager.NETWORK_TYPE_LTE) {
                netType = "4G";
            } else if (nSubType == TelephonyManager.NETWORK_TYPE_UMTS 
                       || nSubType == TelephonyManager.NETWORK_TYPE_HSDPA  
                       || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0 
                       || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_A 
                       || nSubType == TelephonyManager.NETWORK_TYPE_HSDPA  
                       || nSubType == TelephonyManager.NETWORK_TYPE_HSUPA 
                       || nSubType == TelephonyManager.NETWORK_TYPE_HSPA 
                       || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_B 
                       || nSubType == TelephonyManager.NETWORK_TYPE_EHRPD  
                       || nSubType == TelephonyManager.NETWORK_TYPE_HSPAP) {
                netType = "3G";
            } else if (nSubType == TelephonyManager.NETWORK_TYPE_GPRS 
                       || nSubType == TelephonyManager.NETWORK_TYPE_EDGE 
                       || nSubType == TelephonyManager.NETWORK_TYPE_CDMA 
                       || nSubType == TelephonyManager.NETWORK_TYPE_1xRTT 
                       || nSubType == TelephonyManager.NETWORK_TYPE_IDEN) {
                netType = "2G";
            }
        }
        return netType;
    }

    /**
     * 【描述】用于获取存储卡根目录的路径[错误返回空]
     */
    public static String GetSdCardPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();//获取根目录
            return sdDir.getPath();
        }
        // Empty when external storage is not in the mounted state, which includes read-only
        // mounts.
        return "";
    }

    /**
     * 【描述】获取common根路径下tagName下的内容 错误返回空
     */
    public static String GetCommonDataByTagName(String params) {
        String value = "";
        try {
            JSONObject paramsObj = new JSONObject(params);
            String tagName = paramsObj.optString("tagName");
            // Returns "" only for unparsable JSON; a tag missing from the common block returns
            // null from GetCommonDataByKey.
            value = GetCommonDataByKey(tagName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Parses PluginConfig.xml afresh on each call and looks the key up among the direct children
     * of its first common element; an absent key gives null.
     */
    public static String GetCommonDataByKey(String key) {
        String configFileName = "PluginConfig.xml";
        DomXmlParser parser = new DomXmlParser(configFileName);
        ArrayMap dataMap = parser.parseCommons();
        return (String) dataMap.get(key);
    }

    /**
     * 【描述】返回对应字符串的metadata值 [错误返回空]
     */
    public static String GetMetaDataString(String params) {
        String value = "";
        try {
            JSONObject paramsObj = new JSONObject(params);
            String arg = paramsObj.optString("arg");
            ApplicationInfo mAppInfo = ActivityTool.getContext().getPackageManager().getApplicationInfo(ActivityTool.getContext().getPackageName(), PackageManager.GET_META_DATA);
            // Any failure, including unparsable JSON or an app with no meta-data bundle, leaves
            // value as ""; an absent key returns null from getString.
            value = mAppInfo.metaData.getString(arg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 【描述】返回对应字符串的metadata值 [错误返回-1]
     */
    public static int GetMetaDataInt(String params) {
        int value = -1;
        try {
            JSONObject paramsObj = new JSONObject(params);
            String arg = paramsObj.optString("arg");
            ApplicationInfo mAppInfo = ActivityTool.getContext().getPackageManager().getApplicationInfo(ActivityTool.getContext().getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getInt returns 0 for an absent key, so -1 appears only when an exception is
            // caught.
            value = mAppInfo.metaData.getInt(arg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 设备电池电量
     */
    public static String GetElectricity() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver returns the last sticky battery broadcast without
        // subscribing to updates.
        Intent batteryStatus = ActivityTool.getContext().registerReceiver(null, ifilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // A fraction, not a percentage: level 45 with scale 100 gives "0.45".
        float batteryPct = level / (float) scale;
        return "" + batteryPct;

    }

    public static void UpdateApk(String params) {
        try {
            JSONObject paramsObj = new JSONObject(params);
            String updateUrl = paramsObj.optString("url");
            // prepare gives this thread a looper for UpdateHandler, and loop() then blocks the
            // thread until that looper quits. This must therefore run on a thread that has no
            // looper yet.
            Looper.prepare();
            UpdateHandler.updateAPK(updateUrl);
            Looper.loop();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 【描述】返回assets中properties文件对应key的值 [错误返回null]
     */
    public static String GetProValue(String params) {
        String result = "";
        try {
            JSONObject paramsObj = new JSONObject(params);
            // fileName is given without the .properties suffix, which DomProParser appends.
            String fileName = paramsObj.optString("fileName");
            String key = paramsObj.optString("key");
            DomProParser proParser = new DomProParser(fileName);

            // Null when the asset could not be opened or the key is absent; unparsable JSON also
            // gives null below.
            result = proParser.getArg(key);
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
    public static String GetPaymentItems(){
        String configFileName="PluginConfig.xml";
        DomXmlParser parser=new DomXmlParser(configFileName);
        // Reads each item element under the first payments element. getAttribute gives "" for a
        // missing attribute, so each object carries all three keys.
        ArrayList<Element> dataList=parser.parsePayments();
        JSONArray array=new JSONArray();
        try {
            int size=dataList.size();
            for (int i=0;i<size;i++){
                JSONObject obj=new JSONObject();
                Element paymentItem=dataList.get(i);
                String money=paymentItem.getAttribute("money");
                String id=paymentItem.getAttribute("id");
                String img=paymentItem.getAttribute("img");
                obj.put("money",money);
                obj.put("id",id);
                obj.put("img",img);
                array.put(obj);
            }
        } catch (JSONException e) {
            // A JSON error stops the loop, returning the items added so far.
            e.printStackTrace();
        }
        return array.toString();
    }
    public static String GetMobileInfo() {
        JSONObject mobileInfo = new JSONObject();
        try {
            // Three keys: the release version, brand and model joined by one space, and the build
            // id.
            mobileInfo.put("SysVersion", Build.VERSION.RELEASE);
            mobileInfo.put("Mobile", Build.BRAND + " " + Build.MODEL);
            mobileInfo.put("Build", Build.ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mobileInfo.toString();
    }
    public static String GetMacAddress(){
        String macAddress="";
        try {
            // Finds the network interface holding the Wi-Fi address from GetLocalIp and reads its
            // hardware address. Any failure, such as no interface for that address, is printed and
            // gives "".
            byte[] mac = NetworkInterface.getByInetAddress(InetAddress.getByName(GetLocalIp())).getHardwareAddress();
            macAddress = byte2hex(mac);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return macAddress;
    }
    /**
     * Lowercase hex, each byte padded to two digits, with no separators: bytes 0x0A and 0xFF give
     * "0aff".
     */
    private static String byte2hex(byte[] b)
    {
        StringBuffer sb = new StringBuffer(b.length);
        String sTemp;

        for (int i = 0; i < b.length; i++)
        {
            sTemp = Integer.toHexString(0xFF & b[i]);
            if (sTemp.length() == 1)
                sb.append("0");
            sb.append(sTemp);
        }

        return String.valueOf(sb);
    }

    public static  void LuaLog(String params){
        try {
            JSONObject paramsObj = new JSONObject(params);
            String msg=paramsObj.optString("msg");
            // Logs under the same BridgeEntry tag as DomXmlParser; a missing msg logs an empty
            // line.
            Log.i("BridgeEntry",msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
