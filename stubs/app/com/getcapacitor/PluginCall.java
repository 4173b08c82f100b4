// Stand-in for Capacitor's PluginCall: one call's data from the web layer, and the way back to it.
package com.getcapacitor;

import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginCall {

    private final JSObject data;
    private final BiConsumer<JSObject, String> caller;

    /** The caller receives the result, or null and the reason of a rejection. */
    public PluginCall(JSObject data, BiConsumer<JSObject, String> caller) {
        this.data = data;
        this.caller = caller;
    }

    public Double getDouble(String key) {
        Object value = data.opt(key);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    public JSArray getArray(String key) {
        JSONArray array = data.optJSONArray(key);
        try {
            return array == null ? null : new JSArray(array.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public String getString(String key, String defaultValue) {
        return data.has(key) ? data.optString(key) : defaultValue;
    }

    public void resolve(JSObject result) {
        caller.accept(result, null);
    }

    public void reject(String message) {
        caller.accept(null, message);
    }

    public void reject(String message, Exception e) {
        // The exception is ignored here, whereas Capacitor also logs it.
        reject(message);
    }
}
