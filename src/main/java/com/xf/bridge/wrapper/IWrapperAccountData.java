/*
 * Account notices a module accepts, for login and registration, each given JSON params.
 */
package com.xf.bridge.wrapper;

import org.json.JSONObject;

public interface IWrapperAccountData {
    void onLogin(JSONObject params);

    void onRegister(JSONObject params);
}
