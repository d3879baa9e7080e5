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
import android.graphics.Color;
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
import java.util.HashMap;
import java.util.List;

public class EditTodoActivity extends LockableActivity {

	// request code for the speech recognition activity
	private static final int SPEECH_REQUEST_CODE = 1005;

	private final Context ACTIVITY = this;

	private MyApplication appState;
	private SharedPreferences preferences;

	private EditText txtTitle;
	private LineEditText txtContent;

	private DBAdapter dbAdapter;

	private String selectedId;

	/**
	 * Target field for the next speech result, set from focus when the speech button is pressed.
	 */
	private int pasteTo = 0; // 0: title, 1: content

	/**
	 * Set by either text watcher once the form is ready, and read by onBackPressed to decide
	 * whether to prompt.
	 */
	boolean isDataChanged = false;

	/**
	 * Stays false while loadData fills the fields, so that programmatic setText does not count as
	 * a user edit.
	 */
	boolean isFormReady = false;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK && requestCode == SPEECH_REQUEST_CODE) {

			// Only the first of up to five matches is used. It is appended to the end of the
			// chosen field's text, not inserted at the cursor.
			ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (thingsYouSaid != null && thingsYouSaid.size() > 0) {
				if (pasteTo == 0) {
					txtTitle.setText(txtTitle.getText() + thingsYouSaid.get(0));
				} else if (pasteTo == 1) {
					txtContent.setText(txtContent.getText() + thingsYouSaid.get(0));
				}
			}
		}
	}

	/**
	 * Change layout orientation.
	 */
	private void setLayoutOrientation(Configuration newConfig) {

		// Only landscape and portrait select a layout; any other orientation value sets none.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.todo_form_landscape);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.todo_form_portrait);
		}
	}

	@SuppressWarnings("deprecation")
	private void initializeUI() {

		// Views are looked up again on each call because a new content view creates new widget
		// instances, and the old references would point at discarded widgets.
		appState = ((MyApplication) this.getApplicationContext());
		dbAdapter = DBAdapter.getDBAdapterInstance(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Utils.setWallpaper(this);

		txtTitle = (EditText) findViewById(R.id.txtTitle);
		txtContent = (LineEditText) findViewById(R.id.txtContent);
		ImageButton btnSpeech = (ImageButton) findViewById(R.id.btnSpeech);
		ImageButton btnSave = (ImageButton) findViewById(R.id.btnSave);
		ImageButton btnDelete = (ImageButton) findViewById(R.id.btnDelete);

		txtTitle.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (isFormReady) {
					isDataChanged = true;
				}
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
				if (isFormReady) {
					isDataChanged = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ACTIVITY)
						.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.delete)
						.setMessage(getResources().getString(R.string.delete_task_confirm))
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								doDelete();
							}
						}).setNegativeButton(R.string.no, null).show();
			}

		});

		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doSave();
			}

		});

		// Check to see if a recognition activity is present
		PackageManager pm = getPackageManager();
		// The speech button gets a listener only if some activity can handle the recognize-speech
		// intent. Otherwise tapping it does nothing.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {
			btnSpeech.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (txtContent.hasFocus()) {
						pasteTo = 1;
					} else {
						pasteTo = 0;
					}
					startVoiceRecognitionActivity();
				}
			});
		}
	}

	@Override
	public void onBackPressed() {

		// Answering no finishes without saving. Answering yes calls doSave, which finishes only on
		// success and leaves the screen open when both fields are blank.
		if (isDataChanged) {

			AlertDialog dialog = new AlertDialog.Builder(EditTodoActivity.this)
					.setMessage(getResources().getString(R.string.do_you_want_to_save)).setCancelable(true)
					.setTitle(getResources().getString(R.string.save))
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							EditTodoActivity.this.finish();
						}
					}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							doSave();
						}
					}).create();
			dialog.show();

		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Text and flag are captured before setContentView replaces the widgets. Setting the
		// restored text fires the new watchers while isFormReady is already true, so isDataChanged
		// is then put back to the captured value.
		String title = Utils.toString(txtTitle.getText());
		String content = Utils.toString(txtContent.getText());
		boolean changed = isDataChanged;
		setLayoutOrientation(newConfig);
		// loadData is not called here; the rebuilt fields get back the text they held before.
		initializeUI();
		txtTitle.setText(title);
		txtContent.setText(content);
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

		this.setTitle(getResources().getString(R.string.edit_todo));
		setLayoutOrientation(getResources().getConfiguration());
		initializeUI();

		// The id stays a string and is passed as a query argument in loadData, doSave and
		// doDelete.
		selectedId = Utils.toString(getIntent().getExtras().getString("param_id"));
		loadData();

		// Set last, so the text loaded above does not mark the form as changed.
		isFormReady = true;
	}

	private void loadData() {
		dbAdapter.openDataBase();
		String query = "SELECT * FROM todo WHERE id = ?";
		String[] selectionArgs = { selectedId };
		HashMap<String, Object> data = dbAdapter.getRecord(query, selectionArgs);
		if (data != null) {

			txtTitle.setText(Utils.toString(data.get("title")));
			txtContent.setText(Utils.toString(data.get("content")));
		}
		dbAdapter.close();
	}

	private void startVoiceRecognitionActivity() {
		extendLockTimer();
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.please_speech));
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
		// The result returns through onActivityResult, which matches it by SPEECH_REQUEST_CODE and
		// RESULT_OK.
		startActivityForResult(intent, SPEECH_REQUEST_CODE);
	}

	protected void doDelete() {
		long rowEffect;

		dbAdapter.openDataBase();
		// A result of -1 is taken as failure. Any other value shows the success toast and closes
		// the screen.
		rowEffect = dbAdapter.deleteRecordInDB("todo", "id=?", new String[] { selectedId });
		if (rowEffect != -1) {
			Toast.makeText(this, getResources().getText(R.string.deleted_success), Toast.LENGTH_SHORT).show();
			dbAdapter.close();
			finish();
		} else {
			Toast.makeText(this, getResources().getText(R.string.delete_failed), Toast.LENGTH_SHORT).show();
			dbAdapter.close();
		}
		dbAdapter.close();
	}

	protected void doSave() {

		// A note needs at least a title or content; with both blank nothing is written and the
		// screen stays open.
		if (Utils.isBlank(txtContent.getText()) && Utils.isBlank(txtTitle.getText())) {

			Toast.makeText(this, getResources().getString(R.string.required_content), Toast.LENGTH_SHORT).show();
			return;
		}

		if (Utils.isBlank(txtTitle.getText())) {

			// A blank title is filled from the start of the content. Content at least
			// LENGHT_TODO_TITLE_COPY characters long is cut to that length, and shorter content is
			// copied whole.
			if (txtContent.getText().length() >= Constant.LENGHT_TODO_TITLE_COPY) {
				txtTitle.setText(txtContent.getText().subSequence(0, Constant.LENGHT_TODO_TITLE_COPY));
			} else {
				txtTitle.setText(txtContent.getText());
			}
		}

		dbAdapter.openDataBase();
		long rowEffect;
		ContentValues initialValues = new ContentValues();
		initialValues.put("title", Utils.toString(txtTitle.getText()));
		// Every save also rewrites type, color, status and date, so those columns become 0, white,
		// 1 and the current time whatever was stored.
		initialValues.put("type", 0);
		initialValues.put("color", Color.WHITE);
		initialValues.put("status", 1);
		initialValues.put("date", Calendar.getInstance().getTimeInMillis());
		initialValues.put("content", Utils.toString(txtContent.getText()));
		rowEffect = dbAdapter.updateRecordsInDB("todo", initialValues, "id=?", new String[] { selectedId });
		// Only -1 is treated as failure. On success the adapter is closed and the activity
		// finishes; on failure it stays open with the edits intact.
		if (rowEffect != -1) {
			Toast.makeText(this, getResources().getText(R.string.update_success), Toast.LENGTH_SHORT).show();
			dbAdapter.close();
			finish();
		} else {
			Toast.makeText(this, getResources().getText(R.string.update_failed), Toast.LENGTH_SHORT).show();
			dbAdapter.close();
		}
	}
}
