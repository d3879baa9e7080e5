/*
 * Serves as the setup screen a widget host opens when a widget is placed, letting the user pick a
 * user, a period, one of that user's account currencies and which totals to show. Choices are
 * written to one SharedPreferences file under keys suffixed with the widget id, so each placed
 * widget keeps separate settings. The result stays CANCELED until the save button stores the
 * settings. Saving returns the widget id with RESULT_OK and broadcasts an update to
 * T2WidgetProvider. deleteWidgetSetting is static and clears the same keys for one id.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.db.DBService;
import com.t2.t2expense.widget.T2WidgetProvider;

import java.util.ArrayList;
import java.util.HashMap;

public class WidgetConfigActivity extends Activity {
    
    /**
     * Preferences file name used by both saveWidgetSetting and deleteWidgetSetting, so removals
     * hit the same file the settings were written to.
     */
    public static final String PREFS_NAME = "com.t2.t2expense.WidgetConfigActivity";
    /**
     * Key templates filled in by String.format with the widget id; for widget 7 the user key
     * becomes USER_ID-7. The ACCOUNT_ID and USER_NAME keys are removed in deleteWidgetSetting but
     * never written by this class.
     */
    public static final String PREFS_SETTING_ACCOUNT_ID = "ACCOUNT_ID-%d";
    public static final String PREFS_SETTING_USER_ID = "USER_ID-%d";
    public static final String PREFS_SETTING_CURRENCY_CODE = "CURRENCY_CODE-%d";
    public static final String PREFS_SETTING_USER_NAME = "USER_NAME-%d";
    public static final String PREFS_SETTING_CALENDAR_MODE = "CALENDAR-%d";
    public static final String PREFS_SETTING_SHOW_EXPENSE = "SHOW_EXPENSE-%d";
    public static final String PREFS_SETTING_SHOW_INCOME = "SHOW_INCOME-%d";
    public static final String PREFS_SETTING_SHOW_BALANCE = "SHOW_BALANCE-%d";
	
	private static final String LOG_TAG = "com.t2.t2expense.widget.T2WidgetProvider";
    private MyApplication appState;
    private Spinner spnUser;
    private Spinner spnPeriod;
    private Spinner spnCurrency;
    
    private CheckBox chkShowExpense;
    private CheckBox chkShowIncome;
    private CheckBox chkShowBalance;
    /**
     * Stays INVALID_APPWIDGET_ID until read from the launching intent's extras; the save handler
     * writes settings under whatever value it holds.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    
    /**
     * Currency codes for the user selected in spnUser, in the same order as spnCurrency's items,
     * so a currency spinner position indexes straight into this list.
     */
    protected ArrayList<String> availableCurrenciesArray;
    /**
     * Holds the "id" and "name" arrays from Utils.extractPair, which share indexes. A position in
     * spnUser can therefore be turned back into a user id.
     */
    private HashMap<String, String[]> userPair;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The locale is applied before super.onCreate and setContentView, so the layout is
		// inflated after the change.
		appState = ((MyApplication)getApplicationContext());
        appState.applyLocale();
		
		super.onCreate(savedInstanceState);
		
		// Set the result to CANCELED. This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);

		// Set the view layout resource to use
        setContentView(R.layout.widget_config);
        
        chkShowExpense = (CheckBox) findViewById(R.id.chkShowExpense);
        chkShowIncome = (CheckBox) findViewById(R.id.chkShowIncome);
        chkShowBalance = (CheckBox) findViewById(R.id.chkShowBalance);
        
        spnUser = (Spinner) findViewById(R.id.spnUser);
        spnPeriod = (Spinner) findViewById(R.id.spnPeriod);
        spnCurrency = (Spinner) findViewById(R.id.spnCurrency);
        
        // User rows fill spnUser starting at position 0; the listener below keeps the currency
        // spinner tied to whichever user is selected.
        DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(this);
    	ArrayList<HashMap<String, Object>> userList = DBService.getAllUser(dbAdapter);
    	userPair = Utils.extractPair("id", "name", userList);
    	Utils.fillSpinner(this, spnUser, userPair.get("name"), 0);
    	// Each user selection replaces availableCurrenciesArray and refills spnCurrency from
    	// position 0, keeping the list and the spinner in step for saveWidgetSetting.
    	spnUser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int index, long id) {
				// Reload the currencies of the selected user's accounts
				availableCurrenciesArray = DBService.getAccountCurrencies(dbAdapter, 
						Utils.toInteger(userPair.get("id")[index]));
				Utils.fillSpinner(WidgetConfigActivity.this, spnCurrency, availableCurrenciesArray, 0);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
				
			}
		});
    	
    	// Period choices come from a string array resource; only the selected position, not its
    	// text, is later saved as the calendar mode.
    	String[] arr = getResources().getStringArray(R.array.widgetPeriodArray);
    	Utils.fillSpinner(this, spnPeriod, arr, 0);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        // Extras may be absent, in which case the id stays invalid and the check below finishes
        // the activity.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        
        findViewById(R.id.save_button).setOnClickListener(mOnClickListener);
	}
	
	/**
	 * Stores the settings first, then returns RESULT_OK with the same widget id so the host keeps
	 * the widget. It then closes the screen and broadcasts the provider update so the widget
	 * redraws with the saved values.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Context context = WidgetConfigActivity.this;
			saveWidgetSetting(context, mAppWidgetId);

		    // Make sure we pass back the original appWidgetId
		    Intent resultValue = new Intent();
		    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		    setResult(RESULT_OK, resultValue);
		    finish();
		    
		    // Addressed to T2WidgetProvider by class and carries a custom action string rather
		    // than the standard widget update action.
		    Intent intent = new Intent(WidgetConfigActivity.this, T2WidgetProvider.class);
	        intent.setAction("com.t2.t2expense.widget.T2WidgetProvider?update");
	        context.sendBroadcast(intent);
		}
	};
	
	/**
	 * Writes one widget's settings through a single editor and commits once. The user id is looked
	 * up in userPair by spinner position, the period is stored as its position, and each checkbox
	 * becomes 1 or 0 instead of a boolean.
	 */
	void saveWidgetSetting(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        
        int userID = Utils.toInteger(userPair.get("id")[spnUser.getSelectedItemPosition()]);
        
    	prefs.putInt(String.format(PREFS_SETTING_USER_ID, appWidgetId), userID);
    	prefs.putInt(String.format(PREFS_SETTING_CALENDAR_MODE, appWidgetId), spnPeriod.getSelectedItemPosition());
    	// When the chosen user has no account currencies, the spinner has no selection and no
    	// currency key is written, so any earlier value for this id stays.
    	int currencyPos = spnCurrency.getSelectedItemPosition();
    	if (currencyPos != AdapterView.INVALID_POSITION) {
    		prefs.putString(String.format(PREFS_SETTING_CURRENCY_CODE, appWidgetId), availableCurrenciesArray.get(currencyPos));
    	}
    	
    	prefs.putInt(String.format(PREFS_SETTING_SHOW_EXPENSE, appWidgetId), (chkShowExpense.isChecked() ? 1 : 0));
    	prefs.putInt(String.format(PREFS_SETTING_SHOW_INCOME, appWidgetId), (chkShowIncome.isChecked() ? 1 : 0));
    	prefs.putInt(String.format(PREFS_SETTING_SHOW_BALANCE, appWidgetId), (chkShowBalance.isChecked() ? 1 : 0));
    	
        // commit writes synchronously, so the values are stored before the update broadcast sent
        // after this method returns.
        prefs.commit();

        Log.i(LOG_TAG, "saveWidgetSetting: UserID=" + userID + 
        		"appWidgetId=" + appWidgetId);
	}
	
	/**
	 * Removes every key template for one widget id, including ones this class never writes;
	 * removing a key that is absent has no effect.
	 */
	public static void deleteWidgetSetting(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        
    	prefs.remove(String.format(PREFS_SETTING_USER_ID, appWidgetId));
    	prefs.remove(String.format(PREFS_SETTING_ACCOUNT_ID, appWidgetId));
    	prefs.remove(String.format(PREFS_SETTING_CURRENCY_CODE, appWidgetId));
    	
    	prefs.remove(String.format(PREFS_SETTING_USER_NAME, appWidgetId));
    	prefs.remove(String.format(PREFS_SETTING_CALENDAR_MODE, appWidgetId));
    	prefs.remove(String.format(PREFS_SETTING_SHOW_EXPENSE, appWidgetId));
    	prefs.remove(String.format(PREFS_SETTING_SHOW_INCOME, appWidgetId));
    	prefs.remove(String.format(PREFS_SETTING_SHOW_BALANCE, appWidgetId));
    	
        prefs.commit();
	}
}
