/*
 * Passes Google sign-in results that arrive at this Capacitor activity on to the SocialLogin
 * plugin, and implements the empty marker method that plugin requires of its host activity.
 */
package com.gallelia.famscan;

import android.content.Intent;
import android.util.Log;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;

import ee.forgr.capacitor.social.login.GoogleProvider;
import ee.forgr.capacitor.social.login.ModifiedMainActivityForSocialLoginPlugin;
import ee.forgr.capacitor.social.login.SocialLoginPlugin;

public class MainActivity extends BridgeActivity implements ModifiedMainActivityForSocialLoginPlugin {
    private static final String TAG = "VideoTag";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base call runs first and for every request code, so results outside the Google range
        // still get the bridge's normal handling.
        super.onActivityResult(requestCode, resultCode, data);

        // The Google authorization result comes back here; look up the social-login plugin on
        // the bridge and hand the result to it.
        if (requestCode >= GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN && requestCode < GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX) {
            PluginHandle plugin = getBridge().getPlugin("SocialLogin");
            // If no plugin is registered under that name, the result is logged and dropped.
            if (plugin == null) {
                Log.e(TAG, "Google consent came back but the SocialLogin plugin is not loaded");
                return;
            }
            Plugin instance = plugin.getInstance();
            // The cast below needs the instance to be a SocialLoginPlugin; any other type is
            // logged and dropped instead of throwing ClassCastException.
            if (!(instance instanceof SocialLoginPlugin)) {
                Log.e(TAG, "Google consent came back but SocialLogin is not the plugin we expected");
                return;
            }
            ((SocialLoginPlugin) instance).handleGoogleLoginIntent(requestCode, data);
        }
    }

    @Override
    public void IHaveModifiedTheMainActivityForTheUseWithSocialLoginPlugin() {
        // Marker method required by the social-login plugin.
    }
}
