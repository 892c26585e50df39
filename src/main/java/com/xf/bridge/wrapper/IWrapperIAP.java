/*
 * The purchase operation a module offers; EventIAP casts modules to it and calls pay.
 */
package com.xf.bridge.wrapper;

import org.json.JSONObject;

public interface IWrapperIAP {
    void pay(JSONObject params);
}
