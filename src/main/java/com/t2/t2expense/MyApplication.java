/*
 * Loads app-wide settings from the default SharedPreferences once, in onCreate: currency symbol
 * position, decimal places, language, license state, date patterns and a device-specific
 * value-pack flag. Symbol position, decimals and the value-pack flag are static, so they can be
 * read without the Application object, while user, currency, locale and license are instance state
 * reached through it. applyLocale is public so the language preference can be applied again after
 * it changes.
 */
package com.t2.t2expense;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.LicenseUtil;
import com.t2.t2expense.common.Utils;

import java.util.Locale;

public class MyApplication extends Application {
	public static final String APP_NAME = "t2expense";

	/**
	 * Static and 0 until initialize reads the preference.
	 */
	private static int symbolPosition = 0;
	/**
	 * Stays 0 until onCreate runs; after that it holds the preference, which defaults to 2.
	 */
	private static int decimal= 0;
	
	public static String LOCALE_VIETNAM = "vi";
	public static String LOCALE_ENGLISH = "en";
	

	private Locale locale = null;
	private String currentUser = null;
	private int currentUserId = -1;
	private String currencyCode = null;
	
	/**
	 * -3 means no license value has been set yet; noLicensed checks for this value and setLicensed
	 * replaces it with what LicenseUtil returns.
	 */
	private int licensed = -3;
	
	private static boolean isValuePack = false;
	
	/**
	 * Public and reset to 0 at startup; callers read and write it directly.
	 */
	public long mLastPause;
	
	private static boolean showFutureTransaction = false;

	public static int getSymbolPosition() {
		return symbolPosition;
	}

	public static void setSymbolPosition(int symbolPosition) {
		MyApplication.symbolPosition = symbolPosition;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public static boolean isValuePack() {
		return isValuePack;
	}

	public static void setValuePack(boolean isValuePack) {
		MyApplication.isValuePack = isValuePack;
	}

	public int getCurrentUserId() {
		return currentUserId;
	}

	public static int getDecimal() {
		return decimal;
	}

	public static void setDecimal(int decimal) {
		MyApplication.decimal = decimal;
	}

	public int getLicensed() {
		return licensed;
	}

	public void setCurrentUserId(int currentUserId) {
		this.currentUserId = currentUserId;
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(String currentUser) {
		this.currentUser = currentUser;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		initialize();
	}

	private void initialize() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		
		
		/** Symbol position **/
		String position = pref.getString("pref_symbol_position", 
				Utils.toString(Integer.valueOf(0)));
		// When the preference is missing, the default is the string form of 0, so the symbol
		// position stays 0.
		setSymbolPosition(Utils.toInteger(position));

		
		/** Decimal **/
		String strDecimal = pref.getString("pref_decimal", "2");
		setDecimal(Utils.toInteger(strDecimal));

		applyLocale();

		/** Check if app licensed **/
		setLicensed(LicenseUtil.getLicense(this));
		
		// Writes the shared static patterns in Constant, so every formatter that reads them
		// follows the preference; the default becomes "dd/MM/yyyy HH:mm:ss" for date and time.
		Constant.APPLICATION_DATE_PATTERN = pref.getString("pref_date_pattern", "dd/MM/yyyy");
		Constant.APPLICATION_DATE_TIME_PATTERN = Constant.APPLICATION_DATE_PATTERN + " HH:mm:ss"; 

		String firmwareVersion = System.getProperty("os.version");
        // Set only when both the kernel version and the release string start with these prefixes;
        // otherwise the static flag keeps its current value.
        if(firmwareVersion.startsWith("2.6.35.7") && Build.VERSION.RELEASE.startsWith("2.3.6")) {
        	setValuePack(true);
        }
        
        mLastPause = 0;

	}

	/**
	 * Uses the saved language, or the device's default language when none is saved. It sets it as
	 * the JVM default and in the base context's resource configuration, so string lookups
	 * afterwards return that language.
	 */
	public void applyLocale() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String language = pref.getString("pref_language", null);
		if (language == null) {
			language = Locale.getDefault().getLanguage();
		}
		
		// Built from the language code alone, so the locale has no country part.
		locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration config = getBaseContext().getResources().getConfiguration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());
	}
	
	public boolean isLicensedGold(){
		return licensed == LicenseUtil.LICENSE_GOLD;
	}
	
	public boolean isLicensedSilver() {
		return licensed == LicenseUtil.LICENSE_SILVER;
	}
	/**
	 * True for gold or silver; a LicenseUtil value that is neither these nor -3 makes both
	 * isLicensed and noLicensed false.
	 */
	public boolean isLicensed() {
		return isLicensedGold() || isLicensedSilver();
	}
	
	public boolean noLicensed() {
		return licensed == -3;
	}

	public void setLicensed(int licensed) {
		this.licensed = licensed;
	}

	
	
	
}
