/*
 * The home screen of an expense tracker. On create it picks a layout by screen orientation, wires
 * the buttons, and starts a background version check at most once a day. On each resume it
 * resolves the current user, rebuilds the per-currency balance groups with their account rows, and
 * lists upcoming transactions. Checking a currency radio button runs calculatePeriodBlocks, which
 * fills the today, week, month and year totals for that currency. The user id, user name and
 * currency code live in the application object, so later resumes and other screens see the same
 * choice. Database work is bracketed by openDataBase and close, and the list builders run only
 * inside such a bracket.
 */
package com.t2.t2expense;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.t2.t2expense.common.AppRater;
import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.db.DBService;
import com.t2.t2expense.widget.OnCustomCheckedChangeCompleteListener;
import com.t2.t2expense.widget.RadioGroup;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

public class HomeActivity extends LockableActivity {

	/**
	 * Lets the update-check thread post showUpdate onto the UI thread. It is created in onCreate
	 * and set to null in onPause.
	 */
	private Handler mHandler;
	private ImageButton btnAddExpense;
	private ImageButton btnAddTodo;
	private ImageButton btnSearch;
	private ImageButton btnManagement;
	private TextView txtSumExpenseToday;
	private TextView txtSumExpenseWeek;
	private TextView txtSumExpenseMonth;
	private TextView txtSumExpenseYear;
	private TextView txtSumExpenseAll;

	private TextView txtStartingBalanceDay;
	private TextView txtStartingBalanceWeek;
	private TextView txtStartingBalanceMonth;
	private TextView txtStartingBalanceYear;

	private TextView txtSumIncomeToday;
	private TextView txtSumIncomeWeek;
	private TextView txtSumIncomeMonth;
	private TextView txtSumIncomeYear;
	private TextView txtSumIncomeAll;

	private TextView txtSumBalanceToday;
	private TextView txtSumBalanceWeek;
	private TextView txtSumBalanceMonth;
	private TextView txtSumBalanceYear;
	
	private TextView txtWeeklyDateRange;
	private TextView txtMonthlyDateRange;
	private TextView txtYearlyDateRange;

	private TextView txtUser;
	private LinearLayout layoutUpcomingExpenses;
	private LinearLayout layoutUpcomingExpensesItem;
	private TextView txtUpcomingCounter;
	private TextView txtVersion;
	private TextView txtTip1;
	private LinearLayout layoutTip;
	
	/**
	 * Application-wide state: the current user name and id, the chosen currency code, locale and
	 * licence flags. Reading and writing through it keeps the selection across screens and
	 * resumes.
	 */
	private MyApplication appState;
	
	SharedPreferences preferences;
	/**
	 * Read once in onCreate from "pref_future_trans" and passed to every total and count query on
	 * this screen.
	 */
	private boolean showFutureTransaction;

	/**
	 * SQL-style bounds of the current week, month and year. calculatePeriodBlocks writes them and
	 * the onClick_This* handlers reuse them, so they stay null until a currency has been checked.
	 */
	private String fromDateWeekly;
	private String toDateWeekly;
	private String fromDateMonthly;
	private String toDateMonthly;
	private String fromDateYearly;
	private String toDateYearly;

	/**
	 * Scratch values reused for each period and for each currency row. Each computation overwrites
	 * them, so they carry no meaning between calls.
	 */
	private double balance;
	private Double expense;
	private Double income;
	
	/**
	 * Parallel arrays built by onClick_btnUser. The dialog index of a name picks the user id at
	 * the same index.
	 */
	private String [] userArray;
	private int[] userIdArray;

	private DBAdapter dbAdapter;
	private final Context ACTIVITY = this;
	private static final String LOG_TAG = "com.t2.t2expense.HomeActivity";

	/**
	 * Expanded state of the upcoming-transactions panel. The panel's click listener flips it and
	 * then calls toggleUpcoming.
	 */
	protected boolean expandBalance = false;
	protected boolean expandUpcoming = false;

	/**
	 * Request code for the Preferences screen, matched in onActivityResult to restart this
	 * activity.
	 */
	static final int PREFERENCES_REQUEST = 2; 

	/**
	 * Id taken from the launching intent's EXTRA_APPWIDGET_ID extra. It is 0 when the extra is
	 * missing, and only positive values override the session user.
	 */
	private int selectedUserIDFromWidget;

	/**
	 * Follows the session convention in getDefaultValue: -1 means not chosen yet, 0 means all
	 * users, and any other value is a user row id.
	 */
	private int selectedUserId;

	/**
	 * Currency codes of the selected user's accounts, one balance group and radio button each, in
	 * list order.
	 */
	private ArrayList<String> currencyCodeList;
	
	/**
	 * Last currency chosen through the radio group. It is sent to the today report and mirrored
	 * into appState.
	 */
	protected String selectedCurrencyCode;
	
	private static final long PERIOD = 20000L; // ms

	/**
	 * Background check: it downloads a page byte by byte, takes the integer between the
	 * "[ver_code]" and "[/ver_code]" markers and compares it with the installed versionCode. Any
	 * failure (network, missing markers, bad number) is swallowed, and the check simply ends.
	 */
	private Thread checkUpdate = new Thread() {
		public void run() {
			InputStream is = null;
			try {
				URL updateURL = new URL("http://updates.example/update.html");
				URLConnection conn = updateURL.openConnection();
				is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				// The buffer starts with capacity 50 and grows as bytes are appended.
				ByteArrayBuffer baf = new ByteArrayBuffer(50);

				int current = 0;
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}

				String s = new String(baf.toByteArray());
				int start = s.indexOf("[ver_code]");
				int end = s.indexOf("[/ver_code]");
				if (start != -1 && end != -1) {

					// start + 10 skips the 10-character opening marker. For
					// "[ver_code]42[/ver_code]" the substring is "42"; with installed code 41 the
					// dialog is posted, with 42 or more nothing happens.
					int newVersion = Integer.valueOf(s.substring(start + 10, end));
					int curVersion = getPackageManager().getPackageInfo(
							"com.t2.t2expense", 0).versionCode;
					if (newVersion > curVersion) {
						// The dialog must be built on the UI thread, so it is posted through
						// mHandler and not shown from this thread.
						mHandler.post(showUpdate);
					}
				}
			} catch (Exception e) {
			} finally {
				// Runs on success and on failure so the connection stream is always released.
				Utils.closeQuietly(is);
			}
		}
	};
	
	
	//  This is the return-handler
	//****************************
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK return from Preferences restarts the screen. finish plus startActivity
		// with the same intent runs onCreate again, which re-reads locale, theme and preferences
		// such as pref_future_trans.
		if ((resultCode == RESULT_OK) && (requestCode == PREFERENCES_REQUEST)) {
			// Restart Activity
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
	  super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets the landscape or portrait layout. This must run before initializeUI, because every
	 * findViewById there looks in the layout set here.
	 */
	private void setLayoutOrientation(Configuration newConfig) {
		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.home_landscape);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.home_portrait);
		}
	}

	/**
	 * Binds views and listeners to the layout just set. It needs appState and preferences already
	 * assigned, which onCreate does before calling it.
	 */
	private void initializeUI() {
		Utils.setWallpaper(this);
		ImageView imgLogo = (ImageView) findViewById(R.id.imgLogo);
		
		btnAddTodo = (ImageButton) findViewById(R.id.btnAddTodo);
		btnAddExpense = (ImageButton) findViewById(R.id.btnAddExpense);
		btnSearch = (ImageButton) findViewById(R.id.btnSearch);
		btnManagement = (ImageButton) findViewById(R.id.btnManagement);

		txtUser = (TextView) findViewById(R.id.txtUser);
	
		txtSumExpenseToday = (TextView) findViewById(R.id.txtSumExpenseToday);
		txtSumExpenseWeek = (TextView) findViewById(R.id.txtSumExpenseWeek);
		txtSumExpenseMonth = (TextView) findViewById(R.id.txtSumExpenseMonth);
		txtSumExpenseYear = (TextView) findViewById(R.id.txtSumExpenseYear);
		txtSumExpenseAll = (TextView) findViewById(R.id.txtSumExpenseAll);

		txtStartingBalanceDay = (TextView) findViewById(R.id.txtStartingBalanceDay);
		txtSumIncomeToday = (TextView) findViewById(R.id.txtSumIncomeToday);
		txtSumIncomeToday = (TextView) findViewById(R.id.txtSumIncomeToday);

		txtStartingBalanceMonth = (TextView) findViewById(R.id.txtStartingBalanceMonth);
		txtStartingBalanceYear = (TextView) findViewById(R.id.txtStartingBalanceYear);

		txtSumIncomeWeek = (TextView) findViewById(R.id.txtSumIncomeWeek);
		txtStartingBalanceWeek = (TextView) findViewById(R.id.txtStartingBalanceWeek);
		txtSumIncomeMonth = (TextView) findViewById(R.id.txtSumIncomeMonth);
		txtSumIncomeYear = (TextView) findViewById(R.id.txtSumIncomeYear);
		txtSumIncomeAll = (TextView) findViewById(R.id.txtSumIncomeAll);

		txtSumBalanceToday = (TextView) findViewById(R.id.txtSumBalanceToday);
		txtSumBalanceWeek = (TextView) findViewById(R.id.txtSumBalanceWeek);
		txtSumBalanceMonth = (TextView) findViewById(R.id.txtSumBalanceMonth);
		txtSumBalanceYear = (TextView) findViewById(R.id.txtSumBalanceYear);
		
		txtWeeklyDateRange = (TextView) findViewById(R.id.txtWeeklyDateRange); 
		txtMonthlyDateRange = (TextView) findViewById(R.id.txtMonthlyDateRange);
		txtYearlyDateRange = (TextView) findViewById(R.id.txtYearlyDateRange);

		layoutUpcomingExpenses = (LinearLayout) findViewById(R.id.layoutUpcomingExpenses);
		layoutUpcomingExpensesItem = (LinearLayout) findViewById(R.id.layoutUpcomingExpensesItem);
		txtUpcomingCounter = (TextView) findViewById(R.id.txtUpcomingCounter);

		layoutTip = (LinearLayout)  findViewById(R.id.layoutTip);
		txtVersion = (TextView) findViewById(R.id.txtVersion);			
		txtTip1 = (TextView) findViewById(R.id.txtTip1);
		// Shows the localized "version" label followed by the installed version name.
		txtVersion.setText(getResources().getString(R.string.version) + " " + Utils.getVersionName(this)) ;
		
		selectedUserIDFromWidget = getIntent().getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		// A widget launch selects that widget's user and stores it in appState. getDefaultValue on
		// resume then loads the name for that id.
		if (selectedUserIDFromWidget > 0) {
			selectedUserId = selectedUserIDFromWidget;
			appState.setCurrentUserId(selectedUserId);
		}
		
		btnAddTodo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ACTIVITY, TodoListActivity.class);
				startActivity(intent);
			}
		});
		
		layoutUpcomingExpenses.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Flip the state first, so toggleUpcoming animates toward the new state.
				expandUpcoming = !expandUpcoming;
				toggleUpcoming();
			}
		});

		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ACTIVITY, SearchActivity.class);
				startActivity(intent);
			}
		});
		

		btnManagement.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ACTIVITY, ManagementActivity.class);
				startActivity(intent);
			}
		});
		
		// Check Upgrade version
		ChangeLog cl = new ChangeLog(this);
        // When ChangeLog reports a first run, its log dialog is shown once at startup.
        if (cl.firstRun())
            cl.getLogDialog().show();
		
		// #########################
		// # update check
		// #########################
		// get last check
		long lastUpdateCheck = preferences.getLong("lastUpdateChecking",0);
		// Example: a last check stored at time T allows the next check only once the current time
		// passes T + 86400000 ms (one day). The default of 0 makes the first launch always check.
		lastUpdateCheck = lastUpdateCheck + 86400000; // plus one day
		
		if (lastUpdateCheck < System.currentTimeMillis()) {
			lastUpdateCheck = System.currentTimeMillis();
			
			// The new timestamp is committed before the thread starts, so a failed check still
			// waits a full day before retrying.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong("lastUpdateChecking", lastUpdateCheck);
			editor.commit();
			
			// The Thread object belongs to this activity instance and is started at most once
			// here; a restarted activity gets a new one.
			checkUpdate.start();
		}
		
		if (appState.isLicensedGold()) {
			// Gold licence holders see the pro logo in place of the default one.
			imgLogo.setImageResource(R.drawable.logo_text_pro);
		}

		// Fills the tip's format placeholder with 3. processAdsNotification may replace this text
		// on resume.
		String msg = String.format(getResources().getString(R.string.remove_ads_tip), 3);
		txtTip1.setText(msg);
	}
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Locale, theme and requestWindowFeature all run before super.onCreate and setContentView.
		// The platform requires window features to be requested before content is set.
		appState = ((MyApplication) getApplicationContext());
		appState.applyLocale();
		Utils.applyTheme(this, 0);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// The same adapter serves every query here. Each user opens and closes it around its own
		// work.
		dbAdapter = DBAdapter.getDBAdapterInstance(this.ACTIVITY);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Read once here; a change in Preferences takes effect through the restart in
		// onActivityResult.
		showFutureTransaction = preferences.getBoolean("pref_future_trans", false);

		mHandler = new Handler();
		
		setLayoutOrientation(getResources().getConfiguration());
		initializeUI();
		
		Utils.adFreeDetect(this);

		if (!appState.isLicensed()) {
			// The rating prompt logic runs only for unlicensed installs.
			AppRater.app_launched(this);
		}
	}

	@Override
	public void onResume() {
		//select default value if session has been empty
		getDefaultValue();
		populateForm();
		// Runs on every resume so the tip text reflects the latest ad-click date.
		processAdsNotification();
		super.onResume();
	}

	/**
	 * Long-press menu for one account. Indices 0 to 3 of R.array.accountContextMenu mean edit,
	 * delete, make default and show this month's transactions.
	 */
	private void showAccountOptionsMenu(final int accountId, final String accountName) {
		new AlertDialog.Builder(ACTIVITY)
			.setCancelable(true)
			.setTitle(accountName)
			.setItems(R.array.accountContextMenu, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface, int menuItemIndex) {
					if (menuItemIndex == 0) {
						Intent intent = new Intent(ACTIVITY, EditAccountActivity.class);
						Bundle bun = new Bundle();
						bun.putString("param_id", Utils.toString(accountId));
						intent.putExtras(bun);
						startActivity(intent);
					} else if (menuItemIndex == 1) {
						// Deletion is refused for the only remaining account, and for any account
						// with transactions. A null transaction count is treated as none.
						Integer accountsCount = DBService.getCountAccounts(dbAdapter);
						if (accountsCount == 1) {
							Utils.alert(ACTIVITY, getResources().getString(R.string.error_delete_last_account));
							return;
						}
						Integer transctionsCount = DBService.totalTransactionsOfAccount(dbAdapter, accountId);
						if (transctionsCount != null && transctionsCount > 0) {
							Utils.alert(ACTIVITY, getResources().getString(R.string.error_delete_account_01));
							return;
						}

						new AlertDialog.Builder(ACTIVITY)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.delete)
								.setMessage(R.string.delete_account_confirm)
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												try {
		                							// The dialog callback runs after populateForm has
		                							// closed the database, so it opens its own
		                							// connection. generateAccountsBalanceList then
		                							// queries while it is still open.
		                							dbAdapter.openDataBase();
		                							String whereClause = "id = ?";
		                							String[] whereArgs = {accountId + ""};
													long result = dbAdapter.deleteRecordInDB("account", whereClause, whereArgs);
													// A positive result means a row was removed, and
													// only then is the balance list rebuilt.
													if (result > 0) {
														generateAccountsBalanceList();
													} else {
														Toast.makeText(
																ACTIVITY,
																getResources().getString(R.string.delete_failed),
																Toast.LENGTH_SHORT).show();
													}
												} catch(Exception ex) {
													Toast.makeText(
															ACTIVITY,
															getResources().getString(R.string.delete_failed),
															Toast.LENGTH_SHORT).show();
												} finally {
		                							dbAdapter.close();
												}

											}
										}).setNegativeButton(R.string.no, null).show();
					} else if (menuItemIndex == 2) {
						// Runs outside populateForm's open and close bracket, so it opens the
						// database itself and closes it in finally.
						try {
        							dbAdapter.openDataBase();
        							ContentValues initialValues = new ContentValues();
        							// All default flags are cleared first and then set on the
        							// chosen account, so after both updates only that account is
        							// marked is_default = 1.
        							initialValues.put("is_default", 0);
        							dbAdapter.updateRecordInDB("account", initialValues, "is_default = ?", new String[] {1+""});
        							String whereClause = "id = ?";
        							String[] whereArgs = {Utils.toString(accountId)};
        							initialValues = new ContentValues();
        							initialValues.put("is_default", 1);
									boolean updateStatus = dbAdapter.updateRecordInDB("account", initialValues, whereClause, whereArgs);
									// The list is rebuilt only when the second update reports
									// success; otherwise a toast is shown.
									if (updateStatus) {
												generateAccountsBalanceList();
										} else {
										Toast.makeText(
												ACTIVITY,
												getResources().getString(R.string.update_failed),
												Toast.LENGTH_SHORT).show();
									}
								} catch(Exception ex) {
									Toast.makeText(
											ACTIVITY,
											getResources().getString(R.string.update_failed),
											Toast.LENGTH_SHORT).show();
								} finally {
        							dbAdapter.close();
								}
					} 

					// Builds the calendar month containing today, from day 1 to getActualMaximum.
					// For a 30-day month that gives the 01 to 30 dates of the current month. This
					// ignores the configured first day of month used by the home blocks.
					if (menuItemIndex == 3) {
						Calendar c = Calendar.getInstance();
						c.set(Calendar.DATE, 1);
						String fromDateMonthly = Utils.formatDate(c.getTime(), "yyyy-MM-dd");
						c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
						String toDateMonthly = Utils.formatDate(c.getTime(), "yyyy-MM-dd");

						Intent i = new Intent(ACTIVITY, TransactionListActivity.class);
						Bundle extras = new Bundle();
						// Report mode 2 matches onClick_ThisMonth, but the request is limited to
						// this one account and the selected user.
						extras.putInt("param_report_mode",2);
						extras.putInt("param_user", selectedUserId);
						extras.putString("param_username", appState.getCurrentUser());
						extras.putStringArray("param_accounts", new String[] {Utils.toString(accountId)});
						extras.putString("param_report_fromdate", fromDateMonthly);
						extras.putString("param_report_todate", toDateMonthly);
						extras.putString("param_transaction", "both");
						i.putExtras(extras);
						startActivity(i);
					}
				}
			}).show();
	}

	/**
	 * Expanding makes the items visible at once under a slide-down. Collapsing first sets
	 * INVISIBLE so the space stays while the slide-up plays, then GONE when the animation ends.
	 */
	protected void toggleUpcoming() {
		if (expandUpcoming) {
			Animation animation = AnimationUtils.loadAnimation(ACTIVITY, R.anim.slide_top_to_bottom);
			layoutUpcomingExpensesItem.setAnimation(animation);
			layoutUpcomingExpensesItem.setVisibility(View.VISIBLE);
		}
		else {
			Animation animation = AnimationUtils.loadAnimation(ACTIVITY, R.anim.slide_bottom_to_top);
			layoutUpcomingExpensesItem.setAnimation(animation);
		    animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation arg0) {}
				public void onAnimationRepeat(Animation arg0) {}
				public void onAnimationEnd(Animation arg0) {
					layoutUpcomingExpensesItem.setVisibility(View.GONE);
				}
			});
			layoutUpcomingExpensesItem.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Resolves the user shown on the screen from the session id. For -1 it loads the default user,
	 * for 0 it uses the "all users" label, and otherwise it loads that user's name. The result is
	 * written back to appState.
	 */
	private void getDefaultValue() {
		selectedUserId = appState.getCurrentUserId();
		// if session user id is empty then select default user
		if (selectedUserId == -1) {
		    dbAdapter.openDataBase();
		    // select user
			String query = "SELECT name, id FROM user ORDER BY is_default DESC LIMIT 1";
			Cursor cursor = dbAdapter.selectRecordsFromDB(query, null);	
			if (cursor != null && cursor.moveToFirst()) {
				txtUser.setText(cursor.getString(0));
				selectedUserId = cursor.getInt(1);
			}
			Utils.closeCursor(cursor);
			dbAdapter.close();
			//updating session user id
			appState.setCurrentUser(txtUser.getText().toString());
			appState.setCurrentUserId(selectedUserId);
		}
		// if session user id is 0 then select all user
		else if (selectedUserId == 0) {
			txtUser.setText(getResources().getString(R.string.all_user));
			appState.setCurrentUser(txtUser.getText().toString());
		}
		// get value from session
		else {
	    dbAdapter.openDataBase();
	    // select user
		String query = "SELECT name, id FROM user WHERE id = ?";
		Cursor cursor = dbAdapter.selectRecordsFromDB(query, new String[] {Utils.toString(selectedUserId)});	
		// If no row matches the stored id, the label and id keep their previous values and are
		// stored back unchanged.
		if (cursor != null && cursor.moveToFirst()) {
			txtUser.setText(cursor.getString(0));
			selectedUserId = cursor.getInt(1);
		}
		Utils.closeCursor(cursor);
		dbAdapter.close();
		//updating session user id
		appState.setCurrentUser(txtUser.getText().toString());
		appState.setCurrentUserId(selectedUserId);		
		}
	}

	@Override
	public void onPause() {
    	// Cleared here and only recreated in onCreate.
    	mHandler = null;
    	super.onPause();
	}
	
	/**
	 * Hides the tip for gold licences. When ads are off and a last ad click is recorded, the tip
	 * shows the moment three days after that click, for example a click at 10:00 on day D gives
	 * 10:00 on day D+3.
	 */
	private void processAdsNotification() {
		if (appState.isLicensedGold()) {
			layoutTip.setVisibility(View.GONE);
		}
		if (!Utils.showAds(this)) {
			Calendar lastDate = Utils.getLastAdsClick(preferences);
			if (lastDate != null) {
				lastDate.add(Calendar.DATE, 3);
				String msg = String.format(getResources().getString(R.string.ads_removed_tip), Utils.formatDate(lastDate.getTime(), Constant.APPLICATION_DATE_TIME_PATTERN));
				txtTip1.setText(msg);
			}
		}
	}

	/**
	 * For each period it takes the beginning balance at the period start, then the income and
	 * expense totals in that range, and shows ending = start + income - expense. For example 100 +
	 * 50 - 30 = 120. It runs from the radio listener while generateAccountsBalanceList has the
	 * database open.
	 */
	private void calculatePeriodBlocks(String currencyCode) {
		String currencySymbol = Utils.getCurrencySymbol(ACTIVITY, currencyCode);
		double endingBalance;
		//calculate today number of transaction
		int total = DBService.getTodayTransactionCount(dbAdapter, selectedUserId, currencyCode, showFutureTransaction);
		TextView txtTodayNotice = (TextView) findViewById(R.id.txtTodayNotice);
		txtTodayNotice.setText(String.format(getResources().getString(R.string.today_trans), total));
		//calculate total expense
		expense = DBService.getTotalAmount(dbAdapter, "expense",
					selectedUserId, currencyCode, showFutureTransaction);
		txtSumExpenseAll.setText(Utils.toDoubleWithCurrency(expense, currencySymbol));
		//calculate total income
		income = DBService.getTotalAmount(dbAdapter, "income",
					selectedUserId, currencyCode, showFutureTransaction);
		txtSumIncomeAll.setText(Utils.toDoubleWithCurrency(income, currencySymbol));

		//calculate today balance
		Calendar c = Calendar.getInstance();
		Date fromDate = c.getTime();
		// The beginning balance is computed for the start of today, and its last flag is false,
		// while the totals below pass showFutureTransaction.
		balance = DBService.getBeginningBalance(ACTIVITY, Utils.formatDateToSQLStyle(fromDate),
				selectedUserId, null, currencyCode, false);
		txtStartingBalanceDay.setText(Utils
				.toDoubleWithCurrency(balance, currencySymbol));
		//calculate today expense
		expense = DBService.getTotalAmountToday(dbAdapter, "expense",
				selectedUserId, currencyCode, showFutureTransaction);
		txtSumExpenseToday.setText(Utils.toDoubleWithCurrency(expense, currencySymbol));
		//calculate today income
		income = DBService.getTotalAmountToday(dbAdapter, "income",
				selectedUserId, currencyCode, showFutureTransaction);
		txtSumIncomeToday.setText(Utils.toDoubleWithCurrency(income, currencySymbol));
		//calculate today ending balance = balance + income - expense
		endingBalance = balance + (income - expense);
		txtSumBalanceToday.setText(Utils.toDoubleWithCurrency(endingBalance, currencySymbol));

		//calculate weekly balance
		Date []dateRange = Utils.getWeeklyDateRange(Utils.getFirstDayOfWeek(this), null);
		fromDateWeekly = Utils.formatDateToSQLStyle(dateRange[0]);
		toDateWeekly = Utils.formatDateToSQLStyle(dateRange[1]);
		txtWeeklyDateRange.setText(Utils.formatDate(dateRange[0], Constant.APPLICATION_DATE_PATTERN) + "-" +
								   Utils.formatDate(dateRange[1], Constant.APPLICATION_DATE_PATTERN));
		balance = DBService.getBeginningBalance(ACTIVITY, fromDateWeekly,
				selectedUserId, null, currencyCode, false);
		txtStartingBalanceWeek.setText(Utils
				.toDoubleWithCurrency(balance, currencySymbol));
		//calculate weekly expense
		expense = DBService.getTotalAmount(dbAdapter, "expense",
				selectedUserId, null, null, null, null, null, 1,
				fromDateWeekly, toDateWeekly, currencyCode, showFutureTransaction);
		txtSumExpenseWeek.setText(Utils.toDoubleWithCurrency(expense, currencySymbol));
		//calculate weekly income
		income = DBService.getTotalAmount(dbAdapter, "income",
				selectedUserId, null, null, null, null, null, 1,
				fromDateWeekly, toDateWeekly, currencyCode, showFutureTransaction);
		txtSumIncomeWeek.setText(Utils.toDoubleWithCurrency(income, currencySymbol));
		//calculate weekly ending balance = balance + income - expense
		endingBalance = balance + income - expense;
		txtSumBalanceWeek.setText(Utils.toDoubleWithCurrency(endingBalance, currencySymbol));

		//calculate monthly balance
		dateRange = Utils.getMonthlyDateRange(Utils.getFirstDayOfMonth(this), null);
		fromDateMonthly = Utils.formatDateToSQLStyle(dateRange[0]);
		toDateMonthly = Utils.formatDateToSQLStyle(dateRange[1]);
		txtMonthlyDateRange.setText(Utils.formatDate(dateRange[0], Constant.APPLICATION_DATE_PATTERN) + "-" + 
								Utils.formatDate(dateRange[1], Constant.APPLICATION_DATE_PATTERN));
		balance = DBService.getBeginningBalance(ACTIVITY, fromDateMonthly,
								selectedUserId, null, currencyCode, false);
		txtStartingBalanceMonth.setText(Utils
				.toDoubleWithCurrency(balance, currencySymbol));
		//calculate monthly expense
		expense = DBService.getTotalAmount(dbAdapter, "expense",
				selectedUserId, null, null, null, null, null, 1,
				fromDateMonthly, toDateMonthly, currencyCode, showFutureTransaction);
		txtSumExpenseMonth.setText(Utils.toDoubleWithCurrency(expense, currencySymbol));
		//calculate monthly income
		income = DBService.getTotalAmount(dbAdapter, "income",
				selectedUserId, null, null, null, null, null, 1,
				fromDateMonthly, toDateMonthly, currencyCode, showFutureTransaction);
		txtSumIncomeMonth.setText(Utils.toDoubleWithCurrency(income, currencySymbol));
		//calculate monthly ending balance = balance + income - expense
		endingBalance = balance + income - expense;
		txtSumBalanceMonth.setText(Utils.toDoubleWithCurrency(endingBalance, currencySymbol));

		//calculate yearly balance
		dateRange = Utils.getYearlyDateRange(Utils.getFirstMonthOfYear(this), Utils.getFirstDayOfMonth(this), null);
		fromDateYearly = Utils.formatDateToSQLStyle(dateRange[0]);
		toDateYearly = Utils.formatDateToSQLStyle(dateRange[1]);
		txtYearlyDateRange.setText(Utils.formatDate(dateRange[0], Constant.APPLICATION_DATE_PATTERN)+"-"+
												Utils.formatDate(dateRange[1], Constant.APPLICATION_DATE_PATTERN));
		balance = DBService.getBeginningBalance(ACTIVITY, fromDateYearly, selectedUserId, null, currencyCode, false);
		txtStartingBalanceYear.setText(Utils
				.toDoubleWithCurrency(balance, currencySymbol));
		//calculate yearly expense
		expense = DBService.getTotalAmount(dbAdapter, "expense",
				selectedUserId, null, null, null, null, null, 1,
				fromDateYearly, toDateYearly, currencyCode, showFutureTransaction);
		txtSumExpenseYear.setText(Utils.toDoubleWithCurrency(expense, currencySymbol));
		//calculate yearly income
		income = DBService.getTotalAmount(dbAdapter, "income",
				selectedUserId, null, null, null, null, null, 1,
				fromDateYearly, toDateYearly, currencyCode, showFutureTransaction);
		txtSumIncomeYear.setText(Utils.toDoubleWithCurrency(income, currencySymbol));
		//calculate yearly ending balance = balance + income - expense
		endingBalance = balance + income - expense;
		txtSumBalanceYear.setText(Utils.toDoubleWithCurrency(endingBalance, currencySymbol));
	}
	
	/**
	 * Rebuilds the account balance list and the upcoming panel inside one open and close. An
	 * exception aborts the rest of the rebuild and is only printed, and close runs in finally.
	 */
	private void populateForm() {
		this.dbAdapter.openDataBase();
		try {
			// get account balance of every account
			generateAccountsBalanceList();	

			// upcoming expenses
			int upcomingExpenses = Utils.toInteger(preferences.getString("pref_upcoming_expenses", "3"));
			if (upcomingExpenses <= 0) {
				layoutUpcomingExpenses.setVisibility(View.GONE);
			}
			else {
				layoutUpcomingExpenses.setVisibility(View.VISIBLE);
				// Old rows are removed before rebuilding so repeated resumes do not stack
				// duplicates.
				layoutUpcomingExpensesItem.removeAllViews();
				ArrayList<HashMap<String, Object>> list = DBService.getUpcomingTransactions(this.dbAdapter, selectedUserId, upcomingExpenses);
				int index = 0;
				// Totals are kept per currency code, because amounts in different currencies
				// cannot be summed together.
				HashMap<String,Double> totalUpcomingExpense = new HashMap<String, Double>();
				HashMap<String,Double> totalUpcomingIncome = new HashMap<String, Double>();

				if (list.size() > 0) {
					for (@SuppressWarnings("rawtypes") HashMap item : list) { 
						
						LinearLayout layoutUpcomingExpensesItemOuter = new LinearLayout(this);
						LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
						layoutUpcomingExpensesItemOuter.setOrientation(LinearLayout.VERTICAL);
						layoutUpcomingExpensesItemOuter.setLayoutParams(params);
						// add padding
						layoutUpcomingExpensesItemOuter.setPadding(
							(int) getResources().getDimension(R.dimen.padding_small),
							(int) getResources().getDimension(R.dimen.padding_tiny), 
							(int) getResources().getDimension(R.dimen.padding_small),
							0);
						layoutUpcomingExpensesItemOuter.setBackgroundResource(R.drawable.custom_list_item_transparent);
						
						// inner row in the middle
						LinearLayout layoutUpcomingExpensesItemInnerTop = new LinearLayout(this);
						params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
						layoutUpcomingExpensesItemInnerTop.setOrientation(LinearLayout.HORIZONTAL);
						layoutUpcomingExpensesItemInnerTop.setLayoutParams(params);
		
						TextView textview = new TextView(this);
						Utils.setTextAppearance(this, textview, getApplicationContext(), 3);
						params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
						textview.setLayoutParams(params);
						// The row title is "<n>. <date>" followed by the reason for ordinary
						// items, or by a matured-loan or matured-borrow label and the contact for
						// loans. The type decides which label is used.
						String title = (index + 1) + ". " + Utils.formatDate(Utils.toDate(Utils.toString(item.get("date")), "yyyy-MM-dd"), Constant.APPLICATION_DATE_PATTERN);
						if(Utils.toInteger(item.get("is_loans")) == 0) {
							title += " " + Utils.toString(item.get("reason"));
						}
						else if ("expense".equalsIgnoreCase(Utils.toString(item.get("type")))) {
							title += " " + getResources().getString(R.string.loan_matured) + ":" + Utils.toString(item.get("contact"));
						}
						else {
							title += " " + getResources().getString(R.string.borrow_matured) + ":" +  Utils.toString(item.get("contact"));
						}
						textview.setText(title);
						layoutUpcomingExpensesItemInnerTop.addView(textview);
		
						double amount = Utils.toDouble(item.get("amount"));
						textview = new TextView(this);
						Utils.setTextAppearance(this, textview, getApplicationContext(), 3);
						params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
						textview.setLayoutParams(params);
						textview.setGravity(Gravity.RIGHT);
						textview.setTypeface(null, Typeface.BOLD);
						String currency = Utils.toString(item.get("currency"));
						// Ordinary items show and total their amount, coloured by type.
						if(Utils.toInteger(item.get("is_loans")) == 0) {
							textview.setText(Utils.toDoubleWithCurrency(amount, Utils.getCurrencySymbol(this.ACTIVITY, currency)));
							if ("expense".equalsIgnoreCase(Utils.toString(item.get("type")))) {
								totalUpcomingExpense.put(currency,  Utils.toDouble(totalUpcomingExpense.get(currency)) + amount);
							}
							else {
								totalUpcomingIncome.put(currency,  Utils.toDouble(totalUpcomingIncome.get(currency)) + amount);
							}
						}
						else {
							// Loan items show "return_amount/amount", and their currency total
							// adds return_amount, not amount.
							textview.setText(Utils.toDoubleWithCurrency(item.get("return_amount"), Utils.getCurrencySymbol(this.ACTIVITY, item.get("currency").toString())) + "/" +
									Utils.toDoubleWithCurrency(amount, Utils.getCurrencySymbol(this.ACTIVITY, currency)));
							double return_amount = Utils.toDouble(item.get("return_amount"));
							if ("expense".equalsIgnoreCase(Utils.toString(item.get("type")))) {
								totalUpcomingExpense.put(currency,  Utils.toDouble(totalUpcomingExpense.get(currency)) + return_amount);
							}
							else {
								totalUpcomingIncome.put(currency,  Utils.toDouble(totalUpcomingIncome.get(currency)) + return_amount);
							}
						}
						if ("expense".equalsIgnoreCase(Utils.toString(item.get("type")))) {
							textview.setTextColor(getResources().getColor(R.color.expense));
						}
						else {
							textview.setTextColor(getResources().getColor(R.color.income));
						}
						layoutUpcomingExpensesItemInnerTop.addView(textview);
						layoutUpcomingExpensesItemOuter.addView(layoutUpcomingExpensesItemInnerTop);
		
						// Captured as a final String so the click listener can open this
						// transaction.
						final String id = item.get("id").toString();
						layoutUpcomingExpensesItemOuter.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent(ACTIVITY, ViewTransactionActivity.class);
								Bundle extras = new Bundle();
								extras.putString("param_id", id);
								intent.putExtras(extras);
								startActivity(intent);			
							}
						});
						layoutUpcomingExpensesItem.addView(layoutUpcomingExpensesItemOuter);
		
						index++;
					}
					
					// One summary line per currency. HashMap iteration order is unspecified, so
					// the currencies can appear in any order.
					for (Map.Entry<String, Double> entry : totalUpcomingExpense.entrySet()) {
						String key = entry.getKey();
						Double value = entry.getValue();
						TextView textview;
						textview = new TextView(ACTIVITY);
						Utils.setTextAppearance(this, textview, getApplicationContext(), 3);
						LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0);
						textview.setLayoutParams(params);
						textview.setGravity(Gravity.RIGHT);
						textview.setTypeface(null, Typeface.BOLD);
						textview.setText(getResources().getString(R.string.total_expense) + " (" + key + "): " + Utils.toDoubleWithCurrency(value, Utils.getCurrencySymbol(this.ACTIVITY, key)));
						// add padding
						textview.setPadding(
								(int) getResources().getDimension(R.dimen.padding_small),
								(int) getResources().getDimension(R.dimen.padding_tiny), 
								(int) getResources().getDimension(R.dimen.padding_small),
								0);
						layoutUpcomingExpensesItem.addView(textview);
					}
					
					for (Map.Entry<String, Double> entry : totalUpcomingIncome.entrySet()) {
						String key = entry.getKey();
						Double value = entry.getValue();
						TextView textview;
						textview = new TextView(ACTIVITY);
						Utils.setTextAppearance(this, textview, getApplicationContext(), 3);
						LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0);
						textview.setLayoutParams(params);
						textview.setGravity(Gravity.RIGHT);
						textview.setTypeface(null, Typeface.BOLD);
						textview.setText(getResources().getString(R.string.total_income) + " (" + key + "): " + Utils.toDoubleWithCurrency(value, Utils.getCurrencySymbol(this.ACTIVITY, key)));
						// add padding
						textview.setPadding(
								(int) getResources().getDimension(R.dimen.padding_small),
								(int) getResources().getDimension(R.dimen.padding_tiny), 
								(int) getResources().getDimension(R.dimen.padding_small),
								0);
						layoutUpcomingExpensesItem.addView(textview);
					
					}
				}
				// The counter shows the number of items returned, including 0 when the list is
				// empty.
				txtUpcomingCounter.setText(Utils.toString(list.size()));
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			this.dbAdapter.close();
		}	
	}

	/**
	 * For each currency it adds a radio-button row with today's ending balance badge, followed by
	 * one row per account in that currency. Checking a button runs calculatePeriodBlocks and
	 * stores the code in appState. At the end the button for the stored currency is checked, or
	 * the first when none matches.
	 */
	private void generateAccountsBalanceList() {
		LinearLayout layoutGroupAccountBalance = (LinearLayout) findViewById(R.id.layoutGroupAccountBalance);
		layoutGroupAccountBalance.removeAllViews();
		
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutGroupAccountBalance.setOrientation(LinearLayout.VERTICAL);
		layoutGroupAccountBalance.setLayoutParams(params);
		
		// Each currency yields one group, and its index is the radio button's position used by
		// checkedPosition.
		currencyCodeList = DBService.getAccountCurrencies(dbAdapter, selectedUserId);
		
		RadioGroup radioGroup = new RadioGroup();
		radioGroup.setCustomCheckedChangeCompleteListener(new OnCustomCheckedChangeCompleteListener()
		{
			@Override
			public void onCustomCheckedChangeCompleteComplete(String currencyCode)
			{
				calculatePeriodBlocks(currencyCode);  
				selectedCurrencyCode = currencyCode;
				appState.setCurrencyCode(selectedCurrencyCode);
			}
		});

		Date fromDate = Calendar.getInstance().getTime();
		int checkedPosition = 0;
		
		for (int i=0; i< currencyCodeList.size(); i++){
			String currencyCode = currencyCodeList.get(i);
			String currencySymbol = Utils.getCurrencySymbol(this, currencyCode);
			
			LinearLayout layoutAccountBalanceWrapper = new LinearLayout(this);
			LayoutParams params1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layoutAccountBalanceWrapper.setOrientation(LinearLayout.VERTICAL);
			layoutAccountBalanceWrapper.setLayoutParams(params1);
			
			LinearLayout layoutAccountBalanceRow = new LinearLayout(this);
			LayoutParams params2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layoutAccountBalanceRow.setOrientation(LinearLayout.HORIZONTAL);
			layoutAccountBalanceRow.setLayoutParams(params2);
			
			RadioButton rdoAccountBalance = new RadioButton(this);
			Utils.setTextAppearance(this, rdoAccountBalance, getApplicationContext(), 3);
			rdoAccountBalance.setText("Balance " + currencyCode);
			rdoAccountBalance.setTypeface(null, Typeface.BOLD);
			
			LayoutParams params3 = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
			params3.weight = 1;
			rdoAccountBalance.setLayoutParams(params3);
			
			radioGroup.addRadioButton(rdoAccountBalance);

			// checkedPosition ends at the index matching the stored code. If the stored code is
			// not in the list, it stays 0.
			if(appState.getCurrencyCode()!=null){
				if(currencyCode.equals(appState.getCurrencyCode())){					
					checkedPosition = i;
				}					
			}
			else{
				checkedPosition = 0;				
			}
			
			balance = DBService.getBeginningBalance(ACTIVITY, Utils.formatDateToSQLStyle(fromDate),
					selectedUserId, null, currencyCode, false);
			expense = DBService.getTotalAmountToday(dbAdapter, "expense",
					selectedUserId, currencyCode, showFutureTransaction);
			income = DBService.getTotalAmountToday(dbAdapter, "income",
					selectedUserId, currencyCode, showFutureTransaction);
			// Same formula as the today block: today's beginning balance plus today's income minus
			// today's expense.
			double endingBalance = balance + (income - expense);
			
			TextView txtAccountBalance = new TextView(this);
			Utils.setTextAppearance(this, txtAccountBalance, getApplicationContext(), 3);
			txtAccountBalance.setText(Utils.toDoubleWithCurrency(endingBalance, currencySymbol));
			LayoutParams params4 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			txtAccountBalance.setLayoutParams(params4);
			txtAccountBalance.setTypeface(null, Typeface.BOLD);
			// Red badge for a negative balance; zero and positive balances get green.
			if (endingBalance < 0) {
				txtAccountBalance.setBackgroundResource(R.drawable.badge_red);
			}
			else {
				txtAccountBalance.setBackgroundResource(R.drawable.badge_green);
			}	
			
			layoutAccountBalanceRow.addView(rdoAccountBalance);
			layoutAccountBalanceRow.addView(txtAccountBalance);
		
			layoutAccountBalanceWrapper.addView(layoutAccountBalanceRow);
			layoutGroupAccountBalance.addView(layoutAccountBalanceWrapper);
			
			ArrayList<HashMap<String, Object>> accounts = DBService.getAccountList(this.dbAdapter, selectedUserId, currencyCode);
			for (@SuppressWarnings("rawtypes") HashMap item : accounts) { 

				String accountName = Utils.toString(item.get("account_name"));
				// In the all-users view (id 0), account names are prefixed with "user:" so
				// accounts of different users can be told apart.
				if (appState.getCurrentUserId() == 0) {
					accountName = Utils.toString(item.get("user_name")) + ":" + accountName;
				}
				final int accountId = Utils.toInteger(item.get("account_id"));
				final String accountNameFinal = accountName; //needed for long press
				double initialBalance = Utils.toDouble(item.get("initial_balance"));
				// Per-account balance starting from the account's initial_balance. It overwrites
				// the shared balance field.
				balance = DBService.getAccountBalance(this.dbAdapter, accountId, selectedUserId, initialBalance, showFutureTransaction);
				int color = getResources().getColor(R.color.income);
				if (balance < 0) {
					color = getResources().getColor(R.color.expense);
				}
				LinearLayout layout = new LinearLayout(this);
				LayoutParams params5 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setLayoutParams(params5);
				layout.setPadding((int) getResources().getDimension(R.dimen.padding_small),2,(int) getResources().getDimension(R.dimen.padding_small),2);
				layout.setBackgroundResource(R.drawable.custom_list_item_transparent);
				//add image if defined
				String image = Utils.toString(item.get("image"));
				ImageView imgAccountImage = new ImageView(this); 

				int imageResourceID;
				// A blank image name maps to the no-image drawable. Both that drawable and a -1
				// lookup add no icon, so the name starts at the left edge.
				if (Utils.isNotBlank(image)) {
					imageResourceID = Utils.getResourceId(image);
				}
				else {
					imageResourceID = R.drawable.ic_account_no_image;
				}
				if (imageResourceID != -1 && imageResourceID != R.drawable.ic_account_no_image) {
					imgAccountImage.setImageResource(imageResourceID);
					imgAccountImage.setPadding(0, 0, (int) getResources().getDimension(R.dimen.padding_small), 0);
					layout.addView(imgAccountImage);
				}
				//account name
				TextView textview = new TextView(this);
				Utils.setTextAppearance(this, textview, getApplicationContext(), 3);
				LayoutParams params6 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1);
				textview.setLayoutParams(params6);
				textview.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				textview.setText(accountName);
				layout.addView(textview);
				//balance
				textview = new TextView(this);
				Utils.setTextAppearance(this, textview, getApplicationContext(), 3);
				textview.setTypeface(null, Typeface.BOLD);
				LayoutParams params7 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 0);
				textview.setLayoutParams(params7);
				textview.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				textview.setTextColor(color);
				textview.setText(Utils.toDoubleWithCurrency(balance, Utils.getCurrencySymbol(this.ACTIVITY, Utils.toString(item.get("currency")))));
				layout.addView(textview);
				// Returning true consumes the long press, so the ordinary click does not also
				// start adding a transaction.
				layout.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						showAccountOptionsMenu(accountId, accountNameFinal);
						return true;
					}
				});
				// A tap opens a new expense preset to this account and the session user.
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent i = new Intent(ACTIVITY, AddTransactionActivity.class);
						Bundle extras = new Bundle();
						extras.putString("param_transaction", "expense");
						extras.putInt("param_user", appState.getCurrentUserId());
						extras.putInt("param_accounts", accountId);
						i.putExtras(extras);
						startActivity(i);		
					}
				});
				layoutAccountBalanceWrapper.addView(layout);
			}// for loop		
		}
		// With no currencies there is no button to check, and getRadioButton(0) would have nothing
		// to return.
		if (currencyCodeList.size() > 0) {
			radioGroup.getRadioButton(checkedPosition).setChecked(true);
		}
	}// end method

	protected Dialog onDialog(int id) {
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Bundle bundle = new Bundle();

		switch (item.getItemId()) {

		case R.id.about:
			Intent intent = new Intent(ACTIVITY, AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.preferences:
			Intent i = new Intent(ACTIVITY, Preferences.class);
			startActivityForResult(i, PREFERENCES_REQUEST);
			break;
		case R.id.exitApp:
        	// Ends the app by killing its own process, without going through finish.
        	int pid = android.os.Process.myPid();
             android.os.Process.killProcess(pid);
			break;
		}
		return true;
	}

	/**
	 * Builds the user picker from all user rows. With more than one user, "all users" with id 0 is
	 * put first, so 3 users give 4 entries with index 0 meaning all. With one user or none, only
	 * the actual rows are listed.
	 */
	public void onClick_btnUser(View view) {
		int n;
	    dbAdapter.openDataBase();
		String query = "SELECT id, name FROM user";
		ArrayList<HashMap<String,Object>> result = dbAdapter.getMapList(query, null);
    	int i = 0;
		if (result.size() > 1 ) {
			n = result.size() + 1;
			userArray = new String[n];
			userIdArray = new int[n];
			userArray[i] = getResources().getString(R.string.all_user);
			userIdArray[i] = 0;
			i++;
		}
		else {
			n = result.size();
			userArray = new String[n];
			userIdArray = new int[n];
		}
		for (@SuppressWarnings("rawtypes") HashMap item : result) { 
			userArray[i] = item.get("name").toString();
			userIdArray[i] = Utils.toInteger(item.get("id"));
			i++;
		}
		// The database is closed before the dialog opens. The selection callback later reopens it
		// through populateForm.
		dbAdapter.close();

		new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.pick_user))
			.setItems(userArray, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					txtUser.setText(userArray[item]);
					selectedUserId = userIdArray[item];
					appState.setCurrentUser(txtUser.getText().toString());
					appState.setCurrentUserId(selectedUserId);
					// Saves the choice to appState and rebuilds the screen for the new user.
					populateForm();
				}
			}).create().show();
	}

	/**
	 * Tapping the user label behaves like the user button.
	 */
	public void onClick_txtUser(View view) {
		onClick_btnUser(view);
	}

	public void onClick_Today(View v) {
		Intent i;
		i = new Intent(ACTIVITY, TransactionListActivity.class);
		Calendar c = Calendar.getInstance();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String date = df.format(c.getTime());
		Bundle extras = new Bundle();
		extras.putInt("param_report_mode", 0);
		extras.putString("param_report_date", date);
		// Only the today report receives selectedCurrencyCode. The week and month reports get the
		// date ranges stored by calculatePeriodBlocks.
		extras.putString("param_currency_code", selectedCurrencyCode);
		extras.putString("param_transaction", "both");
		i.putExtras(extras);
		startActivity(i);
	}

	public void onClick_ThisWeek(View v) {
		Intent i;
		i = new Intent(ACTIVITY, TransactionListActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("param_report_mode", 1);
		extras.putString("param_report_fromdate", fromDateWeekly);
		extras.putString("param_report_todate", toDateWeekly);
		extras.putString("param_transaction", "both");
		i.putExtras(extras);
		startActivity(i);
	}

	public void onClick_ThisMonth(View v) {
		Intent i;
		i = new Intent(ACTIVITY, TransactionListActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("param_report_mode", 2);
		extras.putString("param_report_fromdate", fromDateMonthly);
		extras.putString("param_report_todate", toDateMonthly);
		extras.putString("param_transaction", "both");
		i.putExtras(extras);
		startActivity(i);
	}

	public void onClick_ThisYear(View v) {
		Intent i;
		i = new Intent(ACTIVITY, TransactionListActivity.class);
		Bundle extras = new Bundle();
		// Mode 4 sends the calendar year number, not the configured yearly range shown on the home
		// block.
		extras.putInt("param_report_mode", 4);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		extras.putInt("param_report_year", year);
		extras.putString("param_transaction", "both");
		i.putExtras(extras);
		startActivity(i);
	}

	public void onClick_FromBeginning(View v) {
		
	}

	public void onClick_imgLogo(View view) {
		Intent i = new Intent(ACTIVITY, AboutActivity.class);
		startActivity(i);
	}

	public void onClick_btnAddExpense(View view) {
		Intent i = new Intent(ACTIVITY, AddTransactionActivity.class);
		Bundle extras = new Bundle();
		extras.putString("param_transaction", "expense");
		// The new expense is preset only with the session user id, which is 0 in the all-users
		// view.
		extras.putInt("param_user", appState.getCurrentUserId());
		i.putExtras(extras);
		startActivity(i);
	}
	
	// Shows the update dialog; posted to the UI thread through mHandler
    private Runnable showUpdate = new Runnable(){
        // If the user agrees, the app's store details page opens through a market: URI; declining
        // just closes the dialog.
        public void run() {
               // Try the market
    		   new AlertDialog.Builder(HomeActivity.this)
    				   .setIcon(R.drawable.icon)
    				   .setTitle(R.string.update_available)
    				   .setMessage(R.string.update_message)
    				   .setPositiveButton(R.string.yes,
    						   new DialogInterface.OnClickListener() {
    								public void onClick(DialogInterface dialog, int whichButton) {
    									// try market
    									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.t2.t2expense"));
    									startActivity(intent);
    								}
    							})
    				.setNegativeButton(R.string.no,
    						new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int whichButton) {
    								// Do nothing
    							}
    						}).show();
        }
    };

}
