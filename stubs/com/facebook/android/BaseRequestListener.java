// Stand-in for the Facebook Android SDK sample class com.facebook.android.BaseRequestListener:
// a request listener for subclasses to fill in.
package com.facebook.android;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
}
