/*
 * Drives a home-screen widget that shows expense, income and balance totals for one user over a
 * chosen period. The totals cover either a single account or every account in one currency.
 * Settings for each widget live in a private SharedPreferences file, with keys suffixed by the
 * widget id. getWidgetStateById reads them into a WidgetState, and storeState writes back the
 * account and period. Every redraw path builds a fresh RemoteViews, hands it to updateAmount, then
 * pushes it with updateAppWidget. This covers onUpdate, the update broadcast, and the two button
 * broadcasts handled in onReceive. updateAmount wires the buttons and calls one period method
 * chosen by calendarMode. That method loads names and totals from the database and finishes with
 * updateLabel.
 */
package com.t2.t2expense.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.t2.t2expense.AddTransactionActivity;
import com.t2.t2expense.HomeActivity;
import com.t2.t2expense.R;
import com.t2.t2expense.ToolsSelectActivity;
import com.t2.t2expense.WidgetConfigActivity;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.db.DBService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Keeps no per-widget fields: every callback rebuilds its data from preferences and the database,
 * since a broadcast receiver instance is not kept between broadcasts.
 */
public class T2WidgetProvider extends AppWidgetProvider {
	private final static String LOG_TAG = T2WidgetProvider.class.getName();

	public static final String URI_SCHEME = "main_widget";
	public static final String EXTRA_ITEM = "com.t2.t2expense.widget.T2WidgetProvider.EXTRA_ITEM";
	/**
	 * Custom actions this provider sends to itself or receives. onReceive compares them exactly:
	 * the update action redraws every instance, while the other two act on the single widget id
	 * carried in the intent.
	 */
	public static final String ACTION_WIDGET_UPDATE = "com.t2.t2expense.widget.T2WidgetProvider?update";
	public static final String ACTION_WIDGET_CHANGE_USER = "com.t2.t2expense.widget.T2WidgetProvider?changeUser";
	public static final String ACTION_WIDGET_CHANGE_CALENDAR = "com.t2.t2expense.widget.T2WidgetProvider?changeCalendar";
	/**
	 * Joins ids for the log lines, each followed by a comma: {3, 7} gives "3,7," and an empty
	 * array gives "".
	 */
	private String printArray(int[] appWidgetIds) {
		String result  = "";
		for(int i=0;i<appWidgetIds.length;i++) {
			result += appWidgetIds[i]+",";
		}
		return result;
	}
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Removes the stored settings of each deleted widget so that stale keys for its id are not
		// left in the preferences file.
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			WidgetConfigActivity.deleteWidgetSetting(context, appWidgetIds[i]);
		}

		super.onDeleted(context, appWidgetIds);
		Log.i(LOG_TAG, "onDeleted: "+printArray(appWidgetIds));
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Log.i(LOG_TAG, "onDisabled");
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Log.i(LOG_TAG, "onEnabled");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(LOG_TAG, "onReceive");
		// Ids of every instance of this widget, used only by the update action, which redraws them
		// all.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisAppWidget = new ComponentName(context, getClass());
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
		String action = intent.getAction();
		Log.i(LOG_TAG, "Widget Action = " + action);
		if (ACTION_WIDGET_UPDATE.equals(action)) {
			Log.i(LOG_TAG, "Update Amount for " + appWidgetIds.length + " widgets");
			RemoteViews remoteViews;
			// Each widget gets its own RemoteViews because the button intents built in
			// updateAmount carry that widget's id.
			for (int appWidgetId : appWidgetIds) {
				remoteViews = new RemoteViews(context.getPackageName(), R.layout.main_widget);
				updateAmount(context, remoteViews, appWidgetId, getWidgetStateById(context, appWidgetId));
				appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
			}
		} else if (ACTION_WIDGET_CHANGE_USER.equals(action)) {
			// Without the extra the id is INVALID_APPWIDGET_ID (0), so the settings read back are
			// those saved under keys ending in "-0", or the defaults.
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			Log.i(LOG_TAG, "Change user for widget id " + appWidgetId);
			changeAccount(context, appWidgetId);
		} else if (ACTION_WIDGET_CHANGE_CALENDAR.equals(action)) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			Log.i(LOG_TAG, "Change calendar for widget id " + appWidgetId);
			changeCalendar(context, appWidgetId);
		}

		// Runs for every action so the standard widget broadcasts still reach onUpdate, onDeleted,
		// onEnabled and onDisabled. The custom actions above match none of those and pass through
		// unused.
		super.onReceive(context, intent);
	}

	/**
	 * Sets the user and calendar buttons to broadcast back to this provider for this widget, then
	 * fills the amounts by period. A calendarMode outside 0 to 5 matches no case, so only the
	 * buttons are set.
	 */
	private void updateAmount(Context context, RemoteViews remoteViews, int appWidgetId, WidgetState state) {
		/// PendingIntent for the button change Account
		Intent changeUserIntent = new Intent(context, T2WidgetProvider.class);
		changeUserIntent.setAction(T2WidgetProvider.ACTION_WIDGET_CHANGE_USER);
		changeUserIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Setting the widget id as data makes each widget's intent distinct under
		// Intent.filterEquals. With request code 0 and FLAG_UPDATE_CURRENT, one widget's
		// PendingIntent therefore does not replace another widget's extras. The two buttons also
		// stay apart because their actions differ.
		changeUserIntent.setData(Uri.parse(String.valueOf(appWidgetId)));
		PendingIntent changeUserPendingIntent = PendingIntent.getBroadcast(context, 0, changeUserIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		/// PendingIntent for the button change Calendar
		Intent changeCalendarIntent = new Intent(context, T2WidgetProvider.class);
		changeCalendarIntent.setAction(T2WidgetProvider.ACTION_WIDGET_CHANGE_CALENDAR);
		changeCalendarIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		changeCalendarIntent.setData(Uri.parse(String.valueOf(appWidgetId)));
		PendingIntent changeCalendarPendingIntent = PendingIntent.getBroadcast(context, 0, changeCalendarIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		remoteViews.setOnClickPendingIntent(R.id.btnUser, changeUserPendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.btnCalendar, changeCalendarPendingIntent);
		// Mode numbers: 0 today, 1 week, 2 month, 3 quarter, 4 year, 5 all time. This is the same
		// numbering changeCalendar cycles through and updateLabel titles.
		switch (state.calendarMode) {
		case 0:
			updateToday(context, remoteViews, appWidgetId);
			break;
		case 1:
			updateThisWeek(context, remoteViews, appWidgetId);
			break;
		case 2:
			updateThisMonth(context, remoteViews, appWidgetId);
			break;
		case 3:
			updateThisQuarter(context, remoteViews, appWidgetId);
			break;
		case 4:
			updateThisYear(context, remoteViews, appWidgetId);
			break;
		case 5:
			updateAllTimes(context, remoteViews, appWidgetId);
			break;
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.i(LOG_TAG, "onUpdate: "+printArray(appWidgetIds));
		// updateAmount sets both buttons' click handlers and draws the amounts in the same
		// RemoteViews, so a single updateAppWidget call applies both.
		for (int appWidgetId : appWidgetIds) {
			// Create RemoteView
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.main_widget);

			WidgetState state = getWidgetStateById(context, appWidgetId);
			updateAmount(context, remoteViews, appWidgetId, state);
			// Instruct the widget manager to update the widget
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Writes the period title, user and account names, the fixed captions, and hides disabled
	 * rows. Rows are only ever set to GONE here. A row with a nonzero flag keeps the visibility
	 * the layout gives it, because each redraw starts from a fresh RemoteViews.
	 */
	private void updateLabel(Context context, RemoteViews remoteViews, WidgetState state) {
		switch (state.calendarMode) {
		case 0:
			remoteViews.setTextViewText(R.id.txtTitle, context.getResources().getString(R.string.today_upcase));
			break;
		case 1:
			remoteViews.setTextViewText(R.id.txtTitle, context.getResources().getString(R.string.this_week_upcase));
			break;
		case 2:
			remoteViews.setTextViewText(R.id.txtTitle, context.getResources().getString(R.string.this_month_upcase));
			break;
		case 3:
			remoteViews.setTextViewText(R.id.txtTitle, context.getResources().getString(R.string.this_quarter_upcase));
			break;
		case 4:
			remoteViews.setTextViewText(R.id.txtTitle, context.getResources().getString(R.string.this_year_upcase));
			break;
		case 5:
			remoteViews.setTextViewText(R.id.txtTitle, context.getResources().getString(R.string.all_the_times_upcase));
			break;
		}
		// userName is never stored in preferences; the calling period method has just filled it
		// from the user record.
		remoteViews.setTextViewText(R.id.txtUser, state.userName);
		remoteViews.setTextViewText(R.id.txtAccount, state.accountName);
	
		remoteViews.setTextViewText(R.id.lblPeriod, context.getResources().getString(R.string.period));
		remoteViews.setTextViewText(R.id.lblExpense, context.getResources().getString(R.string.expense));
		remoteViews.setTextViewText(R.id.lblIncome, context.getResources().getString(R.string.income));
		remoteViews.setTextViewText(R.id.lblBalance, context.getResources().getString(R.string.ending_balance));
		
		// Only 0 hides a row. The saved default is 1, and any other value leaves the row as the
		// layout has it.
		if(state.showExpense==0) {
			remoteViews.setViewVisibility(R.id.layoutLine3, View.GONE);
		}
		if(state.showIncome==0) {
			remoteViews.setViewVisibility(R.id.layoutLine4, View.GONE);
		}
		if(state.showBalance==0) {
			remoteViews.setViewVisibility(R.id.layoutLine5, View.GONE);
		}
	}

	/**
	 * Moves to the next period and wraps from 5 back to 0: mode 2 (month) becomes 3 (quarter). A
	 * mode outside 0 to 5 matches no iteration and stays as it is. The result is stored and then
	 * only this widget is redrawn.
	 */
	private void changeCalendar(Context context, int appWidgetId) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		WidgetState state = getWidgetStateById(context, appWidgetId);
		for (int i = 0, n = 6; i < n; i++) {
			if (state.calendarMode == i) {
				if (i == 5) {
					state.calendarMode = 0;
					Log.i(LOG_TAG, "state = 0");
				} else {
					state.calendarMode = i + 1;
					Log.i(LOG_TAG, "state = i+1");
				}
				break;
			}
		}
		// Also writes back the account id and name just read, so only the period actually changes.
		storeState(context, appWidgetId, state);
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.main_widget);
		Log.i(LOG_TAG, "A1: state = " + state);
		updateAmount(context, remoteViews, appWidgetId, state);
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}

	/**
	 * Builds a list of account choices for the widget's user and currency, then advances the
	 * widget to the choice after its current account.
	 */
	private void changeAccount(Context context, int appWidgetId) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		WidgetState state = getWidgetStateById(context, appWidgetId);
		Log.i(LOG_TAG, "1: " + state);
		DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
		dbAdapter.openDataBase();

		ArrayList<WidgetState> stateList = new ArrayList<WidgetState>();
		WidgetState tmpState = new WidgetState();
		tmpState.accountId = 0;
		tmpState.calendarMode = state.calendarMode;
		// Entry 0 stands for every account in the currency: accountId 0 makes the period methods
		// sum over all of them. Its userId stays 0, which is harmless because storeState does not
		// save the user.
		tmpState.accountName = context.getResources().getString(R.string.all) + " (" + state.currencyCode + ")";
		stateList.add(tmpState);

		// Only accounts of the widget's user in its currency qualify, listed in order_no order
		// after the leading "All" entry.
		String query = "SELECT user_id, id, name" + " FROM account " + " WHERE user_id = " 
		                + state.userId + " AND currency = '"+state.currencyCode+"' "
				+ " ORDER BY order_no";
		Cursor cursor = dbAdapter.selectRecordsFromDB(query, null);
		Log.i(LOG_TAG, "Widget.changeAccount: " + query);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Each entry carries only user, account id, name and mode. Currency and show flags
				// are not needed, because storeState does not write them.
				WidgetState tmpState1 = new WidgetState();
				tmpState1.userId = cursor.getInt(0);
				tmpState1.accountId = cursor.getInt(1);
				tmpState1.accountName = cursor.getString(2);
				tmpState1.calendarMode = state.calendarMode;
				stateList.add(tmpState1);
				Log.i(LOG_TAG, "Widget.changeAccount.State: " + tmpState1);
			}
			cursor.close();
		}
		dbAdapter.close();

		// Pick the entry after the current account, wrapping around to "all"
		int stateIndex = 0;
		for (int i = 0; i < stateList.size(); i++) {
			WidgetState tmpState1 = stateList.get(i);
			if (tmpState1.accountId == state.accountId) {
				if (i == stateList.size() - 1) {
					stateIndex = 0;
				} else {
					stateIndex = i + 1;
				}
			}
		}
		state = stateList.get(stateIndex);
		// Must come before updateAmount. The period methods reload the state from preferences by
		// widget id rather than using the object passed in, so an unsaved choice would not be
		// drawn.
		storeState(context, appWidgetId, state);
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.main_widget);
		updateAmount(context, remoteViews, appWidgetId, state);
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}

	/**
	 * Wires the widget's body, add button and tools button to activities. The body goes to
	 * HomeActivity with the user id; add and tools get the account id.
	 */
	private void updatePendingIntentParam(Context context, WidgetState state, RemoteViews remoteViews) {
		Intent intentUser = new Intent(context, HomeActivity.class);
		// The EXTRA_APPWIDGET_ID key carries the user id here, not a widget id; the two intents
		// below carry the account id under the same key.
		intentUser.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, state.userId);
		// The id as data keeps intents for different users or accounts distinct. The target
		// classes differ between the three intents, so they stay separate even when the ids match.
		intentUser.setData(Uri.parse(String.valueOf(state.userId)));
		PendingIntent pendingIntentUser = PendingIntent.getActivity(context, 0, intentUser,
				PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.layoutContent, pendingIntentUser);

		Intent intentAdd = new Intent(context, AddTransactionActivity.class);
		intentAdd.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, state.accountId);
		intentAdd.setData(Uri.parse(String.valueOf(state.accountId)));
		PendingIntent pendingIntentAdd = PendingIntent.getActivity(context, 0, intentAdd,
				PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.btnAdd, pendingIntentAdd);

		Intent intentTool = new Intent(context, ToolsSelectActivity.class);
		intentTool.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, state.accountId);
		intentTool.setData(Uri.parse(String.valueOf(state.accountId)));
		PendingIntent pendingIntentTool = PendingIntent.getActivity(context, 0, intentTool,
				PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.btnTools, pendingIntentTool);
	}

	/**
	 * Fills the amounts with no date range. The expense and income sums use the getTotalAmount
	 * overload that takes only user and currency. The balance comes from getEndingBalance, which
	 * also applies the account filter and adds initial balances.
	 */
	private void updateAllTimes(Context context, RemoteViews remoteViews, int appWidgetId) {
		Log.i(LOG_TAG, "Update All times for " + appWidgetId);
		WidgetState state = getWidgetStateById(context, appWidgetId);
		// userId 0 is the saved default, meaning an unconfigured widget: nothing beyond the
		// buttons is drawn. The same holds when the user record is not found.
		if (state.userId > 0) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			boolean showFutureTransaction = preferences.getBoolean("pref_future_trans", false);
			DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
			HashMap<String, Object> user = DBService.getUser(dbAdapter, state.userId);
			if (user != null) {
				state.userName = Utils.toString(user.get("name"));
				if (state.accountId > 0) {
					HashMap<String, Object> account = DBService.getAccount(dbAdapter, state.accountId);
					state.accountName = Utils.toString(account.get("name"));
				} else {
					// accountId 0 means every account in the widget's currency, shown as the "All"
					// string followed by the currency code, for example "All (USD)".
					state.accountName = context.getString(R.string.all) + " (" + state.currencyCode + ")";
				}
				dbAdapter.openDataBase();
				updatePendingIntentParam(context, state, remoteViews);
				Double sumExpense = DBService.getTotalAmount(dbAdapter, "expense", state.userId,
						state.currencyCode, showFutureTransaction);
				remoteViews.setTextViewText(R.id.txtSumExpense, Utils.toDoubleWithCurrency(sumExpense,
						Utils.getCurrencySymbol(context, state.currencyCode)));

				Double sumIncome = DBService.getTotalAmount(dbAdapter, "income", state.userId,
						state.currencyCode, showFutureTransaction);
				remoteViews.setTextViewText(R.id.txtSumIncome, Utils.toDoubleWithCurrency(sumIncome,
						Utils.getCurrencySymbol(context, state.currencyCode)));

				// Shown balance equals getEndingBalance, which already includes the initial balance.
				double endingBalance= getEndingBalance(context, preferences, state, state.currencyCode,dbAdapter);

				remoteViews.setTextViewText(R.id.txtSumBalance, Utils.toDoubleWithCurrency(endingBalance,
						Utils.getCurrencySymbol(context, state.currencyCode)));
				updateLabel(context, remoteViews, state);
				dbAdapter.close();
			} // user!=null
		} // userId>0
	}

	/**
	 * Shows totals for the configured year that contains today. The balance is the balance before
	 * the year started plus the year's income minus its expense.
	 */
	private void updateThisYear(Context context, RemoteViews remoteViews, int appWidgetId) {
		Log.i(LOG_TAG, "Update This year for " + appWidgetId);
		WidgetState state = getWidgetStateById(context, appWidgetId);
		if (state.userId > 0) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			boolean showFutureTransaction = preferences.getBoolean("pref_future_trans", false);
			DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
			HashMap<String, Object> user = DBService.getUser(dbAdapter, state.userId);
			if (user != null) {
				state.userName = Utils.toString(user.get("name"));
				if (state.accountId > 0) {
					HashMap<String, Object> account = DBService.getAccount(dbAdapter, state.accountId);
					state.accountName = Utils.toString(account.get("name"));
				} else {
					state.accountName = context.getString(R.string.all) + " (" + state.currencyCode + ")";
				}
				dbAdapter.openDataBase();
				updatePendingIntentParam(context, state, remoteViews);

				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				int firstDayOfMonth = Utils.getFirstDayOfMonth(context);
				int firstMonthOfYear = Utils.getFirstMonthOfYear(context);
				// The year that holds today, as Home shows it: with the first month set to 4, a
				// day in February belongs to the year that began last April.
				Date[] dateRange = Utils.getYearlyDateRange(firstMonthOfYear, firstDayOfMonth, null);
				String fromDate = Utils.formatDate(dateRange[0], "yyyy-MM-dd");
				String toDate = Utils.formatDate(dateRange[1], "yyyy-MM-dd");

				// For "All", the ids of every account the user has in this currency; otherwise
				// just the chosen account, as a one-element string array.
				String[] accountIds = null;
				if (state.accountId == 0) {
					accountIds = DBService.getAccountIdByCurrencyCode(dbAdapter, state.userId, state.currencyCode);
				} else {
					accountIds = new String[] { Utils.toString(state.accountId) };
				}
				Double beginningBalance = DBService.getBeginningBalance(context, fromDate, state.userId, accountIds,
						state.currencyCode, false);
				Double sumExpense = DBService.getTotalAmount(dbAdapter, "expense", state.userId, accountIds, null,
						null, null, null, 1, fromDate, toDate, state.currencyCode, showFutureTransaction);
				remoteViews.setTextViewText(R.id.txtSumExpense, Utils.toDoubleWithCurrency(sumExpense,
						Utils.getCurrencySymbol(context, state.currencyCode)));
				Double sumIncome = DBService.getTotalAmount(dbAdapter, "income", state.userId, accountIds, null,null, null, null, 1,
						fromDate, toDate, state.currencyCode, showFutureTransaction);
				remoteViews.setTextViewText(R.id.txtSumIncome, Utils.toDoubleWithCurrency(sumIncome,
						Utils.getCurrencySymbol(context, state.currencyCode)));
				// Period closing balance: with 100 before the period, income 50 and expense 30,
				// the widget shows 120.
				double balance = beginningBalance + sumIncome - sumExpense;
				remoteViews.setTextViewText(R.id.txtSumBalance, Utils.toDoubleWithCurrency(balance,
						Utils.getCurrencySymbol(context, state.currencyCode)));
				updateLabel(context, remoteViews, state);
				dbAdapter.close();
			} // user!=null
		} // userId>0
	}

	/**
	 * Same computation as updateThisYear, over the quarter containing today.
	 */
	private void updateThisQuarter(Context context, RemoteViews remoteViews, int appWidgetId) {
		Log.i(LOG_TAG, "Update This quarter for " + appWidgetId);
		WidgetState state = getWidgetStateById(context, appWidgetId);
		if (state.userId > 0) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			boolean showFutureTransaction = preferences.getBoolean("pref_future_trans", false);
			DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
			HashMap<String, Object> user = DBService.getUser(dbAdapter, state.userId);
			if (user != null) {
				state.userName = Utils.toString(user.get("name"));
				if (state.accountId > 0) {
					HashMap<String, Object> account = DBService.getAccount(dbAdapter, state.accountId);
					state.accountName = Utils.toString(account.get("name"));
				} else {
					state.accountName = context.getString(R.string.all) + " (" + state.currencyCode + ")";
				}
				dbAdapter.openDataBase();
				updatePendingIntentParam(context, state, remoteViews);

				// The map is expected to hold Date values under "fromDate" and "toDate"; the casts
				// below rely on that.
				HashMap<String, Object> quaterInfo = Utils.getQuarterDateRange(context, null);

				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				String fromDate = df.format((Date) quaterInfo.get("fromDate"));
				String toDate = df.format((Date) quaterInfo.get("toDate"));

				String[] accountIds = null;
				if (state.accountId == 0) {
					accountIds = DBService.getAccountIdByCurrencyCode(dbAdapter, state.userId, state.currencyCode);
				} else {
					accountIds = new String[] { Utils.toString(state.accountId) };
				}
				Double beginningBalance = DBService.getBeginningBalance(context, fromDate, state.userId, accountIds,
						state.currencyCode, false);
				Double sumExpense = DBService.getTotalAmount(dbAdapter, "expense", state.userId, accountIds, null,
						null, null, null, 1, fromDate, toDate, state.currencyCode, showFutureTransaction);
				remoteViews.setTextViewText(R.id.txtSumExpense, Utils.toDoubleWithCurrency(sumExpense,
						Utils.getCurrencySymbol(context, state.currencyCode)));
				Double sumIncome = DBService.getTotalAmount(dbAdapter, "income", state.userId, accountIds, null,null, null, null, 1,
						fromDate, toDate, state.currencyCode, showFutureTransaction);
				remoteViews.setTextViewText(R.id.txtSumIncome, Utils.toDoubleWithCurrency(sumIncome,
						Utils.getCurrencySymbol(context, state.currencyCode)));
				double balance = beginningBalance + sumIncome - sumExpense;
				remoteViews.setTextViewText(R.id.txtSumBalance, Utils.toDoubleWithCurrency(balance,
						Utils.getCurrencySymbol(context, state.currencyCode)));
				updateLabel(context, remoteViews, state);
				dbAdapter.close();
			} // user!=null
		} // userId>0
	}

	/**
	 * Same computation as updateThisYear, over the monthly period containing today, which begins
	 * on the configured first day.
	 */
	private void updateThisMonth(Context context, RemoteViews remoteViews, int appWidgetId) {
		Log.i(LOG_TAG, "Update This month for " + appWidgetId);
		WidgetState state = getWidgetStateById(context, appWidgetId);
		if (state.userId > 0) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			boolean showFutureTransaction = preferences.getBoolean("pref_future_trans", false);
			DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
			HashMap<String, Object> user = DBService.getUser(dbAdapter, state.userId);
			if (user != null) {
				state.userName = Utils.toString(user.get("name"));
				if (state.accountId > 0) {
					HashMap<String, Object> account = DBService.getAccount(dbAdapter, state.accountId);
					state.accountName = Utils.toString(account.get("name"));
				} else {
					state.accountName = context.getString(R.string.all) + " (" + state.currencyCode + ")";
				}
				dbAdapter.openDataBase();
				updatePendingIntentParam(context, state, remoteViews);
				// The month period that holds today, as Home shows it: with the first day set to
				// 15, the 10th belongs to the period that began on the 15th of the last month.
				Date[] dateRange = Utils.getMonthlyDateRange(Utils.getFirstDayOfMonth(context), null);
				String fromDate = Utils.formatDate(dateRange[0], "yyyy-MM-dd");
				String toDate = Utils.formatDate(dateRange[1], "yyyy-MM-dd");

				String[] accountIds = null;
				if (state.accountId == 0) {
					accountIds = DBService.getAccountIdByCurrencyCode(dbAdapter, state.userId, state.currencyCode);
				} else {
					accountIds = new String[] { Utils.toString(state.accountId) };
				}
				Double beginningBalance = DBService.getBeginningBalance(context, fromDate, state.userId, accountIds,
						state.currencyCode, false);
				Double sumExpense = DBService.getTotalAmount(dbAdapter, "expense", state.userId, accountIds, null,
						null, null, null, 1, fromDate, toDate, state.currencyCode, showFutureTransaction);
				remoteViews.setTextViewText(R.id.txtSumExpense, Utils.toDoubleWithCurrency(sumExpense,
						Utils.getCurrencySymbol(context, state.currencyCode)));
				Double sumIncome = DBService.getTotalAmount(dbAdapter, "income", state.userId, accountIds, null,
						null, null, null, 1, fromDate, toDate, state.currencyCode, showFutureTransaction);
				remoteViews.setTextViewText(R.id.txtSumIncome, Utils.toDoubleWithCurrency(sumIncome,
						Utils.getCurrencySymbol(context, state.currencyCode)));
				double balance = beginningBalance + sumIncome - sumExpense;
				remoteViews.setTextViewText(R.id.txtSumBalance, Utils.toDoubleWithCurrency(balance,
						Utils.getCurrencySymbol(context, state.currencyCode)));
				updateLabel(context, remoteViews, state);
				dbAdapter.close();
			} // user!=null
		} // userId>0
	}

	/**
	 * Same computation as updateThisYear, over the week containing today, which starts on the
	 * configured first weekday.
	 */
	private void updateThisWeek(Context context, RemoteViews remoteViews, int appWidgetId) {
		Log.i(LOG_TAG, "Update This week for " + appWidgetId);
		WidgetState state = getWidgetStateById(context, appWidgetId);
		if (state.userId > 0) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			boolean showFutureTransaction = preferences.getBoolean("pref_future_trans", false);
			DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
			HashMap<String, Object> user = DBService.getUser(dbAdapter, state.userId);
			if (user != null) {
				state.userName = Utils.toString(user.get("name"));
				if (state.accountId > 0) {
					HashMap<String, Object> account = DBService.getAccount(dbAdapter, state.accountId);
					state.accountName = Utils.toString(account.get("name"));
				} else {
					state.accountName = context.getString(R.string.all) + " (" + state.currencyCode + ")";
				}
				dbAdapter.openDataBase();
				updatePendingIntentParam(context, state, remoteViews);
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				int weekStartDate = Utils.getFirstDayOfWeek(context);
				Date[] datesInWeek = Utils.getWeeklyDateRange(weekStartDate, null);
				String fromDate = df.format(datesInWeek[0]);
				String toDate = df.format(datesInWeek[1]);

				String[] accountIds = null;
				if (state.accountId == 0) {
					accountIds = DBService.getAccountIdByCurrencyCode(dbAdapter, state.userId, state.currencyCode);
				} else {
					accountIds = new String[] { Utils.toString(state.accountId) };
				}
				Double beginningBalance = DBService.getBeginningBalance(context, fromDate, state.userId, accountIds,
						state.currencyCode, false);
				Double sumExpense = DBService.getTotalAmount(dbAdapter, "expense", state.userId, accountIds, null,
						null, null, null, 1, fromDate, toDate, state.currencyCode, showFutureTransaction);
				remoteViews.setTextViewText(R.id.txtSumExpense, Utils.toDoubleWithCurrency(sumExpense,
						Utils.getCurrencySymbol(context, state.currencyCode)));
				Double sumIncome = DBService.getTotalAmount(dbAdapter, "income", state.userId, accountIds, null,
						null, null, null, 1, fromDate, toDate, state.currencyCode, showFutureTransaction);
				remoteViews.setTextViewText(R.id.txtSumIncome, Utils.toDoubleWithCurrency(sumIncome,
						Utils.getCurrencySymbol(context, state.currencyCode)));
				double balance = beginningBalance + sumIncome - sumExpense;
				remoteViews.setTextViewText(R.id.txtSumBalance, Utils.toDoubleWithCurrency(balance,
						Utils.getCurrencySymbol(context, state.currencyCode)));
				updateLabel(context, remoteViews, state);
				dbAdapter.close();
			} // user!=null
		} // userId>0
	}

	/**
	 * Sums expense and income for today's date only, with from and to both set to that date.
	 * Unlike the week to year views, the balance is not built from a period start; it is the full
	 * ending balance from getEndingBalance.
	 */
	private void updateToday(Context context, RemoteViews remoteViews, int appWidgetId) {
		Log.i(LOG_TAG, "Update Today for " + appWidgetId);
		WidgetState state = getWidgetStateById(context, appWidgetId);
		if (state.userId > 0) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			boolean showFutureTransaction = preferences.getBoolean("pref_future_trans", false);
			DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
			HashMap<String, Object> user = DBService.getUser(dbAdapter, state.userId);
			if (user != null) {
				state.userName = Utils.toString(user.get("name"));
				if (state.accountId > 0) {
					HashMap<String, Object> account = DBService.getAccount(dbAdapter, state.accountId);
					state.accountName = Utils.toString(account.get("name"));
				} else {
					state.accountName = context.getString(R.string.all) + " (" + state.currencyCode + ")";
				}
				updatePendingIntentParam(context, state, remoteViews);
				Calendar c = Calendar.getInstance();
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				String fromDate = df.format(c.getTime());
				String toDate = fromDate;
				Log.i(LOG_TAG, "Widget.updateToday: ");
				String[] accountIds = null;
				if (state.accountId == 0) {
					accountIds = DBService.getAccountIdByCurrencyCode(dbAdapter, state.userId, state.currencyCode);
				} else {
					accountIds = new String[] { Utils.toString(state.accountId) };
				}
				Double sumExpense = DBService.getTotalAmount(dbAdapter, "expense", state.userId, accountIds, null,
						null, null, null, 1, fromDate, toDate, state.currencyCode, showFutureTransaction);
				remoteViews.setTextViewText(R.id.txtSumExpense, Utils.toDoubleWithCurrency(sumExpense,
						Utils.getCurrencySymbol(context, state.currencyCode)));
				Double sumIncome = DBService.getTotalAmount(dbAdapter, "income", state.userId, accountIds, null,
						null, null, null, 1, fromDate, toDate, state.currencyCode, showFutureTransaction);
				remoteViews.setTextViewText(R.id.txtSumIncome, Utils.toDoubleWithCurrency(sumIncome,
						Utils.getCurrencySymbol(context, state.currencyCode)));
				double balance = getEndingBalance(context, preferences, state, state.currencyCode, dbAdapter);
				remoteViews.setTextViewText(R.id.txtSumBalance, Utils.toDoubleWithCurrency(balance,
						Utils.getCurrencySymbol(context, state.currencyCode)));
				updateLabel(context, remoteViews, state);
				dbAdapter.close();
			} // user!=null
		}// userId>0
	}

	/**
	 * Returns income minus expense over matching transactions dated up to today, plus the initial
	 * balance of the selected accounts. With income 500, expense 200 and initial balance 1000, the
	 * result is 1300. The user, account and currency filters come from the state and the helper
	 * fragments below.
	 */
	private double getEndingBalance(Context context, SharedPreferences preferences, WidgetState state,
			String currencyCode, DBAdapter dbAdapter) {
		double totalBalance;
		boolean showFutureTransaction = preferences.getBoolean("pref_future_trans", false);
		dbAdapter.openDataBase();
		// SQLite's total() yields 0.0 rather than NULL when no row matches. The date condition
		// always drops later days. The future-transaction fragment can further drop today's
		// entries timed after now.
		String query = "select total(amount) as \"total[double]\" from transactions b" + " where type = 'expense'"
				+ " and date <= date('now','localtime') "
				+ getFutureTransactionFilterQuery(context, showFutureTransaction) + getUserQuery(context, state)
				+ getAccountQuery(context, state) + DBService.getEnabledTransactionQuery() 
				+ DBService.getAccountCurrencyFilterQuery(currencyCode)
				+ getRepeatTransactionQuery(context);

		Log.i(LOG_TAG, query);
		Double totalExpense = dbAdapter.queryForDouble(query, null);
		query = "select total(amount) as \"total[double]\" from transactions b" + " where type = 'income'"
				+ " and date <= date('now','localtime') "
				+ getFutureTransactionFilterQuery(context, showFutureTransaction) + getUserQuery(context, state)
				+ getAccountQuery(context, state) + DBService.getEnabledTransactionQuery()
				+ DBService.getAccountCurrencyFilterQuery(currencyCode)
				+ getRepeatTransactionQuery(context);
		Log.i(LOG_TAG, query);
		Double totalIncome = dbAdapter.queryForDouble(query, null);
		String[] accountId = null;
		// null stands for every account of the user in the currency; otherwise a one-element array
		// with the chosen account.
		if(state.accountId>0) {
			accountId = new String[] { Utils.toString(state.accountId) };
		}
		double totalInitialBalance = DBService.getTotalInitialBalance(state.userId,accountId,state.currencyCode,dbAdapter);
		totalBalance = totalIncome.doubleValue() - totalExpense.doubleValue()+totalInitialBalance;
		dbAdapter.close();
		return totalBalance;
	}

	/**
	 * Returns an empty string for 0, which applies no filter; otherwise an "and" clause. The
	 * leading and trailing spaces let fragments be appended directly after other clauses.
	 */
	private String getUserQuery(Context context, WidgetState state) {
		return (state.userId == 0) ? "" : " and b.user = " + state.userId + " ";
	}

	/**
	 * accountId 0 means all accounts, so no filter. The currency fragment added alongside it still
	 * limits the rows to one currency.
	 */
	private String getAccountQuery(Context context, WidgetState state) {
		return (state.accountId == 0) ? "" : " and b.account = " + state.accountId + " ";
	}

	/**
	 * With the preference off, keeps rows dated before today, or dated today with a time no later
	 * than now. With it on, adds nothing.
	 */
	private String getFutureTransactionFilterQuery(Context context, boolean showFutureTransaction) {
		return (!showFutureTransaction) ? " and (b.date < date('now', 'localtime') " + " or" + " (b.date = date('now', 'localtime') and time(b.time) <= time('now', 'localtime')) "
				+ ") " : "";
	}

	/**
	 * Keeps every non-repeating row, but a repeating row only when its date is not after today.
	 */
	private String getRepeatTransactionQuery(Context context) {
		return " AND ((b.is_repeat = 0) OR (b.is_repeat = 1 AND b.date <= date('now','localtime'))) ";
	}

	/**
	 * Loads one widget's settings from keys of the form NAME-id, for example "USER_ID-12" for
	 * widget 12. Missing keys give these defaults: user 0 (nothing drawn), account 0 (all), mode 0
	 * (today), currency "USD", and all rows shown. userName is not read here.
	 */
	private WidgetState getWidgetStateById(Context context, int appWidgetId) {
		WidgetState state = new WidgetState();
		SharedPreferences config = context.getSharedPreferences("com.t2.t2expense.WidgetConfigActivity",
				Context.MODE_PRIVATE);
		state.userId = config.getInt(String.format("USER_ID-%d", appWidgetId), 0);
		state.accountId = config.getInt(String.format("ACCOUNT_ID-%d", appWidgetId), 0);
		// The account's display name is stored under the USER_NAME key; storeState writes it under
		// the same key.
		state.accountName = config
				.getString(String.format("USER_NAME-%d", appWidgetId), context.getResources().getString(R.string.all));
		state.calendarMode = config.getInt(String.format("CALENDAR-%d", appWidgetId), 0);
		state.currencyCode = config.getString(String.format("CURRENCY_CODE-%d", appWidgetId), "USD");
		state.showExpense = config.getInt(String.format("SHOW_EXPENSE-%d", appWidgetId), 1);
		state.showIncome = config.getInt(String.format("SHOW_INCOME-%d", appWidgetId), 1);
		state.showBalance = config.getInt(String.format("SHOW_BALANCE-%d", appWidgetId), 1);
		Log.i(LOG_TAG, "getWidgetStateById = " + state);
		return state;
	}

	/**
	 * Saves only the account id, account name and period. User, currency and show flags keep
	 * whatever values were saved earlier. commit writes synchronously, so a reload right after
	 * sees the new values.
	 */
	private void storeState(Context context, int appWidgetId, WidgetState state) {
		SharedPreferences config = context.getSharedPreferences("com.t2.t2expense.WidgetConfigActivity",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = config.edit();
		mEditor.putInt(String.format("ACCOUNT_ID-%d", appWidgetId), state.accountId);
		mEditor.putString(String.format("USER_NAME-%d", appWidgetId), state.accountName);
		mEditor.putInt(String.format("CALENDAR-%d", appWidgetId), state.calendarMode);
		mEditor.commit();
	}

	/**
	 * Mutable snapshot of one widget's settings. Only calendarMode drives the period choice; the
	 * period methods overwrite userName and accountName from the database.
	 */
	private class WidgetState {
		int userId;
		int accountId;
		public String currencyCode;
		public int showBalance;
		public int showIncome;
		public int showExpense;
		public String accountName;
		public String userName;
		int calendarMode;

		@Override
		public String toString() {
			return "[UserId:" + userId + ", AccountId:" + accountId + ", Account Name:" + accountName
					+ ", Curency Code:" + currencyCode + ", Calendar Mode:" + calendarMode +", Show Expense:"+showExpense+", Show Income:"+showIncome+", Show Balance:"+showBalance+"]";
		}
	}
}
