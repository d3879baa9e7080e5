/*
 * Shows the transactions of one period (a day, week, month, quarter, year or custom range) and
 * lets the user page between periods with a fling, filter, sort, multi-select, mass-update,
 * delete, export and import. onCreate fills the report fields from the launching intent,
 * initializeUI wires the widgets, and onResume calls initReportList. That method builds a
 * T2ListView from the param fields, fills it through a populate method whose SQL is assembled from
 * the same fields, and sets neighbouring periods on both sides in a ViewFlipper. Dialogs and menu
 * items change the param fields and rebuild with initReportList(true), which first copies the
 * visible period back into them.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.android.ShareOnFacebook;
import com.t2.t2expense.common.LicenseUtil;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.db.DBService;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * The param fields below are the report state that every query builder, dialog and gesture handler
 * reads and writes; changing one and calling initReportList is how any part of the screen
 * refreshes the list.
 */
public class TransactionListActivity extends LockableActivity{
	private static final String LOG_TAG = "com.t2.t2expense.TransactionListActivity";

	/**
	 * Inside anonymous listeners "this" is the listener, so this field gives them the activity as
	 * a Context for dialogs, toasts and resources.
	 */
	private final Context ACTIVITY = this;

	// Static key
	private static final int DATE_DIALOG_ID = 0;
	/**
	 * Set by the account filter when the chosen accounts span more than one currency; while true,
	 * updateReportTitle and the fullscreen toggle keep the totals panel hidden because a single
	 * sum across currencies would mix amounts.
	 */
	private boolean isMultiCurrenciesSelected = false;

	private static final int RESULT_ENABLE = 1;
	/**
	 * Request code shared by the search screen and the edit-transaction screen, so
	 * onActivityResult rebuilds the list after either returns RESULT_OK.
	 */
	private static final int SEARCH_REQUEST = 1;
	/**
	 * Fling limits used by onFling, in pixels and pixels per second: a gesture drifting more than
	 * 250 px vertically is ignored, and a swipe counts only when it travels over 120 px
	 * horizontally faster than 150 px/s.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 150;
	private SharedPreferences preferences;
	private TextView txtReportTitle;
	private ImageButton btnFilter;
	/**
	 * Turns the day picked in the date dialog into the period fields for the visible view's
	 * display mode, then rebuilds the list from those fields.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			// DatePicker months run from 0, so one is added before the "yyyy-MM-dd" text is parsed
			// back into a Date.
			Date date = Utils.toDate(mYear + "-" + (mMonth + 1) + "-" + mDay,"yyyy-MM-dd");
			// The display mode of the view on screen decides which fields are written: paramDate
			// for mode 0, paramFromDate/paramToDate otherwise.
			T2ListView currentView = ((T2ListView) viewFlipper.getCurrentView());
			if (currentView.getDisplayMode() == 0) {
				paramDate = Utils.formatDate(date, "yyyy-MM-dd");
			} else if (1 == currentView.getDisplayMode()) {
				// Week mode always spans Monday to Sunday here: a picked Wednesday walks back two
				// days to Monday and then forward six days to Sunday; a picked Monday stays as the
				// start.
				Calendar c = Calendar.getInstance();
				c.setTime(date);
				while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
					c.add(Calendar.DAY_OF_MONTH, -1);
				}
				paramFromDate = Utils.formatDateToSQLStyle(c.getTime());
				while (c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
					c.add(Calendar.DAY_OF_MONTH, 1);
				}
				paramToDate = Utils.formatDateToSQLStyle(c.getTime());
			} else if (2 == currentView.getDisplayMode()) {
				// Month mode spans the whole calendar month of the picked day, for example day 17
				// of a 30-day month gives day 1 to day 30.
				Calendar c = Calendar.getInstance();
				c.setTime(date);
				c.set(Calendar.DAY_OF_MONTH, 1);
				paramFromDate = Utils.formatDateToSQLStyle(c.getTime());
				// getActualMaximum returns the real length of that month, so February gives 28 or
				// 29 depending on the year.
				c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DATE));
				paramToDate = Utils.formatDateToSQLStyle(c.getTime());
			} else if (4 == currentView.getDisplayMode()) {
				// Yearly mode takes the whole (fiscal) year holding the picked day.
				Date[] dateRange = Utils.getYearlyDateRange(Utils.getFirstMonthOfYear(ACTIVITY),
						Utils.getFirstDayOfMonth(ACTIVITY), date);
				paramFromDate = Utils.formatDateToSQLStyle(dateRange[0]);
				paramToDate = Utils.formatDateToSQLStyle(dateRange[1]);
			}
			// false makes initReportList build from the fields just written rather than copying
			// the old view's period back over them.
			initReportList(false);
		}
	};

	// GUI Widget
	private Button btnSelectAll;
	private Button btnDelete;
	private Button btnUpdate;
	private Button btnBackToListMode; // show only in edit mode
	private ImageButton btnDisplayMode;
	private TextView txtCount;
	private TextView txtUser;

	private TextView txtStartingBalance;
	private TextView txtTotalExpense;
	private TextView txtTotalIncome;
	private TextView txtTotalBalance;
	private TextView txtEndingBalance;
	private LinearLayout layoutUpdate;
	private LinearLayout layoutTotal;

	// Report Data
	private Integer paramReportMode;
	private Date seletedDate;
	private String paramDate;
	private String paramFromDate;
	private String paramToDate;

	private String paramWeek;
	private String paramMonth;
	private Integer paramYear;

	// Animation
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;
	private float downXValue;

	/**
	 * Either "param_detail_view" (one row per transaction, or per month in quarter and year modes)
	 * or "param_category_view" (sums per category); populateList and the tap handler branch on it.
	 */
	private String paramViewMode;
	/**
	 * Currency passed to every balance and total query and used to pick the currency symbol for
	 * the totals panel.
	 */
	private String paramCurrencyCode;

	// Param
	private boolean paramEditMode = false;
	/**
	 * Filter selections; each stays null until its filter dialog sets it, except paramAccount,
	 * which onCreate fills from the intent or from the user's accounts in paramCurrencyCode.
	 */
	private String[] paramCategories;
	protected String[] paramAccount;
	protected String[] paramTransactionType;
	protected String[] paramTags;
	protected String[] paramPaymentStatus;
	/**
	 * Only 2 or 0 are ever stored here (doFilterByTransactionStatus swaps them); the raw value
	 * goes to DBService.getTransactionStatus and getTransactionStatusForTotal maps it to 1 or 0
	 * for the totals.
	 */
	protected int paramDisabledTransactionOnly = 2;
	protected boolean paramSelectAll;
	/**
	 * When on, the transaction type filter is replaced by the two types "loan" and "borrow".
	 */
	protected boolean paramLoansBorrowOnly = false;
	/**
	 * Stays null until the sort menu fills it from the "param_default_order" preference;
	 * getOrderQuery and getOrderQueryGroupByCategory receive it as is.
	 */
	private String paramSortBy;
	/**
	 * Both flags read the same "pref_future_trans" preference: this one goes to the expense and
	 * income totals, includeFutureTransaction to beginning balances and list queries.
	 */
	private boolean showFutureTransaction;
	private boolean includeFutureTransaction;

	private LinearLayout layoutBottom;
	private ViewFlipper viewFlipper;
	protected boolean fullscreen = false;
	private ImageButton btnFullscreen;

	/**
	 * A selectedUserId of 0 stands for the "all users" entry of the user picker; adapters then
	 * switch to all-user mode.
	 */
	private String selectedUser;
	private Integer selectedUserId;

	private GestureDetector gestureDetector;
	/**
	 * Attached to every populated list so touches on it reach MyGestureDetector for flings and
	 * taps.
	 */
	View.OnTouchListener gestureListener;
	// Quick Action
	private QuickAction mQuickAction;
	/**
	 * Set by each list's item click listener to the last clicked row; the tap handler and the
	 * quick action menu read them to find the row to act on.
	 */
	private View mSelectedView;
	private Integer mSelectedRow;

	private DBAdapter dbAdapter;

	/**
	 * Parallel arrays built by onClick_btnUser: the name shown at an index and the user id stored
	 * at the same index.
	 */
	private String[] userArray;
	private int[] userIdArray;
	/**
	 * Toggled by the filter menu and passed to getTodayAccessFilterQuery in every list query.
	 */
	private boolean paramTodayAccess = false;
	private LinearLayout layoutToolbar2;

	private MyApplication appState;
	private String[] fileList;
	private String[] mFileList;

	/**
	 * Date shown by the picker dialog; mMonth is 0-based like Calendar and DatePicker months.
	 */
	private int mDay;

	private int mMonth;

	private int mYear;

	/**
	 * Activity.showDialog creates a dialog only the first time for an id and reuses it afterwards,
	 * so the starting date below comes from whichever view was visible when the picker was first
	 * opened.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		DatePickerDialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			// The title click opens this dialog only in modes 0, 1, 2 and 4, and each of those has
			// a branch below choosing the start date.
			T2ListView currentView = ((T2ListView) viewFlipper.getCurrentView());
			if (currentView != null) {
				Date baseDate = null;
				if (currentView.getDisplayMode() == 0) {
					baseDate = currentView.getDate();
				} else if (1 == currentView.getDisplayMode()) {
					baseDate = currentView.getFromDate();
				} else if (2 == currentView.getDisplayMode()) {
					baseDate = currentView.getFromDate();
				} else if (4 == currentView.getDisplayMode()) {
					baseDate = currentView.getFromDate();
				}
				// Date.getYear returns the year minus 1900, and getMonth is 0-based, which matches
				// what DatePickerDialog expects.
				mDay = baseDate.getDate();
				mMonth = baseDate.getMonth();
				mYear = baseDate.getYear() + 1900;

				dialog = new DatePickerDialog(this, mDateSetListener, mYear,
						mMonth, mDay);
			}
			break;
		}
		return dialog;
	}

	/**
	 * Must run before initializeUI, since every findViewById there looks in the layout inflated
	 * here.
	 */
	private void setLayoutOrientation(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// land
			setContentView(R.layout.transaction_list_landscape);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// port
			setContentView(R.layout.transaction_list_portrait);
		}
	}

	/**
	 * Looks up widgets, loads the slide animations, builds the gesture detector and attaches the
	 * click listeners of the title and toolbar buttons.
	 */
	private void initializeUI() {
		Utils.setWallpaper(this);
		// get GUI widget
		txtReportTitle = (TextView) findViewById(R.id.txtReportTitle);
		txtUser = (TextView) findViewById(R.id.txtUser);

		layoutUpdate = (LinearLayout) findViewById(R.id.layoutUpdate);
		layoutTotal = (LinearLayout) findViewById(R.id.layoutTotal);

		btnSelectAll = (Button) findViewById(R.id.btnSelectAll);
		btnDelete = (Button) findViewById(R.id.btnDelete);
		btnUpdate = (Button) findViewById(R.id.btnUpdate);
		btnBackToListMode = (Button) findViewById(R.id.btnBackToListMode);
		btnFilter = (ImageButton) findViewById(R.id.btnFilter);
		txtCount = (TextView) findViewById(R.id.txtCount);
		txtUser = (TextView) findViewById(R.id.txtUser);
		btnDisplayMode = (ImageButton) findViewById(R.id.btnDisplayMode);

		txtTotalExpense = (TextView) findViewById(R.id.txtTotalExpense);
		txtTotalIncome = (TextView) findViewById(R.id.txtTotalIncome);
		txtTotalBalance = (TextView) findViewById(R.id.txtTotalBalance);
		txtEndingBalance = (TextView) findViewById(R.id.txtEndingBalance);
		txtStartingBalance = (TextView) findViewById(R.id.txtStartingBalance);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		btnFullscreen = (ImageButton) findViewById(R.id.btnFullscreen);
		// One of the two orientation layouts may lack this toolbar, which is why the fullscreen
		// handler checks it for null.
		layoutToolbar2 = (LinearLayout) findViewById(R.id.layoutToolbar2);

		layoutBottom = (LinearLayout) findViewById(R.id.layoutBottom);

		// animation
		slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		slideLeftOut = AnimationUtils
				.loadAnimation(this, R.anim.slide_left_out);
		slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_out);

		// default date
		Calendar cal = Calendar.getInstance();
		// Starting picker date is today until a view supplies its own.
		mYear = cal.get(Calendar.YEAR);
		mMonth = cal.get(Calendar.MONTH);
		mDay = cal.get(Calendar.DAY_OF_MONTH);

		// gestureListener forwards every touch to the detector, which reports taps and flings to
		// MyGestureDetector.
		gestureDetector = new GestureDetector(new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		// These replace the user that onCreate read from the intent: a positive id from the intent
		// was first copied into appState, so both agree; otherwise the app's current user is
		// shown.
		selectedUser = appState.getCurrentUser();
		selectedUserId = appState.getCurrentUserId();
		txtUser.setText(selectedUser);

		// Modes 3 and 5 have no branch here, so tapping the title in those modes does nothing.
		txtReportTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (paramReportMode == 0) {
					showDialog(DATE_DIALOG_ID);
				}
				if (paramReportMode == 1) {
					showDialog(DATE_DIALOG_ID);
				}
				if (paramReportMode == 2) {
					showDialog(DATE_DIALOG_ID);

				}
				if (paramReportMode == 4) {
					showDialog(DATE_DIALOG_ID);
				}
			}
		});

		// Flips the visible view's select-all flag and writes it as "checked" into every row map,
		// which is what the update and delete buttons read.
		btnSelectAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				T2ListView currentView = (T2ListView) viewFlipper
						.getCurrentView();
				paramSelectAll = !currentView.isSelectAll();
				currentView.setSelectAll(paramSelectAll);
				TransactionListAdapter adapter = (TransactionListAdapter) currentView
						.getAdapter();
				// populateListDetail sets an adapter only when the period has rows, so a null
				// adapter means nothing to select.
				if (adapter == null) {
					Toast.makeText(ACTIVITY,
							getResources().getString(R.string.no_data),
							Toast.LENGTH_SHORT).show();
				} else {
					// A row's checkbox ImageView is stored in its map under "checkbox" only after
					// the adapter has drawn it; rows without one get the flag but no image change.
					for (int i = 0; i < adapter.getCount(); i++) {
						adapter.getItem(i).put(
								"checked", paramSelectAll);
						ImageView chk = (ImageView) adapter.getItem(i).get(
								"checkbox");
						if (chk != null) {
							chk.setImageResource(paramSelectAll ? R.drawable.ic_toolbar_checkbox_on
									: R.drawable.ic_toolbar_checkbox_off);
						}
					}
				}
			}
		});

		// Gathers the ids of checked rows and opens the mass update screen with them; the list
		// refreshes through onResume when that screen closes.
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				T2ListView currentView = (T2ListView) viewFlipper
						.getCurrentView();
				TransactionListAdapter adapter = (TransactionListAdapter) currentView
						.getAdapter();
				if (adapter != null) {
					// Example: rows with ids 4, 9 and 12 where only 4 and 12 are checked produce
					// the list [4, 12] under "param_id".
					ArrayList<Integer> selectedId = new ArrayList<Integer>();
					for (int i = 0; i < adapter.getCount(); i++) {
						if (Utils.toBoolean(adapter
								.getItem(i).get("checked"))) {
							selectedId.add(Utils.toInteger(adapter
									.getItem(i).get("id")));
						}
					}
					if (selectedId.size() == 0) {
						Utils.alert(
								ACTIVITY,
								getResources().getString(
										R.string.no_item_selected));
						return;
					}
					Intent intent = new Intent(TransactionListActivity.this,
							MassUpdateActivity.class);
					Bundle extras = new Bundle();
					extras.putIntegerArrayList("param_id", selectedId);
					intent.putExtras(extras);
					startActivity(intent);
				} else {
					Toast.makeText(ACTIVITY,
							getResources().getString(R.string.no_data),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Leaves edit mode, swaps the update bar back for the totals panel and rebuilds on the
		// current period so the adapter drops its checkboxes.
		btnBackToListMode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				paramEditMode = false;
				toggleEditMode();
				initReportList(true);
			}
		});

		// Fullscreen hides the second toolbar, the bottom bar and the totals; leaving it restores
		// them.
		btnFullscreen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fullscreen = !fullscreen;
				if (fullscreen) {
					btnFullscreen
							.setImageResource(R.drawable.ic_toolbar_fullscreen_exit);
					if (layoutToolbar2 != null) {
						layoutToolbar2.setVisibility(View.GONE);
					}
					layoutBottom.setVisibility(View.GONE);
					layoutTotal.setVisibility(View.GONE);
				} else {
					btnFullscreen
							.setImageResource(R.drawable.ic_toolbar_fullscreen);
					if (layoutToolbar2 != null) {
						layoutToolbar2.setVisibility(View.VISIBLE);
					}
					layoutBottom.setVisibility(View.VISIBLE);
					// Same rule as updateReportTitle: totals come back only for a non-empty
					// account filter in a single currency.
					if (paramAccount != null && paramAccount.length > 0 && !isMultiCurrenciesSelected) {
						layoutTotal.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		// Batch delete of every checked row after a confirmation giving how many rows are
		// affected.
		btnDelete.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				final StringBuilder str;
				T2ListView currentView = (T2ListView) viewFlipper
						.getCurrentView();
				TransactionListAdapter adapter = (TransactionListAdapter) currentView
						.getAdapter();
				if (adapter != null) {
					str = new StringBuilder();
					int checkedCount = 0;
					for (int i = 0; i < adapter.getCount(); i++) {
						if (Utils.toBoolean(adapter
								.getItem(i).get("checked"))) {
							checkedCount++;
							str.append(adapter
									.getItem(i).get("id"));
							str.append(",");
						}
					}
					if (checkedCount == 0) {
						Utils.alert(
								ACTIVITY,
								getResources().getString(
										R.string.no_item_selected));
						return;
					}
					str.deleteCharAt(str.length() - 1);
					// The confirm_batch_delete text takes the checked count as its format
					// argument.
					String msg = String.format(
							getResources().getString(
									R.string.confirm_batch_delete),
							checkedCount);

					new AlertDialog.Builder(ACTIVITY)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.delete)
							.setMessage(msg)
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The three statements must run in this order: the
											// first two find transfers through the selected rows'
											// transfer_id, so deleting the selected rows first
											// would leave both the transfer records and the other
											// leg of each transfer behind.
											try {
												dbAdapter.openDataBase();
												// Removes the transfer records referenced by any
												// selected transaction with a positive transfer_id.
												String sql = "delete FROM transfer WHERE id in (SELECT distinct transfer_id FROM transactions WHERE id in ("
														+ Utils.toString(str)
														+ ") and transfer_id > 0)";
												dbAdapter.execute(sql);

												// Removes every leg of those transfers, including
												// legs that were not checked, so no half of a
												// transfer survives.
												sql = "delete FROM transactions WHERE transfer_id in (SELECT distinct transfer_id FROM transactions WHERE id in ("
														+ Utils.toString(str)
														+ ") and transfer_id > 0)";
												dbAdapter.execute(sql);

												// Finally removes the selected rows themselves;
												// transfer legs among them are already gone.
												sql = "DELETE FROM transactions WHERE id IN ("
														+ Utils.toString(str)
														+ ")";
												dbAdapter.execute(sql);
												// Rebuilds on the visible period, so the view keeps
												// its place after the deleted rows disappear; the
												// populate methods open and close dbAdapter
												// themselves.
												initReportList(true);
												Toast.makeText(
														TransactionListActivity.this,
														getResources()
																.getString(
																		R.string.deleted_success),
														Toast.LENGTH_SHORT)
														.show();
												// Home screen widgets are told to refresh, and with
												// calendar sync enabled the matching calendar events
												// are removed using the same id list.
												Utils.broadcastWidgetUpdate(getApplicationContext());
												boolean syncEnabled = preferences
														.getBoolean(
																"pref_calendar_sync",
																false);
												if (syncEnabled) {
													DBService
															.deleteCalendarEvents(
																	TransactionListActivity.this,
																	Utils.toString(str));
												}
											} catch (Exception e) {
												Toast.makeText(
														TransactionListActivity.this,
														getResources()
																.getString(
																		R.string.delete_failed),
														Toast.LENGTH_SHORT)
														.show();
											} finally {
												dbAdapter.close();
											}
										}
									}).setNegativeButton(R.string.no, null)
							.show();
				} else {
					Toast.makeText(ACTIVITY,
							getResources().getString(R.string.no_data),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Saves the filters and the period so a recreated activity can rebuild the same report; sort
	 * order, user, transaction status, today access and the loans flag are not saved and revert to
	 * their initial values.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putStringArray("paramCategories", paramCategories);
		savedInstanceState.putStringArray("paramTransactionType",
				paramTransactionType);
		savedInstanceState.putStringArray("paramPaymentStatus",
				paramPaymentStatus);
		savedInstanceState.putStringArray("paramTags", paramTags);
		savedInstanceState.putStringArray("paramAccount", paramAccount);

		savedInstanceState.putString("paramCurrencyCode", paramCurrencyCode);
		savedInstanceState.putBoolean("paramEditMode", paramEditMode);
		savedInstanceState.putString("paramViewMode", paramViewMode);
		savedInstanceState.putInt("paramReportMode", paramReportMode);
		savedInstanceState.putString("paramDate", paramDate);
		savedInstanceState.putString("paramFromDate", paramFromDate);
		savedInstanceState.putString("paramToDate", paramToDate);
		savedInstanceState.putString("paramWeek", paramWeek);
		savedInstanceState.putString("paramMonth", paramMonth);
		// putInt needs a primitive, so a null year is simply left out of the bundle.
		if (paramYear != null) {
			savedInstanceState.putInt("paramYear", paramYear);
		}

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		paramCategories = savedInstanceState.getStringArray("paramCategories");
		paramTransactionType = savedInstanceState
				.getStringArray("paramTransactionType");
		paramPaymentStatus = savedInstanceState
				.getStringArray("paramPaymentStatus");
		paramTags = savedInstanceState.getStringArray("paramTags");
		paramAccount = savedInstanceState.getStringArray("paramAccount");

		paramCurrencyCode = savedInstanceState.getString("paramCurrencyCode");
		paramEditMode = savedInstanceState.getBoolean("paramEditMode");
		paramViewMode = savedInstanceState.getString("paramViewMode");
		paramReportMode = savedInstanceState.getInt("paramReportMode");
		paramDate = savedInstanceState.getString("paramDate");
		paramFromDate = savedInstanceState.getString("paramFromDate");
		paramToDate = savedInstanceState.getString("paramToDate");
		paramWeek = savedInstanceState.getString("paramWeek");
		paramMonth = savedInstanceState.getString("paramMonth");
		// Bundle.getInt returns 0 for a missing key, so a year that was null before saving comes
		// back as 0.
		paramYear = savedInstanceState.getInt("paramYear");
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Order matters: locale and theme are applied before super.onCreate and the content view, and
	 * the no-title window feature must be requested before setContentView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		appState = ((MyApplication) this.getApplicationContext());
		appState.applyLocale();
		Utils.applyTheme(this, 0);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setLayoutOrientation(this.getResources().getConfiguration());
		Utils.showTutorial(this, 2);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		showFutureTransaction = preferences.getBoolean("pref_future_trans",
				false);
		// The adapter instance is shared; every query below opens it and closes it in a finally
		// block.
		dbAdapter = DBAdapter.getDBAdapterInstance(this);
		includeFutureTransaction = preferences.getBoolean("pref_future_trans",
				false);
		// On a fresh start the report parameters come from the launching intent's extras, which
		// must be present; after recreation onRestoreInstanceState supplies them instead.
		if (savedInstanceState == null) {
			paramViewMode = "param_detail_view";
			Bundle bun = getIntent().getExtras();
			// Bundle.getInt yields 0 for a missing key, so an intent without a mode opens in mode
			// 0.
			paramReportMode = bun.getInt("param_report_mode");
			paramCategories = bun.getStringArray("param_categories");
			paramDate = bun.getString("param_report_date");
			paramFromDate = bun.getString("param_report_fromdate");
			paramToDate = bun.getString("param_report_todate");
			paramYear = bun.getInt("param_report_year");
			paramTransactionType = bun.getStringArray("param_transaction");
			selectedUser = bun.getString("param_username");
			selectedUserId = bun.getInt("param_user");
			paramCurrencyCode = bun.getString("param_currency_code");
			// Without a currency in the intent the book's default currency is used.
			if (paramCurrencyCode == null) {
				paramCurrencyCode = DBService.getDefaultCurrency(dbAdapter);
			}
			paramAccount = bun.getStringArray("param_accounts");
			// Without an account list the report covers all of the selected user's accounts in
			// that currency.
			if (paramAccount == null || paramAccount.length == 0) {
				paramAccount = DBService.getAccountIdByCurrencyCode(
						dbAdapter, selectedUserId, paramCurrencyCode);
			}
			// A positive user id becomes the app's current user; 0 or a missing id keeps the
			// existing one, which initializeUI then shows.
			if (selectedUserId != null && selectedUserId > 0) {
				appState.setCurrentUser(selectedUser);
				appState.setCurrentUserId(selectedUserId);
			}
		}
		initializeUI();
	}

	/**
	 * Rebuilds from the param fields each time the screen returns to the front, so edits made in
	 * other screens appear; periods reached only by swiping are not written into those fields.
	 */
	@Override
	public void onResume() {
		Utils.showAds(this);
		toggleEditMode();
		initReportList(false);
		super.onResume();
	}

	/**
	 * Central rebuild: either copies the visible view's period into the params first (true) or
	 * uses the params as they are (false), then replaces every view in the flipper.
	 */
	private void initReportList(boolean baseOnCurrentView) {
		T2ListView listView;
		if (baseOnCurrentView) {
			listView = getListObjectFromCurrentView();
		} else {
			listView = getListObjectFromParam();
		}
		// All previously loaded periods are discarded, so filter and sort changes reach every
		// page.
		viewFlipper.removeAllViews();
		txtReportTitle.setText(listView.getListTitle());
		populateList(listView);
		viewFlipper.addView(listView);
		// Except in custom mode, the two silent swipe calls add neighbours: with one child shown
		// at index 0, swipeLeftToRight inserts the previous period at index 0; with two children
		// and index 1 shown, swipeRightToLeft appends the next period, leaving [previous, current,
		// next] with the current one displayed.
		if (5 != listView.getDisplayMode()) {
			swipeLeftToRight(true);
			viewFlipper.setDisplayedChild(1);
			swipeRightToLeft(true);
			viewFlipper.setDisplayedChild(1);
		}

		// Create action list
		if ("param_detail_view".equals(paramViewMode)) {
			createQuickAction();
		}
		// Called after populating so the item count and totals reflect the filled list.
		updateReportTitle((T2ListView) viewFlipper.getCurrentView());
		if ((paramCategories != null && paramCategories.length > 0)
				|| (paramTransactionType != null && paramTransactionType.length > 0)
				|| (paramPaymentStatus != null && paramPaymentStatus.length > 0)
				|| (paramTags != null && paramTags.length > 0)
				|| (paramAccount != null && paramAccount.length > 0)
				|| !paramLoansBorrowOnly) {
		}
	}

	/**
	 * Builds a fresh view for paramReportMode; blank period fields fall back to the period
	 * containing today, computed by the Utils range helpers with a null date.
	 */
	private T2ListView getListObjectFromParam() {

		T2ListView listView;
		listView = new T2ListView(getApplicationContext());
		listView.setDisplayMode(paramReportMode);
		Calendar c = Calendar.getInstance();
		switch (paramReportMode) {
		// paramReportMode is unboxed by the switch, so it must be set before any rebuild.
		case 0:
			if (Utils.isBlank(paramDate)) {
				listView.setDate(c.getTime()); // default today
			} else {
				listView.setDate(Utils.toDate(paramDate, "yyyy-MM-dd"));
			}
			break;
		// The weekly default honours the first-day-of-week preference, unlike the date picker,
		// which always uses Monday to Sunday.
		case 1:
			if (Utils.isBlank(paramFromDate) || Utils.isBlank(paramToDate)) {
				Date[] dateRange = Utils.getWeeklyDateRange(
						Utils.getFirstDayOfWeek(this), null);
				listView.setFromDate(dateRange[0]);
				listView.setToDate(dateRange[1]);
			} else {
				listView.setFromDate(Utils.toDate(paramFromDate, "yyyy-MM-dd"));
				listView.setToDate(Utils.toDate(paramToDate, "yyyy-MM-dd"));
			}

			break;
		// Month label is zero-padded: a Calendar.MONTH of 2 gives "03".
		case 2:
			if (Utils.isBlank(paramFromDate) || Utils.isBlank(paramToDate)) {
				Date[] dateRange = Utils.getMonthlyDateRange(
						Utils.getFirstDayOfMonth(this), null);
				listView.setFromDate(dateRange[0]);
				listView.setToDate(dateRange[1]);
				c.setTime(dateRange[0]);
				String month = String.format("%02d", c.get(Calendar.MONTH) + 1);
				listView.setMonth(month);
				listView.setYear(c.get(Calendar.YEAR));
			} else {
				listView.setFromDate(Utils.toDate(paramFromDate, "yyyy-MM-dd"));
				listView.setToDate(Utils.toDate(paramToDate, "yyyy-MM-dd"));
				c.setTime(Utils.toDate(paramFromDate, "yyyy-MM-dd"));
				String month = String.format("%02d", c.get(Calendar.MONTH) + 1);
				listView.setMonth(month);
				listView.setYear(c.get(Calendar.YEAR));
			}
			break;
		// The quarter range and quarter number come from Utils.getQuarterDateRange in a map with
		// keys "quarter", "fromDate" and "toDate".
		case 3:
			if (Utils.isBlank(paramFromDate) || Utils.isBlank(paramToDate)) {
				HashMap<String, Object> quaterInfo = Utils.getQuarterDateRange(
						this, null);
				int quarter = Utils.toInteger(quaterInfo.get("quarter"));
				listView.setFromDate((Date) quaterInfo.get("fromDate"));
				listView.setToDate((Date) quaterInfo.get("toDate"));
				listView.setQuarter(quarter);
				c.setTime(listView.getFromDate());
				listView.setYear(c.get(Calendar.YEAR));
			} else {
				listView.setFromDate(Utils.toDate(paramFromDate, "yyyy-MM-dd"));
				listView.setToDate(Utils.toDate(paramToDate, "yyyy-MM-dd"));
				// Quarter number from the start month: month index 7 gives 7 / 3 + 1 = 3, month
				// index 0 gives 1.
				int quarter = listView.getFromDate().getMonth() / 3 + 1;
				listView.setQuarter(quarter);
				int year = listView.getFromDate().getYear() + 1900;
				listView.setYear(year);
			}
			break;
		// The fiscal year start month and day come from preferences through Utils.
		case 4:
			if (Utils.isBlank(paramFromDate) || Utils.isBlank(paramToDate)) {
				int firstMonthOfYear = Utils.getFirstMonthOfYear(this);
				int firstDayOfMonth = Utils.getFirstDayOfMonth(this);
				Date[] dateRange = Utils.getYearlyDateRange(firstMonthOfYear,
						firstDayOfMonth, null);
				listView.setFromDate(dateRange[0]);
				listView.setToDate(dateRange[1]);
				c.setTime(dateRange[0]);
				listView.setYear(c.get(Calendar.YEAR));

			} else {
				listView.setFromDate(Utils.toDate(paramFromDate, "yyyy-MM-dd"));
				listView.setToDate(Utils.toDate(paramToDate, "yyyy-MM-dd"));
				c.setTime(Utils.toDate(paramFromDate, "yyyy-MM-dd"));
				listView.setYear(c.get(Calendar.YEAR));
			}
			break;
		// Custom mode has no default; with blank fields its view gets no dates at all.
		case 5:
			if (Utils.isNotBlank(paramFromDate) && Utils.isNotBlank(paramToDate)) {
				listView.setFromDate(Utils.toDate(paramFromDate, "yyyy-MM-dd"));
				listView.setToDate(Utils.toDate(paramToDate, "yyyy-MM-dd"));
			}
			break;
		}
		return listView;
	}

	/**
	 * Writes the visible view's mode and period into the param fields before building, so a
	 * rebuild after a filter change stays on the period the user swiped to.
	 */
	private T2ListView getListObjectFromCurrentView() {
		T2ListView currentView = (T2ListView) viewFlipper.getCurrentView();
		if (currentView != null) {
			paramReportMode = currentView.getDisplayMode();
			paramDate = Utils.formatDateToSQLStyle(currentView.getDate());
			paramFromDate = Utils.formatDateToSQLStyle(currentView.getFromDate());
			paramToDate = Utils.formatDateToSQLStyle(currentView.getToDate());
			paramMonth = currentView.getMonth();
			paramYear = currentView.getYear();
		}
		// The view is rebuilt from the params rather than reused, so any state held by the old
		// view object is dropped.
		return getListObjectFromParam();
	}

	// change to next view
	private void swipeRightToLeft(final boolean silence) {
		if (!silence) {
			viewFlipper.setInAnimation(slideLeftIn);
			viewFlipper.setOutAnimation(slideLeftOut);
			viewFlipper.showNext();
			updateReportTitle((T2ListView) viewFlipper.getCurrentView());
		}
		// When the shown child is the last one, one more period is appended so there is always a
		// page to fling to next.
		if (viewFlipper.getDisplayedChild() == viewFlipper.getChildCount() - 1) {
			Calendar c = Calendar.getInstance();
			T2ListView currentView = (T2ListView) viewFlipper.getCurrentView();
			T2ListView newView = new T2ListView(getApplicationContext());
			// Each branch derives the next period from the current one: day plus one, the week
			// containing the day after the current end, the month one month after the start, and
			// so on.
			if (paramReportMode.equals(0)) {
				newView.setDisplayMode(paramReportMode);
				c.setTime(currentView.getDate());
				c.add(Calendar.DAY_OF_MONTH, 1);
				newView.setDate(c.getTime());
			}
			// Stepping from the day after toDate keeps consecutive weeks touching: a week ending
			// on a Sunday leads to the week containing the next Monday.
			if (paramReportMode.equals(1)) {
				newView.setDisplayMode(paramReportMode);
				c.setTime(currentView.getToDate());
				c.add(Calendar.DAY_OF_MONTH, 1);
				Date[] dateRange = Utils.getWeeklyDateRange(
						Utils.getFirstDayOfWeek(this), c.getTime());
				newView.setFromDate(dateRange[0]);
				newView.setToDate(dateRange[1]);
			}
			// The month label is taken from the shifted date c, not from the computed range start.
			if (paramReportMode.equals(2)) {
				newView.setDisplayMode(paramReportMode);
				c.setTime(currentView.getFromDate());
				c.add(Calendar.MONTH, 1);

				Date[] dateRange = Utils.getMonthlyDateRange(
						Utils.getFirstDayOfMonth(this), c.getTime());
				newView.setFromDate(dateRange[0]);
				newView.setToDate(dateRange[1]);

				String month = String.format("%02d", c.get(Calendar.MONTH) + 1);
				newView.setMonth(month);
				newView.setYear(c.get(Calendar.YEAR));
			}
			// The quarter range is computed from the day after the current quarter's last day.
			if (paramReportMode.equals(3)) {
				newView.setDisplayMode(paramReportMode);
				c.setTime(currentView.getToDate());
				c.add(Calendar.DAY_OF_MONTH, 1);
				HashMap<String, Object> quarterInfo = Utils
						.getQuarterDateRange(this, c.getTime());
				newView.setFromDate((Date) quarterInfo.get("fromDate"));
				newView.setToDate((Date) quarterInfo.get("toDate"));
				int quarter = Utils.toInteger(quarterInfo.get("quarter"));
				newView.setQuarter(quarter);
				c.setTime(newView.getFromDate());
				newView.setYear(c.get(Calendar.YEAR));
			}
			// The year is advanced from the start of the current range, then month and day are set
			// to the fiscal year start before asking for the range.
			if (paramReportMode.equals(4)) {
				newView.setDisplayMode(paramReportMode);
				c.setTime(currentView.getFromDate());
				int firstMonthOfYear = Utils.getFirstMonthOfYear(this);
				int firstDayOfMonth = Utils.getFirstDayOfMonth(this);
				c.add(Calendar.YEAR, 1);
				c.set(Calendar.MONTH, firstMonthOfYear); // reset to first
															// month of year
				c.set(Calendar.DAY_OF_MONTH, firstDayOfMonth); // reset to first
																// day of month
				Date[] dateRange = Utils.getYearlyDateRange(firstMonthOfYear,
						firstDayOfMonth, c.getTime());
				newView.setFromDate(dateRange[0]);
				newView.setToDate(dateRange[1]);
				newView.setYear(c.get(Calendar.YEAR));
			}
			// The new period is queried immediately, so each forward swipe off the end costs a
			// full set of report queries.
			populateList(newView);
			viewFlipper.addView(newView);
		}
	}

	// change to previous view
	private void swipeLeftToRight(final boolean silence) {
		// go back 1 time period, eg. go back 1 month, 1 week
		T2ListView currentView;
		// Moves to the previous period; silence skips the animation and the move.
		T2ListView newView;
		Calendar c = Calendar.getInstance();
		if (!silence) {
			viewFlipper.setInAnimation(slideRightIn);
			viewFlipper.setOutAnimation(slideRightOut);
			viewFlipper.showPrevious();
			updateReportTitle((T2ListView) viewFlipper.getCurrentView());
		}
		// When the shown child is the first one, a previous period is inserted at index 0 so there
		// is always a page to fling back to.
		if (viewFlipper.getDisplayedChild() == 0) {
			currentView = (T2ListView) viewFlipper.getCurrentView();
			newView = new T2ListView(getApplicationContext());

			if (paramReportMode.equals(0)) {
				newView.setDisplayMode(paramReportMode);
				c.setTime(currentView.getDate());
				c.add(Calendar.DAY_OF_MONTH, -1);
				newView.setDate(c.getTime());
			}

			// The week before is found from the day before the current week's start.
			if (paramReportMode.equals(1)) {
				newView.setDisplayMode(paramReportMode);
				c.setTime(currentView.getFromDate());
				c.add(Calendar.DAY_OF_MONTH, -1);
				Date[] dateRange = Utils.getWeeklyDateRange(
						Utils.getFirstDayOfWeek(this), c.getTime());
				newView.setFromDate(dateRange[0]);
				newView.setToDate(dateRange[1]);
			}
			// Going back from the start of a month lands in the previous month's range from the
			// first-day-of-month preference.
			if (paramReportMode.equals(2)) {
				newView.setDisplayMode(paramReportMode);
				c.setTime(currentView.getFromDate());
				c.add(Calendar.MONTH, -1);

				Date[] dateRange = Utils.getMonthlyDateRange(
						Utils.getFirstDayOfMonth(this), c.getTime());
				newView.setFromDate(dateRange[0]);
				newView.setToDate(dateRange[1]);
				String month = String.format("%02d", c.get(Calendar.MONTH) + 1);
				newView.setMonth(month);
				newView.setYear(c.get(Calendar.YEAR));
			}
			// Stepping back three months from the quarter's start lands inside the previous
			// quarter.
			if (paramReportMode.equals(3)) {
				newView.setDisplayMode(paramReportMode);
				c.setTime(currentView.getFromDate());
				c.add(Calendar.MONTH, -3);

				HashMap<String, Object> quarterInfo = Utils
						.getQuarterDateRange(this, c.getTime());
				newView.setFromDate((Date) quarterInfo.get("fromDate"));
				newView.setToDate((Date) quarterInfo.get("toDate"));
				int quarter = Utils.toInteger(quarterInfo.get("quarter"));
				newView.setQuarter(quarter);
				newView.setYear(c.get(Calendar.YEAR));
			}
			// The previous fiscal year is found by going back a year and resetting to the fiscal
			// start month and day.
			if (paramReportMode.equals(4)) {
				newView.setDisplayMode(paramReportMode);
				c.setTime(currentView.getFromDate());
				int firstMonthOfYear = Utils.getFirstMonthOfYear(this);
				int firstDayOfMonth = Utils.getFirstDayOfMonth(this);
				c.add(Calendar.YEAR, -1);
				c.set(Calendar.MONTH, firstMonthOfYear); // reset to first
															// month of year
				c.set(Calendar.DAY_OF_MONTH, firstDayOfMonth); // reset to first
																// day of month
				Date[] dateRange = Utils.getYearlyDateRange(firstMonthOfYear,
						firstDayOfMonth, c.getTime());
				newView.setFromDate(dateRange[0]);
				newView.setToDate(dateRange[1]);
				newView.setYear(c.get(Calendar.YEAR));
			}
			populateList(newView);
			// Inserting at index 0 shifts the shown view to index 1, so setDisplayedChild(1) keeps
			// the same page on screen.
			viewFlipper.addView(newView, 0);
			viewFlipper.setDisplayedChild(1);
		}
	}

	/**
	 * Refreshes the title, the item count and the totals panel from the given view, with a push-up
	 * animation on the title.
	 */
	private void updateReportTitle(T2ListView currentView) {
		Animation animation = AnimationUtils
				.loadAnimation(ACTIVITY, R.anim.push_up_in);
		txtReportTitle.setText(currentView.getListTitle());
		txtReportTitle.startAnimation(animation);
		// A view without an adapter (a period with no rows) counts as 0 items.
		int count = 0;
		if (currentView != null && currentView.getAdapter() != null) {
			count = currentView.getAdapter().getCount();
		}
		String strCount = String.format(
				getResources().getString(R.string.item_count), count);
		txtCount.setText(strCount);
		// Totals are shown only for a non-empty account filter in one currency; the values are
		// read from the view's getters.
		if (paramAccount != null && paramAccount.length != 0 && !isMultiCurrenciesSelected) {
			layoutTotal.setVisibility(View.VISIBLE);
			txtTotalExpense.setText(currentView.getTotalExpense());
			txtTotalIncome.setText(currentView.getTotalIncome());
			txtTotalBalance.setText(currentView.getTotalBalance());
			txtStartingBalance.setText(currentView.getStartingBalance());
			txtEndingBalance.setText(currentView.getEndingBalance());
		} else {
			layoutTotal.setVisibility(View.GONE);
		}
	}

	/**
	 * Category view groups by category in every mode; otherwise modes 0–2 and 5 list transactions
	 * and modes 3–4 list one summary row per month.
	 */
	private void populateList(T2ListView myList) {
		if ("param_category_view".equals(paramViewMode)) {
			populateListGroupByCategory(myList);
		} else {
			if (myList.getDisplayMode() <= 2) {
				populateListDetail(myList);
			} else if (myList.getDisplayMode() < 5) {
				populateListSummarized(myList);
			} else {
				populateListDetail(myList);
			}
		}
	}

	/**
	 * Loads transaction rows for the view's period, computes its starting balance and expense and
	 * income totals, and attaches an adapter when there are rows.
	 */
	private void populateListDetail(T2ListView myList) {
		ArrayList<HashMap<String, Object>> transactionList = null;

		String fromDate = Utils.formatDateToSQLStyle(myList.getFromDate());
		String toDate = Utils.formatDateToSQLStyle(myList.getToDate());
		// In day mode the single date replaces both ends of the range used by the totals.
		switch (myList.getDisplayMode()) {
		case 0:
			transactionList = getDailyReport(myList);
			toDate = Utils.formatDateToSQLStyle(myList.getDate());
			fromDate = toDate;
			break;
		case 1:
			transactionList = getWeeklyReport(myList);
			break;
		case 2:
			transactionList = getMonthlyReport(myList);
			break;
		case 5:
			transactionList = getCustomReport(myList);
			break;
		default:
			break;
		}
		// Balance and totals use the same user, account and currency filters as the list; the
		// totals also take the category, payment status, type, tags and status filters.
		double startingBalance = DBService.getBeginningBalance(
				ACTIVITY, fromDate, selectedUserId, paramAccount,
				paramCurrencyCode, includeFutureTransaction);
		double totalExpense = DBService.getTotalAmount(dbAdapter,
				"expense", selectedUserId, paramAccount, paramCategories,
				paramPaymentStatus, paramTransactionType, paramTags,
				getTransactionStatusForTotal(), fromDate, toDate, paramCurrencyCode, showFutureTransaction);
		double totalIncome = DBService.getTotalAmount(dbAdapter,
				"income", selectedUserId, paramAccount, paramCategories,
				paramPaymentStatus, paramTransactionType, paramTags,
				getTransactionStatusForTotal(), fromDate, toDate, paramCurrencyCode, showFutureTransaction);
		// An empty period gets no adapter, which the select, update and delete buttons report as
		// "no data".
		if (transactionList != null && transactionList.size() > 0) {
			myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mSelectedRow = position;
					mSelectedView = view;
				}

			});
			// Row clicks only record the row and view; what a tap does is decided later in
			// MyGestureDetector.onSingleTapConfirmed.
			TransactionListAdapter adapter = new TransactionListAdapter(
					this, R.layout.transaction_list_row, transactionList);
			adapter.setEditMode(paramEditMode);
			// selectedUserId 0 is the "all users" choice.
			adapter.setAllUserMode(selectedUserId == 0 ? true : false);
			myList.setAdapter(adapter);
			// A cache colour hint of 0 (transparent) keeps the list from painting a solid
			// background over the wallpaper while scrolling.
			myList.setCacheColorHint(0);
		}
		Utils.setTotalPanelValue(startingBalance, totalIncome, totalExpense,
				myList, Utils.getCurrencySymbol(ACTIVITY, paramCurrencyCode));
		// Attached even when the list is empty so a fling can still leave an empty period.
		myList.setOnTouchListener(gestureListener);
	}

	/**
	 * Maps the filter value 2 to 1 and any other value to 0 for the total queries.
	 */
	private int getTransactionStatusForTotal() {
		return paramDisabledTransactionOnly == 2 ? 1 : 0;
	}

	private double getWeeklyStartingBalance(T2ListView listView) {
		Double balance = DBService.getBeginningBalance(ACTIVITY, Utils.formatDateToSQLStyle(listView.getFromDate()), 
				selectedUserId, null, paramCurrencyCode, includeFutureTransaction);
		return balance;
	}

	/**
	 * Summary lists for quarter and year modes: one row per month with totals and balances from
	 * getQuarterlyReport or getYearlyReport; edit mode is not applied to these adapters.
	 */
	private void populateListSummarized(T2ListView myList) {
		ArrayList<HashMap<String, Object>> transactionList = null;

		String fromDate = Utils.formatDateToSQLStyle(myList.getFromDate());
		String toDate = Utils.formatDateToSQLStyle(myList.getToDate());
		switch (myList.getDisplayMode()) {
		case 3:
			transactionList = getQuarterlyReport(myList);
			break;
		case 4:
			transactionList = getYearlyReport(myList);
			break;
		}
		double startingBalance = DBService.getBeginningBalance(ACTIVITY, fromDate, 
				selectedUserId, paramAccount, paramCurrencyCode, includeFutureTransaction);
		double totalExpense = DBService.getTotalAmount(dbAdapter,
				"expense", selectedUserId, paramAccount, paramCategories,
				paramPaymentStatus, paramTransactionType, paramTags,
				getTransactionStatusForTotal(), fromDate, toDate, paramCurrencyCode, showFutureTransaction);
		double totalIncome = DBService.getTotalAmount(dbAdapter,
				"income", selectedUserId, paramAccount, paramCategories,
				paramPaymentStatus, paramTransactionType, paramTags,
				getTransactionStatusForTotal(), fromDate, toDate, paramCurrencyCode, showFutureTransaction);
		if (transactionList != null && transactionList.size() > 0) {
			myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mSelectedRow = position;
					mSelectedView = view;
				}

			});
			// Rows use the summary row layout; tapping one drills into that month through
			// onSingleTapConfirmed.
			TransactionListAdapter adapter = new TransactionListAdapter(this,
					R.layout.report_summary_list_row, transactionList);
			adapter.setAllUserMode(selectedUserId == 0 ? true : false);
			myList.setAdapter(adapter);
			myList.setCacheColorHint(0);
		}
		Utils.setTotalPanelValue(startingBalance, totalIncome, totalExpense,
				myList, Utils.getCurrencySymbol(ACTIVITY, paramCurrencyCode));
		myList.setOnTouchListener(gestureListener);
	}

	/**
	 * Category view for every mode: rows are per category and type sums; balances and totals
	 * follow the same rules as the detail view.
	 */
	private void populateListGroupByCategory(T2ListView myList) {
		ArrayList<HashMap<String, Object>> transactionList = null;

		String fromDate = Utils.formatDateToSQLStyle(myList.getFromDate());
		String toDate = Utils.formatDateToSQLStyle(myList.getToDate());
		switch (myList.getDisplayMode()) {
		case 0:
			transactionList = getDailyReportGroupByCategory(myList);
			toDate = Utils.formatDateToSQLStyle(myList.getDate());
			fromDate = toDate;
			break;
		case 1:
			transactionList = getWeeklyReportGroupByCategory(myList);
			break;
		case 2:
			transactionList = getMonthlyReportGroupByCategory(myList);
			break;

		case 3:
			transactionList = getQuarterlyReportGroupByCategory(myList);
			break;
		case 4:
			transactionList = getYearlyReportGroupByCategory(myList);
			Calendar c = Calendar.getInstance();
			c.set(Calendar.MONTH, Calendar.FEBRUARY);
			c.set(Calendar.YEAR, myList.getYear());
			c.set(Calendar.DAY_OF_MONTH, 1);
			break;
		case 5:
			transactionList = getCustomReportGroupByCategory(myList);
			break;
		}
		double startingBalance = DBService.getBeginningBalance(ACTIVITY, fromDate, 
				selectedUserId, paramAccount, paramCurrencyCode, includeFutureTransaction);
		double totalExpense = DBService.getTotalAmount(dbAdapter,
				"expense", selectedUserId, paramAccount, paramCategories,
				paramPaymentStatus, paramTransactionType, paramTags,
				getTransactionStatusForTotal(), fromDate, toDate, paramCurrencyCode, showFutureTransaction);
		double totalIncome = DBService.getTotalAmount(dbAdapter,
				"income", selectedUserId, paramAccount, paramCategories,
				paramPaymentStatus, paramTransactionType, paramTags,
				getTransactionStatusForTotal(), fromDate, toDate, paramCurrencyCode, showFutureTransaction);
		// Unlike the detail view, an empty result still gets an adapter; a failed query returns
		// null from the daily, weekly, monthly and custom loaders but an empty list from the
		// quarterly and yearly ones.
		if (transactionList != null) {
			myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mSelectedRow = position;
					mSelectedView = view;
				}

			});
			TransactionListAdapter adapter = new TransactionListAdapter(this,
					R.layout.report_category_list_row, transactionList);
			myList.setAdapter(adapter);
			myList.setCacheColorHint(0);
		}
		Utils.setTotalPanelValue(startingBalance, totalIncome, totalExpense,
				myList, Utils.getCurrencySymbol(ACTIVITY, paramCurrencyCode));
		myList.setOnTouchListener(gestureListener);
	}

	/**
	 * Sums amounts per category and transaction type between the view's dates; this group of
	 * category queries adds getEnabledTransactionQuery and leaves out the transaction type filter
	 * that the detail queries apply.
	 */
	private ArrayList<HashMap<String, Object>> getCustomReportGroupByCategory(
			T2ListView listView) {
		dbAdapter.openDataBase();
		ArrayList<HashMap<String, Object>> list = null;
		String[] selectionArgs = null;
		try {
			String fromDate = Utils.formatDate(listView.getFromDate(),
					"yyyy-MM-dd");
			String toDate = Utils.formatDate(listView.getToDate(), "yyyy-MM-dd");
			// SQLite's total() returns 0.0 for a group with no non-null amounts instead of NULL,
			// and BETWEEN includes both end dates.
			String query = "SELECT c.name as category, "
					+ " c.id as category_id, "
					+ " total(b.amount) as \"amount[double]\", "
					+ " b.type as type, "
					+ " c.color as color, "
					+ " b.transfer_id as transfer_id, "
					+ " a.currency as currency "
					+ " FROM transactions b inner join category c on b.category = c.id "
					+ " LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id "
					+ " INNER JOIN account a ON a.id = b.account "
					+ " WHERE b.date between '" + fromDate + "' and '" + toDate
					+ "' " + DBService.getUserQuery(selectedUserId)
					+ DBService.getCategoriesQuery(paramCategories)
					+ DBService.getPaymentStatusQuery(paramPaymentStatus)
					+ DBService.getAccountQuery(paramAccount)
					+ DBService.getTagsQuery(paramTags)
					+ DBService.getTransactionStatus(paramDisabledTransactionOnly)
					+ DBService.getTodayAccessFilterQuery(paramTodayAccess)
					+ DBService.getFutureTransactionFilterQuery(includeFutureTransaction)
					+ DBService.getEnabledTransactionQuery()
					+ " GROUP BY b.category, b.type "
					+ DBService.getOrderQueryGroupByCategory(paramSortBy);
			// Any failure is dropped silently and null is returned; finally still closes the
			// adapter.
			list = dbAdapter.getMapList(query, selectionArgs);
		} catch (Exception e) {
		} finally {
			dbAdapter.close();
		}
		return list;
	}

	/**
	 * Same per-category sum over the whole fiscal-year range of the view; a failure is logged and
	 * an empty list is returned.
	 */
	private ArrayList<HashMap<String, Object>> getYearlyReportGroupByCategory(
			T2ListView listView) {
		dbAdapter.openDataBase();
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		try {
			String[] selectionArgs = null;
			try {
				String fromDate = Utils.formatDate(listView.getFromDate(),
						"yyyy-MM-dd");
				String toDate = Utils.formatDate(listView.getToDate(),
						"yyyy-MM-dd");
				String query = "SELECT c.name as category, "
						+ " c.id as category_id, "
						+ " total(b.amount) as \"amount[double]\", "
						+ " b.type as type, "
						+ " c.color as color, "
						+ " b.transfer_id as transfer_id, "
						+ " a.currency as currency "
						+ " FROM transactions b inner join category c on b.category = c.id "
						+ " LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id "
						+ " INNER JOIN account a ON a.id = b.account "
						+ " WHERE b.date between '" + fromDate + "' and '" + toDate
						+ "' " + DBService.getUserQuery(selectedUserId)
						+ DBService.getCategoriesQuery(paramCategories)
						+ DBService.getPaymentStatusQuery(paramPaymentStatus)
						+ DBService.getAccountQuery(paramAccount)
						+ DBService.getTagsQuery(paramTags)
						+ DBService
								.getTransactionStatus(paramDisabledTransactionOnly)
						+ DBService.getTodayAccessFilterQuery(paramTodayAccess)
						+ DBService.getFutureTransactionFilterQuery(includeFutureTransaction)
						+ DBService.getEnabledTransactionQuery()
						+ " GROUP BY b.category, b.type "
						+ DBService.getOrderQueryGroupByCategory(paramSortBy);
				Log.i(LOG_TAG, query);
				list = dbAdapter.getMapList(query, selectionArgs);
			} catch (Exception e) {
				// e.getMessage() can be null, which Log.e does not accept as a message.
				Log.e(LOG_TAG, e.getMessage());
			}
		} finally {
			dbAdapter.close();
		}
		return list;
	}

	/**
	 * Same per-category sum over the quarter's range; failures return the empty list created
	 * above.
	 */
	private ArrayList<HashMap<String, Object>> getQuarterlyReportGroupByCategory(
			T2ListView listView) {
		dbAdapter.openDataBase();
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		String[] selectionArgs = null;
		try {
			String fromDate = Utils.formatDate(listView.getFromDate(),
					"yyyy-MM-dd");
			String toDate = Utils.formatDate(listView.getToDate(), "yyyy-MM-dd");
			String query = "SELECT c.name as category, "
					+ " c.id as category_id, "
					+ " total(b.amount) as \"amount[double]\", "
					+ " b.type as type, "
					+ " c.color as color, "
					+ " b.transfer_id as transfer_id, "
					+ " a.currency as currency "
					+ " FROM transactions b inner join category c on b.category = c.id "
					+ " LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id "
					+ " INNER JOIN account a ON a.id = b.account "
					+ " WHERE b.date between '" + fromDate + "' and '" + toDate
					+ "' " + DBService.getUserQuery(selectedUserId)
					+ DBService.getCategoriesQuery(paramCategories)
					+ DBService.getPaymentStatusQuery(paramPaymentStatus)
					+ DBService.getAccountQuery(paramAccount)
					+ DBService.getTagsQuery(paramTags)
					+ DBService
							.getTransactionStatus(paramDisabledTransactionOnly)
					+ DBService.getTodayAccessFilterQuery(paramTodayAccess)
					+ DBService.getFutureTransactionFilterQuery(includeFutureTransaction)
					+ DBService.getEnabledTransactionQuery()
					+ " GROUP BY b.category, b.type "
					+ DBService.getOrderQueryGroupByCategory(paramSortBy);
			list = dbAdapter.getMapList(query, selectionArgs);
		} catch (Exception e) {

		} finally {
			dbAdapter.close();
		}
		return list;
	}

	/**
	 * Same per-category sum over the month range; failures return null.
	 */
	private ArrayList<HashMap<String, Object>> getMonthlyReportGroupByCategory(
			T2ListView listView) {
		dbAdapter.openDataBase();
		ArrayList<HashMap<String, Object>> list = null;
		String[] selectionArgs = null;
		try {
			String fromDate = Utils.formatDate(listView.getFromDate(),
					"yyyy-MM-dd");
			String toDate = Utils.formatDate(listView.getToDate(), "yyyy-MM-dd");
			String query = "SELECT c.name as category, "
					+ " c.id as category_id, "
					+ " total(b.amount) as \"amount[double]\", "
					+ " b.type as type, "
					+ " c.color as color, "
					+ " b.transfer_id as transfer_id, "
					+ " a.currency as currency "
					+ " FROM transactions b inner join category c on b.category = c.id "
					+ " LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id "
					+ " INNER JOIN account a ON a.id = b.account "
					+ " WHERE b.date between '" + fromDate + "' and '" + toDate
					+ "' " + DBService.getUserQuery(selectedUserId)
					+ DBService.getCategoriesQuery(paramCategories)
					+ DBService.getPaymentStatusQuery(paramPaymentStatus)
					+ DBService.getAccountQuery(paramAccount)
					+ DBService.getTagsQuery(paramTags)
					+ DBService.getTransactionStatus(paramDisabledTransactionOnly)
					+ DBService.getTodayAccessFilterQuery(paramTodayAccess)
					+ DBService.getFutureTransactionFilterQuery(includeFutureTransaction)
					+ DBService.getEnabledTransactionQuery()
					+ " GROUP BY b.category, b.type "
					+ DBService.getOrderQueryGroupByCategory(paramSortBy);
			list = dbAdapter.getMapList(query, selectionArgs);
		} catch (Exception e) {
		} finally {
			dbAdapter.close();
		}
		return list;
	}

	/**
	 * Same per-category sum over the week range; failures return null.
	 */
	private ArrayList<HashMap<String, Object>> getWeeklyReportGroupByCategory(
			T2ListView listView) {
		dbAdapter.openDataBase();
		ArrayList<HashMap<String, Object>> list = null;
		String[] selectionArgs = null;
		try {
			String fromDate = Utils.formatDate(listView.getFromDate(),
					"yyyy-MM-dd");
			String toDate = Utils.formatDate(listView.getToDate(), "yyyy-MM-dd");
			String query = "SELECT c.name as category, "
					+ " c.id as category_id, "
					+ " total(b.amount) as \"amount[double]\", "
					+ " b.type as type, "
					+ " c.color as color, "
					+ " b.transfer_id as transfer_id, "
					+ " a.currency as currency "
					+ " FROM transactions b inner join category c on b.category = c.id "
					+ " LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id "
					+ " INNER JOIN account a ON a.id = b.account "
					+ " WHERE b.date between '" + fromDate + "' and '" + toDate
					+ "' " + DBService.getUserQuery(selectedUserId)
					+ DBService.getCategoriesQuery(paramCategories)
					+ DBService.getPaymentStatusQuery(paramPaymentStatus)
					+ DBService.getAccountQuery(paramAccount)
					+ DBService.getTagsQuery(paramTags)
					+ DBService.getTransactionStatus(paramDisabledTransactionOnly)
					+ DBService.getTodayAccessFilterQuery(paramTodayAccess)
					+ DBService.getFutureTransactionFilterQuery(includeFutureTransaction)
					+ DBService.getEnabledTransactionQuery()
					+ " GROUP BY b.category, b.type "
					+ DBService.getOrderQueryGroupByCategory(paramSortBy);
			list = dbAdapter.getMapList(query, selectionArgs);
		} catch (Exception e) {
		} finally {
			dbAdapter.close();
		}
		return list;
	}

	/**
	 * Per-category sum for the view's single date, with an extra transfer filter clause that the
	 * ranged versions do not have.
	 */
	private ArrayList<HashMap<String, Object>> getDailyReportGroupByCategory(
			T2ListView listView) {
		ArrayList<HashMap<String, Object>> list = null;
		dbAdapter.openDataBase();
		String[] selectionArgs = null;
		try {
			String sqlDate = Utils.formatDate(listView.getDate(), "yyyy-MM-dd");
			String query = "SELECT c.name as category, "
					+ " c.id as category_id, "
					+ " total(b.amount) as \"amount[double]\", "
					+ " b.type as type, "
					+ " c.color as color, "
					+ " b.transfer_id as transfer_id, "
					+ " a.currency as currency "
					+ " FROM transactions b inner join category c on b.category = c.id "
					+ " LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id "
					+ " INNER JOIN account a ON a.id = b.account "
					+ " WHERE b.date = '" + sqlDate + "' "
					+ DBService.getTransferFilterQuery(null, null, 0, null)
					+ DBService.getUserQuery(selectedUserId)
					+ DBService.getCategoriesQuery(paramCategories)
					+ DBService.getPaymentStatusQuery(paramPaymentStatus)
					+ DBService.getAccountQuery(paramAccount)
					+ DBService.getTagsQuery(paramTags)
					+ DBService
							.getTransactionStatus(paramDisabledTransactionOnly)
					+ DBService.getTodayAccessFilterQuery(paramTodayAccess)
					+ DBService.getFutureTransactionFilterQuery(includeFutureTransaction)
					+ DBService.getEnabledTransactionQuery()
					+ " GROUP BY b.category, b.type "
					+ DBService.getOrderQueryGroupByCategory(paramSortBy);
			// Returning from inside try still runs finally, so the adapter is closed on success as
			// well.
			return dbAdapter.getMapList(query, selectionArgs);
		} catch (Exception e) {
		} finally {
			dbAdapter.close();
		}
		return list;
	}

	/**
	 * Both the search screen and the edit screen report back with SEARCH_REQUEST; either one
	 * returning RESULT_OK rebuilds the current period.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SEARCH_REQUEST:
			if (resultCode == Activity.RESULT_OK) {
				initReportList(true);
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Builds the row menu of eight actions. Their order sets the positions handled in onItemClick
	 * and the indexes hidden or shown in onSingleTapConfirmed, so reordering the addActionItem
	 * calls must be matched in both places.
	 */
	private void createQuickAction() {

		ActionItem returnMoneyAction = new ActionItem();
		returnMoneyAction.setTitle(getResources().getString(
				R.string.return_money));
		returnMoneyAction.setIcon(getResources().getDrawable(
				R.drawable.ic_quickaction_return));

		ActionItem returnHistoryAction = new ActionItem();
		returnHistoryAction.setTitle(getResources().getString(R.string.history));
		returnHistoryAction.setIcon(getResources().getDrawable(
				R.drawable.ic_quickaction_history));

		ActionItem viewDetailAction = new ActionItem();
		viewDetailAction.setTitle(getResources().getString(R.string.detail));
		viewDetailAction.setIcon(getResources().getDrawable(
				R.drawable.ic_quickaction_page));

		ActionItem editAction = new ActionItem();
		editAction.setTitle(getResources().getString(R.string.edit));
		editAction.setIcon(getResources().getDrawable(
				R.drawable.ic_quickaction_edit));

		ActionItem deleteAction = new ActionItem();
		deleteAction.setTitle(getResources().getString(R.string.delete));
		deleteAction.setIcon(getResources().getDrawable(
				R.drawable.ic_quickaction_delete));

		ActionItem editRecurAction = new ActionItem();
		editRecurAction.setTitle(getResources().getString(
				R.string.open_recur_trans));
		editRecurAction.setIcon(getResources().getDrawable(
				R.drawable.ic_quickaction_refresh));

		ActionItem loansMasterAction = new ActionItem();
		loansMasterAction.setTitle(getResources().getString(R.string.loans));
		loansMasterAction.setIcon(getResources().getDrawable(
				R.drawable.ic_quickaction_star));

		ActionItem facebookAction = new ActionItem();
		facebookAction.setTitle(getResources().getString(
				R.string.facebook_share));
		facebookAction.setIcon(getResources().getDrawable(
				R.drawable.facebook_icon));

		// Positions: 0 return money, 1 return history, 2 detail, 3 edit, 4 delete, 5 recurring, 6
		// loans, 7 share.
		mQuickAction = new QuickAction(this);

		mQuickAction.addActionItem(returnMoneyAction);
		mQuickAction.addActionItem(returnHistoryAction);
		mQuickAction.addActionItem(viewDetailAction);
		mQuickAction.addActionItem(editAction);
		mQuickAction.addActionItem(deleteAction);
		mQuickAction.addActionItem(editRecurAction);
		mQuickAction.addActionItem(loansMasterAction);
		mQuickAction.addActionItem(facebookAction);

		// Set listener for action item clicked
		mQuickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					// Works on the row recorded by the last item click in the visible view.
					public void onItemClick(int position) {
						T2ListView view = (T2ListView) viewFlipper
								.getCurrentView();
						// The recorded row may come from an earlier list that had more rows, so it
						// is checked against the current adapter's count.
						if (mSelectedRow == null
								|| view == null
								|| mSelectedRow > view.getAdapter().getCount() - 1) {
							return;
						}
						@SuppressWarnings("unchecked")
						final HashMap<String, Object> selectedItem = (HashMap<String, Object>) view
								.getAdapter().getItem(mSelectedRow);
						// Return money and the detail screen receive the id as a String, while
						// return history receives it as an int.
						if (position == 0) {
							Intent intent = new Intent(
									TransactionListActivity.this,
									ReturnMoneyActivity.class);
							Bundle extras = new Bundle();
							extras.putString("param_id",
									Utils.toString(selectedItem.get("id")));
							intent.putExtras(extras);
							startActivity(intent);
						} else if (position == 1) {
							Intent i = new Intent(ACTIVITY,
									ReturnHistoryActivity.class);
							Bundle extras = new Bundle();
							extras.putInt("param_id",
									Utils.toInteger(selectedItem.get("id")));
							i.putExtras(extras);
							startActivity(i);
						} else if (position == 2) {
							Intent intent = new Intent(
									TransactionListActivity.this,
									ViewTransactionActivity.class);
							Bundle extras = new Bundle();
							extras.putString("param_id",
									Utils.toString(selectedItem.get("id")));
							intent.putExtras(extras);
							startActivity(intent);
						} else if (position == 3) {
							// Only rows without a transfer can be edited; transfer rows show an
							// alert instead.
							final int transferId = Utils
									.toInteger(selectedItem.get("transfer_id"));
							if (transferId == 0) {
								Intent intent = new Intent(
										TransactionListActivity.this,
										EditTransactionActivity.class);
								Bundle extras = new Bundle();
								extras.putString(
										"param_transaction",
										Utils.toString(selectedItem
												.get("type")));
								extras.putString("param_id",
										Utils.toString(selectedItem.get("id")));
								intent.putExtras(extras);
								// Started for a result so onActivityResult rebuilds the list after
								// a saved edit.
								startActivityForResult(intent, SEARCH_REQUEST);
							} else {
								Utils.alert(
										ACTIVITY,
										getResources().getString(
												R.string.can_not_edit_transfer));
							}
						} else if (position == 4) {
							final int transferId = Utils
									.toInteger(selectedItem.get("transfer_id"));
							// Title and message pick the transfer text when transfer_id is
							// positive, then the loans text overrides it when is_loans is 1.
							boolean tmpIsLoans = Utils.toInteger(selectedItem
									.get("is_loans")) == 1 ? true : false;
							int message = R.string.really_delete;
							int title = R.string.delete_transaction;
							if (transferId > 0) {
								message = R.string.delete_tranfer_message;
								title = R.string.delete_tranfer;
							}
							if (tmpIsLoans) {
								message = R.string.delete_loans_message;
								title = R.string.delete_loans;
							}
							final boolean isLoans = tmpIsLoans;
							new AlertDialog.Builder(TransactionListActivity.this)
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setTitle(title)
									.setMessage(message)
									.setPositiveButton(R.string.yes,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													try {
														// Opened before the deletes; the rebuild inside
														// opens and closes the shared adapter again, and the
														// finally block closes it once more.
														dbAdapter.openDataBase();
														// is transfer - delete the transfer record and its 2 transactions
														if (transferId > 0) {
															String[] selectionArgs = { Utils
																	.toString(transferId) };
															long deletedCount = dbAdapter
																	.deleteRecordInDB(
																			"transfer",
																			"id = ?",
																			selectionArgs);
															deletedCount = dbAdapter
																	.deleteRecordInDB(
																			"transactions",
																			"transfer_id = ?",
																			selectionArgs);
														} else {
															String[] selectionArgs = { Utils
																	.toString(selectedItem
																			.get("id")) };
															// Deleting a loan first removes the rows whose
															// loans_id points at it, then the loan row itself.
															if (isLoans) {
																long deletedCount = dbAdapter
																		.deleteRecordInDB(
																				"transactions",
																				"loans_id = ?",
																				selectionArgs);
															}
															long deletedCount = dbAdapter
																	.deleteRecordInDB(
																			"transactions",
																			"id = ?",
																			selectionArgs);
														}
														// Rebuilds on the visible period, refreshes widgets
														// and, with calendar sync on, removes the calendar
														// event of the selected id.
														initReportList(true);
														Toast.makeText(
																TransactionListActivity.this,
																getResources()
																		.getString(
																				R.string.deleted_success),
																Toast.LENGTH_SHORT)
																.show();
														Utils.broadcastWidgetUpdate(getApplicationContext());
														boolean syncEnabled = preferences
																.getBoolean(
																		"pref_calendar_sync",
																		false);
														if (syncEnabled) {

															DBService
																	.deleteCalendarEvent(
																			TransactionListActivity.this,
																			Utils.toInteger(selectedItem
																					.get("id")));
														}
													} catch (Exception e) {
														Toast.makeText(
																TransactionListActivity.this,
																getResources()
																		.getString(
																				R.string.delete_failed),
																Toast.LENGTH_SHORT)
																.show();
													} finally {
														dbAdapter.close();
													}
												}

											})
									.setNegativeButton(R.string.no, null)
									.show();
						} else if (position == 5) {
							// Opens the recurring definition only when the row carries a
							// repeat_id; onSingleTapConfirmed shows this item only when is_repeat
							// is 1 and repeat_id is positive.
							if (Utils.isNotBlank(selectedItem.get("repeat_id"))) {
								Intent intent = new Intent(
										TransactionListActivity.this,
										EditRecurrTransactionActivity.class);
								Bundle extras = new Bundle();
								extras.putString("param_list_mode", "edit");
								extras.putString("param_id",
										Utils.toString(selectedItem
												.get("repeat_id")));
								intent.putExtras(extras);
								startActivity(intent);
							}
						} else if (position == 6) { // show loans transaction
							// Opens the loan row that this row refers to through loans_id.
							Intent intent = new Intent(
									TransactionListActivity.this,
									ViewTransactionActivity.class);
							Bundle extras = new Bundle();
							extras.putString("param_id",
									Utils.toString(selectedItem.get("loans_id")));
							intent.putExtras(extras);
							startActivity(intent);
						} else if (position == 7) { // post to facebook
							// Passes the row id to the share screen as a String extra.
							Intent intent = new Intent(
									TransactionListActivity.this,
									ShareOnFacebook.class);
							intent.putExtra("param_id",
									Utils.toString(selectedItem.get("id")));
							startActivity(intent);
						}
					}
				});
	}

	/**
	 * Detail rows for one date: builds the WHERE clause from every filter field and wraps it with
	 * getMainQuery. Returns null when the query fails.
	 */
	private ArrayList<HashMap<String, Object>> getDailyReport(T2ListView listView) {
		dbAdapter.openDataBase();
		ArrayList<HashMap<String, Object>> list;
		String[] selectionArgs = null;
		try {
			String sqlDate = Utils.formatDate(listView.getDate(), "yyyy-MM-dd");
			// Dates are embedded as text in yyyy-MM-dd form, where text order equals date order,
			// so equality and BETWEEN work on the stored date strings.
			String conditions = " WHERE b.date = '" + sqlDate + "' "
					+ DBService.getUserQuery(selectedUserId)
					+ DBService.getCategoriesQuery(paramCategories)
					+ DBService.getPaymentStatusQuery(paramPaymentStatus)
					+ DBService.getTransactionTypeQuery(paramTransactionType)
					+ DBService.getAccountQuery(paramAccount)
					+ DBService.getTagsQuery(paramTags)
					+ DBService
							.getTransactionStatus(paramDisabledTransactionOnly)
					+ DBService.getTodayAccessFilterQuery(paramTodayAccess)
					+ DBService.getFutureTransactionFilterQuery(includeFutureTransaction);
			// getMainQuery appends its own " AND" clauses after these conditions, so they must
			// start with " WHERE".
			String query = getMainQuery(conditions);
			Log.i(LOG_TAG, query);
			list = dbAdapter.getMapList(query, selectionArgs);
			return list;
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
		} finally {
			dbAdapter.close();
		}
		return null;
	}

	/**
	 * Detail rows between the week's first and last day inclusive, with the same filters as the
	 * daily query.
	 */
	private ArrayList<HashMap<String, Object>> getWeeklyReport(T2ListView listView) {
		dbAdapter.openDataBase();
		ArrayList<HashMap<String, Object>> list;
		String[] selectionArgs = null;
		try {
			String fromDate = Utils.formatDate(listView.getFromDate(),
					"yyyy-MM-dd");
			String toDate = Utils.formatDate(listView.getToDate(), "yyyy-MM-dd");
			// paramFromDate strings typed in the custom dialog are parsed into the view's Dates
			// and formatted again here, so unpadded months and days become zero-padded.
			String conditions = " WHERE b.date between '" + fromDate + "' and '"
					+ toDate + "' " + DBService.getUserQuery(selectedUserId)
					+ DBService.getCategoriesQuery(paramCategories)
					+ DBService.getPaymentStatusQuery(paramPaymentStatus)
					+ DBService.getTransactionTypeQuery(paramTransactionType)
					+ DBService.getAccountQuery(paramAccount)
					+ DBService.getTagsQuery(paramTags)
					+ DBService
							.getTransactionStatus(paramDisabledTransactionOnly)
					+ DBService.getTodayAccessFilterQuery(paramTodayAccess)
					+ DBService.getFutureTransactionFilterQuery(includeFutureTransaction);
			String query = getMainQuery(conditions);
			Log.i(LOG_TAG, query);
			list = dbAdapter.getMapList(query, selectionArgs);
			return list;
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
		} finally {
			dbAdapter.close();
		}
		return null;
	}

	/**
	 * Detail rows between the month range's first and last day inclusive.
	 */
	private ArrayList<HashMap<String, Object>> getMonthlyReport(
			T2ListView listView) {
		dbAdapter.openDataBase();
		ArrayList<HashMap<String, Object>> list;
		String[] selectionArgs = null;
		try {
			String fromDate = Utils.formatDate(listView.getFromDate(),
					"yyyy-MM-dd");
			String toDate = Utils.formatDate(listView.getToDate(), "yyyy-MM-dd");
			String conditions = " WHERE b.date between '" + fromDate + "' and '"
					+ toDate + "' " + DBService.getUserQuery(selectedUserId)
					+ DBService.getCategoriesQuery(paramCategories)
					+ DBService.getPaymentStatusQuery(paramPaymentStatus)
					+ DBService.getTransactionTypeQuery(paramTransactionType)
					+ DBService.getAccountQuery(paramAccount)
					+ DBService.getTagsQuery(paramTags)
					+ DBService
							.getTransactionStatus(paramDisabledTransactionOnly)
					+ DBService.getTodayAccessFilterQuery(paramTodayAccess)
					+ DBService.getFutureTransactionFilterQuery(includeFutureTransaction);
			String query = getMainQuery(conditions);
			Log.i(LOG_TAG, query);
			list = dbAdapter.getMapList(query, selectionArgs);
			return list;
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
		} finally {
			dbAdapter.close();
		}
		return null;
	}

	/**
	 * Detail rows between the custom from and to dates inclusive.
	 */
	private ArrayList<HashMap<String, Object>> getCustomReport(T2ListView listView) {
		dbAdapter.openDataBase();
		ArrayList<HashMap<String, Object>> list;
		String[] selectionArgs = null;
		try {
			String fromDate = Utils.formatDate(listView.getFromDate(),
					"yyyy-MM-dd");
			String toDate = Utils.formatDate(listView.getToDate(), "yyyy-MM-dd");
			String conditions = " WHERE b.date between '" + fromDate + "' and '"
					+ toDate + "' " + DBService.getUserQuery(selectedUserId)
					+ DBService.getCategoriesQuery(paramCategories)
					+ DBService.getPaymentStatusQuery(paramPaymentStatus)
					+ DBService.getTransactionTypeQuery(paramTransactionType)
					+ DBService.getAccountQuery(paramAccount)
					+ DBService.getTagsQuery(paramTags)
					+ DBService
							.getTransactionStatus(paramDisabledTransactionOnly)
					+ DBService.getTodayAccessFilterQuery(paramTodayAccess)
					+ DBService.getFutureTransactionFilterQuery(includeFutureTransaction);
			String query = getMainQuery(conditions);
			Log.i(LOG_TAG, query);
			list = dbAdapter.getMapList(query, selectionArgs);
			return list;
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
		} finally {
			dbAdapter.close();
		}
		return null;
	}

	/**
	 * Builds three summary rows, one per month from the quarter's start, each with income,
	 * expense, beginning balance and resulting balance for that month.
	 */
	private ArrayList<HashMap<String, Object>> getQuarterlyReport(
			T2ListView listView) {
		ArrayList<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();
		String[] monthTitleArray = getResources().getStringArray(
				R.array.monthArray);
		try {
			dbAdapter.openDataBase();
			int quarter = listView.getQuarter();
			Date fromDateOfQuarter = listView.getFromDate();
			int firstDayOfMonth = Utils.getFirstDayOfMonth(ACTIVITY);

			Calendar c = Calendar.getInstance();
			c.setTime(fromDateOfQuarter);
			// The month range honours the first-day-of-month preference, so with a start day of 15
			// each row runs from the 15th to the day before the next 15th, as computed by
			// Utils.getMonthlyDateRange.
			for (int i = 0; i < 3; i++) { // for each month of the quarter
				Date[] monthlyDateRange = Utils.getMonthlyDateRange(
						firstDayOfMonth, c.getTime());
				Calendar fromCal = Calendar.getInstance();
				fromCal.setTime(monthlyDateRange[0]);
				Calendar toCal = Calendar.getInstance();
				toCal.setTime(monthlyDateRange[1]);
				HashMap<String, Object> map = new HashMap<String, Object>();
				// Title is the upper-cased month name from the monthArray resource plus the year,
				// taken from the range start.
				map.put("title",
						monthTitleArray[fromCal.get(Calendar.MONTH)]
								.toUpperCase()
								+ ", " + fromCal.get(Calendar.YEAR));
				// Beginning balance is asked for at c, the month step date, which can differ from
				// the range start when the first day of month is not 1.
				double beginningBalance = DBService.getBeginningBalance(
						this, 
						Utils.formatDateToSQLStyle(c.getTime()), selectedUserId,
						paramAccount, paramCurrencyCode, includeFutureTransaction);

				String fromDateOfMonth = Utils.formatDateToSQLStyle(fromCal
						.getTime());
				String toDateOfMonth = Utils.formatDateToSQLStyle(toCal.getTime());
				// The adapter is closed at the end of each pass and reopened here before the
				// month's queries.
				dbAdapter.openDataBase();
				// The type is bound as "?" while dates and filters are concatenated into the text;
				// the income query below differs only in its transfer filter argument and bound
				// type.
				String query = "SELECT total(b.amount) as \"total[double]\" "
						+ " FROM transactions b LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id "
						+ " WHERE b.date between '"
						+ fromDateOfMonth
						+ "' "
						+ "   and '"
						+ toDateOfMonth
						+ "' "
						+ DBService.getTransferFilterQuery("expense", paramAccount, selectedUserId, paramCurrencyCode)
						+ DBService.getUserQuery(selectedUserId)
						+ DBService.getCategoriesQuery(paramCategories)
						+ DBService.getPaymentStatusQuery(paramPaymentStatus)
						+ DBService.getTransactionTypeQuery(paramTransactionType)
						+ DBService.getAccountQuery(paramAccount)
						+ DBService.getTagsQuery(paramTags)
						+ DBService
								.getTransactionStatus(paramDisabledTransactionOnly)
						+ DBService.getTodayAccessFilterQuery(paramTodayAccess)
						+ DBService.getFutureTransactionFilterQuery(includeFutureTransaction)
						+ " and b.type = ?";
				// queryForDouble returns the single total() value.
				Double expense = dbAdapter.queryForDouble(query,
						new String[] { "expense" });

				query = "SELECT total(b.amount) as \"total[double]\" "
						+ " FROM transactions b LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id "
						+ " WHERE date between '" + fromDateOfMonth + "' "
						+ " and '" + toDateOfMonth + "' "
						+ DBService.getTransferFilterQuery("income", paramAccount, selectedUserId, paramCurrencyCode)
						+ DBService.getUserQuery(selectedUserId)
						+ DBService.getCategoriesQuery(paramCategories)
						+ DBService.getPaymentStatusQuery(paramPaymentStatus)
						+ DBService.getTransactionTypeQuery(paramTransactionType)
						+ DBService.getAccountQuery(paramAccount)
						+ DBService.getTagsQuery(paramTags)
						+ DBService.getTransactionStatus(paramDisabledTransactionOnly)
						+ DBService.getTodayAccessFilterQuery(paramTodayAccess)
						+ DBService.getFutureTransactionFilterQuery(includeFutureTransaction)
						+ " and type = ?";
				Double income = dbAdapter.queryForDouble(query,
						new String[] { "income" });

				// The currency shown is the first currency of the filtered accounts, so this call
				// needs at least one account in paramAccount.
				map.put("currency", DBService.getCurrenciesByAccountId(dbAdapter, paramAccount).get(0));
				map.put("expense", expense);
				map.put("income", income);
				map.put("starting_balance", beginningBalance);
				// Example: income 500, expense 200 and beginning balance 1000 give a balance of
				// 1300.
				map.put("balance", income - expense + beginningBalance);
				map.put("quarter", quarter);
				map.put("fromDate", fromDateOfMonth);
				map.put("toDate", toDateOfMonth);
				map.put("month", c.get(Calendar.MONTH));
				map.put("year", c.get(Calendar.YEAR));
				resultList.add(map);
				// Moves c one month on for the next row; the loop stops after three rows.
				c.add(Calendar.MONTH, 1);
				dbAdapter.close();
			}
			return resultList;
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
		} finally {
			dbAdapter.close();
		}
		return resultList;
	}

	/**
	 * Same as getQuarterlyReport but for twelve months from the fiscal year's start; the quarter
	 * value stored in each row is whatever the view carries.
	 */
	private ArrayList<HashMap<String, Object>> getYearlyReport(
			T2ListView listView) {
		ArrayList<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();
		String[] monthTitleArray = getResources().getStringArray(
				R.array.monthArray);
		try {
			dbAdapter.openDataBase();
			int quarter = listView.getQuarter();
			Date fromDateOfYear = listView.getFromDate();
			int firstDayOfMonth = Utils.getFirstDayOfMonth(ACTIVITY);

			Calendar c = Calendar.getInstance();
			c.setTime(fromDateOfYear);
			// A failure mid-loop is logged and the months built so far are returned.
			for (int i = 0; i < 12; i++) { // for each month of the year
				Date[] monthlyDateRange = Utils.getMonthlyDateRange(
						firstDayOfMonth, c.getTime());
				Calendar fromCal = Calendar.getInstance();
				fromCal.setTime(monthlyDateRange[0]);
				Calendar toCal = Calendar.getInstance();
				toCal.setTime(monthlyDateRange[1]);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("title",
						monthTitleArray[fromCal.get(Calendar.MONTH)]
								.toUpperCase()
								+ ", " + fromCal.get(Calendar.YEAR));
				double beginningBalance = DBService.getBeginningBalance(
						this, 
						Utils.formatDateToSQLStyle(c.getTime()), selectedUserId,
						paramAccount, paramCurrencyCode, includeFutureTransaction);

				String fromDateOfMonth = Utils.formatDateToSQLStyle(fromCal
						.getTime());
				String toDateOfMonth = Utils.formatDateToSQLStyle(toCal.getTime());
				dbAdapter.openDataBase();
				String query = "SELECT total(b.amount) as \"total[double]\" "
						+ " FROM transactions b LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id "
						+ " WHERE b.date between '"
						+ fromDateOfMonth
						+ "' "
						+ "   and '"
						+ toDateOfMonth
						+ "' "
						+ DBService.getTransferFilterQuery("expense", paramAccount, selectedUserId, paramCurrencyCode)
						+ DBService.getUserQuery(selectedUserId)
						+ DBService.getCategoriesQuery(paramCategories)
						+ DBService.getPaymentStatusQuery(paramPaymentStatus)
						+ DBService.getTransactionTypeQuery(paramTransactionType)
						+ DBService.getAccountQuery(paramAccount)
						+ DBService.getTagsQuery(paramTags)
						+ DBService
								.getTransactionStatus(paramDisabledTransactionOnly)
						+ DBService.getTodayAccessFilterQuery(paramTodayAccess)
						+ DBService.getFutureTransactionFilterQuery(includeFutureTransaction)
						+ " and b.type = ?";
				Double expense = dbAdapter.queryForDouble(query,
						new String[] { "expense" });

				query = "SELECT total(b.amount) as \"total[double]\" "
						+ " FROM transactions b LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id "
						+ " WHERE date between '" + fromDateOfMonth + "' "
						+ " and '" + toDateOfMonth + "' "
						+ DBService.getTransferFilterQuery("income", paramAccount, selectedUserId, paramCurrencyCode)
						+ DBService.getUserQuery(selectedUserId)
						+ DBService.getCategoriesQuery(paramCategories)
						+ DBService.getPaymentStatusQuery(paramPaymentStatus)
						+ DBService.getTransactionTypeQuery(paramTransactionType)
						+ DBService.getAccountQuery(paramAccount)
						+ DBService.getTagsQuery(paramTags)
						+ DBService.getTransactionStatus(paramDisabledTransactionOnly)
						+ DBService.getTodayAccessFilterQuery(paramTodayAccess)
						+ DBService.getFutureTransactionFilterQuery(includeFutureTransaction)
						+ " and type = ?";
				Double income = dbAdapter.queryForDouble(query,
						new String[] { "income" });

				map.put("currency", DBService.getCurrenciesByAccountId(dbAdapter, paramAccount).get(0));
				map.put("expense", expense);
				map.put("income", income);
				map.put("starting_balance", beginningBalance);
				map.put("balance", income - expense + beginningBalance);
				map.put("quarter", quarter);
				map.put("fromDate", fromDateOfMonth);
				map.put("toDate", toDateOfMonth);
				map.put("month", c.get(Calendar.MONTH));
				map.put("year", c.get(Calendar.YEAR));
				resultList.add(map);
				c.add(Calendar.MONTH, 1);
				dbAdapter.close();
			}
			return resultList;
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
		} finally {
			dbAdapter.close();
		}
		return resultList;
	}

	/*
	 * Event handle
	 */
	public void onClick_txtUser(View view) {
		onClick_btnUser(view);
	}

	/**
	 * Offers the display modes from the displayModeArray/displayModeValue resources, which are
	 * parallel: the label at an index is for the mode value at the same index.
	 */
	public void onClick_btnDisplayMode(View view) {

		// setup the alert builder
		final String[] items = getResources().getStringArray(
				R.array.displayModeArray);
		final int[] values = getResources().getIntArray(R.array.displayModeValue);
		// Stays -1, meaning no preselected entry, when no value equals the current mode.
		int selectedItem = -1;
		for (int i = 0; i < values.length; i++) {
			if (values[i] == Utils.toInteger(paramReportMode)) {
				selectedItem = i;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.display_mode));
		builder.setSingleChoiceItems(items, selectedItem,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Entries before index 5 switch directly; choosing the current mode again
						// does nothing.
						if (item < 5) {
							if (paramReportMode != values[item]) {
								paramReportMode = values[item];
								// reset
								paramDate = null;
								// Period fields are cleared so getListObjectFromParam falls back
								// to the period containing today.
								paramFromDate = null;
								paramToDate = null;
								paramMonth = null;
								paramYear = null;
								initReportList(false);
							}
						} else {
							// Later entries take the custom path: the mode is set at once, then a
							// from-date dialog chains into a to-date dialog, and the list is
							// rebuilt only after the second OK; cancelling either leaves the new
							// mode without a rebuild.
							paramReportMode = values[item];
							// reset
							paramDate = null;
							paramFromDate = null;
							paramToDate = null;
							paramMonth = null;
							paramYear = null;
							AlertDialog.Builder alert = new AlertDialog.Builder(
									ACTIVITY);
							alert.setTitle(getResources().getString(
									R.string.from_date));
							// Set a DatePicker view to get the start date
							final DatePicker input = new DatePicker(ACTIVITY);
							alert.setView(input);
							alert.setPositiveButton(
									getResources().getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Built as year-month-day with the 0-based month plus
											// one and no zero padding, for example year-3-7;
											// Utils.toDate parses it back later.
											paramFromDate = input.getYear()
													+ "-"
													+ (input.getMonth() + 1)
													+ "-"
													+ input.getDayOfMonth();

											AlertDialog.Builder alert = new AlertDialog.Builder(
													ACTIVITY);

											alert.setTitle(getResources()
													.getString(R.string.to_date));

											// Set a DatePicker view to get the end date
											final DatePicker input = new DatePicker(
													ACTIVITY);
											alert.setView(input);
											alert.setPositiveButton(
													getResources().getString(
															R.string.ok),
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															paramToDate = input
																	.getYear()
																	+ "-"
																	+ (input.getMonth() + 1)
																	+ "-"
																	+ input.getDayOfMonth();
															paramDate = null;
															paramMonth = null;
															paramYear = null;
															initReportList(false);
														}
													});

											alert.setNegativeButton(
													getResources().getString(
															R.string.cancel),
													null);
											alert.show();
										}
									});

							alert.setNegativeButton(
									getResources().getString(R.string.cancel),
									null);
							alert.show();
						}
						// The chooser closes right away; the date dialogs opened above stay on
						// screen.
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Lists every user; with more than one user an "all users" entry with id 0 is put first, so
	 * three users give four entries with index 0 meaning all.
	 */
	public void onClick_btnUser(View view) {
		dbAdapter.openDataBase();
		String query = "SELECT id, name FROM user";
		ArrayList<HashMap<String, Object>> result = dbAdapter.getMapList(query,
				null);
		int i = 0;
		int n = result.size();
		// With a single user the arrays hold just that user and no "all" entry.
		if (result.size() > 1) {
			n++;
			userArray = new String[n];
			userIdArray = new int[n];
			userArray[i] = getResources().getString(R.string.all_user);
			userIdArray[i] = 0;
			i++;
		} else {
			userArray = new String[n];
			userIdArray = new int[n];
		}
		for (HashMap<String, Object> map : result) {
			userArray[i] = map.get("name").toString();
			userIdArray[i] = Utils.toInteger(map.get("id"));
			i++;
		}
		dbAdapter.close();
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.pick_user))
				.setItems(userArray, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						txtUser.setText(userArray[item]);
						selectedUserId = userIdArray[item];
						// "All users" selects every account of every user, or no account filter
						// when there are none.
						if (selectedUserId == 0) {
							ArrayList<HashMap<String, Object>> accounts = DBService.getAllAccount(dbAdapter, 0);
							if (accounts != null && accounts.size() > 0) {
								paramAccount = new String[accounts.size()];
								int i = 0;
								for (HashMap<String, Object> map : accounts) {
									paramAccount[i++] = Utils.toString(map.get("id"));
								}
							} else {
								paramAccount = null;
							}
						} else {
							// For one user, their accounts in the current currency are used when
							// they have that currency; otherwise only their default account is
							// used and paramCurrencyCode is left as it was.
							boolean selectedUserHasCurrency = DBService.checkUserHasCurrency(dbAdapter, selectedUserId, paramCurrencyCode);
							if (selectedUserHasCurrency) {
								paramAccount = DBService.getAccountIdByCurrencyCode(dbAdapter, selectedUserId, paramCurrencyCode);
							} else {
								HashMap<String, Object> defaultUserAccount = DBService.getDefaultAccount(dbAdapter, selectedUserId);
								paramAccount = new String[]{Utils.toString(defaultUserAccount.get("id"))};
							}
						}
						// Rebuilds on the visible period and makes the picked user the app's
						// current user.
						initReportList(true);
						appState.setCurrentUser(userArray[item]);
						appState.setCurrentUserId(selectedUserId);
					}
				}).create().show();
	}

	/**
	 * Shows the filter menu, labelling array filters with how many values are chosen, for example
	 * "Category (3)", and toggles with their on/off state; the switch below relies on the order of
	 * filterTransactionArray.
	 */
	public void onClick_btnFilter(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.filter));

		CharSequence[] items = getResources().getStringArray(R.array.filterTransactionArray);

		if (paramCategories != null && paramCategories.length > 0) {
			items[0] = items[0] + " (" + paramCategories.length + ")";
		}
		if (paramTransactionType != null && paramTransactionType.length > 0) {
			items[1] = items[1] + " (" + paramTransactionType.length + ")";
		}
		if (paramPaymentStatus != null && paramPaymentStatus.length > 0) {
			items[2] = items[2] + " (" + paramPaymentStatus.length + ")";
		}
		if (paramAccount != null && paramAccount.length > 0) {
			items[3] = items[3] + " (" + paramAccount.length + ")";
		}
		if (paramTags != null && paramTags.length > 0) {
			items[4] = items[4] + " (" + paramTags.length + ")";
		}
		if (paramLoansBorrowOnly) {
			items[5] = items[5] + " [" + getResources().getString(R.string.on) + "]";
		} else {
			items[5] = items[5] + " [" + getResources().getString(R.string.off) + "]";
		}

		// The status entry shows the "disable" label when the value is 0 and "both" otherwise.
		if (paramDisabledTransactionOnly == 0) {
			items[6] = items[6] + " ["
					+ getResources().getString(R.string.disable) + "]";
		} else {
			items[6] = items[6] + " ["
					+ getResources().getString(R.string.both) + "]";
		}

		if (paramTodayAccess) {
			items[7] = items[7] + " [" + getResources().getString(R.string.on) + "]";
		} else {
			items[7] = items[7] + " [" + getResources().getString(R.string.off) + "]";
		}

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0: // filter by category
					doFilterByCategory();
					break;
				case 1: // filter by transaction type
					doFilterByTransactionType();
					break;
				case 2: // filter by payment status
					doFilterByPaymentStatus();
					break;
				case 3: // filter by account
					doFilterByAccount();
					break;
				case 4: // filter by tags
					doFilterByTags();
					break;
				case 5: // filter by loans and borrow
					doFilterByLoansBorrow();
					break;
				case 6:
					doFilterByTransactionStatus();
					break;
				case 7:
					doFilterByTodayAccess();
					break;
				default:
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Flips the today access filter and rebuilds on the current period.
	 */
	private void doFilterByTodayAccess() {
		paramTodayAccess = !paramTodayAccess;
		initReportList(true);
	}

	/**
	 * The status filter is refused in quarter and year modes; elsewhere it swaps 2 and 0 and
	 * rebuilds.
	 */
	private void doFilterByTransactionStatus() {
		String msg;
		if (paramReportMode == 3) {
			msg = String.format(
					getResources().getString(R.string.not_applicable),
					getResources().getString(R.string.quarterly));
			Utils.alert(ACTIVITY, msg);
		} else if (paramReportMode == 4) {
			msg = String.format(
					getResources().getString(R.string.not_applicable),
					getResources().getString(R.string.yearly));
			Utils.alert(ACTIVITY, msg);
		} else {
			if (paramDisabledTransactionOnly == 2) {
				paramDisabledTransactionOnly = 0;
			} else {
				paramDisabledTransactionOnly = 2;
			}
			initReportList(true);
		}
	}

	/**
	 * Switching on replaces any transaction type selection with loan and borrow; switching off
	 * clears the type filter entirely, including types chosen in the type dialog.
	 */
	private void doFilterByLoansBorrow() {
		paramLoansBorrowOnly = !paramLoansBorrowOnly;
		if (paramLoansBorrowOnly) {
			paramTransactionType = new String[]{"loan", "borrow"};
		} else {
			paramTransactionType = null;
		}
		initReportList(true);

	}

	/**
	 * Multi-choice dialog of the tag names from Utils.getTagsList; tags are stored by their text,
	 * so the selection is the checked names.
	 */
	private void doFilterByTags() {
		final String[] itemValues = Utils.getTagsList(dbAdapter);
		if (itemValues != null && itemValues.length != 0) {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(
							getResources().getString(R.string.filter_by_account))
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									AlertDialog alert = (AlertDialog) dialog;
									ListView listView = alert.getListView();
									// Checked positions are mapped back to the tag strings at the
									// same indexes.
									paramTags = Utils
											.getSelectedItems(
													itemValues,
													Utils.getSeletedItemIds(listView));
									initReportList(true);
									dialog.dismiss();
								}
							})
					.setMultiChoiceItems(itemValues, null,
							new DialogInterface.OnMultiChoiceClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which, boolean isChecked) {
								}
							}).create();
			// AlertDialog builds its list view when shown, so the current selection is checked
			// after show().
			dialog.show();
			String[] selectedIds = paramTags;
			if (selectedIds != null && selectedIds.length > 0) {
				for (int i = 0; i < selectedIds.length; i++) {
					for (int j = 0; j < itemValues.length; j++) {
						if (itemValues[j].equals(selectedIds[i])) {
							dialog.getListView().setItemChecked(j, true);
						}
					}
				}
			}
		} else {
			Utils.info(ACTIVITY,
					getResources().getString(R.string.no_tags));
		}
	}

	/**
	 * Account filter dialog: first one "All (currency)" entry per currency, then each account
	 * labelled with its currency; picking OK sets paramAccount and paramCurrencyCode from the
	 * checked accounts.
	 */
	private void doFilterByAccount() {
		dbAdapter.openDataBase();
		ArrayList<HashMap<String, Object>> list = null;
		// A specific user shows only their accounts; "all users" shows every account prefixed with
		// its owner's name.
		if (selectedUserId > 0) {
			String query = "SELECT id, name as account_name, currency FROM account WHERE user_id = ? ORDER BY currency, order_no";
			list = dbAdapter.getMapList(query,  new String[]{Utils.toString(selectedUserId)});
		} else {
			String query = "SELECT a.id, a.name as account_name, u.name as user_name, currency FROM account a INNER JOIN user u on a.user_id = u.id " +
					"ORDER BY u.name, a.currency, a.order_no";
			list = dbAdapter.getMapList(query,  null);
		}
		ArrayList<String> curencies = DBService.getAccountCurrencies(dbAdapter, selectedUserId);

		// The "All" entries occupy the first positions, one per currency, so their count also
		// marks where the account rows begin.
		String[] allCurrencyArray = new String[curencies.size()];
		int m = list.size() + curencies.size();
		String[] itemValues = new String[m];
		int[] itemIDs = new int[m];
		int i = 0;
		for(String currency: curencies) {
			// "All" entries get ids 0, -1, -2 and so on, which cannot collide with positive
			// account ids.
			itemIDs[i] = 0 - i;
			itemValues[i] = getResources().getString(
					R.string.all) + " (" + currency + ")";
			allCurrencyArray[i] = itemValues[i];
			i++;
		}
		for (HashMap<String, Object> hashMap : list) {
			itemIDs[i] = Utils.toInteger(hashMap.get("id"));
			if (selectedUserId > 0) {
				itemValues[i] = Utils.toString(hashMap.get("account_name"));
			} else {
				// Example label in all-users mode: "Alex:Cash (USD)".
				itemValues[i] = "" + Utils.toString(hashMap.get("user_name")) + ":" + Utils.toString(hashMap.get("account_name"));
			}
			// Every label ends with " (CODE)", which the "All" handler below slices to compare
			// currencies.
			itemValues[i] = itemValues[i] + " (" + Utils.toString(hashMap.get("currency")) + ")";
			i++;
		}
		dbAdapter.close();

		final String[] finalAllCurrencyArray = allCurrencyArray;
		final int[] itemIDsFinal = itemIDs;
		final String[] itemValuesFinal = itemValues;
		// n is the total number of entries, "All" entries included.
		final int n = itemIDs.length;
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(
						getResources().getString(R.string.filter_by_account))
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								AlertDialog alert = (AlertDialog) dialog;
								ListView listView = alert.getListView();
								// Checked positions are mapped to the ids at the same index, "All"
								// entries' ids included, and the currencies of those ids decide
								// the outcome.
								String[] selectedId = Utils
										.getSelectedItems(itemIDsFinal, Utils.getSeletedItemIds(listView));
								ArrayList<String> currencyCodeList = DBService.getCurrenciesByAccountId(dbAdapter, selectedId);
								// Cleared first so a single-currency choice shows totals again.
								isMultiCurrenciesSelected = false;
								// No usable account selected: falls back to the default currency
								// and all of the user's accounts in it, after telling the user.
								if (currencyCodeList.size() == 0) {
									Utils.info(ACTIVITY,
											getResources().getString(
													R.string.warning_no_account_selected_in_expense_book));
									paramCurrencyCode = DBService.getDefaultCurrency(dbAdapter);
									paramAccount =  DBService.getAccountIdByCurrencyCode(dbAdapter, selectedUserId, paramCurrencyCode);
									initReportList(true);
									dialog.dismiss();
								} else if (currencyCodeList.size() > 1) {
									isMultiCurrenciesSelected = true;
							    	paramAccount = selectedId;
							    	paramCurrencyCode = currencyCodeList.get(0);
							        CharSequence message = getResources().getString(R.string.multi_currencies_selected_warning);
							        new AlertDialog.Builder(ACTIVITY)
							            .setMessage(message)
							            .setCancelable(true)
							            .setIcon(android.R.drawable.ic_dialog_info)
							            .setTitle(getResources().getString(R.string.info))
							            .setOnCancelListener(
							            		new DialogInterface.OnCancelListener() {
							                        @Override
							                        public void onCancel(DialogInterface dialog) {
							                        	initReportList(true);
						        						dialog.dismiss();
							                        }
							                    })
							            .setPositiveButton(R.string.ok,
							            		new DialogInterface.OnClickListener() {
							                        @Override
							                        public void onClick(
							                                DialogInterface dialog, int id) {
							                        	initReportList(true);
						        						dialog.dismiss();
							                        }
							                    })
							            .create()
							            .show();
								} else if (currencyCodeList.size() == 1) {
									// Exactly one currency: accounts and currency are applied
									// directly.
									paramAccount = selectedId;
									paramCurrencyCode = currencyCodeList.get(0);
									initReportList(true);
									dialog.dismiss();
								}
							}
						})
				.setMultiChoiceItems(itemValues, null,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								// Only taps on the leading "All (currency)" entries have extra
								// behaviour; tapping a single account just toggles it.
								if (which < finalAllCurrencyArray.length) {
									AlertDialog alert = (AlertDialog) dialog;
									ListView list = alert.getListView();
									// Checking an "All" entry first unchecks every other entry, so
									// only one currency group stays selected.
									if (isChecked) {
										for(int k=0;k<n;k++) {
											if (k != which) {
												list.setItemChecked(k, false);
											}
										}
									}
									for(int j=finalAllCurrencyArray.length;j<n;j++) {
										// The currency code is the three characters before the
										// closing bracket: "Cash (USD)" gives "USD", and accounts
										// whose code matches follow the "All" entry's new state.
										String targetCurrencyCode = itemValuesFinal[j].substring(itemValuesFinal[j].length() - 4, itemValuesFinal[j].length() - 1);
										String destinationCurrencyCode = finalAllCurrencyArray[which].substring(finalAllCurrencyArray[which].length() - 4, finalAllCurrencyArray[which].length() - 1);
										if (destinationCurrencyCode.equalsIgnoreCase(targetCurrencyCode)) {
											list.setItemChecked(j, isChecked);
										}
									}
								}
							}
				}).create();
		dialog.show();
		// Pre-checks entries whose id equals a current paramAccount value, done after show()
		// because the list view exists only then.
		String[] selectedIds = paramAccount;
		if (selectedIds != null && selectedIds.length > 0) {
			for (i = 0; i < selectedIds.length; i++) {
				for (int j = 0; j < itemIDs.length; j++) {
					if (itemIDs[j] == Utils.toInteger(selectedIds[i])) {
						dialog.getListView().setItemChecked(j, true);
					}
				}
			}
		}

	}

	/**
	 * Transaction type dialog: labels and stored values come from two parallel resource arrays,
	 * and the chosen values are kept as strings.
	 */
	private void doFilterByTransactionType() {
		final String[] itemValues = getResources().getStringArray(
				R.array.transactionTypeArray);

		final String[] itemIDs = getResources().getStringArray(
				R.array.transactionTypeValues);

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(
						getResources().getString(
								R.string.filter_by_transaction_type))
				.setNegativeButton(R.string.cancel, null)

				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								AlertDialog alert = (AlertDialog) dialog;
								ListView listView = alert.getListView();
								// Checked positions map to the values at the same index in
								// transactionTypeValues.
								paramTransactionType = Utils.getSelectedItems(
										itemIDs,
										Utils.getSeletedItemIds(listView));
								initReportList(true);
								dialog.dismiss();
							}
						})
				.setMultiChoiceItems(itemValues, null,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
							}
						}).create();
		dialog.show();
		// Pre-checks types already in the filter, compared as strings.
		String[] selectedIds = paramTransactionType;
		if (selectedIds != null && selectedIds.length > 0) {
			for (int i = 0; i < selectedIds.length; i++) {
				for (int j = 0; j < itemIDs.length; j++) {
					if (itemIDs[j].equals(Utils.toString(selectedIds[i]))) {
						dialog.getListView().setItemChecked(j, true);
					}
				}
			}
		}
	}

	/**
	 * Payment status dialog listing the payment_status table in its order_no order; selections are
	 * kept as the status ids.
	 */
	private void doFilterByPaymentStatus() {
		dbAdapter.openDataBase();
		String query = "SELECT * FROM payment_status ORDER BY order_no";
		ArrayList<HashMap<String, Object>> list = dbAdapter.getMapList(query,
				null);
		String[] itemValues = new String[list.size()];
		int[] itemIDs = new int[list.size()];

		int i = 0;
		for (HashMap<String, Object> hashMap : list) {
			itemIDs[i] = Utils.toInteger(hashMap.get("id"));
			itemValues[i] = Utils.toString(hashMap.get("name"));
			i++;
		}
		dbAdapter.close();

		final int[] itemIDsFinal = itemIDs;
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(
						getResources().getString(
								R.string.filter_by_payment_status))
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								AlertDialog alert = (AlertDialog) dialog;
								ListView listView = alert.getListView();
								// Checked positions are turned into the ids at the same indexes.
								paramPaymentStatus = Utils.getSelectedItems(
										itemIDsFinal,
										Utils.getSeletedItemIds(listView));
								initReportList(true);
								dialog.dismiss();
							}
						})
				.setMultiChoiceItems(itemValues, null,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
							}
						}).create();
		dialog.show();
		String[] selectedIds = paramPaymentStatus;
		if (selectedIds != null && selectedIds.length > 0) {
			for (i = 0; i < selectedIds.length; i++) {
				for (int j = 0; j < itemIDs.length; j++) {
					if (itemIDs[j] == Utils.toInteger(selectedIds[i])) {
						dialog.getListView().setItemChecked(j, true);
					}
				}
			}
		}
	}

	/**
	 * Category dialog: three leading entries (all, all expense, all income) with ids -3, -2 and
	 * -1, then every category ordered by type and order_no.
	 */
	private void doFilterByCategory() {
		String[] itemValues = null;
		int[] itemIDs = null;
		String[] itemTypes = null;
		String query = "SELECT id, name, type FROM category ORDER BY type, order_no";
		int i = 0;
		dbAdapter.openDataBase();
		try {
			ArrayList<HashMap<String, Object>> list = dbAdapter.getMapList(
					query, null);
			// Three extra slots hold the leading entries, so categories start at index 3 in all
			// three arrays.
			itemValues = new String[list.size() + 3];
			itemIDs = new int[list.size() + 3];
			itemTypes = new String[list.size() + 3];

			itemValues[i] = getResources().getString(R.string.all);
			itemIDs[i] = -3;
			i++;
			itemValues[i] = getResources().getString(R.string.all_expense);
			itemIDs[i] = -2;
			i++;
			itemValues[i] = getResources().getString(R.string.all_income);
			itemIDs[i] = -1;
			i++;

			for (HashMap<String, Object> hashMap : list) {
				itemTypes[i] = Utils.toString(hashMap.get("type"));
				itemIDs[i] = Utils.toInteger(hashMap.get("id"));
				// A category with id 0 is labelled with the "no category" text instead of its
				// stored name.
				itemValues[i] = (itemIDs[i] == 0) ? getResources().getString(
						R.string.no_category) : Utils.toString(hashMap
						.get("name"));
				i++;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "query=" + query + "\n" + e.getMessage());
		} finally {
			dbAdapter.close();
		}

		final String[] itemTypesFinal = itemTypes;
		final int[] itemIDsFinal = itemIDs;
		final int n = itemIDs.length;
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(
						getResources().getString(R.string.filter_by_category))
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								AlertDialog alert = (AlertDialog) dialog;
								ListView listView = alert.getListView();
								paramCategories = Utils.getSelectedItems(
										itemIDsFinal,
										Utils.getSeletedItemIds(listView));
								initReportList(true);
								dialog.dismiss();
							}
						})
				.setMultiChoiceItems(itemValues, null,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								AlertDialog alert = (AlertDialog) dialog;
								ListView list = alert.getListView();
								// categories start after the three "all" entries
								if (which == 0) {
									// "All" checks or unchecks every entry, the leading ones
									// included.
									for (int j = 0; j < n; j++) {
										list.setItemChecked(j, isChecked);
									}
								} else if (which == 1) {
									// "All expense" and "all income" change categories of that
									// type plus those with a blank type, starting after the
									// leading entries.
									for (int j = 3; j < n; j++) {
										if ("expense"
												.equalsIgnoreCase(itemTypesFinal[j])
												|| Utils.isBlank(itemTypesFinal[j])) {
											list.setItemChecked(j, isChecked);
										}
									}
								} else if (which == 2) {
									for (int j = 3; j < n; j++) {
										if ("income"
												.equalsIgnoreCase(itemTypesFinal[j])
												|| Utils.isBlank(itemTypesFinal[j])) {
											list.setItemChecked(j, isChecked);
										}
									}
								}
							}
				}).create();
		dialog.show();
		// Restores checks for categories already in the filter by numeric id.
		String[] selectedIds = paramCategories;
		if (selectedIds != null && selectedIds.length > 0) {
			for (i = 0; i < selectedIds.length; i++) {
				for (int j = 0; j < itemIDs.length; j++) {
					if (itemIDs[j] == Utils.toInteger(selectedIds[i])) {
						dialog.getListView().setItemChecked(j, true);
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_transaction_list, menu);
		return true;
	}

	/**
	 * Menu actions: add expense, multi-select, export/import, view mode, sort and search; every
	 * branch ends by returning true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		EditText edit = new EditText(this);
		Bundle extras;
		switch (item.getItemId()) {
		case R.id.add_expense:
			Intent intent = new Intent(ACTIVITY, AddTransactionActivity.class);
			extras = new Bundle();
			extras.putString("param_transaction", "expense");
			intent.putExtras(extras);
			startActivity(intent);
			break;
		case R.id.multiselect:
			// Multi-select is refused in category view and in quarter and year modes; when several
			// apply, the last message set wins.
			String errStr = null;
			if ("param_category_view".equalsIgnoreCase(paramViewMode)) {
				errStr = String.format(getResources().getString(
						R.string.not_applicable), getResources().getString(
						R.string.category));
			}
			if (paramReportMode.equals(3)) {
				errStr = String.format(getResources().getString(
						R.string.not_applicable), getResources().getString(
						R.string.quarterly));
			}
			if (paramReportMode.equals(3)) {
				errStr = String.format(getResources().getString(
						R.string.not_applicable), getResources().getString(
						R.string.quarterly));
			}
			if (paramReportMode.equals(4)) {
				errStr = String.format(getResources().getString(
						R.string.not_applicable), getResources().getString(
						R.string.yearly));
			}

			if (errStr != null) {
				Utils.alert(ACTIVITY, errStr);
				return true;
			}
			// Rebuilds after toggling so the new adapter is created with the new edit flag.
			paramEditMode = !paramEditMode;
			toggleEditMode();
			initReportList(true);
			break;
		case R.id.export_import:
			CharSequence[] data = getResources().getStringArray(
					R.array.selectExportImport);
			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.export_import))
					.setItems(data, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
							case 0: {
								// CSV export takes the visible adapter's rows and is only offered
								// for the detail modes 0–2 and 5.
								if ((paramReportMode <= 2) || paramReportMode == 5) {
									T2ListView currentView = ((T2ListView) viewFlipper.getCurrentView());
									Utils.doExportCSV(TransactionListActivity.this, currentView.getAdapter());
								} else {
									Utils.alert(
											ACTIVITY,
											getResources().getString(
													R.string.export_not_support));
								}
								break;
							}

							case 1: {
								// Import is available only to licensed installs; others get the
								// upgrade prompt.
								if (appState.isLicensed()) {
									doImport();
								} else {
									LicenseUtil
											.askUpgrade(
													ACTIVITY,
													getResources()
															.getString(
																	R.string.free_version_limit_info));
								}
								break;
							}
							}
						}
					}).create().show();
			break;
		case R.id.view_mode:
			// Switching view mode leaves edit mode, since category rows have no checkboxes.
			if (paramEditMode) {
				paramEditMode = false;
			}
			// The menu item is relabelled to offer the other view next time.
			if ("param_detail_view".equalsIgnoreCase(paramViewMode)) {
				paramViewMode = "param_category_view";
				item.setTitle(getResources().getString(R.string.menu_date_view));
				item.setIcon(getResources().getDrawable(R.drawable.ic_menu_list));
			} else {
				paramViewMode = "param_detail_view";
				item.setTitle(getResources().getString(
						R.string.menu_category_view));
				item.setIcon(getResources().getDrawable(
						R.drawable.ic_menu_category));
			}
			T2ListView currentView = (T2ListView) viewFlipper.getCurrentView();
			initReportList(true);
			break;
		case R.id.sort:
			final String[] values;
			final String[] items;
			if ("param_category_view".equals(paramViewMode)) {
				items = getResources().getStringArray(
						R.array.orderByArrayOnCategoryView);

				values = getResources().getStringArray(
						R.array.orderByValueOnCategoryView);
			} else {
				items = getResources().getStringArray(R.array.orderByArray);

				values = getResources().getStringArray(R.array.orderByValue);

			}
			int selectedItem = 0;
			// Without a chosen order the stored "param_default_order" preference is used, falling
			// back to newest date and time first.
			if (Utils.isBlank(paramSortBy)) {
				paramSortBy = preferences.getString("param_default_order",
						"date DESC, time DESC");
			}
			// The preselected entry is the one whose value equals the current order, or the first
			// entry when none does.
			for (int i = 0; i < values.length; i++) {
				if (values[i].equals(paramSortBy)) {
					selectedItem = i;
				}
			}
			// setup the alert builder
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.sort_by));
			builder.setSingleChoiceItems(items, selectedItem,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// A new order is saved as the default for later sessions and the list
							// is rebuilt; picking the current order only closes the dialog.
							if (!values[item].equals(paramSortBy)) {
								paramSortBy = values[item];
								// remember the selected value in
								// shared preference
								SharedPreferences.Editor editor = preferences
										.edit();
								editor.putString("param_default_order",
										paramSortBy);

								// Commit the edits!
								editor.commit();
								initReportList(true);
							}
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		case R.id.search: {
			T2ListView currentView2 = (T2ListView) viewFlipper.getCurrentView();
			Intent i = new Intent(this, SearchActivity.class);
			Bundle bun = new Bundle();
			// Search receives the visible period: the single date twice in day mode, the range in
			// week, month and year modes, and no dates in quarter and custom modes.
			if (currentView2.getDisplayMode() == 0) {
				bun.putString("param_from_date",
						Utils.formatDateToSQLStyle(currentView2.getDate()));
				bun.putString("param_to_date",
						Utils.formatDateToSQLStyle(currentView2.getDate()));
			}
			if (1 == currentView2.getDisplayMode()
					|| 2 == currentView2.getDisplayMode()
					|| 4 == currentView2.getDisplayMode()) {
				bun.putString("param_from_date",
						Utils.formatDateToSQLStyle(currentView2.getFromDate()));
				bun.putString("param_to_date",
						Utils.formatDateToSQLStyle(currentView2.getToDate()));
			}
			i.putExtras(bun);
			// Started for a result so a successful search rebuilds the list on return.
			startActivityForResult(i, SEARCH_REQUEST);
			break;
		}
		default:
			break;
		}
		return true;
	}

	/**
	 * Lets the user choose a CSV file from the export directory and imports it, rebuilding the
	 * list on success.
	 */
	protected void doImport() {
		// Utils.loadCSVFileList returns the file names at index 0 and the directory searched at
		// index 1, which is shown when no file is found.
		Object[] csvFileList = Utils.loadCSVFileList(this);
		final String[] mFileList = (String[])csvFileList[0];
		File mPath = (File)csvFileList[1];
		if (mFileList == null || mFileList.length == 0) {
			String msg = String.format(getResources().getString(R.string.no_csv), mPath);
			Utils.alert(this, msg);
		} else {
			new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.choose_your_file))
			.setItems(mFileList, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					boolean success;
					// The full path is the export directory plus the chosen name.
					String mChosenFile = Utils.getExportDir(TransactionListActivity.this) + "/" + mFileList[which];
					success = Utils.doImport(TransactionListActivity.this, dbAdapter, mChosenFile);
					if (success) {
						initReportList(true);
					}
				}}).create().show();
		}
	}

	/**
	 * The totals panel and the update bar are shown one at a time depending on edit mode.
	 */
	private void toggleEditMode() {
		if (paramEditMode) {
			layoutTotal.setVisibility(View.GONE);
			layoutUpdate.setVisibility(View.VISIBLE);
		} else {
			layoutTotal.setVisibility(View.VISIBLE);
			layoutUpdate.setVisibility(View.GONE);
		}
	}

	/**
	 * Detail query as a UNION of three SELECTs over the same conditions: ordinary rows, one row
	 * per transfer, and loan rows with their repaid amount. UNION needs the same columns in the
	 * same order in every branch, so a new column must be added to all three at the same position;
	 * UNION also drops duplicate rows.
	 */
	private String getMainQuery(String conditions) {
		// First branch: rows that are neither loans nor transfer legs; the transfer and return
		// columns are filled with empty strings.
		String query = ""
				+ "SELECT b.id as id, "
				+ "		b.date as date, "
				+ "		b.time as time, "
				+ "		b.return_date as return_date, "
				+ "		b.created_date as created_date, "
				+ "		b.last_update as last_update, "
				+ "		b.contact as contact, "
				+ "		b.user AS user, "
				+ "		b2.contact as return_contact, "
				+ " 	b.amount as \"amount[double]\", "
				+ "		'' as return_amount, "
				+ "		c.id as category_id, "
				+ "     c.name as category, "
				+ " 	c.return_type as return_type, "
				+ "     b.type as type, "
				+ "     p.name as account, "
				+ "     ps.name as payment_status, "
				+ "     a.name as user_name, "
				+ "		p.currency as currency, "
				+ "		b.reason as reason, "
				+ "		b.is_repeat as is_repeat, "
				+ "		b.is_loans as is_loans, "
				+ "		b.loans_id as loans_id, "
				+ "		b.repeat_id as repeat_id, "
				+ "		b.ref as ref, "
				+ "		b.description as description, "
				+ "		b.receipt_img as receipt_img, "
				+ " 	c.color as color, "
				+ "		b.tags as tags, "
				+ "		b.transfer_id as transfer_id, "
				+ "		'' as fromUser, "
				+ "		'' toUser, "
				+ "		'' "
				+ " 	as fromAccount, "
				+ "		'' as toAccount, "
				+ " b.status as status, "
				+ " '' as returnContact, "
				+ " b.status AS returnStatus, "
				+ " '' as toCurrency, "
				+ " '' as fromCurrency "
				+ "FROM transactions b "
				+ "LEFT JOIN transactions b2 ON b2.id = b.loans_id "
				+ "INNER JOIN user a ON b.user = a.id "
				+ "LEFT OUTER JOIN category c ON b.category = c.id "
				+ "INNER JOIN account p ON b.account = p.id "
				+ "LEFT OUTER JOIN payment_status ps ON b.payment_status = ps.id "
				+ conditions
				// LOANS is_loans <> 1
				+ " AND b.is_loans != 1 " + " AND b.transfer_id is null "
				+ " UNION " + " SELECT b.id as id, "
				+ "		b.date as date, " + "		b.time as time, "
				+ "		b.return_date as return_date, "
				+ "		b.created_date as created_date, "
				+ "		b.last_update as last_update, "
				+ "		b.contact as contact, "
				+ "		b.user AS user, "
				+ "		b2.contact as return_contact, "
				+ " 	b.amount as \"amount[double]\", "
				+ "		'' as return_amount, "
				+ "		c.id as category_id, "
				+ "     c.name as category, "
				+ " 	c.return_type as return_type, "
				+ "     b.type as type, "
				+ "     p.name as account, "
				+ "     ps.name as payment_status, "
				+ "     a.name as user_name, "
				+ "		p.currency as currency, "
				+ "		b.reason as reason, "
				+ "		b.is_repeat as is_repeat, "
				+ "		b.is_loans as is_loans, "
				+ "		b.loans_id as loans_id, "
				+ "		b.repeat_id as repeat_id, "
				+ "		b.ref as ref, "
				+ "		b.description as description, "
				+ "		b.receipt_img as receipt_img, "
				+ " 	c.color as color, "
				+ "		b.tags as tags, "
				+ "		b.transfer_id as transfer_id, "
				+ "		fromUser.name as fromUser, "
				+ "		toUser.name as toUser, "
				+ "		fromAccount.name as fromAccount, "
				+ "		toAccount.name as toAccount, "
				+ "		b.status as status, "
				+ "		'' as returnContact, "
				+ "		'' AS returnStatus, "
				+ " 	toAccount.currency as toCurrency, "
				+ " 	fromAccount.currency as fromCurrency "
				+ "FROM transactions b "
				+ "LEFT JOIN transactions b2 ON b2.id = b.loans_id "
				+ " INNER JOIN user a ON b.user = a.id "
				+ " LEFT OUTER JOIN category c ON b.category = c.id "
				+ " INNER JOIN account p ON b.account = p.id "
				+ " LEFT OUTER JOIN payment_status ps ON b.payment_status = ps.id "
				+ " LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id "
				+ " LEFT OUTER JOIN USER fromUser ON tf.from_user = fromUser.id "
				+ " LEFT OUTER JOIN USER toUser ON tf.to_user = toUser.id "
				+ " LEFT OUTER JOIN account fromAccount ON tf.from_account = fromAccount.id "
				+ " LEFT OUTER JOIN account toAccount ON tf.to_account = toAccount.id "
				+ conditions + " AND b.transfer_id > 0 "
				+ " GROUP BY b.transfer_id " + " UNION " + " SELECT b.id as id, "
				+ "		b.date as date, " + "		b.time as time, "
				+ "		b.return_date as return_date, "
				+ "		b.created_date as created_date, "
				+ "		b.last_update as last_update, "
				+ "		b.contact as contact, "
				+ "		b.user AS user, "
				+ "		'' as return_contact, "
				+ " 	b.amount as \"amount[double]\", "
				+ " (SELECT total(amount) FROM transactions "
				+ " WHERE loans_id = b.id and status = 1) as return_amount, "
				+ "		c.id as category_id, " + "     c.name as category, "
				+ " 	c.return_type as return_type, "
				+ "     b.type as type, " + "     p.name as account, "
				+ "     ps.name as payment_status, "
				+ "     a.name as user_name, "
				+ "		p.currency as currency, "
				+ "		b.reason as reason, "
				+ "		b.is_repeat as is_repeat, "
				+ "		b.is_loans as is_loans, "
				+ "		b.loans_id as loans_id, "
				+ "		b.repeat_id as repeat_id, "
				+ "		b.ref as ref, "
				+ "		b.description as description, "
				+ "		b.receipt_img as receipt_img, "
				+ " 	c.color as color, "
				+ "		b.tags as tags, "
				+ "		b.transfer_id as transfer_id, "
				+ "		'' as fromUser, "
				+ "		'' toUser, "
				+ "		'' as fromAccount, "
				+ "		'' as toAccount, "
				+ " b.status as status, "
				+ " b2.contact as returnContact, "
				+ " b2.status AS returnStatus, "
				+ " '' as toCurrency, "
				+ " '' as fromCurrency "
				+ "FROM transactions b "
				+ " INNER JOIN user a ON b.user = a.id "
				+ " LEFT OUTER JOIN category c ON b.category = c.id "
				+ " INNER JOIN account p ON b.account = p.id "
				+ " LEFT JOIN transactions b2 ON b2.loans_id = b.id and b2.status = 1 "
				+ " LEFT OUTER JOIN payment_status ps "
				+ "	ON b.payment_status = ps.id "
				+ conditions
				+ " AND b.is_loans = 1 "
				+ " AND b.transfer_id is null "
				+ DBService.getOrderQuery(paramSortBy, preferences);
		return query;
	}

	/**
	 * Handles taps and flings on the report lists through gestureListener.
	 */
	@SuppressWarnings("deprecation")
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			// Acts only after some row has been clicked; mSelectedView stays set across rebuilds.
			if (mSelectedView != null) {
				// Detail modes 0–2 and 5 open the row's menu or toggle its check; custom mode is
				// caught here before the summary branch below.
				if (paramViewMode.equals("param_detail_view") && (paramReportMode <= 2 || paramReportMode == 5)) {
					T2ListView currentView = (T2ListView) viewFlipper.getCurrentView();

					// In edit mode a tap flips the row's "checked" flag and its checkbox image
					// instead of opening the menu.
					if (paramEditMode) {
						TransactionListAdapter adapter = (TransactionListAdapter) currentView.getAdapter();
						ImageView chk = (ImageView) adapter.getItem(mSelectedRow).get("checkbox");
						boolean checked = (Boolean) adapter.getItem(mSelectedRow).get("checked");
						if (chk != null) {
							checked = !checked ? true : false;
							adapter.getItem(mSelectedRow).put("checked", checked);
							chk.setImageResource(checked ? R.drawable.ic_toolbar_checkbox_on : R.drawable.ic_toolbar_checkbox_off);
						}
					} else {
						// The recorded row is checked against the current adapter, which may have
						// been rebuilt with fewer rows.
						if (mSelectedRow != null
								&& currentView != null
								&& currentView.getAdapter() != null
								&& currentView.getAdapter().getCount() > mSelectedRow) {
							final HashMap<String, Object> selectedItem = (HashMap<String, Object>) currentView
									.getAdapter().getItem(mSelectedRow);
							if (mQuickAction != null) {
								// The recurring item appears only for rows marked repeating with a
								// positive repeat_id.
								if (Utils.toInteger(selectedItem.get("is_repeat")) == 1 && Utils.toInteger(selectedItem.get("repeat_id")) > 0) { // recur
									mQuickAction.setItemVisible(5, true);
								} else {
									mQuickAction.setItemVisible(5, false);
								}
								// return money and return history only for loans
								if (Utils.toInteger(selectedItem.get("is_loans")) == 1) {
									mQuickAction.setItemVisible(0, true);
									mQuickAction.setItemVisible(1, true);
								} else {
									mQuickAction.setItemVisible(0, false);
									mQuickAction.setItemVisible(1, false);
								}

								// The loans item appears only for rows that point to a loan
								// through loans_id.
								if (Utils.toInteger(selectedItem.get("loans_id")) > 0) {
									mQuickAction.setItemVisible(6, true);
								} else {
									mQuickAction.setItemVisible(6, false);
								}
								mQuickAction.show(mSelectedView);
							}
						}
					}
				} else if (paramViewMode.equals("param_detail_view") && paramReportMode >= 3) {
					// Summary modes: tapping a month row switches to month mode on that row's
					// fromDate and toDate and rebuilds from the params.
					T2ListView view = (T2ListView) viewFlipper.getCurrentView();
					HashMap<String, Object> selectedItem = (HashMap<String, Object>) view.getAdapter().getItem(mSelectedRow);
					// 2 is the month mode, so the drill-down shows that month's transactions.
					paramReportMode = 2;
					paramDate = null;
					paramFromDate = Utils.toString(selectedItem.get("fromDate"));
					paramToDate = Utils.toString(selectedItem.get("toDate"));
					paramMonth = null;
					paramYear = null;
					initReportList(false);
				} else if (paramViewMode.equals("param_category_view")) {
				}
			}
			return super.onSingleTapConfirmed(e);
		}

		/**
		 * Turns horizontal flings into period changes; the result of the base class is returned in
		 * every path.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			try {
				// A fling drifting more than SWIPE_MAX_OFF_PATH vertically is treated as scrolling
				// and not as a page change.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return super.onFling(e1, e2, velocityX, velocityY);
				}
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Finger moved right to left far and fast enough: show the next period.
					swipeRightToLeft(false);
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Finger moved left to right: show the previous period.
					swipeLeftToRight(false);
				}
			} catch (Exception e) {
				// nothing
			}
			// Exceptions thrown while building a neighbouring period are caught above and
			// discarded, leaving the flipper as it was at that point.
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

}
