/*
 * Entry point for calls coming from Lua. PopLuaEvent parses a JSON message, maps its event name to
 * one of the event classes, attaches the Params object and hands the event to the ModuleManager
 * singleton for dispatch. Unknown names and malformed JSON are logged and dropped. The remaining
 * static methods are thin pass-throughs to PlatformTool that return its result unchanged.
 */
package com.xf.bridge.message;

import android.util.Log;

import com.xf.bridge.define.EventDefine;
import com.xf.bridge.event.IEvent;
import com.xf.bridge.event.account.EventAccount;
import com.xf.bridge.event.account.EventAccountData;
import com.xf.bridge.event.game.EventGameData;
import com.xf.bridge.event.pay.EventIAP;
import com.xf.bridge.event.pay.EventIAPData;
import com.xf.bridge.module.ModuleManager;
import com.xf.bridge.tool.PlatformTool;

import org.json.JSONException;
import org.json.JSONObject;

public class LuaMessage {
    /**
     * Expects JSON such as {"LuaEventName":"ACCOUNT_LOGIN","Params":{...}}, which builds an
     * EventAccount named ACCOUNT_LOGIN and dispatches it; Params is optional.
     */
    public static void PopLuaEvent(final String msg) {
        JSONObject evtJsonObject = null;
        try {
            evtJsonObject = new JSONObject(msg);
            // optString gives an empty string when the key is missing, which lands in the default
            // branch; optJSONObject gives null when Params is absent or not an object, and that
            // null is passed on as the event parameters.
            String eventName = evtJsonObject.optString("LuaEventName");
            JSONObject params = evtJsonObject.optJSONObject("Params");
            IEvent pEvent = null;
            // Several names share one class. That class's AttachModule later tells them apart by
            // the stored name, so this switch and those switches must list the same names.
            switch (eventName) {
                case EventDefine.ACCOUNT_LOGIN:
                    pEvent = new EventAccount(eventName);
                    break;
                case EventDefine.ACCOUNT_LOGOUT:
                    pEvent = new EventAccount(eventName);
                    break;
                case EventDefine.GAME_DATA_ON_ROLE_CREATE:
                    pEvent = new EventGameData(eventName);
                    break;
                case EventDefine.GAME_DATA_ON_ENTER_GAME:
                    pEvent = new EventGameData(eventName);
                    break;
                case EventDefine.GAME_DATA_ON_LEVEL_UP:
                    pEvent = new EventGameData(eventName);
                    break;
                case EventDefine.IAP_PAY:
                    pEvent = new EventIAP(eventName);
                    break;
                case EventDefine.IAP_DATA_ON_PAY_SUCCESS:
                    pEvent = new EventIAPData(eventName);
                    break;
                case EventDefine.IAP_DATA_ON_PAY_START:
                    pEvent = new EventIAPData(eventName);
                    break;
                case EventDefine.ACCOUNT_DATA_ON_LOGIN:
                    pEvent = new EventAccountData(eventName);
                    break;
                case EventDefine.ACCOUNT_DATA_ON_REGISTER:
                    pEvent = new EventAccountData(eventName);
                    break;
                case EventDefine.GAME_DATA_ON_EXTRA:
                    pEvent = new EventGameData(eventName);
                    break;
                case EventDefine.GAME_DATA_ON_LOG:
                    pEvent = new EventGameData(eventName);
                    break;
                case EventDefine.BBG_EXTRA_DEFINE:
                    pEvent = new EventGameData(eventName);
                    break;
                default:
                    Log.i("BridgeEntry", "not defined event name " + eventName);
                    break;
            }
            // Reached only for names the switch does not know, because every case assigns an
            // event; such an event is dropped without dispatch.
            if (pEvent == null) {
                Log.e("BridgeEntry", "event might have been initialized...");
                return;
            }
            pEvent.setEventParams(params);
            ModuleManager.getInstance().dispatchEventToModule(pEvent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String GetDeviceUniqueSymbol() {
        // 获取机器码标识符
        Log.i("GetDeviceUniqueSymbol", "123123123"+PlatformTool.GetDeviceUniqueSymbol());
        return PlatformTool.GetDeviceUniqueSymbol();
    }

    public static void OpenUrl(String _url) {
        // 打开URL
        PlatformTool.OpenUrl(_url);
    }

    public static String GetDeviceIp() {
        // 获取设备IP
        return PlatformTool.GetDeviceIp();
    }

    public static boolean GetIsEmulator() {
        // 模拟器标识
        return PlatformTool.GetIsEmulator();
    }

    public static String GetNetworkType() {
        // 获取网络类型
        return PlatformTool.GetNetworkType();
    }

    public static String GetSdCardPath() {
        // 获取SDCard路径
        return PlatformTool.GetSdCardPath();
    }

    public static String GetElectricity() {
        // 获取电量
        return PlatformTool.GetElectricity();
    }

    public static String GetCommonDataByTagName(String _param) {
        // 获取对应标签参数
        return PlatformTool.GetCommonDataByTagName(_param);
    }

    public static String GetMetaDataString(String _param) {
        return PlatformTool.GetMetaDataString(_param);
    }

    public static int GetMetaDataInt(String _param) {
        return PlatformTool.GetMetaDataInt(_param);
    }

    /**
     * The URL is handed to PlatformTool as given, with no checks here.
     */
    public static void UpdateApk(String _url) {
        PlatformTool.UpdateApk(_url);
    }

    public static String GetProValue(String _param) {
        return PlatformTool.GetProValue(_param);
    }
    
    public static String GetPaymentItems(){
        return PlatformTool.GetPaymentItems();
    }

    public static String GetMobileInfo(){
        return PlatformTool.GetMobileInfo();
    }

    public static String GetMacAddress(){
        return PlatformTool.GetMacAddress();
    }

    /**
     * Lets Lua write a log message through PlatformTool.
     */
    public static void LuaLog(String msg){
        PlatformTool.LuaLog(msg);
    }
}
