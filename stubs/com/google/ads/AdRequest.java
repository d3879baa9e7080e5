// Stand-in for the Google AdMob SDK (com.google.ads.AdRequest): a request for an ad, with its error codes.
package com.google.ads;

public class AdRequest {

    public enum ErrorCode {
        NO_FILL
    }
}
