/*
 * Base class for a named module whose data is a map; getEventsMap and getArgumentMap read the
 * nested "events" and "arguments" maps from it, so setModuleData must be called before them.
 */
package com.xf.bridge.module;

import androidx.collection.ArrayMap;

public abstract class IModule {
    private String moduleName;
    private ArrayMap moduleData;
    protected IModule(String moduleName){
        this.moduleName=moduleName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleData(ArrayMap moduleData) {
        this.moduleData = moduleData;
    }

    public ArrayMap getModuleData() {
        return moduleData;
    }
    public ArrayMap getEventsMap(){
        return  (ArrayMap)moduleData.get("events");
    }
    public ArrayMap getArgumentMap(){
        return (ArrayMap) moduleData.get("arguments");
    }
    public boolean hasEventType(String eventType){
        // Matches the event type against the map's values, not its keys.
        return  getEventsMap().containsValue(eventType);
    }
}
