/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxLuaJavaBridge (Java -> Lua calls). There is no Lua
 * VM here: each call is written to the log, so a test reads what reached Lua from the log.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

    /** "Calls" the Lua global function with one string argument: logs "function value", returns 0. */
    public static int callLuaGlobalFunctionWithString(String function, String value) {
        Log.i("Cocos2dxLuaJavaBridge", function + " " + value);
        return 0;
    }
}
