/*
 * Compares the typed text with "lock_password" from default SharedPreferences: a match stamps the
 * app's last pause time and finishes with RESULT_OK, a mismatch clears the field and alerts. Reset
 * opens the password reset screen on top of this one.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.t2.t2expense.common.Utils;

import java.util.Date;

/**
 * Asks the lock password. The right one returns RESULT_OK; Back sends the app to the
 * background instead of showing the locked screen.
 */
public class ScreenLockerActivity extends Activity {

	private EditText txtPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		((MyApplication) getApplicationContext()).applyLocale();
		Utils.applyTheme(this, 0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.password_dialog_landscape);
		} else {
			setContentView(R.layout.password_dialog_portrait);
		}
		txtPassword = (EditText) findViewById(R.id.txtPassword);

		findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no stored password the default "" means only an empty entry matches.
				String password = PreferenceManager.getDefaultSharedPreferences(ScreenLockerActivity.this).getString("lock_password", "");
				if (Utils.toString(txtPassword.getText()).equals(password)) {
					// The locked screen resumes next; a fresh pause time keeps it from locking again.
					((MyApplication) getApplication()).mLastPause = new Date().getTime();
					setResult(RESULT_OK);
					finish();
				} else {
					txtPassword.setText("");
					Utils.alert(ScreenLockerActivity.this, getResources().getString(R.string.wrong_password));
				}
			}
		});

		findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ScreenLockerActivity.this, ResetPasswordActivity.class));
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The whole task goes to the background with this screen still on top, so no result is
		// returned and the password is asked again when the task comes back.
		moveTaskToBack(true);
	}
}
