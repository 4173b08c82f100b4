// Stand-in for Capacitor's Bridge: loads the plugins listed in capacitor.plugins.json and routes the web
// layer's calls and the activity's permission results to them. No WebView is run.
package com.getcapacitor;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class Bridge {

    private final BridgeActivity activity;
    private final Map<String, PluginHandle> plugins = new HashMap<>();

    Bridge(BridgeActivity activity) throws Exception {
        this.activity = activity;
        JSONArray entries;
        try (InputStream in = activity.getAssets().open("capacitor.plugins.json")) {
            entries = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (int i = 0; i < entries.length(); i++) {
            Class<?> type = Class.forName(entries.getJSONObject(i).getString("classpath"));
            Plugin plugin = (Plugin) type.getDeclaredConstructor().newInstance();
            plugin.bridge = this;
            plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), new PluginHandle(plugin));
        }
    }

    public BridgeActivity getActivity() {
        return activity;
    }

    public PluginHandle getPlugin(String name) {
        return plugins.get(name);
    }

    /** The web layer's entry: calls a plugin's method by the plugin's name and the method's name. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        try {
            getPlugin(pluginName).invoke(methodName, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause().getMessage()));
        } catch (ReflectiveOperationException e) {
            call.reject("Method " + methodName + " is not implemented on " + pluginName);
        }
    }

    void onRequestPermissionsResult(int requestCode) throws ReflectiveOperationException {
        if (requestCode != Plugin.PERMISSION_REQUEST) {
            return;
        }
        for (PluginHandle plugin : plugins.values()) {
            plugin.getInstance().onPermissionsResult();
        }
    }
}
