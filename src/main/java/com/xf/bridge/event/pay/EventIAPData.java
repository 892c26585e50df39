/*
 * Purchase data event that forwards pay-start and pay-success reports, with their parameters, to
 * an IWrapperIAPData module; construction fixes the type to ET_IAP_DATA.
 */
package com.xf.bridge.event.pay;

import com.xf.bridge.define.EventDefine;
import com.xf.bridge.event.IEvent;
import com.xf.bridge.module.IModule;
import com.xf.bridge.wrapper.IWrapperIAPData;

public class EventIAPData extends IEvent {
    public EventIAPData(String evtName) {
        super(evtName);
        this.eventType = EventDefine.ET_IAP_DATA;
    }

    @Override
    public void AttachModule(IModule pModule) {
        IWrapperIAPData iapDataModule = (IWrapperIAPData)pModule;
        // Only these two names trigger a call, and the cast above throws ClassCastException for a
        // module that is not an IWrapperIAPData.
        switch (this.eventName) {
            case EventDefine.IAP_DATA_ON_PAY_SUCCESS:
                iapDataModule.onPaySuccess(eventParams);
                break;
            case EventDefine.IAP_DATA_ON_PAY_START:
                iapDataModule.onPayStart(eventParams);
                break;
        }
    }
}
