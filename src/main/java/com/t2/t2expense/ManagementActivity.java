/*
 * Serves as the app's main menu: it picks a landscape or portrait panel layout, then wires each
 * tile in that layout to open another screen, a dialog or an outside share, email or browser
 * intent. onCreate must run in order: locale, theme and the no-title window feature are applied
 * before super.onCreate and setContentView, and only then does initializeUI look up the tiles. The
 * settings tile starts Preferences with request code 2, and onActivityResult reacts to that code
 * alone. The language tile stores the chosen language, re-applies the locale, renames the seeded
 * category, account and payment-status rows in the database to the new language's strings, and
 * refreshes the screen.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;

import com.t2.t2expense.common.AppRater;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.widget.CustomSpinnerAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ManagementActivity extends LockableActivity {

	/**
	 * Holds the activity as a Context so the anonymous click listeners below can build intents and
	 * dialogs; inside those listeners a bare this would be the listener, not the activity.
	 */
	protected final Context ACTIVITY = this;
	/**
	 * Default shared preferences, loaded in initializeUI and written by the language picker when
	 * it stores pref_language.
	 */
	private SharedPreferences preferences;
	private MyApplication appState;
	/**
	 * Holds the language selection dialog created by the language tile's listener.
	 */
	protected AlertDialog alert;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, so cancelling settings re-applies nothing.
		if (resultCode == Activity.RESULT_OK) {
			// Code 2 pairs with startActivityForResult(intent, 2) in the settings tile listener;
			// no other request code is handled here.
			if (requestCode == 2) { // Preferences
				if (data != null && data.getExtras() != null) {
					Boolean exit = Utils.toBoolean(data.getExtras().get("exit"));
					// When the settings screen returns an extra named exit that converts to true,
					// the whole app process is ended at once, and the wallpaper step below is
					// never reached.
					if (exit) {
						int pid = android.os.Process.myPid();
						android.os.Process.killProcess(pid);
					}
				}
				// Settings may have changed the wallpaper, so it is applied again when the
				// activity comes back.
				Utils.setWallpaper(this);
			}
		}
		// The superclass still sees every result, whatever its code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Chooses between two layouts that must both define every tile id looked up in initializeUI.
	 * For an orientation value that is neither landscape nor portrait, no content view is set
	 * here.
	 */
	private void setLayoutOrientation(Configuration config) {
		// Checks the orientation of the screen
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.setContentView(R.layout.management_panel_landscape);
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setContentView(R.layout.management_panel_portrait);
		}
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		// Example: a name such as Kid's becomes Kid''s, which SQL reads back as one apostrophe
		// inside a quoted literal.
		return value.replace("'", "''");
	}

	/**
	 * Runs after a layout has been set, since every findViewById below looks in the current
	 * content view. It also reads preferences and the application object, which the listeners use
	 * later.
	 */
	private void initializeUI() {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		appState = ((MyApplication) getApplicationContext());
		// Applied here as well as after returning from settings, so the panel shows the current
		// wallpaper on creation.
		Utils.setWallpaper(this);

		LinearLayout layoutAddTransaction = (LinearLayout) findViewById(R.id.layoutAddTransaction);
		LinearLayout layoutExpenseBook = (LinearLayout) findViewById(R.id.layoutExpenseBook);
		LinearLayout layoutExpenseCategories = (LinearLayout) findViewById(R.id.layoutExpenseCategories);
		LinearLayout layoutIncomeCategories = (LinearLayout) findViewById(R.id.layoutIncomeCategories);
		LinearLayout layoutRecur = (LinearLayout) findViewById(R.id.layoutRecur);
		LinearLayout layoutUser = (LinearLayout) findViewById(R.id.layoutUser);
		LinearLayout layoutAccount = (LinearLayout) findViewById(R.id.layoutAccount);
		LinearLayout layoutPaymentStatus = (LinearLayout) findViewById(R.id.layoutPaymentStatus);
		LinearLayout layoutLicense = (LinearLayout) findViewById(R.id.layoutLicense);
		LinearLayout layoutBudget = (LinearLayout) findViewById(R.id.layoutBudget);
		LinearLayout layoutCurrencyConverter = (LinearLayout) findViewById(R.id.layoutCurrencyConverter);
		LinearLayout layoutCalculator = (LinearLayout) findViewById(R.id.layoutCalculator);
		LinearLayout layoutTipCalculator = (LinearLayout) findViewById(R.id.layoutTipCalculator);
		LinearLayout layoutDiscountAndTaxCalculator = (LinearLayout) findViewById(R.id.layoutDiscountAndTaxCalculator);
		LinearLayout layoutInterest = (LinearLayout) findViewById(R.id.layoutInterest);
		LinearLayout layoutBackup = (LinearLayout) findViewById(R.id.layoutBackup);
		LinearLayout layoutChart = (LinearLayout) findViewById(R.id.layoutChart);
		LinearLayout layoutSearch = (LinearLayout) findViewById(R.id.layoutSearch);
		LinearLayout layoutSettings = (LinearLayout) findViewById(R.id.layoutSettings);
		LinearLayout layoutLanguage = (LinearLayout) findViewById(R.id.layoutLanguage);
		LinearLayout layoutReport = (LinearLayout) findViewById(R.id.layoutReport);
		LinearLayout layoutTags = (LinearLayout) findViewById(R.id.layoutTags);
		LinearLayout layoutAbout = (LinearLayout) findViewById(R.id.layoutAbout);
		LinearLayout layoutFeatureRequest = (LinearLayout) findViewById(R.id.layoutFeatureRequest);
		LinearLayout layoutShare = (LinearLayout) findViewById(R.id.layoutShare);
		LinearLayout layoutRate = (LinearLayout) findViewById(R.id.layoutRate);
		LinearLayout layoutHelp = (LinearLayout) findViewById(R.id.layoutHelp);
		LinearLayout layoutChangelog = (LinearLayout) findViewById(R.id.layoutChangelog);
		LinearLayout layoutTodo = (LinearLayout) findViewById(R.id.layoutTodo);

		layoutChangelog.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ChangeLog cl = new ChangeLog(ManagementActivity.this);
				cl.getFullLogDialog().show();
			}
		});

		layoutInterest.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// extendLockTimer, inherited from LockableActivity, is called before starting the
				// calculator and converter tools and before share and email intents; the other
				// tiles do not call it.
				extendLockTimer();
				Intent i = new Intent(ACTIVITY, InterestCalculatorActivity.class);
				startActivity(i);
			}
		});

		layoutAddTransaction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opens the add screen as an expense entry for the user that MyApplication reports
				// as current.
				Intent i = new Intent(ACTIVITY, AddTransactionActivity.class);

				Bundle extras = new Bundle();
				extras.putString("param_transaction", "expense");
				extras.putInt("param_user", appState.getCurrentUserId());
				i.putExtras(extras);
				startActivity(i);
			}
		});

		layoutExpenseBook.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Intent i = new Intent(ACTIVITY, TransactionListActivity.class);

				// Calculate today date
				Calendar c = Calendar.getInstance();
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				String date = df.format(c.getTime());

				Bundle extras = new Bundle();
				extras.putInt("param_report_mode", 0);
				extras.putString("param_report_date", date);
				extras.putString("param_transaction", "both");
				i.putExtras(extras);
				startActivity(i);
			}
		});

		layoutExpenseCategories.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ACTIVITY, CategoryActivity.class);
				Bundle extras = new Bundle();
				// List mode 2 is passed to the category, user, account and payment-status screens
				// alike; the two category tiles differ only in the transaction type extra.
				extras.putInt("param_list_mode", 2);
				extras.putString("param_transaction", "expense");
				intent.putExtras(extras);
				startActivity(intent);
			}
		});

		layoutIncomeCategories.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ACTIVITY, CategoryActivity.class);
				Bundle extras = new Bundle();
				extras.putInt("param_list_mode", 2);
				extras.putString("param_transaction", "income");
				intent.putExtras(extras);
				startActivity(intent);
			}
		});

		layoutRecur.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ACTIVITY, RepeatTransactionListActivity.class);
				startActivity(intent);
			}
		});

		layoutUser.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ACTIVITY, UserActivity.class);
				Bundle extras = new Bundle();
				extras.putInt("param_list_mode", 2);
				intent.putExtras(extras);
				startActivity(intent);
			}
		});

		layoutAccount.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ACTIVITY, AccountActivity.class);
				Bundle extras = new Bundle();
				extras.putInt("param_list_mode", 2);
				intent.putExtras(extras);
				startActivity(intent);
			}
		});

		layoutPaymentStatus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ACTIVITY, PaymentStatusActivity.class);
				Bundle extras = new Bundle();
				extras.putInt("param_list_mode", 2);
				intent.putExtras(extras);
				startActivity(intent);
			}
		});

		layoutBudget.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ACTIVITY, BudgetActivity.class);
				startActivity(intent);
			}
		});

		layoutCurrencyConverter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				extendLockTimer();
				Intent intent = new Intent(ACTIVITY, CurrencyConverterActivity.class);
				startActivity(intent);
			}
		});

		layoutCalculator.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				extendLockTimer();
				Intent i = new Intent(ACTIVITY, CalculatorActivity.class);

				Bundle extras = new Bundle();
				// The calculator starts from an amount of "0" with the widget flag set to "1".
				extras.putString("amount", "0");
				extras.putString("param_widget", "1");
				i.putExtras(extras);
				startActivity(i);
			}
		});

		layoutTipCalculator.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				extendLockTimer();
				Intent intent = new Intent(ACTIVITY, TipCalculatorActivity.class);
				startActivity(intent);
			}
		});

		layoutDiscountAndTaxCalculator.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				extendLockTimer();
				Intent intent = new Intent(ACTIVITY, DiscountAndTaxCalculator.class);
				startActivity(intent);
			}
		});

		layoutBackup.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ACTIVITY, BackupDataActivity.class);
				startActivity(intent);
			}
		});

		layoutChart.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ACTIVITY, ChartMakerActivity.class);
				startActivity(intent);
			}
		});

		layoutSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ACTIVITY, SearchActivity.class);
				startActivity(intent);
			}
		});

		layoutSettings.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ACTIVITY, Preferences.class);
				// Started for a result so onActivityResult can kill the process or re-apply the
				// wallpaper when settings closes.
				startActivityForResult(intent, 2);
			}
		});

		layoutLanguage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// The same languageValues array supplies the adapter's images and, below, the
				// preference value, so the row at position which maps to
				// languageValueArray[which].
				String[] arr_titles = getResources().getStringArray(R.array.languageArray);
				String[] arr_images = getResources().getStringArray(R.array.languageValues);

				CustomSpinnerAdapter langAdapter = new CustomSpinnerAdapter(ManagementActivity.this,
						R.layout.custom_spinner_row, arr_titles, arr_images);

				final String languageValueArray[] = getResources().getStringArray(R.array.languageValues);

				AlertDialog.Builder builder = new AlertDialog.Builder(ManagementActivity.this);

				builder.setTitle(getResources().getString(R.string.select_language));
				builder.setAdapter(langAdapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Each template fills the new name and description and matches rows by the
						// old name, so only rows still carrying the seeded old-language name are
						// renamed.
						String sqlCategoriesTemplate = "UPDATE category SET name = '%1$s', description = '%2$s' WHERE name = '%3$s'";
						String sqlAccountsTemplate = "UPDATE account SET name = '%1$s' WHERE name = '%2$s'";
						String sqlPaymentStatusTemplate = "UPDATE payment_status SET name = '%1$s', description = '%2$s' WHERE name = '%3$s'";
						// The old-language seed strings must be read before applyLocale below;
						// read afterwards they would already be the new language and every update
						// would match nothing.
						String[] oldLanguageCategories = getResources().getStringArray(R.array.initCategories);
						String[] oldLanguageAccounts = getResources().getStringArray(R.array.initAccounts);
						String[] oldLanguagePaymentStatus = getResources().getStringArray(R.array.initPaymentStatus);

						String lang = languageValueArray[which];

						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("pref_language", lang);
						// commit writes synchronously, so the new language is stored before the
						// locale is re-applied from it.
						editor.commit();
						MyApplication appState = ((MyApplication) getApplicationContext());
						appState.applyLocale();

						// Update translated categories to new language
						String[] newLanguageCategories = getResources().getStringArray(R.array.initCategories);
						String[] newLanguageAccounts = getResources().getStringArray(R.array.initAccounts);
						String[] newLanguagePaymentStatus = getResources().getStringArray(R.array.initPaymentStatus);

						DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(ACTIVITY);
						dbAdapter.openDataBase();

						// The loop walks the old array's length and indexes the new array with it,
						// so both languages need the same number of entries in the same order.
						// Each entry is split on semicolons: for categories and payment statuses
						// field 0 is the name and field 1 the description, e.g. "Food;Meals" gives
						// name Food and description Meals.
						int n = oldLanguageCategories.length;
						for (int i = 0; i < n; i++) {
							String[] newArray = newLanguageCategories[i].trim().split(";");
							String[] oldArray = oldLanguageCategories[i].trim().split(";");
							String[] paramArray = new String[] { escapeSql(newArray[0]), escapeSql(newArray[1]),
									escapeSql(oldArray[0]) };
							String sql = String.format(sqlCategoriesTemplate, paramArray);
							dbAdapter.execute(sql);
						}

						n = oldLanguageAccounts.length;
						for (int i = 0; i < n; i++) {
							String[] newArray = newLanguageAccounts[i].trim().split(";");
							String[] oldArray = oldLanguageAccounts[i].trim().split(";");
							// Account entries use field 1 as the name and field 0 is not used, so
							// each account entry needs at least two fields in both languages.
							String[] paramArray = new String[] { escapeSql(newArray[1]), escapeSql(oldArray[1]) };
							String sql = String.format(sqlAccountsTemplate, paramArray);
							dbAdapter.execute(sql);
						}

						n = oldLanguagePaymentStatus.length;
						for (int i = 0; i < n; i++) {
							String[] newArray = newLanguagePaymentStatus[i].trim().split(";");
							String[] oldArray = oldLanguagePaymentStatus[i].trim().split(";");
							String[] paramArray = new String[] { escapeSql(newArray[0]), escapeSql(newArray[1]),
									escapeSql(oldArray[0]) };
							String sql = String.format(sqlPaymentStatusTemplate, paramArray);
							dbAdapter.execute(sql);
						}

						// The adapter is closed only after all three tables are updated.
						dbAdapter.close();

						// Refreshes the activity so the panel reappears in the new language.
						Utils.refresh(ManagementActivity.this);
					}
				});
				alert = builder.create();
				alert.show();
			}
		});

		layoutReport.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ManagementActivity.this, ReportActivity.class);
				startActivity(intent);
			}
		});

		layoutTags.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ACTIVITY, TagsActivity.class);
				startActivity(intent);
			}
		});

		layoutFeatureRequest.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(ACTIVITY).setCancelable(true)
						.setTitle(getResources().getString(R.string.contact_purpose))
						.setNegativeButton(R.string.cancel, null)
						.setItems(R.array.contactPurpose, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoginterface, int index) {

								// contactPurposeValues is indexed with the position chosen from
								// contactPurpose, so the two arrays must have matching order and
								// length; the chosen value becomes the email subject.
								String[] purporseTitle = getResources().getStringArray(R.array.contactPurposeValues);

								Intent i = new Intent(Intent.ACTION_SEND);
								i.setType("text/html");

								i.putExtra(Intent.EXTRA_EMAIL,
										new String[] { getResources().getString(R.string.dev_email) });
								i.putExtra(Intent.EXTRA_SUBJECT, purporseTitle[index]);

								StringBuffer sb = new StringBuffer();
								sb.append(getResources().getString(R.string.feature_request_email_content));

								/* Adding debug information */
								if (index == 0) {
									Display wm = getWindowManager().getDefaultDisplay();
									DisplayMetrics metrics = new DisplayMetrics();
									wm.getMetrics(metrics);

									// Stays null if the package lookup fails, and the version line
									// then reads N/A instead of a name and code.
									PackageInfo pInfo = null;
									try {
										pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
									} catch (PackageManager.NameNotFoundException e) {
										e.printStackTrace();
									}

									sb.append("\n-----------------\n[DEBUG DATA, DO NOT REMOVE]");
									sb.append("\nApp version: "
											+ (pInfo != null ? pInfo.versionName + " Code: " + pInfo.versionCode
													: "N/A"));
									sb.append("\nAndroid version: " + android.os.Build.VERSION.RELEASE);
									sb.append("\nKernel/Baseband: " + System.getProperty("os.version") + "/"
											+ android.os.Build.VERSION.INCREMENTAL);
									sb.append("\nAPI level: " + android.os.Build.VERSION.SDK_INT);
									sb.append("\nDevice: " + android.os.Build.DEVICE);
									sb.append("\nModel: " + Build.MODEL + " " + "(" + android.os.Build.PRODUCT + ")");
									// Width and height come from the default display, alongside
									// the density from its metrics.
									sb.append("\nResolution: " + wm.getWidth() + "x" + wm.getHeight());
									sb.append("\nDensity: " + metrics.densityDpi);
								}

								i.putExtra(Intent.EXTRA_TEXT, sb.toString());
								extendLockTimer();
								startActivity(i);
							}
						}).create().show();
			}
		});

		layoutAbout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ACTIVITY, AboutActivity.class);
				startActivity(intent);
			}
		});

		layoutShare.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/html");
				i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_friends_email_subject));
				i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_friends_email_body));
				extendLockTimer();
				startActivity(i);
			}
		});

		layoutRate.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				AppRater.showRateDialog(ManagementActivity.this, null);
			}
		});

		layoutHelp.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Without a connection an alert is shown and no browser intent is sent; with one,
				// the manual link from string resources is opened for viewing.
				if (!Utils.isOnline(ACTIVITY)) {
					Utils.alert(ACTIVITY, getResources().getString(R.string.no_connection));
				} else {
					String url = getResources().getString(R.string.user_manual_link);
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(myIntent);
				}
			}
		});

		layoutLicense.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ACTIVITY, LicenseActivity.class);
				startActivity(intent);
			}
		});

		layoutTodo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ACTIVITY, TodoListActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The locale is applied before super.onCreate and before any layout is inflated, so the
		// resources loaded below use the chosen language.
		appState = ((MyApplication) getApplicationContext());
		appState.applyLocale();
		Utils.applyTheme(this, 0);
		// Android requires window features to be requested before content is added, so this must
		// stay ahead of setLayoutOrientation.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// The layout is chosen from the orientation at creation time; initializeUI then runs
		// against that layout.
		setLayoutOrientation(getResources().getConfiguration());
		initializeUI();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Called on every resume, not only on creation, so the ad step repeats each time the menu
		// comes back to the foreground.
		Utils.showAds(this);
	}
}
