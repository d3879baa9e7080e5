/*
 * Edits one stored recurring transaction. onCreate binds the form, loadData fills it from the
 * repeat_transactions row named by the param_id extra, and saving rewrites that row and rebuilds
 * every transaction generated from it. Expense and income use a single amount with category,
 * account and tags. A transfer swaps in from/to user and account spinners plus linked from amount,
 * to amount and rate fields. The isFormReady flag gates the amount watchers and account listeners,
 * so values the code writes itself do not start another recalculation. Exchange rates come from
 * the database, or from a background update thread that reports back through handler.
 */
package com.t2.t2expense;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.db.DBService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import yuku.devoxx.flowlayout.FlowLayout;

/**
 * Choices made in other screens are kept in fields (selectedCategoryId, selectedAccountId,
 * selectedUserId, selectedPaymentStatusId) rather than read back from the views. validateForm and
 * doEdit read those fields.
 */
public class EditRecurrTransactionActivity extends LockableActivity {
	
	private static final long MAX_ITEMS_NO = 1000;

	private static final int IMAGE_PICK = 10;
	
	private static final int TAKE_PHOTO_CODE = 11;

	static final String LOG_TAG = "com.t2.t2expense.EditRepeatTransactionActivity";

	static final int DATE_DIALOG_ID = 0;

	/**
	 * False until the end of onCreate, and false again while calculateAmount runs. The three
	 * amount watchers and the two account spinner listeners do nothing while it is false. This
	 * keeps the setText calls made by loadData and calculateAmount from recursing into another
	 * recalculation.
	 */
	protected boolean isFormReady;

	private LinearLayout layoutPhoto;

	private LinearLayout layoutTransactionTitle;

	private LinearLayout layoutAmount;

	private LinearLayout layoutCategory;

	private LinearLayout layoutAccount;

	private LinearLayout layoutPaymentStatus;

	private LinearLayout layoutTransactionDate;

	private LinearLayout layoutRemark;

	private LinearLayout layoutTags;
	
	private String[] dateTitleArray;

	private ArrayList<CheckBox> weekdayList;

	private ArrayList<Date> repeatingDateList;

	private FlowLayout layoutDaily;

	private LinearLayout layoutWeekly;

	private LinearLayout layoutMonthly;

	private EditText txtDailyRepeatNumber;

	private Spinner spnRepeatingType;

	private EditText txtMonthlyRepeatNumber;

	private CheckBox chkMon;

	private CheckBox chkTue;

	private CheckBox chkWed;

	private CheckBox chkThu;

	private CheckBox chkFri;

	private CheckBox chkSat;

	private CheckBox chkSun;

	private Spinner spnMonthlyDay;

	private EditText txtWeeklyRepeatNumber;

	private ScrollView rootView;

	private ProgressDialog dialog;

	private ImageButton btnRefresh;

	private Spinner spnFromUser;

	private Spinner spnToUser;

	private Spinner spnFromAccount;

	private Spinner spnToAccount;

	private TextView lblAmount;

	private EditText txtTags;

	private ImageButton btnHelpTags;

	private LinearLayout layoutTransferAmount;

	private LinearLayout layoutTransferRate;

	private TextView lblReason;

	private LinearLayout layoutTransferUser;

	private EditText txtFromAmount;

	private TextView txtFromCurrency;

	private EditText txtToAmount;

	private TextView txtToCurrency;

	private EditText txtRate;

	private LinearLayout layoutTransferAccount;

	/**
	 * Alias of this activity, used as the Context inside anonymous listeners, where this would
	 * name the listener object.
	 */
	protected final Context ACTIVITY = this;

	/**
	 * Row id in repeat_transactions, parsed from the param_id extra. loadData reads this row,
	 * doEdit updates it, and the same value is the repeat_id of the generated transactions that
	 * get deleted.
	 */
	private int id;

	/**
	 * Only the value edit, in any letter case, changes the title and save label and lets
	 * onClick_btnSave do anything.
	 */
	private String paramDisplayMode;
	
	private DBAdapter dbAdapter;

	private TextView txtAmount;

	/**
	 * Single amount for expense and income. For transfers, validateForm replaces it with the
	 * from-amount field before doEdit stores it.
	 */
	private Double amount = 0.0;

	private MyApplication appState;

	public String currencySymbol;

	private AutoCompleteTextView txtReason;

	private TextView txtCategory;

	private TextView txtAccount;

	private TextView txtPaymentStatus;

	private ImageButton btnExchange;

	private Button btnNow;

	private Button btnTime;

	private Button btnEnd;

	private Button btnStart;

	private Spinner spnTransactionType;

	private EditText txtDescription;

	private Button btnSave;

	private String selectedTransactionType;
	
	private int selectedCategoryId;

	private int selectedAccountId;

	private int selectedPaymentStatusId;

	private String selectedUser;

	/**
	 * Owner of the chosen account. It is set by loadData and by account-picker results, and
	 * validateForm checks that it is non-zero and still exists.
	 */
	private Integer selectedUserId;

	/**
	 * Each map goes from a column name to an array, and index i of every array belongs to spinner
	 * position i. Ids are read with getSelectedItemPosition as the index.
	 */
	private HashMap<String, String[]> toUserAccountPair;

	private HashMap<String, String[]> fromUserAccountPair;

	private HashMap<String, String[]> userPair;
	
	/**
	 * Keeps from amount, to amount and rate consistent. When the edited view is txtToAmount, from
	 * = to / rate; otherwise to = from * rate. Example: rate 1.5 with from 10 gives to 15, and
	 * typing to 30 gives from 20. Inputs are read from the text fields, not from the cached
	 * Doubles, and results are written back with MyApplication.getDecimal() decimals.
	 */
	protected void calculateAmount(View view) {
		rate = Utils.toDouble(txtRate.getText());
		fromAmount = Utils.toDouble(txtFromAmount.getText());
		
		// Cleared while this method writes into the other amount field, so that field's watcher
		// does not call back in and loop.
		isFormReady = false;
		switch (view.getId()) {
			case R.id.txtToAmount:{
				fromAmount = Utils.toDouble(Utils.toString(txtToAmount.getText())) / rate;
				txtFromAmount.setText(Utils.formatDoubleNoGroup(fromAmount, MyApplication.getDecimal()));
				break;
			}
			default:
				toAmount = fromAmount * rate;
				txtToAmount.setText(Utils.formatDoubleNoGroup(toAmount, MyApplication.getDecimal()));
				break;
		}
		isFormReady = true;
	}

	/**
	 * Handles results from the pickers started by the onClick_ methods. Any result other than
	 * RESULT_OK leaves the form untouched. Each branch stores the returned key in a selected-id
	 * field and shows the returned label.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK) {
			if (requestCode == Constant.REQUEST_CATEGORY) {

				selectedCategoryId = Utils.toInteger(intent.getExtras().get("key"));
				// A key of zero or less clears the category label, but selectedCategoryId still
				// takes that key.
				if (Utils.toInteger(selectedCategoryId) > 0)
					txtCategory.setText(Utils.toString(intent.getExtras().get("value")));
				else
					txtCategory.setText(null);
				
			} else if (requestCode == Constant.REQUEST_ACCOUNT) {
				
				selectedAccountId = Utils.toInteger(intent.getExtras().get("key"));
				// Shown as user name and account name joined by a colon, the same shape loadData
				// uses. The owning user id is stored alongside it.
				txtAccount.setText(Utils.toString(intent.getExtras().get("userName")) + ":"
						+ Utils.toString(intent.getExtras().get("value")));
				selectedUserId = Utils.toInteger(intent.getExtras().get("userId"));
				
			} else if (requestCode == Constant.REQUEST_PAYMENT_STATUS) {
				
				selectedPaymentStatusId = Utils.toInteger(intent.getExtras().get("key"));
				txtPaymentStatus.setText(Utils.toString(intent.getExtras().get("value")));
				
			} else if (requestCode == Constant.REQUEST_CALCULATOR) {
				
				// The calculator and the converter both send the new amount as the intent's data,
				// and it replaces the amount outright.
				amount = Utils.toDouble(intent.getData());
				txtAmount.setText(Utils.toDoubleWithCurrency(amount, currencySymbol));
				
			} else if (requestCode == Constant.REQUEST_EXCHANGE) {
				
				amount = Utils.toDouble(intent.getData());
				txtAmount.setText(Utils.toDoubleWithCurrency(amount, currencySymbol));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume, so the rate field is disabled again whenever the app is not
		// licensed. It is never re-enabled here.
		if (!appState.isLicensed())
			txtRate.setEnabled(false);	
		Utils.showAds(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Locale and theme are applied before the layout is inflated below.
		appState = (MyApplication) getApplicationContext();
		appState.applyLocale();
		Utils.applyTheme(this, 0);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.recurr_transaction_form);
		setTitle(getResources().getString(R.string.edit_repeat_transaction));
		
		dbAdapter = DBAdapter.getDBAdapterInstance(ACTIVITY);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Utils.setWallpaper(this);

		Bundle bun = getIntent().getExtras();
		// The launching intent must carry extras. param_id names the repeat_transactions row and
		// param_list_mode sets the display mode.
		id = Utils.toInteger(bun.getString("param_id"));
		paramDisplayMode = Utils.toString(bun.getString("param_list_mode"));

		// get views
		rootView = (ScrollView) findViewById(R.id.rootView);
		LinearLayout layoutRepeatingPattern = (LinearLayout) findViewById(R.id.layoutRepeatingPattern);
		// The pattern editor is hidden. The repeating pattern is shown only as the summary text
		// that loadData builds.
		layoutRepeatingPattern.setVisibility(View.GONE);
		
		layoutTransferUser = (LinearLayout) findViewById(R.id.layoutTransferUser);
		layoutTransferAccount = (LinearLayout) findViewById(R.id.layoutTransferAccount);
		
		layoutTransactionTitle = (LinearLayout) findViewById(R.id.layoutTransactionTitle);
		layoutCategory = (LinearLayout) findViewById(R.id.layoutCategory);
		layoutAccount = (LinearLayout) findViewById(R.id.layoutAccount);
		layoutPaymentStatus = (LinearLayout) findViewById(R.id.layoutPaymentStatus);
		layoutTransactionDate = (LinearLayout) findViewById(R.id.layoutTransactionDate);		
		layoutRemark = (LinearLayout) findViewById(R.id.layoutRemark);
		layoutTags = (LinearLayout) findViewById(R.id.layoutTags);
				
		lblAmount = (TextView) findViewById(R.id.lblAmount);
		lblReason = (TextView) findViewById(R.id.lblReason);
		
		txtAmount = (TextView) findViewById(R.id.txtAmount);
		txtReason = (AutoCompleteTextView) findViewById(R.id.txtReason);
		btnStart = (Button) findViewById(R.id.btnStart);
		btnEnd = (Button) findViewById(R.id.btnEnd);
		btnTime = (Button) findViewById(R.id.txtTime);
		btnNow = (Button) findViewById(R.id.btnNow);
		btnExchange = (ImageButton) findViewById(R.id.btnExchange);
		txtCategory = (TextView) findViewById(R.id.txtCategory);
		txtAccount = (TextView) findViewById(R.id.txtAccount);
		txtPaymentStatus = (TextView) findViewById(R.id.txtPaymentStatus);
		txtDescription = (EditText) findViewById(R.id.txtDescription);
		spnTransactionType = (Spinner) findViewById(R.id.spnTransactionType);
		btnSave = (Button) findViewById(R.id.btnSave);
		
		layoutTags = (LinearLayout) findViewById(R.id.layoutTags);
		btnHelpTags = (ImageButton) findViewById(R.id.btnHelpTags);
		ImageButton btnTags = (ImageButton) findViewById(R.id.btnTags);
		txtTags = (EditText) findViewById(R.id.txtTags);
		
		spnFromUser = (Spinner) findViewById(R.id.spnFromUser);
		spnToUser = (Spinner) findViewById(R.id.spnToUser);
		spnFromAccount = (Spinner) findViewById(R.id.spnFromAccount);
		spnToAccount = (Spinner) findViewById(R.id.spnToAccount);
		
		txtFromAmount = (EditText) findViewById(R.id.txtFromAmount);
		txtToAmount = (EditText) findViewById(R.id.txtToAmount);
		txtRate = (EditText) findViewById(R.id.txtRate);
		txtFromCurrency = (TextView) findViewById(R.id.txtFromCurrency);
		txtToCurrency = (TextView) findViewById(R.id.txtToCurrency);
		
		layoutTransferUser = (LinearLayout) findViewById(R.id.layoutTransferUser);
		layoutTransferAccount = (LinearLayout) findViewById(R.id.layoutTransferAccount);
		layoutTransferAmount = (LinearLayout) findViewById(R.id.layoutTransferAmount);
		layoutTransferRate = (LinearLayout) findViewById(R.id.layoutTransferRate);

		layoutTransactionTitle = (LinearLayout) findViewById(R.id.layoutTransactionTitle);
		layoutAmount = (LinearLayout) findViewById(R.id.layoutAmount);
		layoutCategory = (LinearLayout) findViewById(R.id.layoutCategory);

		txtAmount.setText(Utils.toDoubleWithCurrency(amount, currencySymbol));

		btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		// Starts a background rate download. The handler then recomputes the transfer rate from
		// the refreshed data.
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateRates();
			}
		});

		if ("edit".equalsIgnoreCase(paramDisplayMode)) {
			setTitle(getResources().getString(R.string.edit_repeat_transaction));
			btnSave.setText(getResources().getString(R.string.update));
			String.format(getResources().getString(R.string.apply_changes_to),
					getResources().getString(R.string.changes));
		}

		btnHelpTags.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.info(ACTIVITY, getResources().getString(R.string.tags_summary));
			}
		});

		btnTags.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The tag list is read fresh on each click. When it is null, the dialog shows the
				// no-tags title and no items.
				final String[] uniqueTagList = Utils.getTagsList(dbAdapter);
				AlertDialog.Builder builder = new AlertDialog.Builder(ACTIVITY);
				
				if (uniqueTagList != null) {
					builder.setTitle(getResources().getString(R.string.select_tags));
				} else {
					builder.setTitle(getResources().getString(R.string.no_tags));
				}
				
				builder.setMultiChoiceItems(uniqueTagList, null, null)
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										AlertDialog alert = (AlertDialog) dialog;
										ListView listView = alert.getListView();
										
										// Chosen tags are appended to whatever the field already
										// holds, joined by commas. Existing text food plus chosen
										// a and b gives food,a,b.
										if (listView != null && Utils.getSeletedItemIds(listView).length > 0) {

											String[] selectedTags = Utils.getSelectedItems(uniqueTagList,
													Utils.getSeletedItemIds(listView));
											String currentTags = Utils.toString(txtTags.getText());
											txtTags.setText((Utils.isNotBlank(currentTags) ? currentTags + "," : "")
													+ Utils.joinArray(selectedTags, ","));
										}
										dialog.dismiss();
									}
								});
				
				AlertDialog alert = builder.create();
				
				alert.show();
			}

		});

		// Both user spinners start at index 0 of the full user list. loadData later moves them to
		// the record's from and to users.
		ArrayList<HashMap<String, Object>> userList = DBService.getAllUser(dbAdapter);
		userPair = Utils.extractPair("id", "name", userList);
		Utils.fillSpinner(ACTIVITY, spnFromUser, userPair.get("name"), 0);
		Utils.fillSpinner(ACTIVITY, spnToUser, userPair.get("name"), 0);

		// Reads index 0, so at least one user must exist. The from and to maps start as the same
		// object, built from the first user's accounts. The user spinner listeners set in loadData
		// later give each side its own map.
		ArrayList<HashMap<String, Object>> accountList = DBService.getAllAccount(dbAdapter,
				Utils.toInteger(userPair.get("id")[0]));
		toUserAccountPair = fromUserAccountPair = Utils.extractPair("id", "name", accountList);

		Spinner plansSpinner = (Spinner) findViewById(R.id.spnTransactionType);

		// Positions 0, 1 and 2 are taken as expense, income and transfer in loadData,
		// updateExchangeRate and isStoredAccountPair, so the resource arrays must keep that order.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.transactionTypeArrayForRepeatTransaction, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		plansSpinner.setAdapter(adapter);

		plansSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			final String[] transactionTypeValues = getResources().getStringArray(
					R.array.transactionTypeValueForRepeatTransaction);

			@Override
			public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {
				// The position indexes the parallel value array. This gives the type string that
				// renderFormBasedOnTransactionType, doEdit and doReGenerateRepeatItems compare
				// against.
				selectedTransactionType = transactionTypeValues[position];
				renderFormBasedOnTransactionType();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Editing the from amount recomputes the to amount.
		txtFromAmount.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (isFormReady)
					calculateAmount(txtFromAmount);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Editing the to amount recomputes the from amount by dividing by the rate.
		txtToAmount.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (isFormReady)
					calculateAmount(txtToAmount);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// A rate change is handled like a from-amount edit: the from amount stays and the to
		// amount is recomputed.
		txtRate.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (isFormReady)
					calculateAmount(txtFromAmount);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Runs before the account listeners are attached and before isFormReady is set, so the
		// text it writes is not recalculated by the watchers.
		loadData();

		// Once the form is ready, changing either account reloads the rate for the new currency
		// pair.
		spnFromAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {
				if (isFormReady) {
					updateExchangeRate();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		spnToAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {
				if (isFormReady) {
					updateExchangeRate();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// From here on, the watchers and account listeners react to changes.
		isFormReady = true;
	}

	/**
	 * Reports whether the transfer form still shows the from/to accounts loaded from the record,
	 * whose stored rate and amounts should then be kept. Any mismatch clears storedFromAccount,
	 * after which this returns false even if the user goes back to the original pair. The refresh
	 * handler clears it as well.
	 */
	private boolean isStoredAccountPair() {
		// Position 2 is the transfer entry of the type spinner.
		if (storedFromAccount == null || spnTransactionType.getSelectedItemPosition() != 2)
			return false;
		String from = Utils.toString(fromUserAccountPair.get("id")[spnFromAccount.getSelectedItemPosition()]);
		String to = Utils.toString(toUserAccountPair.get("id")[spnToAccount.getSelectedItemPosition()]);
		if (storedFromAccount.equals(from) && storedToAccount.equals(to))
			return true;
		storedFromAccount = null;
		return false;
	}

	/**
	 * Needs a network connection; otherwise only an alert is shown. The cancelable progress dialog
	 * stays up until handler receives a message from ExchangeUpdateThread, whose arg1 selects the
	 * outcome.
	 */
	private void updateRates() {
		if (!Utils.isOnline(this)) {
			Utils.alert(this, getResources().getString(R.string.no_connection));
		} else {
			dialog = ProgressDialog.show(ACTIVITY, "", getResources().getString(R.string.updating_exchange_rate),
					true, true);
			String[] exchangeCurrenciesCode = Utils.getCurrencyCodeResource(this);
			ExchangeUpdateThread exchangeUpdater = new ExchangeUpdateThread(handler, this, exchangeCurrenciesCode);
			exchangeUpdater.start();
		}
	}

	/**
	 * Acts only while the transfer type is selected. It looks up the currency of each selected
	 * account. Equal currencies force rate 1 and disable the rate row. Different currencies read
	 * the rate from the database, and a rate of 0 is treated as 1.
	 */
	private void updateExchangeRate() {
		if (spnTransactionType.getSelectedItemPosition() == 2) {
			String selectedToAccount = toUserAccountPair.get("id")[spnToAccount.getSelectedItemPosition()];
			String selectedFromAccount = fromUserAccountPair.get("id")[spnFromAccount.getSelectedItemPosition()];

			String fromCurrency = Utils.getAccountCurrencyCode(dbAdapter, selectedFromAccount);
			String toCurrency = Utils.getAccountCurrencyCode(dbAdapter, selectedToAccount);
			// The stored pair of an opened transfer keeps its stored rate and amounts.
			boolean storedPair = isStoredAccountPair();

			if (fromCurrency.equals(toCurrency)) {
				rate = 1.0;
				layoutTransferRate.setEnabled(false);
			} else {
				// For the stored pair, the rate loaded from the record is kept instead of a
				// database lookup.
				if (!storedPair)
					rate = DBService.getExchangeRate(dbAdapter, fromCurrency, toCurrency);
				if (rate == 0)
					rate = 1.0;
				layoutTransferRate.setEnabled(true);
			}

			// For the stored pair, the rate text and the amounts already in the fields are left as
			// they are.
			if (!storedPair)
				txtRate.setText(Utils.formatDouble(rate));
			txtFromCurrency.setText(Utils.getCurrencySymbol(this, fromCurrency));
			txtToCurrency.setText(Utils.getCurrencySymbol(this, toCurrency));

			// Keeps the to amount and derives the from amount: to 15 with a new rate of 3 gives
			// from 5. The rate is read back from txtRate, which is the formatted value just
			// written.
			if (!storedPair)
				calculateAmount(txtToAmount);
		}
	}

	/**
	 * Transfers swap the single amount, category, account, remark and tags rows for the from/to
	 * user, account, amount and rate rows. Any other type shows the reverse set. Only visibility
	 * and the amount color change; field values are kept.
	 */
	protected void renderFormBasedOnTransactionType() {
		boolean isTransfer = false;
		// Category is enabled for expense and income; nothing here disables it.
		if ("expense".equals(selectedTransactionType)) {
			txtCategory.setEnabled(true);
		} else if ("income".equals(selectedTransactionType)) {
			txtCategory.setEnabled(true);
		} else if ("transfer".equals(selectedTransactionType)) {
			isTransfer = true;
		}

		if (isTransfer) {
			layoutTransferUser.setVisibility(View.VISIBLE);
			layoutTransferAccount.setVisibility(View.VISIBLE);
			layoutTransferAmount.setVisibility(View.VISIBLE);
			layoutTransferRate.setVisibility(View.VISIBLE);

			layoutAmount.setVisibility(View.GONE);
			layoutCategory.setVisibility(View.GONE);
			layoutAccount.setVisibility(View.GONE);
			layoutRemark.setVisibility(View.GONE);
			layoutTags.setVisibility(View.GONE);
		} else {
			layoutTransferUser.setVisibility(View.GONE);
			layoutTransferAccount.setVisibility(View.GONE);
			layoutTransferAmount.setVisibility(View.GONE);
			layoutTransferRate.setVisibility(View.GONE);

			layoutAmount.setVisibility(View.VISIBLE);
			layoutCategory.setVisibility(View.VISIBLE);
			layoutAccount.setVisibility(View.VISIBLE);
			layoutRemark.setVisibility(View.VISIBLE);
			layoutTags.setVisibility(View.VISIBLE);
		}

		// The amount color follows the selected type, through the color resource
		// Utils.getTransactionTextColor returns.
		txtAmount.setTextColor(getResources().getColor(Utils.getTransactionTextColor(selectedTransactionType)));
	}

	/**
	 * Fills the form from the row with this id and wires the user spinners. The inner joins to
	 * user, category, account and payment_status mean a row whose referenced record is gone
	 * returns no result, and the form then keeps its defaults. The database is opened here and
	 * closed at the end.
	 */
	private void loadData() {
		dbAdapter.openDataBase();

		String query = "SELECT b.id, b.amount as \"amount[double]\", b.time"
				+ ", c.id as category_id, c.name as category, b.type, p.id as account_id, p.name as account"
				+ ", ps.name as payment_status, ps.id as payment_status_id"
				+ ", a.id as user_id, a.name as user"
				+ ", b.reason, b.description, b.tags,  b.repeating_type, b.daily_repeat_number, b.weekly_repeat_number"
				+ ", b.weekly_repeat_date, b.monthly_repeat_number, b.monthly_repeat_date, b.start_date, b.end_date" 
				+ ", from_user, from_account, to_user, to_account, rate"
				+ " FROM repeat_transactions b INNER JOIN user a on b.user = a.id INNER JOIN category c on b.category = c.id"
				+ " INNER JOIN account p on b.account = p.id INNER JOIN payment_status ps on b.payment_status = ps.id"
				+ " WHERE b.id=?";
		HashMap<String, Object> result = dbAdapter.getRecord(query, new String[] { String.valueOf(id) });

		if (result != null) {
			// Dates are stored as yyyy-MM-dd and shown in the application pattern. doEdit converts
			// them back to the stored form.
			btnStart.setText(Utils.formatDate(Utils.toDate(Utils.toString(result.get("start_date")), "yyyy-MM-dd"),
					Constant.APPLICATION_DATE_PATTERN));
			btnEnd.setText(Utils.formatDate(Utils.toDate(Utils.toString(result.get("end_date")), "yyyy-MM-dd"),
					Constant.APPLICATION_DATE_PATTERN));
			
			// The to amount is derived as amount times rate, so amount 100 with rate 0.5 shows 50.
			// These transfer fields are filled for every type; renderFormBasedOnTransactionType
			// decides whether they are shown.
			amount = Utils.toDouble(result.get("amount"));
			rate = Utils.toDouble(result.get("rate"));
			// Remembered so isStoredAccountPair can tell whether the user has changed the transfer
			// accounts.
			storedFromAccount = Utils.toString(result.get("from_account"));
			storedToAccount = Utils.toString(result.get("to_account"));
			txtRate.setText(Utils.formatDouble(rate));
			txtFromAmount.setText(Utils.formatDouble(amount));
			txtToAmount.setText(Utils.formatDouble(amount * rate));
			txtAmount.setText(Utils.toDoubleWithCurrency(amount, currencySymbol));
			txtCategory.setText(Utils.toString(result.get("category")));
			selectedCategoryId = Utils.toInteger(result.get("category_id"));

			selectedUser = Utils.toString(result.get("user"));
			selectedUserId = Utils.toInteger(result.get("user_id"));
			txtAccount.setText(selectedUser + ":" + Utils.toString(result.get("account")));
			selectedAccountId = Utils.toInteger(result.get("account_id"));

			txtPaymentStatus.setText(Utils.toString(result.get("payment_status")));
			selectedPaymentStatusId = Utils.toInteger(result.get("payment_status_id"));
			txtTags.setText(Utils.toString(result.get("tags")));
			btnTime.setText(Utils.formatTime(Utils.toString(result.get("time"))));
			txtReason.setText(Utils.toString(result.get("reason")));
			txtDescription.setText(Utils.toString(result.get("description")));
			
			//initially set from user
			int i=0;
			// Moves each user spinner to the index whose id matches the stored from or to user.
			// With no match, the spinner stays at 0.
			for (i = 0; i < userPair.get("id").length; i++) {
				if (Utils.toString(result.get("from_user"))
						.equals(Utils.toString(userPair.get("id")[i]))) {
					spnFromUser.setSelection(i);
					break;
				}
			}
			
			//initially set to user
			for (i = 0; i < userPair.get("id").length; i++) {
				if (Utils.toString(result.get("to_user"))
						.equals(Utils.toString(userPair.get("id")[i]))) {
					spnToUser.setSelection(i);
				}
			}
			
			// event to re-change the account list based on the from/to user
			spnFromUser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				// Runs on every from-user change. It rebuilds the account list for that user,
				// resets the spinner to index 0, then moves it to the record's from account if
				// that account belongs to this user. This applies to later changes too, so the
				// stored account is re-selected whenever its owner is picked again.
				public void onItemSelected(AdapterView<?> arg0,
						View selectedView, int position, long selectedId) {
					ArrayList<HashMap<String, Object>> accountList = DBService.getAllAccount(dbAdapter,
							Utils.toInteger(userPair.get("id")[position]));
					fromUserAccountPair = Utils.extractPair("id", "full_name",
							accountList);
					Utils.fillSpinner(ACTIVITY, spnFromAccount,
							fromUserAccountPair.get("full_name"), 0);
					for (int j = 0; j < fromUserAccountPair.get("id").length; j++) {
						if (Utils.toString(result.get("from_account"))
								.equals(Utils.toString(fromUserAccountPair
										.get("id")[j]))) {
							spnFromAccount.setSelection(j);
							break;
						}
					}
				}

				public void onNothingSelected(AdapterView<?> adapterView) {
					return;
				}
			});
			
			spnToUser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				// Mirrors the from-user listener for the to side, rebuilding toUserAccountPair and
				// re-selecting the record's to account when present.
				public void onItemSelected(AdapterView<?> arg0,
						View selectedView, int position, long selectedId) {
					ArrayList<HashMap<String, Object>> accountList = DBService.getAllAccount(dbAdapter,
							Utils.toInteger(userPair.get("id")[position]));
					toUserAccountPair = Utils.extractPair("id", "full_name",
							accountList);
					Utils.fillSpinner(ACTIVITY, spnToAccount,
							toUserAccountPair.get("full_name"), 0);
					for (int j = 0; j < toUserAccountPair.get("id").length; j++) {
						if (Utils.toString(result.get("to_account"))
								.equals(Utils
										.toString(toUserAccountPair.get("id")[j]))) {
							spnToAccount.setSelection(j);
							break;
						}
					}
				}

				public void onNothingSelected(AdapterView<?> adapterView) {
					return;
				}
			});
			
			// The spinner is set by matching the stored type, and the form is rendered directly
			// rather than waiting for the spinner's own listener. An unknown type leaves the
			// spinner where it is.
			selectedTransactionType = Utils.toString(result.get("type"));
			if ("expense".equalsIgnoreCase(selectedTransactionType)) {
				spnTransactionType.setSelection(0);
			} else if ("income".equalsIgnoreCase(selectedTransactionType)) {
				spnTransactionType.setSelection(1);
			} else if ("transfer".equalsIgnoreCase(selectedTransactionType)) {
				spnTransactionType.setSelection(2);
			}
			renderFormBasedOnTransactionType();
			
			int repeatingType = Utils.toInteger(result.get("repeating_type"));
			int dailyRepeatNumber = Utils.toInteger(result.get("daily_repeat_number"));			
			int weeklyRepeatNumber = Utils.toInteger(result.get("weekly_repeat_number"));
			String weeklyRepeatDate = Utils.toString(result.get("weekly_repeat_date"));
			int monthlyRepeatNumber = Utils.toInteger(result.get("monthly_repeat_number"));	
			int monthlyRepeatDate = Utils.toInteger(result.get("monthly_repeat_date"));				
			Utils.formatDate(
					Utils.toDate(Utils.toString(result.get("start_date")), "yyyy-MM-dd"),
					Constant.APPLICATION_DATE_PATTERN);
			Utils.formatDate(
					Utils.toDate(Utils.toString(result.get("end_date")), "yyyy-MM-dd"),
					Constant.APPLICATION_DATE_PATTERN);
			StringBuilder sb = new StringBuilder();
			
			// Builds the summary text: 0 is daily, 1 weekly and 2 monthly. Any other value leaves
			// the text empty.
			if (repeatingType == 0){
				sb.append(getResources().getString(R.string.daily_every) + " ");
				// An interval above 1 shows the count followed by the plural string; otherwise the
				// singular string is used. Interval 3 gives 3 followed by the days string.
				sb.append(dailyRepeatNumber  > 1?dailyRepeatNumber + getResources().getString(R.string.daily_days):getResources().getString(R.string.daily_day));
			} else if (repeatingType == 1){
				sb.append(getResources().getString(R.string.weekly_every) + " ");
				sb.append(weeklyRepeatNumber  > 1?weeklyRepeatNumber + " " + getResources().getString(R.string.weekly_weeks):getResources().getString(R.string.weekly_week));
				
				sb.append(" " + getResources().getString(R.string.weekly_on) + " ");
				String[] dateArray = getResources().getStringArray(R.array.dateArray);
				// weekly_repeat_date holds comma-separated indexes into dateArray. The value 1,3
				// shows entries 1 and 3, separated by a comma and a space.
				String[] selectedDateArray = weeklyRepeatDate.split(",");
				
				for (i = 0; i < selectedDateArray.length; i++) {
					String date = dateArray[Utils.toInteger(selectedDateArray[i])];
					sb.append(date);
					if  (i < selectedDateArray.length - 1) {
						sb.append(", "); 
					} 					
				}
				
			} else if (repeatingType == 2){
				String[] dateArray = getResources().getStringArray(R.array.monthlyRepeatDayArray);
				sb.append(getResources().getString(R.string.monthly_every) + " ");
				sb.append(monthlyRepeatNumber  > 1?monthlyRepeatNumber + getResources().getString(R.string.monthly_months):getResources().getString(R.string.monthly_month));
				
				sb.append(" " + getResources().getString(R.string.monthly_on_the) + " ");
				// monthly_repeat_date is an index into monthlyRepeatDayArray.
				sb.append(dateArray[monthlyRepeatDate]);
				sb.append(" " + getResources().getString(R.string.monthly_day));
			}
			
			TextView txtRepeatingPatternDetail = (TextView) findViewById(R.id.txtRepeatingPatternDetail);
			txtRepeatingPatternDetail.setText(Utils.toString(sb));
		}

		dbAdapter.close();
	}

	public void onClick_btnNow(View view) {
		updateToday();
	}

	/**
	 * Starts the picker at the time shown on the button, which must read hour:minute. The picker
	 * is in 12-hour mode, and the choice is written back through Utils.formatTime.
	 */
	public void onClick_btnTime(View view) {
		Calendar c = Calendar.getInstance();
		String[] strTime = Utils.toString(btnTime.getText()).split(":");
		c.set(Calendar.HOUR_OF_DAY, Utils.toInteger(strTime[0]));
		c.set(Calendar.MINUTE, Utils.toInteger(strTime[1]));

		TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				btnTime.setText(Utils.formatTime(hourOfDay + ":" + minute));
			}

		};

		new TimePickerDialog(this, mTimeSetListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false).show();
	}

	/**
	 * Sets the time button to the current hour and minute; the date buttons are not touched.
	 */
	private void updateToday() {
		Calendar today = Calendar.getInstance();
		String timeStr = today.get(Calendar.HOUR_OF_DAY) + ":" + today.get(Calendar.MINUTE);
		btnTime.setText(Utils.formatTime(timeStr));
	}

	/**
	 * Passes the current transaction type and list mode 1. The choice returns through
	 * onActivityResult with REQUEST_CATEGORY.
	 */
	public void onClick_btnCategory(View view) {
		Intent i = new Intent(ACTIVITY, CategoryActivity.class);
		Bundle extras = new Bundle();
		extras.putString("param_transaction", selectedTransactionType);
		extras.putInt("param_list_mode", 1);
		i.putExtras(extras);
		startActivityForResult(i, Constant.REQUEST_CATEGORY);
	}

	public void onClick_btnUser(View view) {
		Intent i = new Intent(ACTIVITY, UserActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("param_list_mode", 1);
		i.putExtras(extras);
		startActivityForResult(i, Constant.REQUEST_USER);
	}
	
	/**
	 * The account picker's result sets both the account and its owning user.
	 */
	public void onClick_btnAccount(View view) {
		Intent i = new Intent(ACTIVITY, AccountActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("param_list_mode", 1);
		i.putExtras(extras);
		startActivityForResult(i, Constant.REQUEST_ACCOUNT);
	}

	public void onClick_btnPaymentStatus(View view) {
		Intent i = new Intent(ACTIVITY, PaymentStatusActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("param_list_mode", 1);
		i.putExtras(extras);
		startActivityForResult(i, Constant.REQUEST_PAYMENT_STATUS);
	}
	
	/**
	 * Hides the keyboard, extends the lock timer and opens the calculator with the current amount.
	 * The new value returns as intent data.
	 */
	public void onClick_txtAmount(View view) {
		Utils.hideSoftKeyboard(this);
		extendLockTimer();
		
		Intent i = new Intent(ACTIVITY, CalculatorActivity.class);
		Bundle extras = new Bundle();
		extras.putString("amount", Utils.formatDouble(amount));
		i.putExtras(extras);
		startActivityForResult(i, Constant.REQUEST_CALCULATOR);
	}
	
	public void onClick_btnExchange(View view) {
		extendLockTimer();
		Intent intent = new Intent(ACTIVITY, CurrencyConverterActivity.class);
		Bundle extras = new Bundle();
		extras.putString("amount", Utils.formatDouble(amount));
		intent.putExtras(extras);
		startActivityForResult(intent, Constant.REQUEST_EXCHANGE);
	}
	
	public void onClick_btnCancel(View view) {
		Utils.hideSoftKeyboard(this);

		finish();
	}

	/**
	 * Outside edit mode, the save button does nothing.
	 */
	public void onClick_btnSave(View view) {
		if ("edit".equalsIgnoreCase(paramDisplayMode)) {
			doEdit();
		}
	}

	/**
	 * Update the recurring transaction and regenerate its transactions
	 */
	private void doEdit() {
		// Order matters. The row is updated first. Next, the transfers linked to its generated
		// transactions are deleted while those transactions still exist to name them, and then the
		// transactions themselves. Finally doReGenerateRepeatItems reads the updated row back and
		// inserts the new set. The budget notification and widget broadcast follow only when
		// validation passed.
		if (validateForm()) {
			dbAdapter.openDataBase();

			String[] whereArgs = new String[] { Utils.toString(id) };
			ContentValues initialValues = new ContentValues();
			initialValues.put("type", selectedTransactionType);
			initialValues.put("payment_status", selectedPaymentStatusId);
			initialValues.put("user", selectedUserId);
			initialValues.put("account", selectedAccountId);
			initialValues.put("time", Utils.formatTime(btnTime.getText()));
			initialValues.put("start_date", Utils.formatDateToSQLStyle(Utils.toString(btnStart.getText())));
			initialValues.put("end_date", Utils.formatDateToSQLStyle(Utils.toString(btnEnd.getText())));
			initialValues.put("reason", Utils.toString(txtReason.getText()));
			initialValues.put("description", Utils.toString(txtDescription.getText()));
			// last_update is the current local time formatted as yyyy-MM-dd HH:mm:ss.
			initialValues.put("last_update",
					Utils.formatDate(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss"));

			
			// Transfers store category 0, no tags, the four ids taken from the spinner positions
			// and the current rate. Other types store the picked category and the tags text.
			if ("transfer".equalsIgnoreCase(selectedTransactionType)) {
				initialValues.put("category", 0);
				initialValues.put("tags", "");
				initialValues.put("from_user", userPair.get("id")[spnFromUser.getSelectedItemPosition()]);
				initialValues.put("to_user", userPair.get("id")[spnToUser.getSelectedItemPosition()]);
				initialValues.put("from_account", fromUserAccountPair.get("id")[spnFromAccount.getSelectedItemPosition()]);
				initialValues.put("to_account", toUserAccountPair.get("id")[spnToAccount.getSelectedItemPosition()]);
				initialValues.put("rate", rate);
			} else {
				initialValues.put("category", selectedCategoryId);
				initialValues.put("tags", Utils.toString(txtTags.getText()));
			}
			
			// For transfers this is the from amount that validateForm has just set.
			initialValues.put("amount", amount);
			dbAdapter.updateRecordInDB("repeat_transactions", initialValues, "id = ?", whereArgs);
			
			// Must run before the next delete, because its subquery finds the transfer ids through
			// the transactions rows.
			String query = "delete from transfer where id in (select transfer_id from transactions where repeat_id = " + id + ")";
			dbAdapter.execute(query);
			dbAdapter.deleteRecordInDB("transactions", "repeat_id = ?", whereArgs);

			doReGenerateRepeatItems(Utils.toString(id));

			Utils.notifyBudget(this.ACTIVITY);
			Utils.broadcastWidgetUpdate(getApplicationContext());
		}
	}

	/**
	 * Runs in two stages. The first three checks form an else-if chain, so at most one of amount,
	 * user or account is reported, in its own alert. Then each referenced category, user, account
	 * and payment status is looked up, and every missing one adds a line to strErr, shown together
	 * in a single alert. A form can therefore raise two alerts. Returns true only when no error
	 * was found.
	 */
	private boolean validateForm() {
		boolean isError = false;

		if (Utils.toDouble(amount) == 0) {
			Utils.alert(ACTIVITY, getResources().getString(R.string.required_amount));
			isError = true;
		} else if (Utils.toInteger(selectedUserId) == 0) {
			String msg = String.format(getResources().getString(R.string.error_require), getResources()
					.getString(R.string.user));
			Utils.alert(ACTIVITY, msg);
			isError = true;
		} else if (Utils.toInteger(selectedAccountId) == 0) {
			String msg = String.format(getResources().getString(R.string.error_require), getResources()
					.getString(R.string.account));
			Utils.alert(ACTIVITY, msg);
			isError = true;
		}

		dbAdapter.openDataBase();
		
		String strErr = "";
		String query = "select id from category where id = " + selectedCategoryId;
		HashMap<String, Object> exists = dbAdapter.getRecord(query, null);
		if (exists == null) {
			strErr += String.format(getResources().getString(R.string.data_not_exists), getResources()
					.getString(R.string.category))
					+ "\n";
		}

		query = "select id from user where id = " + selectedUserId;
		if (dbAdapter.getRecord(query, null) == null) {
			strErr += String.format(getResources().getString(R.string.data_not_exists), getResources().getString(
					R.string.user))
					+ "\n";
		}

		query = "select id from account where id = " + selectedAccountId;
		if (dbAdapter.getRecord(query, null) == null) {
			strErr += String.format(getResources().getString(R.string.data_not_exists), getResources().getString(
					R.string.account))
					+ "\n";
		}

		query = "select id from payment_status where id = " + selectedPaymentStatusId;
		if (dbAdapter.getRecord(query, null) == null) {
			strErr += String.format(getResources().getString(R.string.data_not_exists), getResources().getString(
					R.string.payment_status))
					+ "\n";
		}
		dbAdapter.close();

		// For transfers, the amount is replaced by the from-amount field. Account positions are
		// compared only when the user positions match, since each user has a separate account
		// list. Same user with the same account position is rejected.
		if ("transfer".equalsIgnoreCase(selectedTransactionType)) {
			amount = Utils.toDouble(txtFromAmount.getText());
			if (Utils.toDouble(amount) <= 0) {
				String msg = getResources().getString(R.string.invalid_transfer_amount);
				strErr += msg + "\n";
				isError = true;
			} else if (spnFromUser.getSelectedItemPosition() == spnToUser.getSelectedItemPosition()
					&& spnFromAccount.getSelectedItemPosition() == spnToAccount.getSelectedItemPosition()) {
				String msg = getResources().getString(R.string.error_transfer_to_same_account);
				strErr += msg + "\n";
				isError = true;
			}
		}

		// Any line in strErr makes the form invalid, even when the first checks passed.
		if (Utils.isNotBlank(strErr)) {
			isError = true;
			Utils.alert(ACTIVITY, strErr);
		}

		return !isError;
	}
	
	
	/**
	 * Opens a date picker at the date on the button. The chosen date is rebuilt as year-month-day
	 * with the zero-based month incremented, so monthOfYear 2 becomes month 3, and is converted
	 * back to the display pattern.
	 */
	public void onClick_btnStartDate(final View view) {
		Calendar c = Calendar.getInstance();
		c.setTime(Utils.toDate(Utils.toString(btnStart.getText()),
				Constant.APPLICATION_DATE_PATTERN));

		// Set an EventListener for when the date changes.
		DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				String text = Utils.formatDateFromSQLStyle(year + "-"
						+ (monthOfYear + 1) + "-" + dayOfMonth);
				btnStart.setText(text);
			}
		};

		// months start at 0
		new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * Works like the start-date picker, but reads and writes the end-date button.
	 */
	public void onClick_btnEndDate(final View view) {
		Calendar c = Calendar.getInstance(); 
		c.setTime(Utils.toDate(Utils.toString(btnEnd.getText()), Constant.APPLICATION_DATE_PATTERN));

		// Set an EventListener for when the date changes.
		DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				String text = Utils.formatDateFromSQLStyle(year + "-"
						+ (monthOfYear + 1) + "-" + dayOfMonth);
				btnEnd.setText(text);
			}
		};

		// months start at 0
		new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * Rebuilds the generated rows from the repeat_transactions row just saved. It builds one field
	 * map shared by every inserted row and a list of dates from start_date to end_date inclusive,
	 * then runs a bulk insert whose count is shown in an info dialog. Any exception is logged and
	 * reported as a save failure, and the database is closed in every case.
	 */
	private void doReGenerateRepeatItems(String selectedId) {
		try {
			dbAdapter.openDataBase();

			String query = "select * from repeat_transactions where id = ?";
			String[] selectionArgs = new String[] { selectedId };
			HashMap<String, Object> trans = dbAdapter.getRecord(query, selectionArgs);

			HashMap<String, Object> transactionDetail = new HashMap<String, Object>();

			transactionDetail.put("type", selectedTransactionType);
			transactionDetail.put("repeating_type", Utils.toString(trans.get("repeating_type")));
			transactionDetail.put("amount", trans.get("amount"));	
			transactionDetail.put("rate", trans.get("rate"));
			// type was put earlier from the field; this value read from the row replaces it.
			transactionDetail.put("type", Utils.toString(trans.get("type")));	
			transactionDetail.put("category", Utils.toString(trans.get("category")));	
			transactionDetail.put("tags", Utils.toString(trans.get("tags")));	
			transactionDetail.put("account", Utils.toString(trans.get("account")));	
			transactionDetail.put("payment_status", Utils.toString(trans.get("payment_status")));	
			transactionDetail.put("user", Utils.toString(trans.get("user")));		
			transactionDetail.put("time", Utils.formatTime(Utils.toString(trans.get("time"))));	
			transactionDetail.put("reason", Utils.toString(trans.get("reason")));	
			transactionDetail.put("description", Utils.toString(trans.get("description")));	
			
			// repeat_id links each generated row back to this recurring row; doEdit deletes by it
			// before regenerating.
			transactionDetail.put("repeat_id", Utils.toString(trans.get("id")));	
			transactionDetail.put("last_update",
					Utils.formatDate(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss"));

			Date startDate = Utils.toDate(Utils.toString(trans.get("start_date")), "yyyy-MM-dd");
			Date endDate = Utils.toDate(Utils.toString(trans.get("end_date")), "yyyy-MM-dd");
			
			ArrayList<Date> repeatingDateList = new ArrayList<Date>();

			//Daily 
			if (Utils.toInteger(trans.get("repeating_type")) == 0) {
				// Daily dates start at start_date and step by the interval while not after
				// end_date. Start on day 1, end on day 10 and interval 3 give days 1, 4, 7 and 10.
				int repeatNumber = Utils.toInteger(trans.get("daily_repeat_number"));
				Calendar c = Calendar.getInstance();
				c.setTime(startDate);
									
				while (c.getTime().compareTo(endDate) <= 0) {
					repeatingDateList.add(c.getTime());
					c.add(Calendar.DATE, repeatNumber);
				}
			}
			
			
			//Weekly
			if (Utils.toInteger(trans.get("repeating_type")) == 1) {
				// repeat every X weeks on the listed weekdays
				int repeatNumber = Utils.toInteger(trans.get("weekly_repeat_number"));
				Calendar c = Calendar.getInstance();
				c.setTime(startDate);
				String weekdayList = Utils.toString(trans.get("weekly_repeat_date"));
									
				// Weekly walks one day at a time. index runs from 0 for Sunday to 6 for Saturday,
				// and a day is kept when its digit appears in the weekday string.
				while (c.getTime().compareTo(endDate) <= 0) {
					int index = c.get(Calendar.DAY_OF_WEEK)-1;
					// contains matches the digit anywhere in the string, so the stored list must
					// hold single-digit indexes.
					if (weekdayList.contains(String.valueOf(index))) {
						repeatingDateList.add(c.getTime());
					}
					
					// On each Sunday after at least one date has been kept, repeatNumber-1 whole
					// weeks are skipped before the next day step. With interval 2 and Monday and
					// Wednesday chosen, each kept week is followed by one skipped week, so the
					// next Monday kept is two weeks later. Interval 1 skips nothing.
					if (index == 0) {
						if (repeatingDateList.size() > 0) {
							c.add(Calendar.WEEK_OF_YEAR, repeatNumber-1);	
						}
						 
					}
					c.add(Calendar.DATE, 1);
				}

			}
						
			//monthly
			if (Utils.toInteger(trans.get("repeating_type")) == 2) {
				// Monthly dates come from Utils.getMonthlyRepeatingDates, given the chosen day
				// index and the month interval.
				int repeatNumber = Utils.toInteger(trans.get("monthly_repeat_number"));
				int selectedDay = Utils.toInteger(trans.get("monthly_repeat_date"));
				repeatingDateList.addAll(Utils.getMonthlyRepeatingDates(startDate, endDate, selectedDay, repeatNumber));
			}
			

			// Transfers also pass the from/to user and account ids from the current spinner
			// positions, the same values doEdit just stored. Other types insert plain
			// transactions. total is the count the insert returns.
			long total = 0;
			if ("transfer".equalsIgnoreCase(selectedTransactionType)) {
				total = dbAdapter.bulkInsertTransfer(repeatingDateList, transactionDetail, this,
						Utils.toInteger(userPair.get("id")[spnFromUser.getSelectedItemPosition()]),
						Utils.toInteger(userPair.get("id")[spnToUser.getSelectedItemPosition()]),
						Utils.toInteger(fromUserAccountPair.get("id")[spnFromAccount.getSelectedItemPosition()]),
						Utils.toInteger(toUserAccountPair.get("id")[spnToAccount.getSelectedItemPosition()]));
			} else {
				total = dbAdapter.bulkInsertTransaction(repeatingDateList, transactionDetail, this);
			}
			

			// getString formats the count into the success string.
			String msg = String.format(getResources().getString(R.string.saved_success_repeat_transaction, total));

			new AlertDialog.Builder(ACTIVITY).setMessage(msg).setCancelable(true)
					.setIcon(android.R.drawable.ic_dialog_alert).setTitle(getResources().getString(R.string.info))
					.setPositiveButton(R.string.ok, null).create().show();
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
			Utils.alert(ACTIVITY, getResources().getString(R.string.saving_failed));
		} finally {
			dbAdapter.close();
		}
	}

	/**
	 * Receives the outcome of ExchangeUpdateThread on the thread that created this handler. Every
	 * message dismisses the progress dialog. arg1 -1 shows a failure alert. arg1 0 forgets the
	 * stored account pair and recomputes the transfer rate from the refreshed data. Other values
	 * only dismiss the dialog.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int action = msg.arg1;
			dialog.dismiss();
			if (action == -1) {
				Utils.alert(ACTIVITY, getResources().getString(R.string.update_failed));
			} else if (action == 0) {
				storedFromAccount = null;
				updateExchangeRate();
			}
		}
	};
	private SharedPreferences preferences;

	/**
	 * Current transfer values. rate starts at 1.0 and is overwritten by loadData, calculateAmount
	 * and updateExchangeRate.
	 */
	private Double toAmount = 0.0;

	private Double fromAmount = 0.0;

	private Double rate = 1.0;

	/**
	 * The loaded record's from_account and to_account. storedFromAccount becomes null once the
	 * pair changes or the rates are refreshed.
	 */
	private String storedFromAccount;

	private String storedToAccount;

	HashMap<String, Boolean> weekdateStatus = new HashMap<String, Boolean>();
	
	
}
