// Stand-in for Capacitor's Plugin: the base of every plugin on the bridge, with its permission requests.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Plugin {

    static final int PERMISSION_REQUEST = 9000;

    Bridge bridge;
    private PluginCall permissionCall;
    private String permissionCallback;

    public BridgeActivity getActivity() {
        return bridge.getActivity();
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    private Permission[] permissions() {
        return getClass().getAnnotation(CapacitorPlugin.class).permissions();
    }

    public PermissionState getPermissionState(String alias) {
        for (Permission permission : permissions()) {
            if (permission.alias().equals(alias)) {
                for (String name : permission.strings()) {
                    if (getContext().checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                        // Any permission that is not held counts as DENIED here, whereas Capacitor
                        // also reports PROMPT or PROMPT_WITH_RATIONALE for permissions not yet
                        // refused.
                        return PermissionState.DENIED;
                    }
                }
                return PermissionState.GRANTED;
            }
        }
        return null;
    }

    /** Asks once for every permission of every alias; the answer goes to the named callback. */
    protected void requestAllPermissions(PluginCall call, String callbackName) {
        List<String> names = new ArrayList<>();
        for (Permission permission : permissions()) {
            names.addAll(Arrays.asList(permission.strings()));
        }
        permissionCall = call;
        permissionCallback = callbackName;
        // Every alias is asked for in one system request with a fixed code, whereas Capacitor uses
        // an activity result launcher.
        getActivity().requestPermissions(names.toArray(new String[0]), PERMISSION_REQUEST);
    }

    void onPermissionsResult() throws ReflectiveOperationException {
        if (permissionCall == null) {
            return;
        }
        PluginCall call = permissionCall;
        permissionCall = null;
        Method callback = getClass().getDeclaredMethod(permissionCallback, PluginCall.class);
        callback.setAccessible(true);
        callback.invoke(this, call);
    }
}
