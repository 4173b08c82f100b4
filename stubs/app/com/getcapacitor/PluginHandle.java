// Stand-in for Capacitor's PluginHandle: one plugin loaded on the bridge.
package com.getcapacitor;

public class PluginHandle {

    private final Plugin instance;

    PluginHandle(Plugin instance) {
        this.instance = instance;
    }

    public Plugin getInstance() {
        return instance;
    }

    void invoke(String methodName, PluginCall call) throws ReflectiveOperationException {
        // Any public method taking a PluginCall runs; Capacitor runs only @PluginMethod ones.
        instance.getClass().getMethod(methodName, PluginCall.class).invoke(instance, call);
    }
}
