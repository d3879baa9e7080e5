/*
 * Runs a screen for database backups: choosing the backup folder, making named .bak backups,
 * restoring, emailing, zipping backups into archives and unzipping them, repairing missing rows,
 * resetting the database, and setting up a recurring automatic backup. onCreate wires each button
 * to a dialog-driven handler, then loadSetting fills the checkbox, mode spinner, time button and
 * archive count from the default SharedPreferences. The text on the time button is the state
 * shared by the time picker, loadSetting and saveSetting. onPause calls saveSetting, which writes
 * the three auto-backup preferences only when one differs from the screen, then cancels and
 * reschedules task 102. Every file operation builds its paths from
 * Utils.getBackupDir(preferences), so a folder picked through the directory picker applies to all
 * later actions.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.db.DBService;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import net.cylabex.DirectoryPicker;

/**
 * Uses the inherited appState field, which onCreate sets, and calls the inherited extendLockTimer
 * just before it starts the directory picker or the send activity.
 */
public class BackupDataActivity extends LockableActivity {
	private static final String LOG_TAG = "com.t2.t2expense.BackupDataActivity";
	/**
	 * Used by loadSetting when no auto_backup_time preference is stored; it is split at ':' into
	 * hour and minute.
	 */
	private static final String DEFAULT_BACKUP_TIME = "22:00";
	/**
	 * Alias of the activity for the anonymous listeners, where a bare this would refer to the
	 * listener itself.
	 */
	protected final Context ACTIVITY = this;
	/**
	 * Assigned in onCreate before any listener or loadSetting reads it; holds backup_dir,
	 * auto_backup, auto_backup_mode, auto_backup_time and isFirstLaunch.
	 */
	private SharedPreferences preferences;
	private CheckBox chkAutoBackup;
	private Spinner spnMode;
	/**
	 * Its text holds the chosen auto-backup time; loadSetting, saveSetting and onClick_btnTime
	 * split it at ':' and read the first two pieces as hour and minute, so the text must keep that
	 * shape.
	 */
	private Button btnTime;
	private Button btnBrowse;
	/**
	 * Kept as a field because loadSetting appends the archive count to its label.
	 */
	private Button btnUnArchives;

	@Override
	public void onResume() {
		super.onResume();
		Utils.showAds(this);
	}

	/**
	 * Handles only the directory-picker request started by the browse button; on RESULT_OK the
	 * "chosenDir" extra is shown on that button and stored as backup_dir, while a cancelled pick
	 * keeps the previous folder.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Must equal the request code passed to startActivityForResult in the browse listener, or
		// the result is ignored.
		case 43522432: {
			if (resultCode == Activity.RESULT_OK) {
				String path = (String) data.getExtras().get("chosenDir");
				btnBrowse.setText(path);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("backup_dir", path);
				// commit writes synchronously, so the new folder is stored before any later backup
				// action reads the preferences.
				editor.commit();
			}
			break;
		}
		}
	}

	/**
	 * Applies the locale and theme before super.onCreate and setContentView so the inflated layout
	 * uses them, then looks up the views, attaches one listener per button and finally loads the
	 * saved settings.
	 */
	public void onCreate(Bundle savedInstanceState) {
		appState = ((MyApplication) getApplicationContext());
		appState.applyLocale();
		Utils.applyTheme(this, 0);
		
		// Window features must be requested before setContentView adds content, or Android throws
		// an AndroidRuntimeException.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_data);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		Utils.setWallpaper(this);
		
		chkAutoBackup = (CheckBox) findViewById(R.id.chkAutoBackup);
		spnMode = (Spinner) findViewById(R.id.spnMode);
		btnTime = (Button) findViewById(R.id.btnTime);
		btnUnArchives = (Button) findViewById(R.id.btnUnArchives);
		Button btnArchives = (Button) findViewById(R.id.btnArchives);
		Button btnBackup = (Button) findViewById(R.id.btnBackup);
		Button btnRestore = (Button) findViewById(R.id.btnRestore);
		Button btnRepairDB = (Button) findViewById(R.id.btnRepairDB);
		Button btnSend = (Button) findViewById(R.id.btnSend);
		Button btnReset = (Button) findViewById(R.id.btnReset);
		btnBrowse = (Button) findViewById(R.id.btnBrowse);

		// Gives btnTime a first value from the stored time; updateToday falls back to the current
		// time when the date is null, and loadSetting sets btnTime again from the same preference
		// at the end of onCreate.
		String autoBackupDateTime = preferences.getString(
				"auto_backup_time", null);
		Date date = Utils.toDate(autoBackupDateTime,
				Constant.APPLICATION_DATE_TIME_PATTERN);

		updateToday(date);
		// Lists archive files, lets the user pick one and unzips it into the backup folder; the
		// Utils call returns an array holding the file names at index 0 and the folder at index 1.
		btnUnArchives.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Object[] dbFileList = Utils.loadDBArchivesBackupFileList(BackupDataActivity.this);
				final String[] mFileList = (String[]) dbFileList[0];
				File mPath = (File) dbFileList[1];
				// A null or empty list shows the no_backup message with the folder path and stops
				// before any dialog is built.
				if (mFileList == null || mFileList.length == 0) {
					String msg = String.format(
							getResources().getString(
									R.string.no_backup), mPath);
					Utils.alert(BackupDataActivity.this, msg);
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(BackupDataActivity.this);
				builder.setTitle(getResources().getString(R.string.choose_your_file));
				builder.setItems(mFileList, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The dialog shows bare file names, so the full path is rebuilt
								// from the current backup folder.
								String mChosenFile = Utils.getBackupDir(preferences)
										+ "/" + mFileList[which];

								// A positive return is reported as success with that number placed
								// in the message; zero or less shows the failure toast.
								int n = Utils.unzip(mChosenFile, Utils.getBackupDir(preferences));
								
								if( n > 0) {
									String msg = String.format(getResources().getString(R.string.unarchive_successed) , n);	
									Toast.makeText(ACTIVITY, msg, Toast.LENGTH_LONG).show();								
								} else {
									Toast.makeText(ACTIVITY, getResources().getString(R.string.unarchive_failed), Toast.LENGTH_LONG).show();
								}
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		// Lets the user tick several backup files, zips them into one timestamp-named archive in
		// the backup folder, and deletes the originals only when the zip call returns a positive
		// count.
		btnArchives.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Object[] dbFileList = Utils.loadDBBackupFileList(BackupDataActivity.this);
				final String[] mFileList = (String[]) dbFileList[0];
				File mPath = (File) dbFileList[1];
				if (mFileList == null || mFileList.length == 0) {
					String msg = String.format(
							getResources().getString(
									R.string.no_backup), mPath);
					Utils.alert(BackupDataActivity.this, msg);
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(ACTIVITY);

				if (mFileList != null) {
					// No checked array or listener is given; the ticked rows are read back from
					// the dialog's ListView when OK is pressed.
					builder.setMultiChoiceItems(mFileList, null, null)
							.setTitle(R.string.archive)
							.setNegativeButton(R.string.cancel, null)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											AlertDialog alert = (AlertDialog) dialog;
											ListView listView = alert
													.getListView();
											// With nothing ticked the dialog only closes and no
											// archive is written.
											if (listView != null
													&& Utils
															.getSeletedItemIds(
																	listView).length > 0) {
												String path = Utils
														.getBackupDir(preferences)
														+ "/";
												String[] selectedItems = Utils.getSelectedItems(
																mFileList,
																Utils.getSeletedItemIds(listView));
												// Turns each selected name into a full path in
												// place, since both zip and the later delete need
												// full paths.
												for (int i = 0; i < selectedItems.length; i++) {
													selectedItems[i] = path
															+ selectedItems[i];
												}

												// Names the archive after the current time to the
												// second, in the same folder as the backups.
												String zipFile = path
														+ Utils.formatDate(
																new Date(
																		System
																				.currentTimeMillis()),
																"yyyyMMddHHmmss")
														+ ".zip";
												int n = Utils.zip(
														selectedItems,
														zipFile);
												// Originals are removed only after the archive
												// reports entries, so a failed zip leaves every
												// backup in place; the results of the delete calls
												// are not checked.
												if (n > 0) {
													// delete file zipped
													for (int i = 0; i < selectedItems.length; i++) {
														File file = new File(
																selectedItems[i]);
														file.delete();
													}
													String msg = String.format(
															getResources()
																	.getString(
																			R.string.archive_successed),
															n);
													Toast
															.makeText(ACTIVITY,
																	msg,
																	Toast.LENGTH_LONG)
															.show();
												} else {
													Toast
															.makeText(
																	ACTIVITY,
																	getResources()
																			.getString(
																					R.string.archive_failed),
																	Toast.LENGTH_LONG)
															.show();
												}
											}
											dialog.dismiss();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});

		// Shows the current backup folder as the browse button's label.
		btnBrowse.setText(Utils.getBackupDir(preferences));
		btnBrowse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(BackupDataActivity.this,
						DirectoryPicker.class);
				// The picker starts at the filesystem root with hidden folders shown; its answer
				// arrives in onActivityResult.
				intent.putExtra("startDir", "/");
				intent.putExtra("showHidden", true);
				extendLockTimer();
				startActivityForResult(intent, 43522432);
			}
		});

		// Ticking the box only enables or disables the time and mode controls; nothing is stored
		// until onPause runs saveSetting.
		chkAutoBackup
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						toogleAutoBackup(isChecked);
					}
				});

		// The order of autoBackupModeArray matters: saveSetting handles positions 0, 1 and 2 as
		// daily, weekly and monthly.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.autoBackupModeArray,
						android.R.layout.simple_spinner_item);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnMode.setAdapter(adapter);

		// Lets the user pick one backup and hands it to an ACTION_SEND activity with the file as a
		// stream; if no app can take it, a toast says there is no email client.
		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Object[] dbFileList = Utils.loadDBBackupFileList(BackupDataActivity.this);
				final String[] mFileList = (String[]) dbFileList[0];
				File mPath = (File) dbFileList[1];
				if (mFileList == null || mFileList.length == 0) {
					String msg = String.format(
							getResources().getString(
									R.string.no_backup), mPath);
					Utils.alert(BackupDataActivity.this, msg);
					return;
				}

				// Create an alert builder
				new AlertDialog.Builder(BackupDataActivity.this)
						.setTitle(
								getResources().getString(
										R.string.choose_your_file))
						.setItems(mFileList,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										String mChosenFile = Utils
												.getBackupDir(preferences)
												+ "/" + mFileList[which];

										try {
											Intent i = new Intent(
													Intent.ACTION_SEND);
											i.setType("text/plain");
											i
													.putExtra(
															android.content.Intent.EXTRA_SUBJECT,
															getResources()
																	.getString(
																			R.string.backup_file_email_subject));
											// Subject and body both use the same
											// backup_file_email_subject string.
											i
													.putExtra(
															android.content.Intent.EXTRA_TEXT,
															getResources()
																	.getString(
																			R.string.backup_file_email_subject));

											i
													.putExtra(
															Intent.EXTRA_STREAM,
															Uri
																	.parse("file://"
																			+ new File(
																					mChosenFile)
																					.getAbsolutePath()));

											extendLockTimer();
											startActivity(i);
										} catch (ActivityNotFoundException e) {
											Log.e(LOG_TAG, e.getMessage());
											Toast
													.makeText(
															BackupDataActivity.this,
															getResources()
																	.getString(
																			R.string.no_email_clients),
															Toast.LENGTH_SHORT)
													.show();
										}
									}
								}).create().show();
			}
		});

		// Suggests the current timestamp as the backup name, lets the user edit it, and writes
		// <backup folder>/<name>.bak through Utils.doBackupDB.
		btnBackup.setOnClickListener(new View.OnClickListener() {
			// Reset to a fresh timestamp on each click and replaced by the typed text when OK is
			// pressed.
			private String fileName;

			public void onClick(View v) {
				fileName = Utils
						.formatDate(new Date(System.currentTimeMillis()),
								"yyyyMMddHHmmss");
				final EditText input = new EditText(BackupDataActivity.this);
				input.setText(fileName);

				InputFilter[] FilterArray = new InputFilter[1];
				// The maximum name length comes from the user_name_maxlength string resource,
				// parsed by Utils.toInteger.
				FilterArray[0] = new InputFilter.LengthFilter(Utils.toInteger(
						getResources().getString(
								R.string.user_name_maxlength)));					
				input.setFilters(FilterArray);
				
				new AlertDialog.Builder(BackupDataActivity.this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(
								getResources().getString(R.string.input_name))
						.setView(input)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										// Blank input keeps the suggested timestamp as the name.
										if (Utils.isNotBlank(input.getText())) {
											fileName = Utils.toString(input.getText());
										} 
										String path = Utils.getBackupDir(preferences)
												+ "/" + fileName + ".bak";
										// A return of 0 is treated as success; any other value
										// shows the failure alert naming the file.
										int backup = Utils.doBackupDB(BackupDataActivity.this, new File(path),true);
										if (backup == 0) {
											String message = String.format(
													getResources().getString(
															R.string.db_backup_success),
													fileName);
											Utils.info(BackupDataActivity.this,message);
										} else {
											String msg = String
													.format(
															getResources().getString(R.string.db_backup_failed),
															fileName);
											Utils.alert(BackupDataActivity.this, msg);
										}
									}
								}).setNegativeButton(R.string.cancel, null).create()
						.show();
			}
		});
		// Lets the user pick one backup and restores it through Utils.doRestoreDB; any exception
		// is logged and shown as db_restore_failed.
		btnRestore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Object[] dbFileList = Utils.loadDBBackupFileList(BackupDataActivity.this);
				final String[] mFileList = (String[]) dbFileList[0];
				File mPath = (File) dbFileList[1];
				if (mFileList == null || mFileList.length == 0) {
					String msg = String.format(
							getResources().getString(
									R.string.no_backup), mPath);
					Utils.alert(BackupDataActivity.this, msg);
					return;
				}

				// Create an alert builder
				new AlertDialog.Builder(BackupDataActivity.this)
						.setTitle(
								getResources().getString(
										R.string.choose_your_file))
						.setItems(mFileList,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Rebuilt from the backup folder read at click time plus
										// the chosen bare name.
										String mChosenFile = Utils
												.getBackupDir(preferences)
												+ "/" + mFileList[which];
										try {
											Utils.doRestoreDB(
													BackupDataActivity.this,
													new File(mChosenFile));
										} catch (Exception e) {
											Log.e(LOG_TAG, e.getMessage());
											Utils
													.alert(
															BackupDataActivity.this,
															getResources()
																	.getString(
																			R.string.db_restore_failed));
										}
									}
								}).create().show();
			}
		});

		// Asks for confirmation, then runs doRepaire; its boolean picks between the fixed and
		// not-found messages.
		btnRepairDB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(ACTIVITY)
						.setMessage( getResources().getString(
								R.string.confirm_repair_db))
						.setCancelable(true)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(getResources().getString(R.string.repair_db))
						.setNegativeButton(R.string.no, null)
						.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												if (doRepaire()) {
													Utils
															.info(
																	ACTIVITY,
																	getResources()
																			.getString(
																					R.string.db_error_fixed));
												} else {
													Utils
															.info(
																	ACTIVITY,
																	getResources()
																			.getString(
																					R.string.db_error_not_found));
												}
											}
										}).create().show();
			}
		});

		// Guards the reset with a pick test: the title names one randomly chosen item, and only
		// tapping that item drops the tables, while any other tap just closes the list.
		btnReset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String[] items = getResources().getStringArray( R.array.confirmItemArray);
				Random randInt = new Random();
				// Picks an index from 0 to length-1, so with four items it is 0, 1, 2 or 3; the
				// array must not be empty, because nextInt(0) throws IllegalArgumentException.
				final int correct = randInt.nextInt(items.length);
				AlertDialog.Builder resetDialog = new AlertDialog.Builder( BackupDataActivity.this);
				resetDialog.setTitle(getResources().getString(R.string.pick_to_confirm) + " " + items[correct]);
				resetDialog.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int item) {
								if (item == correct) {
									boolean isReset = false;
									DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(ACTIVITY);
									dbAdapter.openDataBase();
									// Any exception from the drop script is swallowed and leaves
									// isReset false, which leads to the alert below; the adapter
									// is closed in finally either way.
									try {
										String sqlFile = "dropTables.sql";
										dbAdapter.executeSQLInAssets(sqlFile);
										isReset = true;
									} catch (Exception e) {
										
									} finally {
										dbAdapter.close();
									}

									if (!isReset) {
										Utils.alert(ACTIVITY,getResources().getString(R.string.can_not_access_database_file));
									} else {					
										preferences.edit();
										SharedPreferences.Editor editor1 = preferences.edit();
										// Set only after the drop script ran without throwing.
										editor1.putBoolean("isFirstLaunch",true);
										editor1.commit();
										
										new AlertDialog.Builder(ACTIVITY)
											.setMessage(
												getResources().getString(
														R.string.reset_database_success_exit_required))
											.setCancelable(true)
											.setIcon(
													android.R.drawable.ic_dialog_alert)
											.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,	int id) {
												// Runs only after the user confirms the message that
												// a restart is needed.
												Utils.refresh(BackupDataActivity.this);
											}
										}).create().show();
									}
								}
							}
						}).create().show();
			}
		});

		// Runs last so that every view is found and the spinner already has its adapter when the
		// stored selection is applied.
		loadSetting();
	}

	/**
	 * Repairs categories first, then gives each user with no account a default cash account, then
	 * moves transactions and repeat transactions that point at another user's account. Returns
	 * true when any step inserted rows or found rows to update.
	 */
	private boolean doRepaire() {
		boolean fixed = repaireCategories();

		DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(ACTIVITY);
		dbAdapter.openDataBase();

		// Selects users that own no row in account.
		String query = "Select * from user where id not in (select user_id from account)";
		ArrayList<HashMap<String, Object>> users = dbAdapter.getMapList(query,
				null);

		if (users != null) {
			String defaultCurrencyCode;
			ContentValues initialValues;
			for (HashMap<String, Object> hashMap : users) {
				// The default currency is looked up again for each user inside the loop.
				defaultCurrencyCode = DBService.getDefaultCurrency(dbAdapter);

				initialValues = new ContentValues();
				initialValues.put("name",
						getResources().getString(R.string.cash));
				initialValues.put("user_id", Utils.toString(hashMap
						.get("id")));
				initialValues.put("order_no", 1);
				initialValues.put("image", "ic_account_money");
				initialValues.put("currency", defaultCurrencyCode);

				// Each insert opens and closes the adapter around itself, so the adapter is closed
				// once the loop has run.
				dbAdapter.openDataBase();
				dbAdapter.insertRecordsInDB("account", null, initialValues);
				dbAdapter.close();
				fixed = true;
			}
		}

		// Reopens the adapter, which the insert loop may have closed, before the next query.
		dbAdapter.openDataBase();
		// Returns one row per account of every user who has a repeat transaction pointing at an
		// account that user does not own.
		query = "select a.id as account_id, a.user_id as user_id from account a inner join user u on u.id = a.user_id where u.id in ( select rt.user from repeat_transactions rt where rt.user not in (select user_id from account where id = rt.account))";
		users = dbAdapter.getMapList(query, null);

		if (users != null) {
			// Only repeat transactions and transactions pointing at an account the user does not
			// own are moved. The first returned account row takes them, and later rows find
			// nothing left to move.
			for (HashMap<String, Object> hashMap : users) {
				// Both statements are built by concatenating the id values from the row map.
				query = "update repeat_transactions set account = "
						+ hashMap.get("account_id") + " where user = "
						+ hashMap.get("user_id")
						+ " and account not in (select id from account where user_id = "
						+ hashMap.get("user_id") + ")";
				dbAdapter.execute(query);
				query = "update transactions set account = "
						+ hashMap.get("account_id") + " where user = "
						+ hashMap.get("user_id")
						+ " and account not in (select id from account where user_id = "
						+ hashMap.get("user_id") + ")";
				dbAdapter.execute(query);
				fixed = true;
			}
		}
		dbAdapter.close();

		return fixed;
	}

	/**
	 * For each of four return_type values, inserts a category when none exists, and returns true
	 * when at least one insert ran. The two branches insert the same type, order_no, return_type
	 * and color values; only the names differ with the locale language.
	 */
	private boolean repaireCategories() {
		boolean fixed = false;
		String language = appState.getLocale().getLanguage();

		String query;
		int n;
		DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(ACTIVITY);
		dbAdapter.openDataBase();

		// Uses the names in the first branch only when the app locale's language code is "vi".
		if (language.equals("vi")) {
			query = "select id from category where return_type = 12";
			// A count of 0 means no category has this return_type, so one is inserted.
			n = dbAdapter.count(query, null);
			if (n == 0) {
				query = "INSERT INTO category (name, description, type, order_no, return_type, color) VALUES ('Cho vay','','expense',20,12,-12442109)";
				dbAdapter.execute(query);
				fixed = true;
			}

			query = "select id from category where return_type = 11";
			n = dbAdapter.count(query, null);
			if (n == 0) {
				query = "INSERT INTO category (name, description, type, order_no, return_type, color) VALUES ('Vay nợ','','income',20,11,-16734721)";
				dbAdapter.execute(query);
				fixed = true;
			}

			query = "select id from category where return_type = 22";
			n = dbAdapter.count(query, null);
			if (n == 0) {
				query = "INSERT INTO category (name, description, type, order_no, return_type, color) VALUES ('Trả nợ','','expense',7,22,-6982551)";
				dbAdapter.execute(query);
				fixed = true;
			}

			query = "select id from category where return_type = 21";
			n = dbAdapter.count(query, null);
			if (n == 0) {
				query = "INSERT INTO category (name, description, type, order_no, return_type, color) VALUES ('Trả nợ','','income',7,21,-16134891)";
				dbAdapter.execute(query);
				fixed = true;
			}
		} else {
			// Same four checks with English names.
			query = "select id from category where return_type = 12";
			n = dbAdapter.count(query, null);
			if (n == 0) {
				query = "INSERT INTO category (name, description, type, order_no, return_type, color) VALUES ('Loans','','expense',20,12,-12442109)";
				dbAdapter.execute(query);
				fixed = true;
			}

			query = "select id from category where return_type = 11";
			n = dbAdapter.count(query, null);
			if (n == 0) {
				query = "INSERT INTO category (name, description, type, order_no, return_type, color) VALUES ('Borrow','','income',20,11,-16734721)";
				dbAdapter.execute(query);
				fixed = true;
			}

			query = "select id from category where return_type = 22";
			n = dbAdapter.count(query, null);
			if (n == 0) {
				query = "INSERT INTO category (name, description, type, order_no, return_type, color) VALUES ('Debt payment','','expense',7,22,-6982551)";
				dbAdapter.execute(query);
				fixed = true;
			}

			query = "select id from category where return_type = 21";
			n = dbAdapter.count(query, null);
			if (n == 0) {
				query = "INSERT INTO category (name, description, type, order_no, return_type, color) VALUES ('Debt payment','','income',7,21,-16134891)";
				dbAdapter.execute(query);
				fixed = true;
			}
		}
		return fixed;
	}

	/**
	 * Saves before calling super so the schedule is updated each time the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		saveSetting();
		super.onPause();
	}

	/**
	 * Copies the stored auto-backup state into the controls and counts the archives in the backup
	 * folder. toogleAutoBackup is called directly because setChecked fires the listener only when
	 * the state changes, and an unchanged box would leave the controls in their layout state.
	 */
	private void loadSetting() {
		boolean autoBackup = preferences.getBoolean(
				"auto_backup", false);
		chkAutoBackup.setChecked(autoBackup);
		toogleAutoBackup(autoBackup);
		// Missing auto_backup_mode means position 0.
		spnMode.setSelection(preferences.getInt("auto_backup_mode",	0));

		// With the default, "22:00" splits into "22" and "00", so the calendar gets hour 22 and
		// minute 0.
		String[] time = preferences.getString("auto_backup_time",
				DEFAULT_BACKUP_TIME).split(":");
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.set(java.util.Calendar.HOUR_OF_DAY, Utils.toInteger(time[0]));
		cal.set(java.util.Calendar.MINUTE, Utils.toInteger(time[1]));
		updateToday(cal.getTime());

		String path = Utils.getBackupDir(preferences);

		// Counts only regular files directly in the backup folder whose names end in .zip;
		// subfolders are not searched.
		File[] files = new File(path).listFiles();
		int count = 0;
		// listFiles returns null when the directory is missing or unreadable
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile() && files[i].getName().endsWith(".zip")) {
					count++;
				}
			}
		}
		if (count > 0) {
			// Appends the count to the layout label, for example " (3)"; loadSetting runs only
			// from onCreate, so the suffix is added once per creation.
			btnUnArchives.setText(btnUnArchives.getText() + " (" + count + ")");
		}
	}

	/**
	 * Compares the checkbox, spinner position and time text with the stored values; if any differs
	 * it writes all three and rebuilds the schedule, otherwise it leaves the preferences and
	 * schedule alone.
	 */
	private void saveSetting() {
		boolean currentAutoBackup = preferences.getBoolean(
				"auto_backup", false);
		int currenBackupMode = preferences.getInt(
				"auto_backup_mode", 0);
		String currentTime = preferences.getString(
				"auto_backup_time", "00:00");

		boolean isChanged = false;
		if (chkAutoBackup.isChecked() != currentAutoBackup
				|| spnMode.getSelectedItemPosition() != currenBackupMode
				|| !btnTime.getText().toString().equals(currentTime)) {
			isChanged = true;
		}

		if (isChanged) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("auto_backup", chkAutoBackup
					.isChecked());
			editor.commit();
			editor = preferences.edit();
			editor.putInt("auto_backup_mode", spnMode
					.getSelectedItemPosition());
			editor.commit();
			editor = preferences.edit();
			editor.putString("auto_backup_time", btnTime.getText()
					.toString());
			editor.commit();

			// Cancels task 102 before anything else, so unticking the box leaves no schedule and a
			// changed time does not keep the old one.
			Utils.cancelScheduledTask(getApplicationContext(), 102);			
			if (chkAutoBackup.isChecked()) {
				// Starts from today at the chosen hour and minute with seconds zeroed, then moves
				// forward according to the mode.
				Calendar nextScheduleDate = Calendar.getInstance();
				String[] time = Utils.toString(btnTime.getText()).split(":");
			    nextScheduleDate.set(Calendar.HOUR_OF_DAY, Utils.toInteger(time[0]));
			    nextScheduleDate.set(Calendar.MINUTE, Utils.toInteger(time[1]));	
			    nextScheduleDate.set(Calendar.SECOND, 0);
			    long interval = 0;
				switch (spnMode.getSelectedItemPosition()) {
				case 0: // every day
					// A time already past today moves to tomorrow: with 22:00 chosen at 23:10 the
					// first run is tomorrow at 22:00, then every 86,400,000 ms.
					if (nextScheduleDate.getTimeInMillis() < System.currentTimeMillis()) {
						nextScheduleDate.add(Calendar.DAY_OF_MONTH, 1);
					}
					interval = 24L * 60 * 60 * 1000;
					break;
				case 1: // every week
					// Adds 6 days if today's time has passed and 7 if not; the repeat interval is
					// 604,800,000 ms.
					if (nextScheduleDate.getTimeInMillis() < System.currentTimeMillis()) {
						nextScheduleDate.add(Calendar.DAY_OF_MONTH, 6);
					} else {
						nextScheduleDate.add(Calendar.DAY_OF_MONTH, 7);
					}
					interval = 7L * 24 * 60 * 60 * 1000;
					break;
				case 2: // every month
					// Adds 29 or 30 days in the same way; the 30L literal keeps the interval math
					// in long, since 2,592,000,000 ms is larger than Integer.MAX_VALUE
					// (2,147,483,647).
					if (nextScheduleDate.getTimeInMillis() < System.currentTimeMillis()) {
						nextScheduleDate.add(Calendar.DAY_OF_MONTH, 29);
					} else {
						nextScheduleDate.add(Calendar.DAY_OF_MONTH, 30);
					}
					interval = 30L * 24 * 60 * 60 * 1000;
					break;
				}
				
				// Uses the same task id 102 that was cancelled above, with the computed first run
				// and interval.
				Utils.scheduleTask(this, 102,
						nextScheduleDate.getTime(), interval, 0, true);
			}
		}
	}

	/**
	 * Only enables or disables the time button and mode spinner; it stores nothing.
	 */
	private void toogleAutoBackup(boolean autoBackup) {
		btnTime.setEnabled(autoBackup);
		spnMode.setEnabled(autoBackup);
	}

	/**
	 * Shows a time on btnTime, using the current time when date is null; the hour and minute are
	 * joined without padding, so 9:05 becomes "9:5" before Utils.formatTime formats it.
	 */
	private void updateToday(Date date) {
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		if (date != null) {
			calendar.setTime(date);
		}
		String timeStr = calendar.get(java.util.Calendar.HOUR_OF_DAY) + ":"+ calendar.get(java.util.Calendar.MINUTE);
		btnTime.setText(Utils.formatTime(timeStr));
	}

	/**
	 * Opens a TimePickerDialog at the time now shown on btnTime, in 12-hour view since the last
	 * argument is false. The picked time only changes the button text; it is stored when onPause
	 * calls saveSetting.
	 */
	public void onClick_btnTime(View view) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		String[] strTime = Utils.toString(btnTime.getText()).split(":");
		c.set(java.util.Calendar.HOUR_OF_DAY, Utils.toInteger(strTime[0]));
		c.set(java.util.Calendar.MINUTE, Utils.toInteger(strTime[1]));
		TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Picking 7 and 5 passes "7:5" to Utils.formatTime.
				btnTime.setText(Utils.formatTime(hourOfDay + ":" + minute));
			}
		};
		new TimePickerDialog(this, mTimeSetListener, c
				.get(java.util.Calendar.HOUR_OF_DAY), c
				.get(java.util.Calendar.MINUTE), false).show();
	}
}
