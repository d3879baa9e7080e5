// Stand-in for the Facebook Android SDK (com.facebook.android.FacebookError): an error from the service.
package com.facebook.android;

public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
