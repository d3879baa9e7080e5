/*
 * Launch activity that either runs first-time setup or forwards to HomeActivity, depending on the
 * isFirstLaunch preference, which defaults to true. Setup shows language and currency spinners
 * preselected from the device language. Changing the language saves it and restarts this activity.
 * Done writes the default preferences on the main thread, then builds the database on
 * ProcessThread. That thread reports back through handler, which opens HomeActivity or undoes the
 * setup flag and alerts. A normal launch records the new version code after an upgrade, then goes
 * to HomeActivity.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.t2.t2expense.common.LicenseUtil;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.widget.CustomSpinnerAdapter;

import java.util.Locale;

public class MainActivity extends Activity {

    private static final String LOG_TAG = "com.t2.t2expense.MainActivity";
    /**
     * Alias for this, so anonymous listeners and the handler can pass the activity as a Context.
     */
    protected final Context ACTIVITY = this;
    /**
     * Starts false in each new instance, so the spinner's first selection callback, fired after
     * setSelection, is swallowed; only later picks save the language and reload.
     */
    protected boolean isLanguageSelected;
    private Spinner spnLanguage;
    private Spinner spnCurrency;
    private TextView txtUsername;
    // Preferences object
    private SharedPreferences preferences;
    /**
     * Blocks a second Done tap while the database is being built; only the failure branch of
     * handler clears it.
     */
    private boolean isProcessing = false;
    protected ProgressDialog processDialog;
    protected String defaultUserName;
    private MyApplication appState;
    private String selectedLocale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        appState = (MyApplication) getApplicationContext();

        if (isFirstLaunch()) {
            processFirstLaunch();
        } else {
            processNormalLaunch();
        }
    }

    private void processNormalLaunch() {
        int oldVersionCode = 0;
        // A missing value gives 0; the catch also covers a stored value of another type, for which
        // getInt throws ClassCastException.
        try {
            oldVersionCode = preferences.getInt("pref_version_code", 0);
        } catch (Exception e) {

        }
        int newVersionCode = Utils.getVersionCode(this);

        // If user update application
        if (newVersionCode > oldVersionCode) {

            // Only an exact version code of 74 back-fills the symbol position and the start of
            // week, month and year, with the same values setup writes.
            if (newVersionCode == 74) {
                // Set default symbol_position preference
                SharedPreferences.Editor editor = preferences.edit();
                editor = preferences.edit();
                // selectedLocale is never set on this path, so a missing pref_language makes the
                // comparison false and stores "1".
                editor.putString("pref_symbol_position",
                        MyApplication.LOCALE_VIETNAM.equals(preferences.getString("pref_language", selectedLocale))
                                ? Utils.toString(0)
                                : Utils.toString(1));
                editor.commit();

                // Set default start_day_of_week preference
                editor = preferences.edit();
                editor.putString("pref_start_day_of_week",
                        Utils.toString(1));
                editor.commit();

                // Set default pref_start_day_of_month preference
                editor = preferences.edit();
                editor.putString("pref_start_day_of_month",
                        Utils.toString(1));
                editor.commit();

                // Set default pref_start_month_of_year preference
                editor = preferences.edit();
                editor.putString("pref_start_month_of_year",
                        Utils.toString(1));
                editor.commit();
            }

            SharedPreferences.Editor editor = preferences.edit();
            // Stored after any upgrade steps, so this branch runs once per upgrade.
            editor.putInt("pref_version_code", newVersionCode);
            editor.commit();
        }

        // goto home screen
        final Intent intent = new Intent(ACTIVITY, HomeActivity.class);
        startActivity(intent);

        // Finishing keeps Back from HomeActivity from landing on this empty launcher.
        finish();
    }

    private void processFirstLaunch() {
        // request remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature has to run before this setContentView.
        setContentView(R.layout.setup);
        Utils.setWallpaper(this);

        // Add default serial
        String serial = LicenseUtil.getSerialNumber(ACTIVITY);
        // A missing serial, or one that converts to 0, is replaced by "E" followed by the current
        // epoch milliseconds.
        if (serial == null || Utils.toLong(serial) == 0) {
            serial = "E" + String.valueOf(System.currentTimeMillis());
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("serial", serial);
            editor.commit();
        }

        spnLanguage = (Spinner) findViewById(R.id.spnLanguage);
        spnCurrency = (Spinner) findViewById(R.id.spnCurrency);
        txtUsername = (TextView) findViewById(R.id.txtUsername);
        Button btnDone = (Button) findViewById(R.id.btnDone);
        /**** Take an array of strings and populate Spinner language.****/
        String arr_titles[] = getResources().getStringArray(R.array.languageArray);
        String arr_images[] = getResources().getStringArray(R.array.languageValues);
        // The title and value arrays are used index for index, and languageValues is indexed again
        // below to map spinner positions to language codes.
        CustomSpinnerAdapter langAdapter = new CustomSpinnerAdapter(this, R.layout.custom_spinner_row, arr_titles, arr_images);
        spnLanguage.setAdapter(langAdapter);
        /*** Take an array of strings and populate Spinner currency.*/
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, Utils.getCurrencyNameResourceId(this), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnCurrency.setAdapter(adapter);

        // Present after refresh, which passes the typed username so it survives the restart.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            defaultUserName = bundle.getString("defaultUserName");
            txtUsername.setText(defaultUserName);
        }

        // get system default locale
        if (appState.getLocale() != null) {
            // Only set when the application reports a locale; the device language, not the app
            // locale, drives both preselections.
            selectedLocale = Locale.getDefault().getLanguage();
            String[] languageCurrencyMapping = getResources().getStringArray(R.array.localeSetting);
            String[] currencyCode = Utils.getCurrencyCodeResource(this);
            // Each localeSetting entry is "language,currency"; for an entry "xx_YY,ABC" and device
            // language "xx", the currency whose code equals "ABC" is selected. If several entries
            // match, the last one wins.
            for (String map : languageCurrencyMapping) {
                String[] parts = Utils.explode(map, ",");
                if (parts[0].toLowerCase().startsWith(selectedLocale.toLowerCase())) {
                    for (int i = 0; i < currencyCode.length; i++) {
                        if (currencyCode[i].equalsIgnoreCase(parts[1])) {
                            spnCurrency.setSelection(i);
                        }
                    }
                }
            }
        }
        getResources().getStringArray(R.array.languageArray);
        final String languageValueArray[] = getResources().getStringArray(R.array.languageValues);
        // Falls back to position 0 when the device language is not in languageValues; with
        // duplicates, the last match wins.
        int selectedLanguage = 0;
        for (int i = 0; i < languageValueArray.length; i++) {
            if (languageValueArray[i].equals(selectedLocale)) {
                selectedLanguage = i;
            }
        }

        spnLanguage.setSelection(selectedLanguage);

        spnLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View view,
                    int position, long id) {
                if (isLanguageSelected) {
                    // Saved, applied to the application, then shown by reloading the activity so
                    // the whole layout is inflated again in the new language.
                    selectedLocale = languageValueArray[position];
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("pref_language",
                            selectedLocale);
                    editor.commit();
                    // apply the new locale
                    appState.applyLocale();
                    // reload
                    refresh();
                } else {
                    isLanguageSelected = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        /** Handle button click event */
        btnDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isProcessing) {
                    // process default preferences
                    isProcessing = true;
                    // Preferences are written before the thread starts, so ProcessThread reads the
                    // chosen pref_currency rather than the "USD" fallback.
                    setDefaultPreferences();
                    // Indeterminate and cancelable; handler dismisses it whichever way the thread
                    // ends.
                    processDialog = ProgressDialog.show(MainActivity.this, "", getResources().getString(R.string.initializing), true, true);
                    ProcessThread processThread = new ProcessThread(handler);
                    processThread.start();
                }
            }
        });
    }

    // Define the Handler that receives messages from the thread and update the progress
    final Handler handler = new Handler() {
        // Created on the main thread, so handleMessage runs there even though ProcessThread sends
        // the message.
        public void handleMessage(Message msg) {
            int action = msg.arg1;

            // A new message has arg1 0, which equals STATE_DONE; ProcessThread sets STATE_FAILED.
            if (action == ProcessThread.STATE_DONE) {
                // After finished, hide the progressDialog
                Intent intent = new Intent(ACTIVITY, HomeActivity.class);
                startActivity(intent);
                // HomeActivity is started first, then the dialog is dismissed and this activity
                // finished, so no setup screen stays on the back stack.
                processDialog.dismiss();
                finish();
            } else if (action == ProcessThread.STATE_FAILED) {
                // Setup stays, so Done can run it again, now or at the next launch.
                processDialog.dismiss();
                isProcessing = false;
                // Undoes the false value written at the end of setDefaultPreferences.
                preferences.edit().putBoolean("isFirstLaunch", true).commit();
                Utils.alert(ACTIVITY, getResources().getString(R.string.can_not_access_database_file));
            }
        }
    };

    private void refresh() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("defaultUserName", txtUsername.getText().toString());
        // finish runs before startActivity, so the old instance leaves and a fresh one is built
        // with the new locale and the username extra.
        finish();
        startActivity(intent);
    }

    /**
     * Each default is written through its own editor and committed one at a time. The decimal
     * setting and symbol position are also read back and pushed into MyApplication's static
     * settings. isFirstLaunch is set to false last, and the failure branch of handler sets it
     * back.
     */
    protected void setDefaultPreferences() {
        // Update language
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_language", selectedLocale);
        editor.commit();

        // Update currency
        editor = preferences.edit();
        String[] currencyValues = Utils.getCurrencyCodeResource(this);
        // Indexes the code array by spinner position; the arrays must be the same length and
        // order.
        editor.putString("pref_currency", currencyValues[spnCurrency.getSelectedItemPosition()]);
        editor.commit();

        // default username
        if (Utils.isNotBlank(Utils.toString(txtUsername.getText()))) {
            defaultUserName = Utils.toString(txtUsername.getText());
        } else {
            defaultUserName = getResources().getString(R.string.default_username);
        }

        // Set default decimal digits
        editor = preferences.edit();
        // Vietnamese gets 0 decimal digits; any other language gets 2.
        editor.putString("pref_decimal",
                selectedLocale.equals(MyApplication.LOCALE_VIETNAM)
                ? "0" : "2");
        editor.commit();
        MyApplication.setDecimal(Utils.toInteger(preferences.getString("pref_decimal", "2")));

        // Set default future_trans
        editor = preferences.edit();
        editor.putBoolean("pref_future_trans", true);
        editor.commit();

        // Set default  add_trans_reminder
        editor = preferences.edit();
        editor.putString("pref_add_trans_reminder", "21:00");
        editor.commit();
        // Schedules the daily reminder at the same 21:00 just stored in pref_add_trans_reminder.
        Utils.setReminder(getApplicationContext(), "21:00");

        // Set reminder_condition
        editor = preferences.edit();
        editor.putString("pref_reminder_condition", "0");
        editor.commit();

        // Set default version_code preference
        // for tracking upgrade
        editor = preferences.edit();
        // 0 makes the next normal launch treat the installed version as an upgrade and record its
        // real code.
        editor.putInt("pref_version_code", 0);
        editor.commit();

        // Set default wallpaper_display_mode preference
        editor = preferences.edit();
        editor.putString("pref_wallpaper_display_mode",
                "0");
        editor.commit();

        // Set default wallpaper_orientation preference
        editor = preferences.edit();
        editor.putString("pref_wallpaper_orientation",
                "1");
        editor.commit();

        // Set default budget_notify preference
        editor = preferences.edit();
        editor.putString("pref_budget_notify", "80");
        editor.commit();

        // Set default date_pattern preference
        editor = preferences.edit();
        editor.putString("pref_date_pattern", "dd/MM/yyyy");
        editor.commit();

        // Set default loans_reminder preference
        editor = preferences.edit();
        editor.putString("pref_loans_reminder", "8:00");
        editor.commit();

        // Set default font size preference
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Above 240 dpi, for example 320, font size "1" is stored; 240 dpi or less stores "0".
        if (metrics.densityDpi > 240) {
            editor = preferences.edit();
            editor.putString("pref_font_size", "1");
            editor.commit();
        } else {
            editor = preferences.edit();
            editor.putString("pref_font_size", "0");
            editor.commit();
        }

        // Set default symbol_position preference
        editor = preferences.edit();
        // Vietnamese stores symbol position "0"; any other language stores "1".
        editor.putString("pref_symbol_position", 
        		selectedLocale.equals(MyApplication.LOCALE_VIETNAM) 
        		? Utils.toString(0)
        		: Utils.toString(1));
        editor.commit();
        MyApplication.setSymbolPosition(Utils.toInteger(preferences.getString("pref_symbol_position", "0")));

        // Set default start_of_week preference
        editor = preferences.edit();
        editor.putString("pref_start_day_of_week",
                Utils.toString(1));
        editor.commit();

        // Set default pref_start_day_of_month preference
        editor = preferences.edit();
        editor.putString("pref_start_day_of_month",
                Utils.toString(1));
        editor.commit();

        // Set default pref_start_month_of_year preference
        editor = preferences.edit();
        editor.putString("pref_start_month_of_year",
                Utils.toString(1));
        editor.commit();

        // Set when it has passed first_launch
        editor = preferences.edit();
        // set it to false
        editor.putBoolean("isFirstLaunch", false);
        editor.commit();
    }

    private boolean isFirstLaunch() {
        return preferences.getBoolean("isFirstLaunch", true);
    }

    /**
     * Builds the initial database off the main thread and sends exactly one message to the handler
     * when it ends.
     */
    class ProcessThread extends Thread {

        // Constants that indicate the current processing state
        static final int STATE_FAILED = -1;
        static final int STATE_RUNNING = 1;
        /**
         * 0 matches the arg1 of a freshly obtained message, so success needs no explicit
         * assignment.
         */
        static final int STATE_DONE = 0;

        // Handler on the main thread that receives messages from this thread
        Handler mHandler;

        // Constructor with an argument that specifies Handler on main thread to
        // which messages will be sent by this thread.
        ProcessThread(Handler h) {
            mHandler = h;
        }

        /**
         * Order is schema, category 0, categories, accounts, payment statuses, then user, in one
         * transaction. An exception rolls it all back, is logged, and STATE_FAILED is sent.
         */
        public void run() {
            // open db
            DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(MainActivity.this);
            dbAdapter.openDataBase();
            // Obtained before the transaction, so the same message is sent after both success and
            // failure.
            Message msg = mHandler.obtainMessage();
            // Everything up to setTransactionSuccessful is committed together; any earlier throw
            // leaves the transaction unmarked, and endTransaction rolls it back.
            dbAdapter.getMyDataBase().beginTransaction();

            try {
                // create db
                String sqlFile = "createDB.sql";
                dbAdapter.executeSQLInAssets(sqlFile);

                // Create an Other category
                dbAdapter.execute("" +
                        "INSERT INTO category VALUES (0, null, null, null, null, null, null)");

                //Create some default categories
                String defaultCurrencyCode = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("pref_currency", "USD");
                String sqlQuery = "INSERT INTO category ('name', 'description', 'type', 'order_no', 'return_type', 'color') VALUES ('%1$s', '%2$s', '%3$s', '%4$s', '%5$s', '%6$s')";
                String initData[] = getResources().getStringArray(R.array.initCategories);

                for (String data : initData) {
                    // Each resource line is split on ";" and the parts fill %1$s onward in order.
                    // Extra parts are ignored, but too few make String.format throw, which fails
                    // the whole setup.
                    String lineArr[] = data.trim().split(";");
                    String sql = String.format(sqlQuery, (Object[]) lineArr);
                    dbAdapter.execute(sql);
                }

                // Create some default accounts
                sqlQuery = "INSERT INTO account ('user_id', 'name', 'initial_balance', 'currency', "
                        + "'image', 'description', 'order_no', 'is_default') VALUES ('%1$s', '%2$s', '%3$s', '" + defaultCurrencyCode + "', '%4$s', '%5$s', '%6$s', '%7$s')";
                initData = getResources().getStringArray(R.array.initAccounts);

                for (String data : initData) {
                    String lineArr[] = data.trim().split(";");
                    String sql = String.format(sqlQuery, (Object[]) lineArr);
                    dbAdapter.execute(sql);
                }

                // Create some default payment status
                sqlQuery = "INSERT INTO payment_status ('name', 'description', 'order_no', 'is_default') VALUES ('%1$s', '%2$s', '%3$s', '%4$s')";
                initData = getResources().getStringArray(R.array.initPaymentStatus);

                for (String data : initData) {
                    String lineArr[] = data.trim().split(";");
                    String sql = String.format(sqlQuery, (Object[]) lineArr);
                    dbAdapter.execute(sql);
                }

                //update user name 
                ContentValues initialValues = new ContentValues();
                initialValues.put("id", 1);					// user id
                initialValues.put("name", defaultUserName);	// default user name
                initialValues.put("is_default", 1);

                // Writes the default user with id 1, the name resolved in setDefaultPreferences,
                // and is_default 1.
                dbAdapter.insertRecordsInDB("user", "id = ?, name = ?, is_default=1", initialValues);
                // Only reached if every insert above succeeded.
                dbAdapter.getMyDataBase().setTransactionSuccessful();

            } catch (Exception e) {
                msg.arg1 = STATE_FAILED;
                Log.e(LOG_TAG, String.valueOf(e.getMessage()), e);
            } finally {
                // Runs on both success and failure, committing or rolling back before the database
                // is closed.
                dbAdapter.getMyDataBase().endTransaction();
                // close db
                dbAdapter.close();
            }
            // Sent after the database is closed, so HomeActivity starts only once this connection
            // has been released.
            mHandler.sendMessage(msg);
        }
    }
}
