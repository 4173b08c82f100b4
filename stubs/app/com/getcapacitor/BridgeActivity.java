// Stand-in for Capacitor's BridgeActivity: creates the Bridge when the activity starts.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

public class BridgeActivity extends Activity {

    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Unlike Capacitor's BridgeActivity, this sets up no WebView or layout; it only loads
            // the plugins.
            bridge = new Bridge(this);
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the plugins", e);
        }
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            bridge.onRequestPermissionsResult(requestCode);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
