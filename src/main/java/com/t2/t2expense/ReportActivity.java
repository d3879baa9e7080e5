/*
 * Builds the screen where users configure and produce expense reports. The report filters live in
 * fields: account, category and payment-status id arrays, chosen tags, the currency symbol, a date
 * range or year, and a title. onCreate, onActivityResult, the date pickers and the tag checkboxes
 * fill them. Generate and Preview both map the report-type spinner position to one of four report
 * builders, which receive a parameter map and return a StringBuffer. saveReport writes that buffer
 * to a file. Generate then offers sharing or opening the file, while Preview always writes a
 * temporary HTML file and opens it.
 */
package com.t2.t2expense;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.LicenseUtil;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.db.DBService;
import com.t2.t2expense.reports.CashbookReport;
import com.t2.t2expense.reports.DetailedReport;
import com.t2.t2expense.reports.SummarizedReport;
import com.t2.t2expense.reports.TagsReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Extends LockableActivity, so extendLockTimer is available and is called before the report is
 * handed to another app.
 */
public class ReportActivity extends LockableActivity
{
	/**
	 * Lets the anonymous listeners below pass this activity wherever a Context is needed.
	 */
	protected final Context ACTIVITY = this;
	private static final String LOG_TAG = "com.t2.t2expense.ReportActivity";
	/**
	 * Bounds of the year spinner: position p stands for year p + MIN_YEAR, so the 51 positions run
	 * from MIN_YEAR to MAX_YEAR inclusive.
	 */
	private static final int MIN_YEAR = 2000;
	private static final int MAX_YEAR = 2050;

	// Variables for the account selector
	private String[] selectedAccountId, selectedCategoryId, selectedTags,
			userArray, selectedPaymentStatusId;
	/**
	 * userArray and userIdArray are parallel arrays filled in onCreate from the user table; with
	 * more than one user, index 0 holds the "all users" label with id 0.
	 */
	private int[] userIdArray;

	/**
	 * Request codes let onActivityResult tell which picker activity returned.
	 */
	private static final int CATEGORY_REQUEST = 2;

	protected static final int ACCOUNT_REQUEST = 3;

	protected static final int PAYMENT_STATUS_REQUEST = 4;

	private ImageView btnPaymentStatus;

	private CheckBox chkFutureTrans, chkToggleTags;

	private Button btnStart, btnEnd;

	private Spinner spnReportType, spnYear;

	private RadioButton rdoHTML, rdoExcel;

	private EditText txtReportTitle;

	private DBAdapter dbAdapter;

	private LinearLayout layoutMonthly, layoutYearly, layoutUser,
			layoutAccount, layoutPaymentStatus, layoutTags, layoutCategory;

	private TextView txtSelectedAccount, txtSelectedCategory,
			txtSelectedPaymentStatus;

	/**
	 * Symbol passed to every report builder; it comes either from the default currency or from the
	 * first selected account.
	 */
	private String currencySymbol;
	private MyApplication appState;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results other than RESULT_OK are ignored, so a cancelled picker keeps the previous
		// selection.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			case ACCOUNT_REQUEST:
				// Each picker returns two parallel extras: param_checked_id holds the ids and
				// param_checked_item holds their display labels.
				selectedAccountId = data
						.getStringArrayExtra("param_checked_id");
				// An empty account selection falls back to the default-currency accounts and warns
				// the user, so reports always have at least the default accounts.
				if (selectedAccountId == null || selectedAccountId.length == 0)
				{
					setDefaultValue();
					Toast.makeText(
							ACTIVITY,
							getResources()
									.getString(
											R.string.warning_no_account_selected_in_expense_book),
							Toast.LENGTH_LONG).show();
				}
				else
				{
					// Labels are joined one per line; a blank result shows the "all" string
					// instead.
					String result = Utils.joinArray(data
							.getStringArrayExtra("param_checked_item"),
							"\n");
					txtSelectedAccount
							.setText((Utils.isNotBlank(result)) ? result
									: getResources().getString(R.string.all));
					// Currency of the first selected account
					String currencyCode = DBService.getCurrencieCodeByAccountId(dbAdapter, Utils
							.toInteger(selectedAccountId[0]));
					// Only the first selected account sets the symbol. If the first account is in
					// one currency and the second in another, every amount is labelled with the
					// first account's symbol.
					currencySymbol = Utils.getCurrencySymbol(ACTIVITY,
							currencyCode);
				}
				break;
			case CATEGORY_REQUEST:
				// The ids are stored exactly as returned and may be null or empty; the label then
				// reads "all".
				selectedCategoryId = data
						.getStringArrayExtra("param_checked_id");
				String result = Utils.joinArray(data
						.getStringArrayExtra("param_checked_item"), "\n");
				txtSelectedCategory.setText((Utils.isNotBlank(result)) ? result
						: getResources().getString(R.string.all));
				break;
			case PAYMENT_STATUS_REQUEST:
				selectedPaymentStatusId = data
						.getStringArrayExtra("param_checked_id");
				// Reuses the result variable declared in the category case, because all cases of a
				// switch share one scope.
				result = Utils.joinArray(data
						.getStringArrayExtra("param_checked_item"), "\n");
				txtSelectedPaymentStatus
						.setText((Utils.isNotBlank(result)) ? result
								: getResources().getString(R.string.all));
				break;
			}
		}
		// The superclass is called for every result, whether or not it was handled here.
		super.onActivityResult(requestCode, resultCode, data);
		return;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Utils.showAds(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The locale and theme are applied before super.onCreate and setContentView, so the layout
		// and strings load with the chosen language and theme.
		appState = (MyApplication) getApplicationContext();
		appState.applyLocale();

		Utils.applyTheme(this, 0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report);
		this.setTitle(R.string.generate_report);

		PreferenceManager.getDefaultSharedPreferences(this);
		Utils.setWallpaper(this);

		rdoHTML = (RadioButton) findViewById(R.id.rdoHTML);
		rdoExcel = (RadioButton) findViewById(R.id.rdoExcel);
		chkFutureTrans = (CheckBox) findViewById(R.id.chkFutureTrans);
		Button btnGenerate = (Button) findViewById(R.id.btnGenerate);
		btnStart = (Button) findViewById(R.id.btnStart);
		btnEnd = (Button) findViewById(R.id.btnEnd);
		txtReportTitle = (EditText) findViewById(R.id.txtReportTitle);
		spnReportType = (Spinner) findViewById(R.id.spnReportType);
		spnYear = (Spinner) findViewById(R.id.spnYear);
		layoutYearly = (LinearLayout) findViewById(R.id.layoutYearly);
		layoutMonthly = (LinearLayout) findViewById(R.id.layoutMonthly);
		layoutUser = (LinearLayout) findViewById(R.id.layoutUser);
		layoutAccount = (LinearLayout) findViewById(R.id.layoutAccount);
		txtSelectedPaymentStatus = (TextView) findViewById(R.id.txtPaymentStatus);
		txtSelectedAccount = (TextView) findViewById(R.id.txtAccount);
		txtSelectedCategory = (TextView) findViewById(R.id.txtCategory);
		layoutCategory = (LinearLayout) findViewById(R.id.layoutCategory);
		layoutAccount = (LinearLayout) findViewById(R.id.layoutAccount);
		layoutPaymentStatus = (LinearLayout) findViewById(R.id.layoutPaymentStatus);
		layoutTags = (LinearLayout) findViewById(R.id.layoutTags);
		chkToggleTags = (CheckBox) findViewById(R.id.chkToggleTags);

		ArrayList<Integer> spinnerArray = new ArrayList<Integer>();
		// i runs from 0 to 50, so the spinner lists the years MIN_YEAR to MAX_YEAR and position
		// equals year minus MIN_YEAR.
		for (int i = 0; i <= MAX_YEAR - MIN_YEAR; i++)
		{
			spinnerArray.add(i + MIN_YEAR);
		}
		ArrayAdapter<Integer> spinnerArrayAdapter = new ArrayAdapter<Integer>(
				this, android.R.layout.simple_spinner_item, spinnerArray);
		spinnerArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnYear.setAdapter(spinnerArrayAdapter);

		// Each picker receives the current selection under param_init_data and reports back
		// through onActivityResult with its request code.
		layoutCategory.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				Intent i = new Intent(ACTIVITY, CategoryActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("param_list_mode", 0);
				bundle.putStringArray("param_init_data",
						selectedCategoryId);

				i.putExtras(bundle);
				startActivityForResult(i, CATEGORY_REQUEST);
			}
		});

		layoutAccount.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Intent i = new Intent(ACTIVITY, AccountActivityAllUser.class);
				Bundle bundle = new Bundle();
				bundle.putStringArray("param_init_data",
						selectedAccountId);
				i.putExtras(bundle);
				startActivityForResult(i, ACCOUNT_REQUEST);
			}
		});

		layoutPaymentStatus.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Intent i = new Intent(ACTIVITY, PaymentStatusActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("param_list_mode", 0);
				bundle.putStringArray("param_init_data",
						selectedPaymentStatusId);
				i.putExtras(bundle);
				startActivityForResult(i, PAYMENT_STATUS_REQUEST);
			}
		});

		// Generate flow: read the tags, check the license, build the report for the selected type,
		// save it to a report file, then show a dialog with share, open and cancel.
		btnGenerate.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				// Tags are read from the checkboxes on every click, so later checkbox changes are
				// picked up.
				getSelectedTags();
				// Without a gold license the click ends here with an upgrade prompt, and no report
				// is built or saved.
				if(!appState.isLicensedGold()){
					String message = getResources().getString(R.string.upgrade_message);
					LicenseUtil.askUpgrade(ACTIVITY, message);
					return;
				}
				StringBuffer report = null;
				// Spinner positions: 0 is detailed expense, 1 is detailed income, 2 is the yearly
				// summary, 3 is by tags and 4 is the cashbook.
				switch (spnReportType.getSelectedItemPosition())
				{
				case 0:
					report = generateDetailedReport("expense");
					break;
				case 1:
					report = generateDetailedReport("income");
					break;
				case 2:
					report = generateSummarizedReport();
					break;
				case 3:
					report = generateTransactionByTagsReport();
					break;
				case 4:
					report = generateCashbookReport();
					break;
				}
				// The builders receive no format parameter, so both choices write the same
				// content; only the file extension differs.
				String ext;
				if (rdoHTML.isChecked())
				{
					ext = ".html";
				}
				else
				{
					ext = ".xls";
				}
				String dateCode = Utils.formatDate(new Date(
						System.currentTimeMillis()), "yyyyMMddhhmmss");
				// Gives names like "detail_report_" followed by the 14-character timestamp and
				// ".xls" or ".html", whatever the report type.
				String filename = "detail_report_" + dateCode + ext;

				final File file = Utils.getReportFile(ReportActivity.this, filename);
				// saveReport returns false on any exception, which leads to the failure alert
				// below.
				boolean success = saveReport(file, report);

				if (success)
				{
					String message = String.format(getResources().getString(
							R.string.report_generated_success),
							file.getAbsolutePath());
					message += "\n"
							+ getResources().getString(
									R.string.excel_export_note);
					new AlertDialog.Builder(ReportActivity.this)
							.setMessage(message)
							.setCancelable(true)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(
									getResources().getString(R.string.info))
							.setPositiveButton(R.string.share,
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog, int id)
										{
											// Share the report file
											try
											{
												// Called before handing off to another app, ahead of
												// building the send intent.
												extendLockTimer();
												Intent i = new Intent(Intent.ACTION_SEND);
												i.setType("text/html");
												i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(
														R.string.report_file_email_subject));
												i.putExtra(Intent.EXTRA_TEXT, getResources().getString(
														R.string.report_file_email_content));
												i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"
														+ file.getAbsolutePath()));
												

												startActivity(i);

											}
											catch (ActivityNotFoundException ex)
											{
												// Reached when no installed app handles ACTION_SEND;
												// the user gets a short toast instead.
												Log.e(LOG_TAG, ex.getMessage());
												Toast.makeText(
														ReportActivity.this,
														getResources()
																.getString(
																		R.string.no_email_clients),
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									})
							.setNeutralButton(R.string.open,
									new DialogInterface.OnClickListener()
									{

										@Override
										public void onClick(
												DialogInterface dialog, int id)
										{
											// Excel files cannot be previewed in the app
											if (rdoExcel.isChecked())
											{
												Utils.alert(
														ReportActivity.this,
														getResources()
																.getString(
																		R.string.excel_export_note));
											}
											else
											{
												// HTML reports open in ReportPreviewActivity, which
												// receives the file path.
												Intent intent = new Intent(
														ReportActivity.this,
														ReportPreviewActivity.class);
												intent.putExtra(
														"param_filename",
														file.getAbsolutePath());
												startActivity(intent);
											}
										}
									})
							.setNegativeButton(R.string.cancel, null).create()
							.show();
				}
				else
				{
					String message = String.format(getResources().getString(
							R.string.report_generated_failed), file
							.getAbsolutePath());
					Utils.alert(ReportActivity.this, message);
				}
			}
		});

		Button btnPreview = (Button) findViewById(R.id.btnPreview);
		btnPreview.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				// Preview does not check the license and always writes HTML, whatever format radio
				// button is selected.
				getSelectedTags();
				StringBuffer report = null;
				switch (spnReportType.getSelectedItemPosition())
				{
				case 0:
					report = generateDetailedReport("expense");
					break;
				case 1:
					report = generateDetailedReport("income");
					break;
				case 2:
					report = generateSummarizedReport();
					break;
				case 3:
					report = generateTransactionByTagsReport();
					break;
				case 4:
					report = generateCashbookReport();
					break;
				}
				// The millisecond timestamp gives each preview its own temporary file name.
				String filename = System.currentTimeMillis() + ".html";
				File file = Utils.getReportTempFile(ACTIVITY, filename);
				// The preview activity is started whatever saveReport returns.
				saveReport(file, report);
				Intent intent = new Intent(ReportActivity.this,
						ReportPreviewActivity.class);
				intent.putExtra("param_filename", file.getAbsolutePath());
				// The preview flag is set here but not on the "open" path after Generate.
				intent.putExtra("preview", true);
				startActivity(intent);
			}
		});

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.reportTypes,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnReportType.setAdapter(adapter);
		spnReportType
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{

					@Override
					public void onItemSelected(AdapterView<?> arg0, View view,
							int position, long id)
					{
						// Changing the type resets the title; position 2 switches to the year
						// spinner, and every other position shows the date range.
						switch (position)
						{
						case 0:
							setDefaultState(0);
							break;
						case 1:
							setDefaultState(1);
							break;
						case 2:
							setSummarizedYearlyState();
							break;
						case 3:
							setDefaultState(3);
							break;
						case 4:
							setDefaultState(4);
							break;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0)
					{
					}
				});

		// Stores the adapter in a field, because setDefaultValue and the account branch of
		// onActivityResult query through it.
		dbAdapter = DBAdapter.getDBAdapterInstance(ACTIVITY);
		dbAdapter.openDataBase();

		String sql = "SELECT id, name FROM user";
		ArrayList<HashMap<String, Object>> result = dbAdapter.getMapList(sql,
				null);
		int i = 0;
		// With 3 users both arrays get length 4: index 0 holds the "all users" label with id 0,
		// and the users fill 1 to 3. With one user the length is 1 and there is no "all" entry.
		if (result.size() > 1)
		{
			i++;
			userArray = new String[result.size() + i];
			userIdArray = new int[result.size() + i];
			userArray[0] = getResources().getString(R.string.all_user);
			userIdArray[0] = 0;
		}
		else
		{
			userArray = new String[result.size()];
			userIdArray = new int[result.size()];
		}

		for (HashMap<String, Object> map : result)
		{
			userArray[i] = map.get("name").toString();
			userIdArray[i] = Utils.toInteger(map.get("id"));
			i++;
		}

		dbAdapter.close();

		chkToggleTags.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				// The master checkbox sets every tag checkbox to its own state, checked or
				// unchecked.
				int count = layoutTags.getChildCount();
				for (int i = 0; i < count; i++)
				{
					CheckBox chkTag = (CheckBox) layoutTags.getChildAt(i);
					chkTag.setChecked(isChecked);
				}
			}
		});

		// Adds one checkbox per tag; a null list leaves the tag area empty.
		String[] uniqueTagList = Utils.getTagsList(dbAdapter);
		if (uniqueTagList != null)
		{
			for (String tag : uniqueTagList)
			{
				CheckBox chkTag = new CheckBox(ReportActivity.this);
				chkTag.setText(tag);
				chkTag.setTextAppearance(ACTIVITY,
						android.R.style.TextAppearance_Medium);
				layoutTags.addView(chkTag);
			}
		}

		// Startup order: default accounts and currency first, then the expense-report layout and
		// title, then the current period's dates on the buttons.
		setDefaultValue();

		setDefaultState(0);
		updateToday();
	}

	/**
	 * Shows the year spinner and selects the current year, clamped into MIN_YEAR to MAX_YEAR. A
	 * current year of MIN_YEAR + 25 selects position 25; years past MAX_YEAR select the last
	 * position.
	 */
	protected void setSummarizedYearlyState()
	{
		layoutYearly.setVisibility(View.VISIBLE);
		layoutMonthly.setVisibility(View.GONE);
		String reportTitle = getResources().getString(
				R.string.summarized_yearly_report_title);
		txtReportTitle.setText(reportTitle);

		int year = Calendar.getInstance().get(Calendar.YEAR);

		if (year > MAX_YEAR)
		{
			year = MAX_YEAR;
		}
		else if (year < MIN_YEAR)
		{
			year = MIN_YEAR;
		}

		int yearPosition = year - MIN_YEAR;

		spnYear.setSelection(yearPosition);
	}

	/**
	 * Selects the accounts in the default currency, passing -1 as the user argument, and takes the
	 * symbol from that currency. The account label lists one "user, account, currency" string per
	 * line.
	 */
	private void setDefaultValue()
	{
		String defaultCurrencyCode = DBService
				.getDefaultCurrency(dbAdapter);

		selectedAccountId = DBService.getAccountIdByCurrencyCode(dbAdapter,
				-1, defaultCurrencyCode);

		// Get account currency symbol
		currencySymbol = Utils.getCurrencySymbol(ACTIVITY,
				defaultCurrencyCode);

		// Each map must carry username, account_name and currency, which become the parts of one
		// label.
		ArrayList<HashMap<String, Object>> selectedAccountList = DBService
				.getUserAccounts(dbAdapter,
						selectedAccountId);
		// Default selected account list
		ArrayList<HashMap<String, Object>> result = selectedAccountList;
		String[] itemValue = new String[result.size()];
		int i = 0;

		for (HashMap<String, Object> map : result)
		{
			itemValue[i++] = Utils.getUserAccountString(Utils
					.toString(map
							.get("username")), Utils
					.toString(map
							.get("account_name")),
					Utils.toString(map
							.get("currency")));
		}

		String result2 = Utils
				.joinArray(itemValue, "\n");
		txtSelectedAccount
				.setText((Utils.isNotBlank(result2)) ? result2 : getResources()
						.getString(R.string.all));
	}

	/**
	 * Shows the date-range layout and sets a title for types 0, 1, 3 and 4; any other value leaves
	 * the title null.
	 */
	private void setDefaultState(int reportType)
	{
		layoutYearly.setVisibility(View.GONE);
		layoutMonthly.setVisibility(View.VISIBLE);
		String reportTitle = null;
		switch (reportType)
		{
		case 0:
			reportTitle = getResources().getString(
					R.string.expense_report_title);
			break;
		case 1:
			reportTitle = getResources().getString(R.string.income_report_title);
			break;
		case 3:
			reportTitle = getResources().getString(R.string.tags_report_title);
			break;
		case 4:
			reportTitle = getResources().getString(
					R.string.cashbook_report_title);
			break;
		}
		txtReportTitle.setText(reportTitle);
	}

	/**
	 * The button's text is the start date itself. It is parsed back with APPLICATION_DATE_PATTERN
	 * to seed the picker, and generateDetailedReport and the others read the same text.
	 */
	public void onClick_btnStartDate(View v)
	{
		Calendar c = Calendar.getInstance();
		String inputDate = Utils.toString(btnStart.getText());
		c.setTime(Utils.toDate(inputDate, Constant.APPLICATION_DATE_PATTERN));

		DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
		{

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth)
			{
				// DatePicker months are 0-based, hence the +1. Month index 0 and day 5 give
				// "<year>-1-5", with no zero padding, before formatDateFromSQLStyle converts it to
				// the display pattern.
				String date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
				String result = Utils.formatDateFromSQLStyle(date);
				btnStart.setText(result);
			}

		};
		new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), c.get(Calendar.DATE)).show();

	}

	/**
	 * Fills both buttons with the current period, based on the configured first day of the month:
	 * dateRange[0] is the start and dateRange[1] the end.
	 */
	private void updateToday()
	{
		Calendar calendar = Calendar.getInstance();
		int START_DATE = Utils.getFirstDayOfMonth(ACTIVITY);
		Date[] dateRange = Utils.getMonthlyDateRange(START_DATE,
				calendar.getTime());

		btnStart.setText(Utils.formatDate(dateRange[0],
				Constant.APPLICATION_DATE_PATTERN));
		btnEnd.setText(Utils.formatDate(dateRange[1],
				Constant.APPLICATION_DATE_PATTERN));
	}

	/**
	 * Same as onClick_btnStartDate, but for the end date held on btnEnd.
	 */
	public void onClick_btnEndDate(View v)
	{
		Calendar c = Calendar.getInstance();
		String inputDate = Utils.toString(btnEnd.getText());
		c.setTime(Utils.toDate(inputDate, Constant.APPLICATION_DATE_PATTERN));

		DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
		{

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth)
			{
				String date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
				String result = Utils.formatDateFromSQLStyle(date);
				btnEnd.setText(result);

			}

		};
		new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), c.get(Calendar.DATE)).show();
	}

	/**
	 * Writes the report as UTF-8 and returns true only if writing and flushing succeed. Any
	 * exception, including a null report, is logged and returns false, and finally closes the
	 * stream in every case.
	 */
	private boolean saveReport(File file, StringBuffer report)
	{
		FileOutputStream fOut = null;
		try
		{
			fOut = new FileOutputStream(file);
			OutputStreamWriter osw = new OutputStreamWriter(fOut, "UTF-8");
			// Byte order mark so that spreadsheet programs detect UTF-8
			osw.write('\ufeff');
			osw.write(report.toString());
			osw.flush();
			fOut.close();
			return true;
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Unable to write report", e);
			return false;
		}
		finally
		{
			if (fOut != null)
			{
				try
				{
					fOut.close();
				}
				catch (IOException e)
				{
					Log.e(LOG_TAG, "Unable to close report file", e);
				}
			}
		}
	}

	/**
	 * type goes into param_types as "expense" or "income". The title and both dates are passed as
	 * the widgets' CharSequence text, not as parsed dates.
	 */
	private StringBuffer generateDetailedReport(String type)
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("param_title", txtReportTitle.getText());
		params.put("param_start_date", btnStart.getText());
		params.put("param_end_date", btnEnd.getText());
		params.put("param_future_trans", chkFutureTrans.isChecked());
		params.put("param_accounts", selectedAccountId);
		params.put("param_categories", selectedCategoryId);
		params.put("param_payment_status", selectedPaymentStatusId);
		params.put("param_types", type);
		params.put("param_tags", selectedTags);
		params.put("param_decimal", MyApplication.getDecimal());
		params.put("param_currency_symbol", currencySymbol);
		DetailedReport r = new DetailedReport(this, params);
		return r.generate();
	}

	/**
	 * The yearly summary takes its year from the spinner position plus MIN_YEAR and gets no start
	 * or end date.
	 */
	private StringBuffer generateSummarizedReport()
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("param_year", spnYear.getSelectedItemPosition()
				+ MIN_YEAR);
		params.put("param_title", txtReportTitle.getText());
		params.put("param_future_trans", chkFutureTrans.isChecked());
		params.put("param_accounts", selectedAccountId);
		params.put("param_categories", selectedCategoryId);
		params.put("param_payment_status", selectedPaymentStatusId);
		params.put("param_tags", selectedTags);
		params.put("param_decimal", MyApplication.getDecimal());
		params.put("param_currency_symbol", currencySymbol);
		SummarizedReport r = new SummarizedReport(this, params);
		return r.generate();
	}

	/**
	 * Same parameters as the detailed report except param_types.
	 */
	private StringBuffer generateTransactionByTagsReport()
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("param_title", txtReportTitle.getText());
		params.put("param_start_date", btnStart.getText());
		params.put("param_end_date", btnEnd.getText());
		params.put("param_future_trans", chkFutureTrans.isChecked());
		params.put("param_accounts", selectedAccountId);
		params.put("param_categories", selectedCategoryId);
		params.put("param_payment_status", selectedPaymentStatusId);
		params.put("param_tags", selectedTags);
		params.put("param_decimal", MyApplication.getDecimal());
		params.put("param_currency_symbol", currencySymbol);
		TagsReport r = new TagsReport(this, params);
		return r.generate();
	}

	/**
	 * Same parameters as generateTransactionByTagsReport, handed to CashbookReport.
	 */
	private StringBuffer generateCashbookReport()
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("param_title", txtReportTitle.getText());
		params.put("param_start_date", btnStart.getText());
		params.put("param_end_date", btnEnd.getText());
		params.put("param_future_trans", chkFutureTrans.isChecked());
		params.put("param_accounts", selectedAccountId);
		params.put("param_categories", selectedCategoryId);
		params.put("param_payment_status", selectedPaymentStatusId);
		params.put("param_tags", selectedTags);
		params.put("param_decimal", MyApplication.getDecimal());
		params.put("param_currency_symbol", currencySymbol);
		CashbookReport r = new CashbookReport(this, params);
		return r.generate();
	}

	/**
	 * The array is sized to all tag checkboxes and filled from the front with the checked labels.
	 * With 5 tags and 2 checked, entries 0 and 1 hold labels and entries 2 to 4 stay null.
	 */
	private void getSelectedTags()
	{
		int count = layoutTags.getChildCount();
		selectedTags = new String[count];
		int i = 0;
		for (int b = 0; b < count; b++)
		{
			CheckBox chkTag = (CheckBox) layoutTags.getChildAt(b);
			if (chkTag.isChecked())
			{
				selectedTags[i++] = Utils.toString(chkTag.getText());
			}
		}
	}
}
