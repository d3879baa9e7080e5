package com.t2.t2expense;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.widget.LineEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AddTodoActivity extends LockableActivity {

	/**
	 * Request code that lets onActivityResult recognise the speech result.
	 */
	private static final int	VOICE_RECOGNITION_REQUEST	= 1005;

	protected final Context		ACTIVITY			= this;
	private LineEditText		txtContent;
	private EditText			txtTitle;
	private SharedPreferences	preferences;
	private MyApplication		appState;

	/**
	 * 0 sends dictated text to the title, 1 to the content; set when the speech button is tapped.
	 */
	private int					pasteTo				= 0;
	private DBAdapter			dbAdapter;
	/**
	 * Set by either text watcher; read by onBackPressed to decide whether to ask before leaving.
	 */
	boolean						isDataChanged		= false;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Recognition may return up to five matches; only the first is used.
		if (resultCode == Activity.RESULT_OK && requestCode == VOICE_RECOGNITION_REQUEST) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (matches != null && matches.size() > 0) {
				if (pasteTo == 0) {
					// Dictated text is appended to what the field already holds, with no separator
					// added.
					txtTitle.setText(txtTitle.getText() + matches.get(0));
				} else {
					txtContent.setText(txtContent.getText() + matches.get(0));
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("txtTitle", Utils.toString(txtTitle.getText()));
		savedInstanceState.putString("txtContent", Utils.toString(txtContent.getText()));

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The watchers are already attached by onCreate, so these setText calls mark the form as
		// changed and back will then prompt.
		if (savedInstanceState != null) {
			txtTitle.setText(savedInstanceState.getString("txtTitle"));
			txtContent.setText(savedInstanceState.getString("txtContent"));
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Any orientation value other than landscape or portrait keeps the current layout.
	 */
	private void setLayoutOrientation(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.setContentView(R.layout.todo_form_landscape);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setContentView(R.layout.todo_form_portrait);
		}
	}

	/**
	 * Looks views up in the current layout, so it must run after each setContentView; new views
	 * come without listeners and must be bound again.
	 */
	private void initializeUI() {

		Utils.setWallpaper(this);
		txtTitle = (EditText) findViewById(R.id.txtTitle);
		txtContent = (LineEditText) findViewById(R.id.txtContent);

		ImageButton btnSpeech = (ImageButton) findViewById(R.id.btnSpeech);
		ImageButton btnDelete = (ImageButton) findViewById(R.id.btnDelete);
		ImageButton btnSave = (ImageButton) findViewById(R.id.btnSave);

		// //////////////////////////////////////////////////////////
		// UI
		// //////////////////////////////////////////////////////////

		btnDelete.setVisibility(View.GONE);

		// //////////////////////////////////////////////////////////
		// Add Button Handler
		// //////////////////////////////////////////////////////////

		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doSave();
			}
		});

		// //////////////////////////////////////////////////////////
		// Speech Recognition
		// //////////////////////////////////////////////////////////

		PackageManager pm = getPackageManager();
		// The speech button gets a handler only when some activity can handle speech recognition;
		// otherwise tapping it does nothing.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {
			btnSpeech.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The target is chosen from the focus at tap time: the content field if it has
					// focus, otherwise the title.
					if (txtContent.hasFocus()) {
						pasteTo = 1;
					} else {
						pasteTo = 0;
					}
					startVoiceRecognitionActivity();
				}
			});
		}

		txtTitle.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				isDataChanged = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		txtContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				isDataChanged = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Only a changed form prompts; an untouched one closes at once.
		if (isDataChanged) {
			new AlertDialog.Builder(AddTodoActivity.this)
					.setMessage(getResources().getString(R.string.do_you_want_to_save)).setCancelable(true)
					.setTitle(getResources().getString(R.string.save))
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// "No" leaves without saving.
							finish();
						}
					}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						// "Yes" closes only when the insert succeeds; doSave finishes the activity then.
						public void onClick(DialogInterface dialog, int id) {
							doSave();
						}
					}).create().show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The new layout brings empty fields, so the texts and the flag are read before the swap.
		String title = Utils.toString(txtTitle.getText());
		String content = Utils.toString(txtContent.getText());
		boolean changed = isDataChanged;

		setLayoutOrientation(newConfig);

		initializeUI();

		txtTitle.setText(title);
		txtContent.setText(content);
		// setText above fires the new watchers and sets the flag, so it is put back to its value
		// from before the rotation.
		isDataChanged = changed;
	}

	@Override
	public void onResume() {
		super.onResume();
		Utils.showAds(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		appState = ((MyApplication) this.getApplicationContext());
		appState.applyLocale();

		Utils.applyTheme(this, 0);

		super.onCreate(savedInstanceState);

		this.setTitle(getResources().getString(R.string.new_todo));
		setLayoutOrientation(getResources().getConfiguration());

		dbAdapter = DBAdapter.getDBAdapterInstance(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Defaults are loaded only on a fresh start; a restored instance keeps its saved text.
		if (savedInstanceState == null) {
			loadDefaultValue();
		}

		initializeUI();
	}

	private void loadDefaultValue() {
	}

	private void startVoiceRecognitionActivity() {
		// Extend Lock Timer
		extendLockTimer();

		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.please_speech));
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
		// The result comes back through onActivityResult with this request code.
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST);
	}

	protected void doSave() {
		// A note needs text in at least one field; if both are blank, nothing is written and the
		// screen stays open.
		if (Utils.isBlank(txtContent.getText()) && Utils.isBlank(txtTitle.getText())) {
			Toast.makeText(this, getResources().getString(R.string.required_content), Toast.LENGTH_SHORT).show();
		} else {

			// ////////////////////////////////////////////////////////
			// Fill empty title with the first 50 chars of the content
			// ////////////////////////////////////////////////////////
			if (Utils.isBlank(txtTitle.getText())) {
				// Content at least LENGHT_TODO_TITLE_COPY long is cut to that many characters;
				// shorter content is copied whole. The copied title stays in the field even if the
				// insert then fails.
				if (txtContent.getText().length() >= Constant.LENGHT_TODO_TITLE_COPY) {
					txtTitle.setText(txtContent.getText().subSequence(0, Constant.LENGHT_TODO_TITLE_COPY));
				} else {
					txtTitle.setText(txtContent.getText());
				}
			}

			dbAdapter.openDataBase();

			ContentValues initialValues = new ContentValues();
			initialValues.put("title", Utils.toString(txtTitle.getText()));
			initialValues.put("type", 0);
			initialValues.put("color", 0xffffffff);
			initialValues.put("status", 1);
			// The note's date is the save time in milliseconds since the epoch.
			initialValues.put("date", Calendar.getInstance().getTimeInMillis());
			initialValues.put("content", Utils.toString(txtContent.getText()));

			long result = dbAdapter.insertRecordsInDB("todo", null, initialValues);
			// Only -1 counts as failure. The database is closed on both paths, and closed before
			// finish on success.
			if (result != -1) {
				Toast.makeText(this, getResources().getText(R.string.saved_success), Toast.LENGTH_SHORT).show();
				dbAdapter.close();
				finish();
			} else {
				Toast.makeText(this, getResources().getText(R.string.saved_failed), Toast.LENGTH_SHORT).show();
				dbAdapter.close();
			}
		}
	}
}
