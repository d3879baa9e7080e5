// Stand-in for the Google AdMob SDK (com.google.ads.Ad): an ad, as its listener sees it.
package com.google.ads;

public interface Ad {
}
