// Stand-in for the Facebook Android SDK (com.facebook.android.Facebook): a sign-in service that
// refuses every sign-in, has no session and posts nothing. No network.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Here isSessionValid is always false, authorize fails at once and request throws; the SDK signs
 * in and calls the Graph API.
 */
public class Facebook {

    private String accessToken;
    private long accessExpires;

    public interface DialogListener {

        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public Facebook(String appId) {
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessToken(String token) {
        this.accessToken = token;
    }

    public void setAccessExpires(long time) {
        this.accessExpires = time;
    }

    public boolean isSessionValid() {
        return false;
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        listener.onFacebookError(new FacebookError("Facebook sign-in is not available"));
    }

    public String request(String graphPath) {
        throw new FacebookError("Facebook is not available");
    }
}
