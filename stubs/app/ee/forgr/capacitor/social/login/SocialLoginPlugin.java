// Stand-in for the social-login plugin, a sign-in service: it signs nobody in and only logs the Google
// results that reach it.
package ee.forgr.capacitor.social.login;

import android.content.Intent;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SocialLogin")
public class SocialLoginPlugin extends Plugin {

    public void handleGoogleLoginIntent(int requestCode, Intent data) {
        Log.i("SocialLogin", "Google result reached the plugin with request code " + requestCode);
    }
}
