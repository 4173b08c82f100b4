/*
 * Starts MainActivity under Robolectric and checks that its bridge holds the FamscanMedia and
 * SocialLogin plugins, and that onActivityResult hands SocialLogin only the request codes from the
 * Google minimum up to one below the maximum.
 */
package com.gallelia.famscan;

import static ee.forgr.capacitor.social.login.GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX;
import static ee.forgr.capacitor.social.login.GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.gallelia.famscanmedia.FamscanMediaPlugin;

import ee.forgr.capacitor.social.login.SocialLoginPlugin;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void startsWithBothPluginsOnTheBridge() {
        assertTrue(activity.getBridge().getPlugin("FamscanMedia").getInstance() instanceof FamscanMediaPlugin);
        assertTrue(activity.getBridge().getPlugin("SocialLogin").getInstance() instanceof SocialLoginPlugin);
    }

    @Test
    public void onlyGoogleRequestCodesReachSocialLogin() {
        int[] codes = { REQUEST_AUTHORIZE_GOOGLE_MIN - 1, REQUEST_AUTHORIZE_GOOGLE_MIN, REQUEST_AUTHORIZE_GOOGLE_MAX - 1, REQUEST_AUTHORIZE_GOOGLE_MAX };
        for (int code : codes) {
            activity.onActivityResult(code, 0, new Intent());
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SocialLogin");
        // Two log entries mean the codes on either side of the range were not forwarded; with the
        // stub's 7100 and 7200, only 7100 and 7199 get through, in call order.
        assertEquals(2, logs.size());
        // Each entry ends with the forwarded code, because the stub plugin logs the code at the
        // end of its message.
        assertTrue(logs.get(0).msg.endsWith(" " + codes[1]));
        assertTrue(logs.get(1).msg.endsWith(" " + codes[2]));
    }
}
