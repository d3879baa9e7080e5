/*
 * Shows a fixed purchase screen layout with a localized title. The locale and the theme are
 * applied before super.onCreate; the screen reads or writes no values.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.t2.t2expense.common.Utils;

public class PurchaseByPhoneCard extends Activity {

	private MyApplication appState;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		appState = ((MyApplication) getApplicationContext());
		appState.applyLocale();

		Utils.applyTheme(this, 2);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_phone_card);
		setTitle(getResources().getString(R.string.purchase_by_phone_card));
		PreferenceManager.getDefaultSharedPreferences(this);

	}

	

}
