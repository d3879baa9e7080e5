/*
 * Base activity that shows the lock screen on resume when the is_lock_screen preference is on and
 * more than 5 seconds have passed since the last pause. The pause time is kept on the application,
 * so it carries across activities.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.t2.t2expense.common.Constant;

import java.util.Date;

public class LockableActivity extends Activity {
	protected MyApplication appState;
	
	/**
	 * Widens the window for the next pause only: paused at t, the lock then shows only after
	 * t+185000 ms instead of t+5000 ms.
	 */
	public void extendLockTimer(){
		extentLock = 180000; // 3 minutes
	}
	public static int extentLock = 0;
	
	public void onPause() {
		super.onPause();
		((MyApplication)getApplication()).mLastPause = new Date().getTime() + extentLock;
	}

	public void onResume() {
		super.onResume();
		// Cleared on every resume; being static, an extension requested by one activity applies to
		// whichever one pauses next.
		extentLock = 0;
		MyApplication appState = (MyApplication)getApplication();
		if (new Date().getTime() - appState.mLastPause > 5000) {
			boolean locked = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_lock_screen", false);
			if(locked){
				Intent intent = new Intent(this, ScreenLockerActivity.class);
				startActivityForResult(intent, Constant.REQUEST_UNLOCK);
			}
		}
	}
}
