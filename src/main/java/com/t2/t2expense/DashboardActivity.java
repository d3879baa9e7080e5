/*
 * Shows the dashboard layout with no title bar. Locale and theme are applied before super.onCreate
 * so the inflated screen uses them, and ads are shown on each resume.
 */
package com.t2.t2expense;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

import com.t2.t2expense.common.Utils;

public class DashboardActivity extends LockableActivity {
	private MyApplication appState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		appState = ((MyApplication) getApplicationContext());
		appState.applyLocale();
		Utils.applyTheme(this, 0);
		// Window features must be requested before setContentView, or the request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);

		PreferenceManager.getDefaultSharedPreferences(this);
		appState = ((MyApplication) getApplicationContext());
		Utils.setWallpaper(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Utils.showAds(this);
	}
}
