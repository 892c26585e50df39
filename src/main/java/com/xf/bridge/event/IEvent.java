package com.xf.bridge.event;

import com.xf.bridge.module.IModule;

import org.json.JSONObject;

/**
 * An event from Lua. Subclasses set eventType in their constructor and route eventName to the
 * module in AttachModule.
 */
public abstract class IEvent {
    protected String eventName;
    protected String eventType;
    protected JSONObject eventParams;

    protected IEvent(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventType() {
        return eventType;
    }

    /**
     * May be null when Lua sent no "Params" object.
     */
    public void setEventParams(JSONObject eventParams) {
        this.eventParams = eventParams;
    }

    public JSONObject getEventParams() {
        return eventParams;
    }

    public abstract void AttachModule(IModule pModule);
}
