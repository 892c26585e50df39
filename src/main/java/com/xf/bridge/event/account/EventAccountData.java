/*
 * Reports an account data point (login or register) by passing the event parameters to the
 * matching IWrapperAccountData callback; the type is fixed to ET_ACCOUNT_DATA at construction.
 */
package com.xf.bridge.event.account;

import com.xf.bridge.define.EventDefine;
import com.xf.bridge.event.IEvent;
import com.xf.bridge.module.IModule;
import com.xf.bridge.wrapper.IWrapperAccountData;

public class EventAccountData extends IEvent {
    public EventAccountData(String evtName) {
        super(evtName);
        this.eventType = EventDefine.ET_ACCOUNT_DATA;
    }

    @Override
    public void AttachModule(IModule pModule) {
        IWrapperAccountData accountModule = (IWrapperAccountData) pModule;
        // Any other event name falls through without a call, and a module that is not an
        // IWrapperAccountData makes the cast above throw ClassCastException.
        switch (this.eventName) {
            case EventDefine.ACCOUNT_DATA_ON_LOGIN:
                accountModule.onLogin(eventParams);
                break;
            case EventDefine.ACCOUNT_DATA_ON_REGISTER:
                accountModule.onRegister(eventParams);
                break;
        }
    }
}
