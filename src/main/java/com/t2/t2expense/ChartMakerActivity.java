/*
 * Builds income and expense charts from the transaction database. The user picks one of four
 * templates: a yearly twelve-period series, a one-month per-day series, or per-category totals
 * over a date range for expenses or for income. The user also picks a bar, line or pie style, a
 * light or dark theme, and filters on accounts, categories, payment statuses, tags and future
 * transactions. Form state is kept in fields that the picker results, the save and restore
 * callbacks and doGenerate all share. onCreate must set the layout and run initializeUI before any
 * defaults are applied. doGenerate then queries through DBAdapter and DBService and passes the
 * arrays to XYMultipleSeriesChart or PieChart.
 */
package com.t2.t2expense;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.t2.t2expense.chart.PieChart;
import com.t2.t2expense.chart.XYMultipleSeriesChart;
import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.db.DBService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Generation reads the year and the date range back from button labels, so those labels must
 * always hold parseable text.
 */
public class ChartMakerActivity extends LockableActivity {

	private static final String LOG_TAG = "com.t2.t2expense.ChartMakerActivity";
	/**
	 * MIN_YEAR and MAX_YEAR bound the default year in setDefaultValue; a clock year outside them
	 * falls back to MIN_YEAR.
	 */
	private static final int MAX_YEAR = 2050;
	private static final int MIN_YEAR = 2000;
	private static final int MULTI_SERIES_BY_MONTH = 1;
	private static final int MULTI_SERIES_BY_YEAR = 0;
	/**
	 * Chart style index set only through setActiveChart: 0 is bar, 1 is line and 2 is pie, which
	 * the category and series code check by these numbers.
	 */
	private int chartType = 0;
	/**
	 * Template index into the chartTemplatesTitle array: 0 is yearly, 1 is monthly by day, 2 is
	 * expense categories and 3 is income categories, as dispatched by doGenerate and setFormState.
	 */
	private int paramChartTemplate = 0;
	/**
	 * Zero-based month, matching both Calendar.MONTH and the position in the monthArray resource.
	 */
	private int paramMonth = 0;
	/**
	 * Gives the anonymous listeners below a Context without writing ChartMakerActivity.this.
	 */
	protected final Context ACTIVITY = this;
	private DBAdapter dbAdapter;
	private String currencySymbol;
	private Button btnStart;
	private Button btnEnd;
	private static final int EXPENSE_CATEGORIES = 2;
	private static final int INCOME_CATEGORIES = 3;
	private LinearLayout layoutDateRange;
	private LinearLayout layoutMonthly;
	private EditText txtChartTitle;
	private Button btnChartTemplate;
	private LinearLayout layoutYearly;

	private SharedPreferences preferences;
	private LinearLayout layoutBarChart;
	private LinearLayout layoutPieChart;
	private LinearLayout layoutLineChart;
	private CheckBox chkFutureTrans;
	/**
	 * The three id arrays are passed back to the picker screens as param_init_data and to the
	 * DBService filter builders when querying.
	 */
	private String[] selectedAccountId;
	private String[] selectedCategoryId;
	private String[] selectedPaymentStatusId;
	private TextView txtSelectedAccount;
	private TextView txtSelectedCategory;
	private TextView txtSelectedPaymentStatus;
	private CheckBox chkToggleTags;
	/**
	 * Rebuilt from the tag checkboxes by getSelectedTags just before generating or saving state,
	 * so it can be stale at other times.
	 */
	private String[] selectedTags;
	private LinearLayout layoutCategory;
	private LinearLayout layoutAccount;	 
	private LinearLayout layoutTags;
	private LinearLayout layoutPaymentStatus;
	private ImageView btnPaymentStatus;
	private RadioButton rdoThemeLight;
	private RadioButton rdoThemeDark;
	/**
	 * Parallel arrays filled in initializeUI; the same index in both refers to the same user.
	 */
	private String[] userArray;
	private int[] userIdArray;
	private LinearLayout layoutYear;
	private Button btnYear;
	private LinearLayout layoutMonth;
	private Button btnMonth;
	/**
	 * Request codes tell apart the three picker screens whose results arrive in onActivityResult.
	 */
	private static final int CATEGORY_REQUEST = 2;
	protected static final int ACCOUNT_REQUEST = 3;
	protected static final int PAYMENT_STATUS_REQUEST = 4;
	private Button btnGenerate;
	private MyApplication appState;
	private Button btnCancel;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CATEGORY_REQUEST:
				selectedCategoryId = data.getStringArrayExtra("param_checked_id");
				String category = Utils.joinArray(data.getStringArrayExtra("param_checked_item"), "\n");
				txtSelectedCategory.setText(Utils.isNotBlank(category) ? category : getResources().getString(R.string.all));
				break;
			case ACCOUNT_REQUEST:
				selectedAccountId = data.getStringArrayExtra("param_checked_id");
				// An empty account choice is not kept. setDefaultValue restores the
				// default-currency accounts, but it also resets the chart style, template, year
				// and month labels.
				if (selectedAccountId == null || selectedAccountId.length == 0) {
					setDefaultValue();
					Toast.makeText(ACTIVITY, getResources().getString(R.string.warning_no_account_selected_in_expense_book), Toast.LENGTH_LONG).show();
					break;
				}
				String account = Utils.joinArray(data.getStringArrayExtra("param_checked_item"), "\n");
				txtSelectedAccount.setText(Utils.isNotBlank(account) ? account : getResources().getString(R.string.all));
				// The currency symbol follows only the first selected account, even when several
				// are chosen.
				currencySymbol = DBService.getCurrencieCodeByAccountId(dbAdapter, Utils.toInteger(selectedAccountId[0]));
				break;
			case PAYMENT_STATUS_REQUEST:
				selectedPaymentStatusId = data.getStringArrayExtra("param_checked_id");
				String paymentStatus = Utils.joinArray(data.getStringArrayExtra("param_checked_item"), "\n");
				txtSelectedPaymentStatus.setText(Utils.isNotBlank(paymentStatus)? paymentStatus : getResources().getString(R.string.all));
				break;
			}
			
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("chartType", chartType); 
		savedInstanceState.putBoolean("chartThemeLight", rdoThemeLight.isChecked()); 
		savedInstanceState.putString("txtChartTitle", Utils.toString(txtChartTitle.getText())); 
		savedInstanceState.putInt("paramChartTemplate", paramChartTemplate); 
		savedInstanceState.putString("btnChartTemplate", btnChartTemplate.getText().toString()); 
		savedInstanceState.putString("btnYear", btnYear.getText().toString()); 
		savedInstanceState.putInt("paramMonth", paramMonth); 
		savedInstanceState.putString("btnMonth", btnMonth.getText().toString()); 
		savedInstanceState.putString("btnStart", Utils.toString(btnStart.getText())); 
		savedInstanceState.putString("btnEnd", Utils.toString(btnEnd.getText()));
		savedInstanceState.putBoolean("chkFutureTrans", chkFutureTrans.isChecked());
		savedInstanceState.putString("txtSelectedAccount", Utils.toString(txtSelectedAccount.getText()));   
		savedInstanceState.putString("txtSelectedCategory", Utils.toString(txtSelectedCategory.getText()));
		savedInstanceState.putString("txtSelectedPaymentStatus", Utils.toString(txtSelectedPaymentStatus.getText())); 		
		savedInstanceState.putStringArray("selectedAccountId", selectedAccountId);
		savedInstanceState.putStringArray("selectedCategoryId", selectedCategoryId); 
		savedInstanceState.putStringArray("selectedPaymentStatusId", selectedPaymentStatusId);	
		// The tag checkboxes are created in code, so their checked state is captured here as a
		// string array.
		getSelectedTags();
		savedInstanceState.putStringArray("selectedTags", selectedTags);
		
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			chartType = savedInstanceState.getInt("chartType");
			// Repaints the highlight of the saved chart style as well as setting chartType.
			setActiveChart(chartType);
			
			boolean themeLight = savedInstanceState.getBoolean("chartThemeLight");
			if (themeLight) {
				rdoThemeLight.setChecked(true);
			} else {
				rdoThemeDark.setChecked(true);
			}

			paramChartTemplate = savedInstanceState.getInt("paramChartTemplate");

			btnChartTemplate.setText(savedInstanceState.getString("btnChartTemplate"));
			// setFormState overwrites the title with a default, which is why the saved title is
			// applied last below.
			setFormState(paramChartTemplate);

			btnYear.setText(savedInstanceState.getString("btnYear"));
			paramMonth = savedInstanceState.getInt("paramMonth");
			btnMonth.setText(savedInstanceState.getString("btnMonth"));

			btnStart.setText(savedInstanceState.getString("btnStart"));
			btnEnd.setText(savedInstanceState.getString("btnEnd"));
			selectedAccountId = savedInstanceState.getStringArray("selectedAccountId");
			selectedCategoryId = savedInstanceState.getStringArray("selectedCategoryId");
			selectedPaymentStatusId = savedInstanceState.getStringArray("selectedPaymentStatusId");
			selectedTags = savedInstanceState.getStringArray("selectedTags");
			txtSelectedAccount.setText(savedInstanceState.getString("txtSelectedAccount"));
			txtSelectedCategory.setText(savedInstanceState.getString("txtSelectedCategory"));
			txtSelectedPaymentStatus.setText(savedInstanceState.getString("txtSelectedPaymentStatus"));
			chkFutureTrans.setChecked(savedInstanceState.getBoolean("chkFutureTrans"));
			txtChartTitle.setText(savedInstanceState.getString("txtChartTitle"));
		}
	}

	/**
	 * Only landscape and portrait are matched; each one loads its own layout with the same view
	 * ids.
	 */
	public void setLayoutOrientation(Configuration cfg) {		
		if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.chart_maker_landscape);
		} else if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.chart_maker_portrait);	
		}
	}	
	
	/**
	 * The array is sized to every tag checkbox, and checked labels are packed from the front. With
	 * three tags and only the second checked, the result is [second, null, null]. The cast relies
	 * on initializeUI adding only CheckBoxes to layoutTags.
	 */
	private void getSelectedTags() 
	{
		int len = layoutTags.getChildCount();
		int i = 0;
		int j = 0;
		selectedTags = new String[len];
		for (i = 0; i < len; i++) {
			CheckBox chkTag= (CheckBox) layoutTags.getChildAt(i);
			if (chkTag.isChecked()) {
				selectedTags[j++] = Utils.toString(chkTag.getText());
			}
		}
	}
	
    @Override
   public void onResume() {   
          super.onResume();   
          Utils.showAds(this);   
   }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		appState = (MyApplication) getApplicationContext();
		appState.applyLocale();
		setTitle(getResources().getString(R.string.chart));
		Utils.applyTheme(this, 0);
		super.onCreate(savedInstanceState);
		appState = (MyApplication) getApplicationContext();
		dbAdapter = DBAdapter.getDBAdapterInstance(ACTIVITY);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		appState = (MyApplication) this.getApplicationContext();
		// ------ SET LAYOUT ORIENTATION ------
		setLayoutOrientation(getResources().getConfiguration());
		initializeUI();		
		// Defaults are set only on a fresh start. On recreation, onRestoreInstanceState fills the
		// form instead.
		if (savedInstanceState == null) {
			setDefaultValue();
			// This follows setDefaultValue so the title picks up the year label that has just been
			// set.
			setFormState(0);
			updateToday();
		}	
	}
	
	/**
	 * Must run after setContentView, since every view is looked up by id here. It also wires all
	 * listeners, builds the user list and creates one checkbox per tag.
	 */
	private void initializeUI() 
	{	
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Utils.setWallpaper(this);
		dbAdapter = DBAdapter.getDBAdapterInstance(this);
		String defaultCurrencyCode = DBService.getDefaultCurrency(dbAdapter);
		currencySymbol = Utils.getCurrencySymbol(this, defaultCurrencyCode);
		
		layoutBarChart = (LinearLayout) findViewById(R.id.layoutBarChart);
		layoutLineChart = (LinearLayout) findViewById(R.id.layoutLineChart);
		layoutPieChart = (LinearLayout) findViewById(R.id.layoutPieChart);
		chkFutureTrans = (CheckBox) findViewById(R.id.chkFutureTrans);
		btnGenerate = (Button) findViewById(R.id.btnGenerate);
		btnStart = (Button) findViewById(R.id.btnStart);
		btnEnd = (Button) findViewById(R.id.btnEnd);
		txtChartTitle = (EditText) findViewById(R.id.txtChartTitle);
		btnChartTemplate = (Button) findViewById(R.id.btnChartTemplate);
		layoutYearly = (LinearLayout) findViewById(R.id.layoutYearly);
		layoutMonthly = (LinearLayout) findViewById(R.id.layoutMonthly);
		layoutDateRange = (LinearLayout) findViewById(R.id.layoutDateRange);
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
		rdoThemeLight = (RadioButton) findViewById(R.id.rdoThemeLight);
		rdoThemeDark = (RadioButton) findViewById(R.id.rdoThemeDark);
		layoutYear = (LinearLayout) findViewById(R.id.layoutYearly);
		btnYear = (Button) findViewById(R.id.btnYear);
		layoutMonth = (LinearLayout) findViewById(R.id.layoutMonthly);
		btnMonth = (Button) findViewById(R.id.btnMonth);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		
		layoutBarChart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setActiveChart(0);
			}
		});
		
		layoutLineChart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setActiveChart(1);
			}
		});
		
		layoutPieChart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setActiveChart(2);
			}
		});
		
		// The three filter rows open picker screens seeded with the current selection; results
		// return through onActivityResult under the matching request code.
		layoutCategory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ACTIVITY, CategoryActivity.class);
				Bundle extras = new Bundle();
				extras.putInt("param_list_mode", 0);
				extras.putStringArray("param_init_data", selectedCategoryId);
				i.putExtras(extras);
				startActivityForResult(i, CATEGORY_REQUEST);
				}
		});
		
		layoutAccount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ACTIVITY, AccountActivityAllUser.class);
				Bundle extras = new Bundle();
				extras.putStringArray("param_init_data", selectedAccountId);
				i.putExtras(extras);
				startActivityForResult(i, ACCOUNT_REQUEST);
			}
		});
		
		layoutPaymentStatus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ACTIVITY, PaymentStatusActivity.class);
				Bundle extras = new Bundle();
				extras.putInt("param_list_mode", 0);
				extras.putStringArray("param_init_data", selectedPaymentStatusId);
				i.putExtras(extras);
				startActivityForResult(i, PAYMENT_STATUS_REQUEST);
			}
		});
		
		btnGenerate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tags are re-read first so that the queries see the checkboxes as they are now.
				getSelectedTags();
				doGenerate();
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The database is opened only for the user query and closed straight after.
		dbAdapter = DBAdapter.getDBAdapterInstance(this);
		dbAdapter.openDataBase();
		String query = "SELECT id, name FROM user";
		ArrayList<HashMap<String, Object>> result = dbAdapter.getMapList(query, null);
		int i = 0;
		// With more than one user, a leading all-users entry with id 0 is added. For example, two
		// users give arrays of length 3: all, first and second. With one user or none, the arrays
		// just mirror the rows.
		if (result.size() > 1) {
			int len = result.size() + 1;
			userArray = new String[len];
			userIdArray = new int[len];
			userArray[i] = getResources().getString(R.string.all_user);
			userIdArray[i] = 0;
			i++;
		} else {
			int len = result.size();
			userArray = new String[len];
			userIdArray = new int[len];
		}
		
		for (HashMap<String, Object> map : result) {
			userArray[i] = map.get("name").toString();
			userIdArray[i] = Utils.toInteger(map.get("id"));
			i++;
		}
		dbAdapter.close();
		
		// The toggle checks or unchecks every tag checkbox together.
		chkToggleTags.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {   
			
			@Override  
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {    
				int len = layoutTags.getChildCount();
				for (int i = 0; i < len; i++) {
					CheckBox chkTag= (CheckBox) layoutTags.getChildAt(i);
					chkTag.setChecked(isChecked);
				}					
			}
			});
			// One checkbox per tag is created here. These children are what getSelectedTags and
			// the toggle iterate over.
			String[] uniqueTagList = Utils.getTagsList(dbAdapter);
			if (uniqueTagList != null) {
				for (String tag :uniqueTagList) {
				    CheckBox chkTag= new CheckBox(this);
					chkTag.setText(tag);
					chkTag.setTextAppearance(ACTIVITY, android.R.style.TextAppearance_Medium);
					layoutTags.addView(chkTag);
				}
			}
			
			// Choosing a year also replaces the chart title with that year.
			btnYear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					new AlertDialog.Builder(ACTIVITY).setCancelable(true)
					.setTitle(getResources().getString(R.string.year))
					.setItems(R.array.chartYearList, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialoginterface, int menuItemIndex) {
							btnYear.setText(getResources().getStringArray(R.array.chartYearList)[menuItemIndex]);
							txtChartTitle.setText(btnYear.getText());
						}
					}).create().show();
				}
			});
			
			// The chosen month is stored as its zero-based list position, and the title becomes
			// the month label.
			btnMonth.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					new AlertDialog.Builder(ACTIVITY).setCancelable(true)
					.setTitle(getResources().getString(R.string.year))
					.setItems(R.array.monthArray, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialoginterface, int menuItemIndex) {
							btnMonth.setText(getResources().getStringArray(R.array.monthArray)[menuItemIndex]);
							paramMonth = menuItemIndex;
							txtChartTitle.setText(btnMonth.getText());		
						}
					}).create().show();
				}
			});
			
			// setFormState runs first to switch the visible sections and default title, and then
			// the template index and label are stored.
			btnChartTemplate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					new AlertDialog.Builder(ACTIVITY).setCancelable(true)
					.setTitle(getResources().getString(R.string.year))
					.setItems(R.array.chartTemplatesTitle, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialoginterface, int menuItemIndex) {
							setFormState(menuItemIndex);
							btnChartTemplate.setText(getResources().getStringArray(R.array.chartTemplatesTitle)[menuItemIndex]);
							paramChartTemplate = menuItemIndex;
						}
					}).create().show();
				}
			});
	}
	
	/**
	 * Exactly one of the three chart tiles is highlighted. A value outside 0 to 2 still sets
	 * chartType but leaves the highlights unchanged.
	 */
	protected void setActiveChart(int i) {
		chartType = i;
		switch (i) {
		case 0:
			layoutBarChart.setBackgroundColor(Color.YELLOW);
			layoutLineChart.setBackgroundColor(Color.TRANSPARENT);
			layoutPieChart.setBackgroundColor(Color.TRANSPARENT);
			break;
		case 1:
			layoutBarChart.setBackgroundColor(Color.TRANSPARENT);
			layoutLineChart.setBackgroundColor(Color.YELLOW);
			layoutPieChart.setBackgroundColor(Color.TRANSPARENT);
			break;
		case 2:
			layoutBarChart.setBackgroundColor(Color.TRANSPARENT);
			layoutLineChart.setBackgroundColor(Color.TRANSPARENT);
			layoutPieChart.setBackgroundColor(Color.YELLOW);
			break;
		}
	}

	/**
	 * The saved template decides which data is fetched. The two time-series templates refuse the
	 * pie style with an alert and build nothing.
	 */
	protected void doGenerate() {
		switch (paramChartTemplate) {
		case 0:
			if (chartType == 2) {
				Utils.alert(ACTIVITY, getResources().getString(R.string.error_pie_chart_not_applicable));
				break;
			}
			// The year comes from the button label, so it depends on the label holding digits.
			int year = Utils.toInteger(btnYear.getText());
			Double[] expense = getYearlyDataArray(year, "expense");
			Double[] income = getYearlyDataArray(year, "income");
			
			// The twelve short month names label the x axis, one per yearly period.
			String[] xTextLabel = getResources().getStringArray(R.array.monthSortArray);
			String[] seriesName = new String[] { getResources().getString(R.string.expense),
					getResources().getString(R.string.income)};
			

			// Colors follow seriesName order: red for expense and blue for income, matching the
			// two data arrays passed afterwards.
			int[] seriesColor = new int[] { getResources().getColor(R.color.red), getResources().getColor(R.color.blue)};
			
			XYMultipleSeriesChart xyMultipleSeriesChart = new XYMultipleSeriesChart(ACTIVITY, 
					chartType, rdoThemeLight.isChecked(), Utils.toString(txtChartTitle.getText()), 
					seriesName, xTextLabel, seriesColor, expense, income);
			xyMultipleSeriesChart.generate();
			break;
			
		case 1:
			if (chartType == 2) {
				Utils.alert(ACTIVITY, getResources().getString(R.string.error_pie_chart_not_applicable));
				break;
			}
			int year1 = Utils.toInteger(btnYear.getText());
			int month = paramMonth;
			Calendar c = Calendar.getInstance();
			// start from day 1 so a late current day cannot roll into the next month
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.YEAR, year1);
			c.set(Calendar.MONTH, month);
			// The label count equals the number of days in the chosen month. For example, February
			// in a leap year gives 29 labels, "1" to "29".
			int maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
			xTextLabel = new String[maxDay];
			
			for (int i = 0; i < xTextLabel.length; i++) {
				xTextLabel[i] = Utils.toString(Integer.valueOf(i + 1));
			}
			
			
			// Each series gets one value per day label, so the arrays line up with xTextLabel.
			expense = getMonthlyDataArray(year1, month, xTextLabel.length, "expense");
			income = getMonthlyDataArray(year1, month, xTextLabel.length, "income");
		
		   String[] seriesName1 = new String[] { getResources().getString(R.string.expense),
					getResources().getString(R.string.income)};
			

		   seriesColor = new int[] { getResources().getColor(R.color.red), getResources().getColor(R.color.blue)};
			
		   XYMultipleSeriesChart xyMultipleSeriesChart2 = new XYMultipleSeriesChart(ACTIVITY, 
					chartType, rdoThemeLight.isChecked(), Utils.toString(txtChartTitle.getText()), 
					seriesName1, xTextLabel, seriesColor, expense, income);
		   xyMultipleSeriesChart2.generate();
			break;
			
		case 2:
			// Range dates are re-parsed from the display pattern into yyyy-MM-dd, the form
			// compared by the BETWEEN clause on b.date.
			String fromDate = Utils.formatDate(Utils.toDate(btnStart.getText().toString(), Constant.APPLICATION_DATE_PATTERN), "yyyy-MM-dd");
			String toDate = Utils.formatDate(Utils.toDate(btnEnd.getText().toString(), Constant.APPLICATION_DATE_PATTERN), "yyyy-MM-dd");
			generateCategoriesChart("expense", fromDate, toDate);
			break;

		case 3:
			 fromDate = Utils.formatDate(Utils.toDate(btnStart.getText().toString(), Constant.APPLICATION_DATE_PATTERN), "yyyy-MM-dd");
		     toDate = Utils.formatDate(Utils.toDate(btnEnd.getText().toString(), Constant.APPLICATION_DATE_PATTERN), "yyyy-MM-dd");
			generateCategoriesChart("income", fromDate, toDate);
			break;
		}
	}

	/**
	 * One grouped query gives a total per category. A first pass sums those totals, and a second
	 * pass builds the names, colors and values for the chosen chart style.
	 */
	private void generateCategoriesChart(String transactionType, String fromDate, String toDate) {
		dbAdapter.openDataBase();
		// SQLite total() returns 0.0 instead of NULL for empty groups. The row is later read under
		// the key total.
		String query =  "SELECT c.id AS category_id, c.name, total(b.amount) as \"total[double]\", c.color, b.transfer_id " 
				+ " FROM transactions b " 
				+ " INNER JOIN category c on b.category = c.id " 
				+ " WHERE b.date BETWEEN ? and ? ";
		
		query += DBService.getAccountQuery(selectedAccountId)  
				+ DBService.getCategoriesQuery(selectedCategoryId) 
				+ DBService.getPaymentStatusQuery(selectedPaymentStatusId)
				+ DBService.getTransactionTypeQuery(new String[] {transactionType}) 
				+ DBService.getTagsQuery(selectedTags)
				+ DBService.getTransactionStatus(1)
				+ DBService.getFutureTransactionFilterQuery(Boolean.valueOf(chkFutureTrans.isChecked()))
				+ DBService.getAccountCurrencyFilterQuery(null)
				+ DBService.getUserQuery(Integer.valueOf(0))
				+ DBService.getEnabledTransactionQuery()
				+ DBService.getTransferFilterQuery(transactionType, null, null, null)
				+ " GROUP BY c.id, b.type "
				+ " HAVING b.type = ?";

		// The bind array supplies fromDate and toDate for the BETWEEN and transactionType for the
		// HAVING, in that order.
		ArrayList<HashMap<String, Object>> list = dbAdapter.getMapList(query, new String[] {fromDate, toDate, transactionType});
		dbAdapter.close();
		
		int n = list.size();
		if (n > 0) {
			double total = 0;
			Double[] values = new Double[n];
			int[] colors = new int[n];
			String[] names = new String[n];
			
			// The grand total is needed before any pie percentage can be computed.
			for (int i = 0; i < values.length; i++) {
				total += Utils.toDouble(list.get(i).get("total"));
			}

			for (int i = 0; i < values.length; i++) {
				HashMap<String, Object> item = list.get(i);
				
				String name = Utils.toString(item.get("name"));
				int categoryId = Utils.toInteger(item.get("category_id"));
				int color;
				// The per-type color applies to bar and line charts; the pie branch replaces it
				// with the category's own color.
				if ("expense".equals(transactionType)) {
                    color = getResources().getColor(R.color.expense);					
				} else {
					color = getResources().getColor(R.color.income);
				}
				
				// For pie, each value becomes a share of the grand total, and real categories get
				// a two-decimal percent suffix. For example, totals of 30 and 70 become 30 and 70,
				// shown as "Name (30.00%)". Category id 0 is labelled as no category or transfer
				// depending on transfer_id and gets a fixed color with no suffix.
				if (chartType == 2) {
					values[i] = Utils.percentOf(Utils.toDouble(item.get("total")), total);
					color = Utils.toInteger(item.get("color"));
					if (categoryId == 0) {
						if (Utils.toInteger(item.get("transfer_id"))==0) {
							name = getResources().getString(R.string.no_category);
							color = -6780476;
						} else {
							name = getResources().getString(R.string.transfer);
							color = -1645597;
						}
					} else {
						name = name + " (" + Utils.formatDouble(values[i], 2) + "%)";
					}
				} 
				
				// Bar and line keep the raw totals and relabel only category id 0.
				if (chartType == 0 || chartType == 1) {
					values[i] = Utils.toDouble(item.get("total"));
					if (categoryId == 0) {
						if (Utils.toInteger(item.get("transfer_id"))==0) {
							name = getResources().getString(R.string.no_category);
						} else {
							name = getResources().getString(R.string.transfer);
						}
					} 
				}
				
				names[i] = name;
				colors[i] = color;
 			}
			
			// Only the pie title gets the date range appended; the XY chart below reads the plain
			// title again.
			String chartTitle = Utils.toString(txtChartTitle.getText());
			chartTitle = chartTitle + " (" + fromDate + "-" + toDate+ ")";
			
			if (chartType == 2) {
				PieChart pieChart = new PieChart(ACTIVITY, rdoThemeLight.isChecked(), chartTitle, colors, names, values);
				pieChart.generate();
			} else  {
				// A single series named by the transaction type, with category names as the x
				// labels and one color per bar.
				XYMultipleSeriesChart xyMultipleSeriesChart = new XYMultipleSeriesChart(ACTIVITY, 
						chartType, rdoThemeLight.isChecked(), Utils.toString(txtChartTitle.getText()), new String[] {transactionType}, names, colors, new Double[][] {values});
				xyMultipleSeriesChart.generate();
			}
		} else {
			Toast.makeText(ACTIVITY, getResources().getString(R.string.no_data), Toast.LENGTH_LONG).show();
		}
		
		
	}
	
	/**
	 * Has the public (View) signature Android requires for a layout onClick handler. The picker
	 * opens on the date currently shown on the button.
	 */
	public void onClick_btnStartDate(View view) {
		Calendar c = Calendar.getInstance(); 
		c.setTime(Utils.toDate(Utils.toString(btnStart.getText()), Constant.APPLICATION_DATE_PATTERN));
    	DatePickerDialog.OnDateSetListener mDateSetListener =
    	        new DatePickerDialog.OnDateSetListener() {
    	            @Override
    	            public void onDateSet(DatePicker view, int year, 
    	                                  int monthOfYear, int dayOfMonth) {
    	        		// DatePicker months are zero-based, so one is added before building the
    	        		// year-month-day string.
    	        		String text = Utils.formatDateFromSQLStyle(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);  
    	        		btnStart.setText(text);
    	        }
    	    };

		int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
		new DatePickerDialog(this, mDateSetListener, year, month, day).show();
	}
	
	/**
	 * Mirrors the start-date handler but reads and writes the end button.
	 */
	public void onClick_btnEndDate(View view) {
		Calendar c = Calendar.getInstance(); 
		c.setTime(Utils.toDate(Utils.toString(btnEnd.getText()), Constant.APPLICATION_DATE_PATTERN));
    	DatePickerDialog.OnDateSetListener mDateSetListener =
    	        new DatePickerDialog.OnDateSetListener() {
    	            @Override
    	            public void onDateSet(DatePicker view, int year, 
    	                                  int monthOfYear, int dayOfMonth) {
    	        		String text = Utils.formatDateFromSQLStyle(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);  
    	        		btnEnd.setText(text);
    	        }
    	    };

		int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
		new DatePickerDialog(this, mDateSetListener, year, month, day).show();
	}
	private LinearLayout layoutUser;

	/**
	 * Shows the sections the template needs and resets the chart title. Templates 0 and 1 take the
	 * title from the year and month labels, and templates 2 and 3 use the expense or income label.
	 * Any other index changes nothing.
	 */
	private void setFormState(int i) {
		switch (i) {
		case 0:
			layoutYearly.setVisibility(View.VISIBLE);
			layoutMonthly.setVisibility(View.GONE);
			layoutDateRange.setVisibility(View.GONE);
			txtChartTitle.setText(btnYear.getText());
			break;
		case 1:
			layoutYearly.setVisibility(View.VISIBLE);
			layoutMonthly.setVisibility(View.VISIBLE);
			layoutDateRange.setVisibility(View.GONE);
			txtChartTitle.setText(btnMonth.getText() + ", " + btnYear.getText());
			break;  
		case 2:
			layoutYearly.setVisibility(View.GONE);
			layoutMonthly.setVisibility(View.GONE);
			layoutDateRange.setVisibility(View.VISIBLE);
			txtChartTitle.setText(getResources().getString(R.string.expense));
			break;  
		case 3:
			layoutYearly.setVisibility(View.GONE);
			layoutMonthly.setVisibility(View.GONE);
			layoutDateRange.setVisibility(View.VISIBLE);
			txtChartTitle.setText(getResources().getString(R.string.income));
			break;  
		}
	}
	
	/**
	 * Fills the date range with the current period from the configured first day of the month, so
	 * a new form starts on that period.
	 */
	private void updateToday() 
	{		
		Calendar calendar = Calendar.getInstance();
		
		int firstDayOfMonth = Utils.getFirstDayOfMonth(ACTIVITY);
		Date[] mTransactionDateRange = Utils.getMonthlyDateRange(firstDayOfMonth, calendar.getTime());
		
		btnStart.setText(Utils.formatDate(mTransactionDateRange[0], Constant.APPLICATION_DATE_PATTERN));
		btnEnd.setText(Utils.formatDate(mTransactionDateRange[1], Constant.APPLICATION_DATE_PATTERN));
	}
	
	/**
	 * Resets the chart style, template and month, and selects every account in the default
	 * currency along with its currency symbol.
	 */
	private void setDefaultValue() 
	{
		setActiveChart(0);
		paramChartTemplate = 0;
		paramMonth = 0;

		//------ Set default account to default currency ------
		String defaultCurrencyCode = DBService.getDefaultCurrency(dbAdapter);
		selectedAccountId = DBService.getAccountIdByCurrencyCode(dbAdapter, -1, defaultCurrencyCode);				
		currencySymbol = Utils.getCurrencySymbol(ACTIVITY, defaultCurrencyCode);		
		
		// Account rows are shown as user, account and currency strings, one per line.
		ArrayList<HashMap<String, Object>> accountList = DBService.getUserAccounts(dbAdapter, selectedAccountId);
		String[] itemValue = new String[accountList.size()];
		int i = 0;
		for (HashMap<String, Object> hashMap : accountList) {
			itemValue[i++] = Utils.getUserAccountString(Utils.toString(hashMap.get("username")), Utils.toString(hashMap.get("account_name")), Utils.toString(hashMap.get("currency")));
		}
		String account = Utils.joinArray(itemValue, "\n");
		txtSelectedAccount.setText(Utils.isNotBlank(account) ? account : getResources().getString(R.string.all));
		
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// For example, a device clock reading 1999 or 2051 shows 2000.
		if (year < MIN_YEAR || year > MAX_YEAR) {
			year = MIN_YEAR;
		} 
		btnYear.setText(Utils.toString(Integer.valueOf(year)));
		// This overwrites the 0 set above, so the default month is the current one.
		paramMonth = c.get(Calendar.MONTH);
		btnMonth.setText(Utils.toString(getResources().getStringArray(R.array.monthArray)[paramMonth]));
		btnChartTemplate.setText(getResources().getStringArray(R.array.chartTemplatesTitle)[paramChartTemplate]);
	}
	
	/**
	 * Makes one DBService query per day, passing only a from-date, and steps the calendar one day
	 * after each query. The walk starts at the configured first day of the month, so with a
	 * setting of 1 the entries line up with the labels 1 to dayCount.
	 */
	private Double[] getMonthlyDataArray(int year, int month, int dayCount, String transactionType) {
		Double[] result = new Double[dayCount];

		int firstDayOfMonth = Utils.getFirstDayOfMonth(this);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DATE, firstDayOfMonth);
		
		for (int i = 0; i < dayCount; i++) {
			String fromDate = Utils.formatDateToSQLStyle(c.getTime());
			Double amount = DBService.getTotalAmount(dbAdapter, transactionType, 0, selectedAccountId, selectedCategoryId, selectedPaymentStatusId, new String[] {transactionType}, selectedTags, 1, fromDate, null, null, chkFutureTrans.isChecked());
			c.add(Calendar.DATE, 1);
			// The amount goes through a string to round it to MyApplication.getDecimal() places
			// before it is parsed back to a Double.
			String str = Utils.formatDoubleNoGroup(amount.toString(), MyApplication.getDecimal());
			result[i] = Utils.toDouble(str);
		}
		
		return result;
	}
	
	/**
	 * Covers twelve consecutive periods, starting at the configured first month of the year and
	 * first day of the month. Each period's bounds come from getMonthlyDateRange. If an exception
	 * is thrown, it is logged and the entries not yet filled stay null. The adapter is closed in
	 * every case.
	 */
	private Double[] getYearlyDataArray(int year, String transactionType) {
		Double[] result = new Double[12];
		
		try {
			int firstDayOfMonth = Utils.getFirstDayOfMonth(ACTIVITY);
			int firstMonthOfYear = Utils.getFirstMonthOfYear(ACTIVITY);
			
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, year);
			// The configured first month is treated as one-based while Calendar months are
			// zero-based. For example, a setting of 4 starts at April and the twelfth entry covers
			// March of the next year.
			c.set(Calendar.MONTH, firstMonthOfYear -1);
			c.set(Calendar.DATE, firstDayOfMonth);
			
			for (int i = 0; i < 12; i++) {
				Date[] monthDateRange = Utils.getMonthlyDateRange(firstDayOfMonth, c.getTime());
				Calendar fromDate = Calendar.getInstance();
				fromDate.setTime(monthDateRange[0]);
				Calendar toDate = Calendar.getInstance();
				toDate.setTime(monthDateRange[1]);

				String fromDate1 = Utils.formatDateToSQLStyle(fromDate.getTime());
				String toDate1 = Utils.formatDateToSQLStyle(toDate.getTime());

				Double amount = DBService.getTotalAmount(dbAdapter, transactionType, 0, selectedAccountId, selectedCategoryId, selectedPaymentStatusId, new String[] {transactionType}, selectedTags, 1, fromDate1, toDate1, null, chkFutureTrans.isChecked());			
				String str = Utils.formatDoubleNoGroup(amount.toString(), MyApplication.getDecimal());
				result[i] = Utils.toDouble(str);
				// Advancing the anchor by one calendar month keeps each period boundary on the
				// configured day.
				c.add(Calendar.MONTH, 1);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
		} finally {
			dbAdapter.close();
		}
		
		return result;
	}
}
