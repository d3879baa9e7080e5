/*
 * Shows the lock flag, security question and saved answer from default SharedPreferences, and on
 * Save writes them back in one commit. Turning the lock on needs a non-blank password of at most
 * 16 characters, typed the same twice, and a non-empty answer; a failed check alerts and changes
 * nothing. Turning it off writes only is_lock_screen.
 */
package com.t2.t2expense;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.t2.t2expense.common.Utils;

/**
 * Turns the screen lock on with a password and a security question, or turns it off.
 */
public class ScreenLockSettingActivity extends LockableActivity {

	private static final int MAX_PASSWORD_LENGTH = 16;

	private SharedPreferences preferences;
	private CheckBox chkEnableLock;
	private EditText txtPassword;
	private EditText txtConfirmPassword;
	private Spinner spnSecurityQuestion;
	private EditText txtAnswer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		((MyApplication) getApplicationContext()).applyLocale();
		Utils.applyTheme(this, 0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_setting);
		setTitle(R.string.screen_lock);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		chkEnableLock = (CheckBox) findViewById(R.id.chkEnableLock);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		txtConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);
		spnSecurityQuestion = (Spinner) findViewById(R.id.spnSecurityQuestion);
		txtAnswer = (EditText) findViewById(R.id.txtAnswer);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.securityQuestion, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnSecurityQuestion.setAdapter(adapter);

		// The password fields start empty; only the flag, the question index and the answer are
		// shown again.
		chkEnableLock.setChecked(preferences.getBoolean("is_lock_screen", false));
		spnSecurityQuestion.setSelection(preferences.getInt("security_question_id", 0));
		txtAnswer.setText(preferences.getString("security_question", ""));

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});

		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void save() {
		SharedPreferences.Editor editor = preferences.edit();
		// Checks run in order and stop at the first failure, so a 17-character password alerts as
		// too long even when the confirmation differs.
		if (chkEnableLock.isChecked()) {
			String password = Utils.toString(txtPassword.getText());
			// The answer is trimmed but the password is not, so spaces in a password count toward
			// its 16 characters and must match in the confirmation.
			String answer = Utils.toString(txtAnswer.getText()).trim();
			if (Utils.isBlank(password)) {
				Utils.alert(this, getResources().getString(R.string.enter_new_password));
				return;
			}
			if (password.length() > MAX_PASSWORD_LENGTH) {
				Utils.alert(this, getResources().getString(R.string.password_to_long));
				return;
			}
			if (!password.equals(Utils.toString(txtConfirmPassword.getText()))) {
				Utils.alert(this, getResources().getString(R.string.password_not_match));
				return;
			}
			if (answer.length() == 0) {
				Utils.alert(this, getResources().getString(R.string.enter_your_answer));
				return;
			}
			editor.putString("lock_password", password);
			editor.putInt("security_question_id", spnSecurityQuestion.getSelectedItemPosition());
			editor.putString("security_question", answer);
			Toast.makeText(this, getResources().getString(R.string.password_changed), Toast.LENGTH_SHORT).show();
		}
		// Written in both branches; with the lock off the stored password and answer stay as they
		// were and only this flag becomes false.
		editor.putBoolean("is_lock_screen", chkEnableLock.isChecked());
		editor.commit();
		finish();
	}
}
