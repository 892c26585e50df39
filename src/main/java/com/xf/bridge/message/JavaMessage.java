/*
 * Sends messages from Java into Lua. Each CallLuaGL variant gets the current Cocos2d-x activity
 * and posts a task to its GL thread. That task calls the Lua global function named by the method
 * argument and passes it one string payload.
 */
package com.xf.bridge.message;

import android.util.Log;

import com.xf.bridge.tool.ActivityTool;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class JavaMessage {
    public static final String ISEXISTPERMISSIONS = "IsExistPermissions";
    public static final String PERMISSIONS_ALLOW = "PermissionsAllow";
    public static final String ON_LOGIN_OUT = "SdkLoginOut";
    public static final String ON_EXIT = "AndroidExit";

    public static final String ON_LOGIN_SUCCESS = "OnLoginSuccess";
    public static final String ON_PAY_SUCCESS = "OnPaySuccess";
    public static final String ON_RIGISTER_SUCCESS = "OnRigisterSuccess";
    public static final String ON_URLSCHEME = "OnUrlScheme";
    public static final String HIDE_LOADING_VIEW = "HideLoadingView";
    public static final String BBG_PUSH = "isBbgPush";
    /**
     * 向Lua层发送不带参数消息
     */
    public static void CallLuaGL(final String _method){
        final Cocos2dxActivity m_Cocos2dxActivity;
        m_Cocos2dxActivity = ActivityTool.getCocos2dxActivity();
        // The Lua call is deferred to the GL thread rather than made on the caller's thread; this
        // no-argument form passes an empty string as the argument.
        m_Cocos2dxActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(_method,"");
            }
        });
    }

    /**
     * 向Lua层发送带参数消息
     */
    public static void CallLuaGL(final String _method, final String _params){
        final Cocos2dxActivity m_Cocos2dxActivity;
        m_Cocos2dxActivity=ActivityTool.getCocos2dxActivity();
        m_Cocos2dxActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Every outgoing call is logged at error level under the SysInfo tag, including
                // the full parameter string.
                Log.e("SysInfo", "_method:"+_method+"  params:"+_params);
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(_method,_params);
            }
        });
    }
}
