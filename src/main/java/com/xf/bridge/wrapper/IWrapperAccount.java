/*
 * Account operations a bridge module offers, login and logout, each given JSON params.
 */
package com.xf.bridge.wrapper;

import org.json.JSONObject;

public interface IWrapperAccount {
    void login(JSONObject params);

    void logout(JSONObject params);
}
