/*
 * Game data event that routes to one of six IWrapperGameData callbacks by event name, passing the
 * event parameters unchanged; construction fixes the type to ET_GAME_DATA.
 */
package com.xf.bridge.event.game;

import com.xf.bridge.define.EventDefine;
import com.xf.bridge.event.IEvent;
import com.xf.bridge.module.IModule;
import com.xf.bridge.wrapper.IWrapperGameData;

public class EventGameData extends IEvent {

    public EventGameData(String evtName) {
        super(evtName);
        this.eventType = EventDefine.ET_GAME_DATA;
    }

    @Override
    public void AttachModule(IModule pModule) {
        // A module that is not an IWrapperGameData makes this cast throw ClassCastException.
        IWrapperGameData gameDataModule = (IWrapperGameData)pModule;
        switch (this.eventName) {
            case EventDefine.GAME_DATA_ON_ROLE_CREATE:
                gameDataModule.onRoleCreate(eventParams);
                break;
            case EventDefine.GAME_DATA_ON_ENTER_GAME:
                gameDataModule.onEnterGame(eventParams);
                break;
            case EventDefine.GAME_DATA_ON_LEVEL_UP:
                gameDataModule.onLevelUp(eventParams);
                break;
            case EventDefine.GAME_DATA_ON_EXTRA:
                gameDataModule.onExtra(eventParams);
                break;
            case EventDefine.GAME_DATA_ON_LOG:
                gameDataModule.onLogData(eventParams);
                break;
            // BBG_EXTRA_DEFINE is handled here as game data even though its name lacks the
            // GAME_DATA prefix; unmatched names make no call.
            case EventDefine.BBG_EXTRA_DEFINE:
                gameDataModule.onBbgData(eventParams);
                break;
        }
    }

}
