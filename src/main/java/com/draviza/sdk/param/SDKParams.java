package com.draviza.sdk.param;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Key/value parameters passed into the SDK and on to its screens as the "sdk_params" extra.
 */
public class SDKParams implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, Object> params = new HashMap<>();

    public SDKParams() {
    }

    /**
     * Copies the entries of src; a null src gives empty params.
     */
    public SDKParams(SDKParams src) {
        if (src != null) {
            params.putAll(src.params);
        }
    }

    public void put(String key, Object value) {
        params.put(key, value);
    }

    /**
     * Returns the value stored under key, or def when there is none (or it is null). With a
     * Boolean default a String value is parsed, so "true" gives true and any other text false.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T def) {
        Object value = params.get(key);
        if (value == null) {
            return def;
        }
        if (def instanceof Boolean && value instanceof String) {
            return (T) Boolean.valueOf(Boolean.parseBoolean((String) value));
        }
        return (T) value;
    }
}
