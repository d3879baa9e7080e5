/*
 * Records when the user leaves the app from an ad, storing the current time through
 * Utils.setLastAdsClick in the preferences passed to the constructor. Every other ad callback is
 * empty.
 */
package com.t2.t2expense.common;

import android.content.SharedPreferences;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

public class AdsListener implements AdListener {

	public static final String LOG_TAG = AdsListener.class.getName();
	private SharedPreferences preferences;
	public AdsListener(SharedPreferences pref) {
		this.preferences =pref;
	}

	@Override
	public void onDismissScreen(Ad arg0) {
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {}

	@Override
	public void onLeaveApplication(Ad paramAd) {
		preferences.edit();
		// The stored value is epoch milliseconds, so anything comparing against it must use the
		// same unit.
		Utils.setLastAdsClick(preferences, System.currentTimeMillis());
	}

	@Override
	public void onPresentScreen(Ad arg0) {
		
		
	}

	@Override
	public void onReceiveAd(Ad arg0) {
		
		
		
	}
}
