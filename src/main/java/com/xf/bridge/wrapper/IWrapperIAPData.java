/*
 * Payment notices a module accepts, for a payment starting and succeeding, each given JSON params.
 */
package com.xf.bridge.wrapper;

import org.json.JSONObject;

public interface IWrapperIAPData {
    void onPaySuccess(JSONObject params);

    void onPayStart(JSONObject params);
}
