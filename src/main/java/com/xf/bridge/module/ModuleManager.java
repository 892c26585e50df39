package com.xf.bridge.module;

import android.util.Log;

import androidx.collection.ArrayMap;

import com.xf.bridge.event.IEvent;
import com.xf.bridge.parser.DomXmlParser;

import java.util.ArrayList;

/**
 * Keeps the modules named in the config asset and hands each event to every module whose
 * <events> list holds the event's type.
 */
public class ModuleManager {
    private static final ModuleManager instance = new ModuleManager();
    private final ArrayList<IModule> modules = new ArrayList<>();

    private ModuleManager() {
    }

    public static ModuleManager getInstance() {
        return instance;
    }

    /**
     * Each <module> entry names its class under arguments/class. The class needs a public no-arg
     * constructor. Entries that fail to load are logged and skipped.
     */
    public void loadModules(String assetName) {
        ArrayMap moduleMap = new DomXmlParser(assetName).parseModules();
        for (int i = 0; i < moduleMap.size(); i++) {
            try {
                ArrayMap data = (ArrayMap) moduleMap.valueAt(i);
                String cls = (String) ((ArrayMap) data.get("arguments")).get("class");
                IModule module = (IModule) Class.forName(cls).newInstance();
                module.setModuleData(data);
                modules.add(module);
            } catch (Exception e) {
                Log.e("BridgeEntry", "load module " + moduleMap.keyAt(i) + " failed: " + e);
            }
        }
    }

    public void dispatchEventToModule(IEvent event) {
        for (IModule module : modules) {
            try {
                if (module.hasEventType(event.getEventType())) {
                    event.AttachModule(module);
                }
            } catch (Exception e) {
                Log.e("BridgeEntry", "module " + module.getModuleName() + " failed on "
                        + event.getEventName() + ": " + e);
            }
        }
    }
}
