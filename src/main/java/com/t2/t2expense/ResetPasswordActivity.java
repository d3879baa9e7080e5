/*
 * Lets the user reset the lock password by answering the security question stored in default
 * shared preferences. onCreate shows the question chosen by its stored index, and the OK button
 * compares the typed answer with the stored one, ignoring case. A match writes a fixed new value
 * under "lock_password" and shows a success message; a mismatch shows an alert and changes
 * nothing. Cancel only finishes the activity.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.t2.t2expense.common.Utils;

public class ResetPasswordActivity extends Activity {

	private MyApplication appState;
	private SharedPreferences preferences;
	private ScrollView rootView;
	private TextView txtSecurityQuestion;
	private EditText txtAnswer;
	private Button btnOK;
	private Button btnCancel;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		this.appState = ((MyApplication) this.getApplicationContext());
		appState.applyLocale();
		// Locale and theme are applied before super.onCreate so the layout inflated below already
		// uses them.
		Utils.applyTheme(this, 0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Utils.setWallpaper(this);
		this.rootView = (ScrollView) findViewById(R.id.rootView);

		txtSecurityQuestion = (TextView) findViewById(R.id.txtSecurityQuestion);
		txtAnswer = (EditText) findViewById(R.id.txtAnswer);
		btnOK = (Button) findViewById(R.id.btnOK);
		btnCancel = (Button) findViewById(R.id.btnCancel);

		// With no saved question id, index 0 is used, so the securityQuestion array must hold at
		// least as many entries as the largest stored id plus one.
		int securityQuestionId = preferences.getInt("security_question_id", 0);
		String[] securityQuestionArray = getResources().getStringArray(R.array.securityQuestion);
		txtSecurityQuestion.setText(securityQuestionArray[securityQuestionId]);

		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String securityAnswer = preferences.getString("security_question", null);
				// If no answer was ever stored, the stored value is null and equalsIgnoreCase
				// returns false, so the alert branch runs.
				if (Utils.toString(txtAnswer.getText()).equalsIgnoreCase(securityAnswer)) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("lock_password", "1234");
					// commit writes the new value synchronously, before the success message is
					// shown.
					editor.commit();
					Utils.info(ResetPasswordActivity.this, getResources().getString(R.string.password_reset_success));
				} else {
					Utils.alert(ResetPasswordActivity.this, getResources().getString(R.string.wrong_security_answer));
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ResetPasswordActivity.this.finish();
			}
		});
	}
}
