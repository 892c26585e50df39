/*
 * An IAP event from Lua. The constructor tags it with the IAP event type, and AttachModule treats
 * the module as an IWrapperIAP and hands the pay event's params to its pay method.
 */
package com.xf.bridge.event.pay;

import com.xf.bridge.define.EventDefine;
import com.xf.bridge.event.IEvent;
import com.xf.bridge.module.IModule;
import com.xf.bridge.wrapper.IWrapperIAP;

public class EventIAP extends IEvent {
    public EventIAP(String evtName) {
        super(evtName);
        this.eventType = EventDefine.ET_IAP;
    }

    @Override
    public void AttachModule(IModule pModule) {
        // pModule must implement IWrapperIAP or the cast throws ClassCastException.
        IWrapperIAP iapModule = (IWrapperIAP) pModule;
        // Event names other than IAP_PAY fall through and nothing happens.
        switch (this.eventName) {
            case EventDefine.IAP_PAY:
                iapModule.pay(eventParams);
                break;
        }
    }
}
