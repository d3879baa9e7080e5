/*
 * Builds the app's settings screen from the preferences XML resource and keeps each entry's
 * summary in step with its stored value. onCreate binds the fields to entries by key and seeds a
 * few summaries. onResume may start the lock screen, refreshes the summaries and then registers
 * this activity as the shared-preference listener; onPause records the pause time and unregisters
 * it. Each change is handled in onSharedPreferenceChanged, which updates the summary, copies some
 * values into static state on Constant and MyApplication, and sends a widget update. Clicks open
 * other activities, and the custom wallpaper crop result comes back through onActivityResult.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;

import java.util.Date;

/**
 * <p>
 * Preference Activity for the application. <br>
 * This activity contain all the application settings. <br>
 * Ex. Date setting, Currency Setting, start day of the week, ect.
 * </p>
 */
public class Preferences extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	private static final String LOG_TAG = Preferences.class.getName();
	private ListPreference startDateOfWeekPreference;
	private ListPreference startDateOfMonthPreference;
	private ListPreference startMonthOfYearPreference;
	private ListPreference wallpaperDisplayModePreference;
	private ListPreference wallpaperOrientationPreference;
	private ListPreference fontSizePreference;
	private ListPreference symbolDisplayPreference;
	private ListPreference decimalPreference;
	private ListPreference datePatternPreference;
	private ListPreference upcomingExpensesPreference;
	private ListPreference reminderPreference;
	private ListPreference reminderConditionPreference;
	private ListPreference budgetNotifyPreference;
	private CheckBoxPreference calendarSyncCheckboxPreference;
	private CheckBoxPreference customWallpaperCheckboxPreference;
	private CheckBoxPreference futureTransactionCheckboxPreference;
	private CheckBoxPreference showLunarDateCheckboxPreference;
	private Preference calendarSyncNowPreference;
	private Preference customWallpaperPreference;
	private Preference downloadWallpaperPreference;
	private Preference aboutPreference;
	private MyApplication appState;
	/**
	 * Set only by the font size and custom wallpaper checkbox changes, and read in onBackPressed.
	 */
	private boolean needRestart;
	private PendingIntent RESTART_INTENT;
	private Preference setScreenLockPreference;
	private static String password;
	private static String confirmPassword;
	
	/**
	 * Milliseconds added to the pause time in onPause, which pushes back the lock check in
	 * onResume; each onResume resets it to 0, so an extension only covers the next pause.
	 */
	public static int extentLock = 0;
	
	/**
	 * Sets 180000 ms (3 minutes). With a pause at time T, mLastPause becomes T + 180000, so
	 * onResume starts the lock screen only when more than 185 seconds have passed since T.
	 */
	public void extendLockTimer()
	{
		extentLock = 3 * 60 * 1000;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for both request codes.
		if (resultCode == Activity.RESULT_OK) {
			// 1003 comes back from ScreenLockerActivity when it is started from the lock setting
			// click. A successful unlock then opens the lock setting screen.
			if (requestCode == Constant.REQUEST_UNLOCK) {
				Intent intent = new Intent(Preferences.this, ScreenLockSettingActivity.class);
				startActivity(intent);

			}

			// The crop intent writes the image straight to the wallpaper file, so a null Intent is
			// only an error when that file does not exist either.
			if (requestCode == Constant.PHOTO_PICKED) {
				if (data == null && !Utils.getWallpaperFile(this).exists()) {
					Toast t = Toast.makeText(this, "no_photo_picked", Toast.LENGTH_SHORT);
					t.show();
				} else if (data != null) {
					data.getExtras();
				}
			}
		}
	}

	/**
	 * Create the setting view and allow user to take the setting action.
	 * 
	 * @param savedInstanceState
	 *            saved Instance State
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The locale is applied before super.onCreate and before the preference XML is inflated
		// below.
		appState = ((MyApplication) getApplicationContext());
		appState.applyLocale();

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);
		// Each key must match an entry in the preferences XML with the same type; a missing key
		// gives null and a later call on it throws NullPointerException, and a different type
		// makes the cast throw ClassCastException.
		budgetNotifyPreference = (ListPreference) getPreferenceScreen().findPreference("pref_budget_notify");
		datePatternPreference = (ListPreference) getPreferenceScreen().findPreference("pref_date_pattern");
		decimalPreference = (ListPreference) getPreferenceScreen().findPreference("pref_decimal");
		symbolDisplayPreference = (ListPreference) getPreferenceScreen().findPreference("pref_symbol_position");
		startDateOfWeekPreference = (ListPreference) getPreferenceScreen().findPreference("pref_start_day_of_week");
		startDateOfMonthPreference = (ListPreference) getPreferenceScreen().findPreference("pref_start_day_of_month");
		startMonthOfYearPreference = (ListPreference) getPreferenceScreen().findPreference("pref_start_month_of_year");
		upcomingExpensesPreference = (ListPreference) getPreferenceScreen().findPreference("pref_upcoming_expenses");
		calendarSyncCheckboxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("pref_calendar_sync");
		calendarSyncNowPreference = getPreferenceScreen().findPreference("pref_calendar_sync_now");
		customWallpaperCheckboxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("pref_custom_wallpaper_checkbox");
		wallpaperDisplayModePreference = (ListPreference) getPreferenceScreen().findPreference("pref_wallpaper_display_mode");
		wallpaperOrientationPreference = (ListPreference) getPreferenceScreen().findPreference("pref_wallpaper_orientation");
		fontSizePreference = (ListPreference) getPreferenceScreen().findPreference("pref_font_size");
		reminderPreference = (ListPreference) getPreferenceScreen().findPreference("pref_add_trans_reminder");
		reminderConditionPreference = (ListPreference) getPreferenceScreen().findPreference("pref_reminder_condition");
		setScreenLockPreference = getPreferenceManager().findPreference("pref_screen_lock");
		futureTransactionCheckboxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("pref_future_trans");
		showLunarDateCheckboxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("pref_show_lunar_date");
		aboutPreference = getPreferenceManager().findPreference("pref_about");
		downloadWallpaperPreference = getPreferenceManager().findPreference("pref_download_wallpaper");
		customWallpaperPreference = getPreferenceManager().findPreference("pref_custom_wallpaper");
		// The picker entry stays usable only while the checkbox is checked;
		// onSharedPreferenceChanged keeps this in step when the checkbox changes.
		customWallpaperPreference.setEnabled(customWallpaperCheckboxPreference.isChecked());
		
		// set lock screen status
		boolean isLock = getPreferenceScreen().getSharedPreferences().getBoolean("is_lock_screen", false);
		String status;
		if (isLock) {
			status = getResources().getString(R.string.enable);
		} else {
			status = getResources().getString(R.string.disable);
		}
		setScreenLockPreference.setSummary(status);
		
		
		showLunarDateCheckboxPreference.setSummary(getResources().getString(R.string.show_lunar_date_summary));

		// Summaries are seeded only where the XML gives none; the condition summary uses the raw
		// value here, and the entry label later.
		if (Utils.isBlank(reminderConditionPreference.getSummary())) {
			reminderConditionPreference.setSummary(reminderConditionPreference.getValue());
		}

		if (Utils.isBlank(budgetNotifyPreference.getSummary())) {
			String message;
			// For example, a value of "0" shows the Off text, and "80" shows budget_notify_summary
			// formatted with "80".
			if (Utils.toInteger(budgetNotifyPreference.getValue()) == 0) {
				message = getResources().getString(R.string.off);
			} else {
				message = String.format(getResources().getString(R.string.budget_notify_summary), Utils.toString(budgetNotifyPreference.getValue()));
			}
			budgetNotifyPreference.setSummary(message);
		}

		String versionName = Utils.getVersionName(this);
		Preference versionPreference = getPreferenceScreen().findPreference("pref_version");
		versionPreference.setSummary(versionName);
		MyApplication applicationContext = (MyApplication) getApplicationContext();

	}

	/**
	 * Always returns false, so the framework's own handling still runs for every click, including
	 * the ones below.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

		if (preference == aboutPreference) {
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
		} else if (preference == downloadWallpaperPreference) {
			// If nothing can handle the market scheme, startActivity throws
			// ActivityNotFoundException; that is caught and the web store URL is tried, and a
			// toast is shown only when both fail.
			String url = "market://search?q=com.t2.wallpaper&c=apps";
			try {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(myIntent);
			} catch (Exception e1) {
				try {
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=com.t2.wallpaper"));
					startActivity(myIntent);
				} catch (Exception e2) {
					Toast.makeText(this, "Could not connect to Android Market!", Toast.LENGTH_LONG).show();
				}
			}
		} else if (preference == customWallpaperPreference) {
			// The crop output is written to the wallpaper file, so the picker is opened only when
			// the SD card is mounted.
			if (Utils.isSDCardMounted()) {
				doCustomWallpaper();
			} else {
				Utils.alert(this, getResources().getString(R.string.sd_card_unmounted));
			}
		}
		
		else if (preference == setScreenLockPreference) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// While the lock is on, the user has to unlock first; the setting screen is then
			// opened by onActivityResult on REQUEST_UNLOCK.
			boolean isLocked = prefs.getBoolean("is_lock_screen", false);
			if (isLocked) {
				Intent intent = new Intent(Preferences.this, ScreenLockerActivity.class);
				startActivityForResult(intent, Constant.REQUEST_UNLOCK);
			} else {
				Intent intent = new Intent(Preferences.this, ScreenLockSettingActivity.class);
				startActivity(intent);
			}
			
		}
		
		
		return false;
	}

	/**
	 * Starts an image picker with crop extras whose aspect and output size follow the display and
	 * the stored orientation (default "1"). Orientation 0 swaps width and height: on a 480x800
	 * display it asks for 800x480, and any other value asks for 480x800. With return-data false
	 * the image goes to the output file rather than back in the result Intent.
	 */
	private void doCustomWallpaper() {
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			int orientation = Utils.toInteger(sharedPreferences.getString("pref_wallpaper_orientation", String.valueOf(1)));
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			intent.putExtra("crop", "true");

			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			if (orientation == 0) {
				intent.putExtra("aspectX", display.getHeight());
				intent.putExtra("aspectY", display.getWidth());
				intent.putExtra("outputX", display.getHeight());
				intent.putExtra("outputY", display.getWidth());
			} else {
				intent.putExtra("aspectX", display.getWidth());
				intent.putExtra("aspectY", display.getHeight());
				intent.putExtra("outputX", display.getWidth());
				intent.putExtra("outputY", display.getHeight());
			}

			intent.putExtra("scale", true);

			

			intent.putExtra("return-data", false);

			intent.putExtra("output", Uri.fromFile(Utils.getWallpaperFile(this)));
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", false);
			startActivityForResult(intent, Constant.PHOTO_PICKED);

		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Photo Not Found!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called only between onResume and onPause, while the listener is registered. Once a change
	 * that needs a restart sets needRestart, it stays set, so onBackPressed restarts the first
	 * activity.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Keys are compared ignoring case in every branch except the reminder condition branch.
		// The date pattern goes into static Constant fields, and the time part is appended, so
		// "dd/MM/yyyy" becomes "dd/MM/yyyy HH:mm:ss".
		if ("pref_date_pattern".equalsIgnoreCase(key)) {
			datePatternPreference.setSummary(Utils.toString(datePatternPreference.getEntry()));
			Constant.APPLICATION_DATE_PATTERN = datePatternPreference.getValue();
			Constant.APPLICATION_DATE_TIME_PATTERN = Constant.APPLICATION_DATE_PATTERN + " HH:mm:ss";
		} else if ("pref_budget_notify".equalsIgnoreCase(key)) {
			String message;
			if (Utils.toInteger(budgetNotifyPreference.getValue()) == 0) {
				message = getResources().getString(R.string.off);
			} else {
				message = String.format(getResources().getString(R.string.budget_notify_summary), Utils.toString(budgetNotifyPreference.getValue()));
			}
			budgetNotifyPreference.setSummary(message);
		} else if ("pref_wallpaper_display_mode".equalsIgnoreCase(key)) {
			wallpaperDisplayModePreference.setSummary(Utils.toString(wallpaperDisplayModePreference.getEntry()));
		} else if ("pref_wallpaper_orientation".equalsIgnoreCase(key)) {
			wallpaperOrientationPreference.setSummary(Utils.toString(wallpaperOrientationPreference.getEntry()));
		} else if ("pref_font_size".equalsIgnoreCase(key)) {
			fontSizePreference.setSummary(Utils.toString(fontSizePreference.getEntry()));
			needRestart = true;
		} else if ("pref_custom_wallpaper_checkbox".equalsIgnoreCase(key)) {
			customWallpaperPreference.setEnabled(customWallpaperCheckboxPreference.isChecked());
			needRestart = true;
		} else if ("pref_future_trans".equalsIgnoreCase(key)) {

			String status = getResources().getString(R.string.hide_future_transactions_hint);
			if (futureTransactionCheckboxPreference.isChecked()) {
				status = getResources().getString(R.string.show_future_transactions_hint);
			}

			futureTransactionCheckboxPreference.setSummary(status);

		} else if ("pref_decimal".equalsIgnoreCase(key)) {
			decimalPreference.setSummary(Utils.toString(decimalPreference.getEntry()));
			// Copies the new decimal setting into MyApplication as an integer, as the next branch
			// does for the symbol position.
			MyApplication.setDecimal(Utils.toInteger(decimalPreference.getValue()));
		} else if ("pref_symbol_position".equalsIgnoreCase(key)) {
			symbolDisplayPreference.setSummary(Utils.toString(symbolDisplayPreference.getEntry()));
			MyApplication.setSymbolPosition(Utils.toInteger(symbolDisplayPreference.getValue()));
		} else if ("pref_start_day_of_week".equalsIgnoreCase(key)) {
			startDateOfWeekPreference.setSummary(Utils.toString(startDateOfWeekPreference.getEntry()));
		} else if ("pref_start_day_of_month".equalsIgnoreCase(key)) {
			startDateOfMonthPreference.setSummary(Utils.toString(startDateOfMonthPreference.getEntry()));
		} else if ("pref_start_month_of_year".equalsIgnoreCase(key)) {
			startMonthOfYearPreference.setSummary(Utils.toString(startMonthOfYearPreference.getEntry()));
		} else if ("pref_upcoming_expenses".equalsIgnoreCase(key)) {
			upcomingExpensesPreference.setSummary(Utils.toString(upcomingExpensesPreference.getEntry()));
		} else if ("pref_add_trans_reminder".equalsIgnoreCase(key)) {
			// Both branches cancel the task with id 101 first, so a new value replaces the earlier
			// reminder instead of adding a second one; "0" only cancels it.
			if ("0".equals(Utils.toString(reminderPreference.getValue()))) {
				Utils.cancelScheduledTask(this.getApplicationContext(), 101);
				reminderPreference.setSummary(Utils.toString(reminderPreference.getEntry()));
			} else {
				Utils.cancelScheduledTask(this.getApplicationContext(), 101);
				Utils.setReminder(this.getApplicationContext(), reminderPreference.getValue());
				String message = String.format(getResources().getString(R.string.add_transaction_reminder_summary), Utils.toString(reminderPreference.getEntry()));
				reminderPreference.setSummary(message);
			}
		} else if ("pref_reminder_condition".equals(key)) {
			reminderConditionPreference.setSummary(reminderConditionPreference.getEntry());
		}

		// Sent after every change, including keys that none of the branches handle.
		Utils.broadcastWidgetUpdate(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();

		extentLock = 0;
		MyApplication appState = (MyApplication) getApplication();
		Date date = new Date();
		// The lock screen is started only when more than 5000 ms have passed since mLastPause,
		// which already includes any extentLock added in onPause.
		if (date.getTime() - appState.mLastPause > 5 * 1000) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean locked = prefs.getBoolean("is_lock_screen", false);

			if (locked) {
				Intent intent = new Intent(this, ScreenLockerActivity.class);
				startActivity(intent);
			}

		}

		// Summaries are rebuilt on every resume because values can change while another activity
		// is in front and the listener is not registered.
		if (datePatternPreference.getEntry() != null) {
			datePatternPreference.setSummary(Utils.toString(datePatternPreference.getEntry()));
		}

		if (wallpaperDisplayModePreference.getEntry() != null) {
			wallpaperDisplayModePreference.setSummary(Utils.toString(wallpaperDisplayModePreference.getEntry()));
		}

		if (wallpaperOrientationPreference.getEntry() != null) {
			wallpaperOrientationPreference.setSummary(Utils.toString(wallpaperOrientationPreference.getEntry()));
		}

		if (fontSizePreference.getEntry() != null) {
			fontSizePreference.setSummary(Utils.toString(fontSizePreference.getEntry()));
		}

		// need to display the values in the summary
		if (decimalPreference.getEntry() != null) {
			decimalPreference.setSummary(Utils.toString(decimalPreference.getEntry()));
		}

		if (symbolDisplayPreference.getEntry() != null) {
			symbolDisplayPreference.setSummary(Utils.toString(symbolDisplayPreference.getEntry()));
		}

		if (startDateOfWeekPreference.getEntry() != null) {
			startDateOfWeekPreference.setSummary(Utils.toString(startDateOfWeekPreference.getEntry()));
		}

		if (startDateOfMonthPreference.getEntry() != null) {
			startDateOfMonthPreference.setSummary(Utils.toString(startDateOfMonthPreference.getEntry()));
		}

		if (startMonthOfYearPreference.getEntry() != null) {
			startMonthOfYearPreference.setSummary(Utils.toString(startMonthOfYearPreference.getEntry()));
		}

		if (upcomingExpensesPreference.getEntry() != null) {
			upcomingExpensesPreference.setSummary(Utils.toString(upcomingExpensesPreference.getEntry()));
		}

		if (futureTransactionCheckboxPreference.isChecked()) {
			String status = getResources().getString(R.string.show_future_transactions_hint);
			futureTransactionCheckboxPreference.setSummary(status);
		} else {
			String status = getResources().getString(R.string.hide_future_transactions_hint);
			futureTransactionCheckboxPreference.setSummary(status);
		}

		// A blank value or "0" shows the Off text; otherwise the entry label is put into
		// add_transaction_reminder_summary.
		if (reminderPreference == null || Utils.isBlank(reminderPreference.getValue()) || "0".equals(Utils.toString(reminderPreference.getValue()))) {
			reminderPreference.setSummary(getResources().getString(R.string.off));
		} else {
			String message = String.format(getResources().getString(R.string.add_transaction_reminder_summary), Utils.toString(reminderPreference.getEntry()));
			reminderPreference.setSummary(message);
		}

		// When the preference has no entries, the first item of reminderConditionArray is shown.
		if (reminderConditionPreference == null || !Utils.isNotBlank(reminderConditionPreference.getEntries())) {
			String[] reminderConditionArray = getResources().getStringArray(R.array.reminderConditionArray);
			reminderConditionPreference.setSummary(reminderConditionArray[0]);
		} else {
			reminderConditionPreference.setSummary(reminderConditionPreference.getEntry());
		}

		if (budgetNotifyPreference.getEntry() != null) {
			String message;
			if (Utils.toInteger(budgetNotifyPreference.getValue()) == 0) {
				message = getResources().getString(R.string.off);
			} else {
				message = String.format(getResources().getString(R.string.budget_notify_summary), Utils.toString(budgetNotifyPreference.getValue()));
			}
			budgetNotifyPreference.setSummary(message);
		}
		// set lock screen status
		boolean isLock = getPreferenceScreen().getSharedPreferences().getBoolean("is_lock_screen", false);
		String status;
		if (isLock) {
			status = getResources().getString(R.string.enable);
		} else {
			status = getResources().getString(R.string.disable);
		}
		setScreenLockPreference.setSummary(status);
		
		// Registered last, after the summaries are set, and paired with the unregister call in
		// onPause.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MyApplication appState = (MyApplication) getApplication();
		Date date = new Date();
		// Stores the pause time plus extentLock, which is the value onResume compares against.
		appState.mLastPause = date.getTime() + extentLock;
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onBackPressed() {
		// -1 is the value of Activity.RESULT_OK. The restart check runs after the normal back
		// handling has finished this activity.
		setResult(-1);
		super.onBackPressed();
		if (needRestart) {
			Utils.restartFirstActivity(this);
		}
	}

	private void refresh() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		finish();
		Intent myIntent = new Intent(Preferences.this, HomeActivity.class);
		startActivity(myIntent);
	}

}
