// Stand-in for Capacitor's PluginHandle: one plugin loaded on the bridge.
package com.getcapacitor;

import java.lang.reflect.Method;

public class PluginHandle {

    private final Plugin instance;

    PluginHandle(Plugin instance) {
        this.instance = instance;
    }

    public Plugin getInstance() {
        return instance;
    }

    void invoke(String methodName, PluginCall call) throws ReflectiveOperationException {
        Method method = instance.getClass().getMethod(methodName, PluginCall.class);
        if (!method.isAnnotationPresent(PluginMethod.class)) {
            throw new NoSuchMethodException(methodName + " is not a @PluginMethod");
        }
        method.invoke(instance, call);
    }
}
