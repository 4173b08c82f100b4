// Stand-in for the social-login plugin's Google provider: only the range of its activity request codes.
package ee.forgr.capacitor.social.login;

public class GoogleProvider {

    public static final int REQUEST_AUTHORIZE_GOOGLE_MIN = 7100;
    public static final int REQUEST_AUTHORIZE_GOOGLE_MAX = 7200;
}
