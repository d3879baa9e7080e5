/*
 * List-activity copy of LockableActivity's lock timing, which also applies the app locale before
 * super.onCreate. It has its own static extension value but writes the same pause time on the
 * application. Switching between the two kinds of activity therefore keeps one shared 5-second
 * check.
 */
package com.t2.t2expense;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.t2.t2expense.common.Constant;

import java.util.Date;

public class LockableListActivity extends ListActivity {
	/**
	 * Only sets this class's extentLock; LockableActivity's separate field is left alone.
	 */
	public void extendLockTimer(){
		extentLock = 180000; // 3 minutes
	}
	public static int extentLock = 0;
	
	public void onPause() {
		super.onPause();
	    ((MyApplication)getApplication()).mLastPause = new Date().getTime() + extentLock;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		final MyApplication appState = (MyApplication)getApplicationContext();
		// The locale is applied before super.onCreate so that views inflated by subclasses use it.
		appState.applyLocale();
		super.onCreate(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
		extentLock = 0;
		MyApplication appState = (MyApplication)getApplication();
		// Example: paused at t with no extension, resuming at t+6000 ms opens ScreenLockerActivity
		// if is_lock_screen is true, while resuming at t+4000 ms does not.
		if (new Date().getTime() - appState.mLastPause > 5000) {
			boolean locked = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_lock_screen", false);
			if(locked){
				Intent intent = new Intent(this, ScreenLockerActivity.class);
				startActivityForResult(intent, Constant.REQUEST_UNLOCK);
			}
		}
	}
	
}
