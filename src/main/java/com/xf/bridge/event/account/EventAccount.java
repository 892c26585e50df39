/*
 * Carries an account request (login or logout) and forwards it with its parameters to an account
 * wrapper module, choosing the call by event name.
 */
package com.xf.bridge.event.account;

import com.xf.bridge.define.EventDefine;
import com.xf.bridge.event.IEvent;
import com.xf.bridge.module.IModule;
import com.xf.bridge.wrapper.IWrapperAccount;

public class EventAccount extends IEvent {

    public EventAccount(String evtName) {
        super(evtName);
        this.eventType = EventDefine.ET_ACCOUNT;
    }

    @Override
    public void AttachModule(IModule pModule) {
        // Throws ClassCastException unless the module is an IWrapperAccount; names other than the
        // two below make no call.
        IWrapperAccount accountModule = (IWrapperAccount)pModule;
        switch (this.eventName) {
            case EventDefine.ACCOUNT_LOGIN:
                accountModule.login(eventParams);
                break;
            case EventDefine.ACCOUNT_LOGOUT:
                accountModule.logout(eventParams);
                break;
        }
    }
}
