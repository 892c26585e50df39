/*
 * Game data notices a module accepts, such as role creation, game entry and level-ups, each given
 * JSON params.
 */
package com.xf.bridge.wrapper;

import org.json.JSONObject;

public interface IWrapperGameData {
    void onRoleCreate(JSONObject params);

    void onEnterGame(JSONObject params);

    void onLevelUp(JSONObject params);

    void onExtra(JSONObject params);

    void onLogData(JSONObject params);

    void onBbgData(JSONObject params);
}
