// Stand-in for the Facebook Android SDK (com.facebook.android.AsyncFacebookRunner): posts nothing,
// every request ends in the listener's error path.
package com.facebook.android;

import android.os.Bundle;

public class AsyncFacebookRunner {

    public interface RequestListener {

        void onComplete(String response, Object state);

        void onFacebookError(FacebookError e, Object state);
    }

    public AsyncFacebookRunner(Facebook facebook) {
    }

    public void request(String graphPath, Bundle parameters, String httpMethod, RequestListener listener, Object state) {
        listener.onFacebookError(new FacebookError("Facebook is not available"), state);
    }
}
