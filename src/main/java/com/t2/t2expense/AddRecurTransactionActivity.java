/*
 * Collects the settings for a repeating expense, income or transfer and writes them to the
 * database as one template row in repeat_transactions plus one transaction per generated date.
 * onCreate wires every widget listener and fills defaults, and the isFormReady flag stops amount
 * and rate recalculation while fields are being filled programmatically. Saving runs validateForm,
 * then a licence check, then doSave, which expands the daily, weekly or monthly rule into
 * repeatingDateList and asks for confirmation. Only a positive answer calls doInsertTransaction,
 * which inserts the template, bulk-inserts the dated rows tagged with the template id, and
 * finishes the activity once the success dialog is acknowledged.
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
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.t2.t2expense.common.LicenseUtil;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.db.DBService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import yuku.devoxx.flowlayout.FlowLayout;

public class AddRecurTransactionActivity extends LockableActivity {

	/**
	 * Kept as a field so the anonymous listeners below can pass this activity wherever a Context
	 * is required.
	 */
	protected final Context ACTIVITY = this;
	static final String logTag = "AddRepeatTransactionActivity";
	static final int DATE_DIALOG_ID = 0;
	/**
	 * These values are compared with spnRepeatingType positions, so the entries of
	 * repeatTransactionTypeArray must stay in daily, weekly, monthly order; the position itself is
	 * also stored as repeating_type.
	 */
	protected static final int DAILY = 0;
	protected static final int WEEKLY = 1;
	protected static final int MONTHLY = 2; 
	private static final int TAKE_PHOTO_CODE = 11;	
	private static final int IMAGE_PICK = 10;
	/**
	 * Upper bound on how many dated transactions one save may generate; doSave refuses with an
	 * alert above this count.
	 */
	private static final long MAX_ITEMS_NO = 1000;
	
	private SharedPreferences preferences;
	private MyApplication appState;
	private DBAdapter dbAdapter; 
	private ScrollView rootView;
	private TextView txtCategory;
	private TextView txtAmount;
	private TextView lblAmount;
	private TextView lblReason;
	private AutoCompleteTextView txtReason;
	private TextView txtAccount;
	private TextView txtPaymentStatus;
	public String currencySymbol;
	private TextView txtTransactionTypeStatus;
	private EditText txtDescription;
	private ImageButton btnRefresh;
	private String[] dateTitleArray;
	/**
	 * Filled by doSave and read later by doInsertTransaction when the user confirms, so it must
	 * not be rebuilt between the two.
	 */
	private ArrayList<Date> repeatingDateList;
	private Spinner spnTransactionType;
	/**
	 * Amount for expense or income, set by the calculator or currency converter results; for
	 * transfers doInsertTransaction replaces it with the from-amount field before writing.
	 */
	private Double amount = 0.0;
	private Double toAmount = 0.0;
	private Double fromAmount = 0.0;
	/**
	 * Exchange rate from the from-account currency to the to-account currency; 1.0 means no
	 * conversion.
	 */
	private Double rate = 1.0;
	private EditText txtToAmount;
	private EditText txtFromAmount;
	private Spinner spnFromUser;
	private Spinner spnToUser;
	private EditText txtRate;
	private String selectedUser;
	private Spinner spnFromAccount;
	private Spinner spnToAccount;
	private TextView txtFromCurrency;
	private TextView txtToCurrency;
	private Spinner spnRepeatingType;
	private EditText txtDailyRepeatNumber;
	private EditText txtWeeklyRepeatNumber;
	private EditText txtMonthlyRepeatNumber;
	private EditText txtTags;
	private FlowLayout layoutDaily;
	private LinearLayout layoutWeekly;
	private LinearLayout layoutMonthly;
	private Spinner spnMonthlyDay;
	private CheckBox chkSun;
	private CheckBox chkMon;
	private CheckBox chkTue;
	private CheckBox chkWed;
	private CheckBox chkThu;
	private CheckBox chkFri;
	private CheckBox chkSat;
	private Button btnStart;
	private Button btnEnd;
	/**
	 * Holds the day checkboxes in Sunday-to-Saturday order, so index i equals Calendar.DAY_OF_WEEK
	 * minus 1 and is the number written into weekly_repeat_date.
	 */
	private ArrayList<CheckBox> weekdayList;
	private LinearLayout layoutCategory;
	private LinearLayout layoutTags;
	private LinearLayout layoutTransferRate;
	private LinearLayout layoutAmount;
	private LinearLayout layoutRemark;
	/**
	 * Holds one of the strings from transactionTypeValueForRepeatTransaction; the code compares it
	 * with "expense", "income" and "transfer".
	 */
	private String selectedTransactionType;
	private int selectedCategoryId;
	private int selectedAccountId;
	private int selectedPaymentStatusId;
	/**
	 * Boxed so it can stay null when getDefaultValue finds no default user; the account picker
	 * result overwrites it with the chosen account's owner.
	 */
	private Integer selectedUserId;
	private Button btnTime;
	
	private LinearLayout layoutTransferUser;
	private LinearLayout layoutTransferAccount;
	private LinearLayout layoutTransactionTitle;
	private LinearLayout layoutPaymentStatus;
	private LinearLayout layoutTransactionDate;
	private LinearLayout layoutAccount;
	private LinearLayout layoutTransferAmount;
	
	private LinearLayout layoutPhoto;
	
	private ImageButton btnHelpTags;
	/**
	 * Maps "id" and "name" to parallel arrays whose index is the position in spnFromUser and
	 * spnToUser, so a spinner position looks up the user id directly.
	 */
	private HashMap<String, String[]> userPair;
	/**
	 * Same layout keyed "id" and "full_name", index-aligned with spnFromAccount; toUserAccountPair
	 * plays the same role for spnToAccount.
	 */
	private HashMap<String, String[]> fromUserAccountPair;
	private HashMap<String, String[]> toUserAccountPair;
	/**
	 * While false, the amount and rate text watchers and the account spinner listeners do nothing,
	 * which keeps programmatic setText calls from triggering another recalculation.
	 */
	protected boolean isFormReady;
	/**
	 * Progress dialog opened by updateRates and dismissed by handler when the update thread
	 * reports back.
	 */
	private ProgressDialog dialog;
	 
	/**
	 * Calculates amount based on exchange rate
	 */
	protected void calculateAmount(View view) {
		// Reads the rate and the from-amount from the fields on every call, so whichever field
		// changed last drives the result.
		this.rate = Utils.toDouble(this.txtRate.getText());
		this.fromAmount = Utils.toDouble(this.txtFromAmount.getText());
		// Cleared because the setText below fires the other field's text watcher; with the flag
		// down that watcher skips calculateAmount instead of recursing back here.
		this.isFormReady = false;
		switch (view.getId()) {
			case R.id.txtToAmount: 
								// Editing the to-amount derives the from-amount by dividing by the
								// rate, e.g. to-amount 50 with rate 2 gives 25 in the from field.
								fromAmount = Utils.toDouble(Utils.toString(this.txtToAmount.getText()))/rate;
								txtFromAmount.setText(Utils.formatDoubleNoGroup(fromAmount, MyApplication.getDecimal()));
								break;
			// Every other caller (from-amount or rate edits) goes the other way, e.g. from-amount
			// 25 with rate 2 gives to-amount 50.
			default:			toAmount = fromAmount*rate;
								txtToAmount.setText(Utils.formatDoubleNoGroup(toAmount, MyApplication.getDecimal()));
								break;
		}  
		this.isFormReady = true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Cancelled pickers leave the form unchanged; each request code below matches one of the
    	// startActivityForResult calls in this class.
    	if (resultCode == RESULT_OK){
	    	if ( requestCode == Constant.REQUEST_CATEGORY) {
	    		this.selectedCategoryId = Utils.toInteger(data.getExtras().get("key"));
	    		// A key of zero or less means no category was chosen, so the label is cleared
	    		// rather than showing a name.
	    		if (Utils.toInteger(this.selectedCategoryId) > 0 ) {
	    			this.txtCategory.setText(Utils.toString(data.getExtras().get("value")));	
	    		} else {
	    			this.txtCategory.setText(null);
	    		}
	    	} else if ( requestCode == Constant.REQUEST_ACCOUNT) {
	    		this.selectedAccountId = Utils.toInteger(data.getExtras().get("key"));
	    		// The label reads "user:account", and selectedUserId is taken from the same result
	    		// so the saved row's user always matches the account's owner.
	    		this.txtAccount.setText(Utils.toString(data.getExtras().get("userName")) + ":" +Utils.toString(data.getExtras().get("value")));
	    		this.selectedUserId = Utils.toInteger(data.getExtras().get("userId"));
	    	} else if ( requestCode == Constant.REQUEST_PAYMENT_STATUS) {
	    		this.selectedPaymentStatusId = Utils.toInteger(data.getExtras().get("key"));
	    		this.txtPaymentStatus.setText(Utils.toString(data.getExtras().get("value")));
	    	} else if ( requestCode == Constant.REQUEST_CALCULATOR) {
	    		// Calculator and converter both return the new amount as the intent data, which is
	    		// parsed to a double and shown with the currency symbol.
	    		this.amount = Utils.toDouble(data.getData());
	    		this.txtAmount.setText(Utils.toDoubleWithCurrency(this.amount, this.currencySymbol));
	    	} else if ( requestCode == Constant.REQUEST_EXCHANGE) {
	    		this.amount = Utils.toDouble(data.getData());
	    		this.txtAmount.setText(Utils.toDoubleWithCurrency(this.amount, this.currencySymbol));
	    	} 
    	} 
	}


	@Override
    public void onResume() {
    	super.onResume();
    	// Without a licence the rate can't be typed manually; it can still be set by
    	// updateExchangeRate.
    	if (!appState.isLicensed()) {
    		this.txtRate.setEnabled(false);
    	}
		Utils.showAds(this);

    }
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Locale and theme are applied before super.onCreate and setContentView so the inflated
    	// layout picks them up.
    	appState = (MyApplication)getApplicationContext();	
        appState.applyLocale();
    	Utils.applyTheme(this,0);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.recurr_transaction_form);
        this.setTitle(getResources().getString(R.string.add_repeat_transaction));
        
    	this.appState = (MyApplication)getApplicationContext();
    	this.dbAdapter = DBAdapter.getDBAdapterInstance(this.ACTIVITY);  	

    	//retrieve preference data
    	this.preferences = PreferenceManager.getDefaultSharedPreferences(this);

		Utils.setWallpaper(this);

        this.rootView = (ScrollView) findViewById(R.id.rootView);
        this.lblAmount = (TextView)findViewById(R.id.lblAmount);
        this.lblReason = (TextView)findViewById(R.id.lblReason);
        this.txtAmount = (TextView)findViewById(R.id.txtAmount);    
        this.txtReason = (AutoCompleteTextView)findViewById(R.id.txtReason);
        this.btnTime = (Button) findViewById(R.id.txtTime);
        this.txtCategory = (TextView)findViewById(R.id.txtCategory);    
        this.txtAccount = (TextView)findViewById(R.id.txtAccount);    
        this.txtPaymentStatus = (TextView)findViewById(R.id.txtPaymentStatus);    
        this.txtDescription = (EditText)findViewById(R.id.txtDescription);
        this.spnTransactionType = (Spinner)findViewById(R.id.spnTransactionType);
		this.txtTransactionTypeStatus = (TextView)findViewById(R.id.txtTransactionTypeStatus);
		this.btnStart = (Button) findViewById(R.id.btnStart);
		this.btnEnd = (Button) findViewById(R.id.btnEnd);
        this.chkSun = (CheckBox) findViewById(R.id.chkSun);
        this.chkMon = (CheckBox) findViewById(R.id.chkMon);
        this.chkTue = (CheckBox) findViewById(R.id.chkTue);
        this.chkWed = (CheckBox) findViewById(R.id.chkWed);
        this.chkThu = (CheckBox) findViewById(R.id.chkThu);
        this.chkFri = (CheckBox) findViewById(R.id.chkFri);
        this.chkSat = (CheckBox) findViewById(R.id.chkSat);
        this.spnMonthlyDay = (Spinner) findViewById(R.id.spnMonthlyDay);
        this.txtAmount.setText(Utils.toDoubleWithCurrency(this.amount, this.currencySymbol));
        this.layoutDaily = (FlowLayout) findViewById(R.id.layoutDaily);
        this.layoutWeekly = (LinearLayout)findViewById(R.id.layoutWeekly);
        this.layoutMonthly = (LinearLayout)findViewById(R.id.layoutMonthly);
        // Daily is the first repeating-type position, so its panel starts visible and the other
        // two start hidden.
        this.layoutDaily.setVisibility(View.VISIBLE);
        this.layoutWeekly.setVisibility(View.GONE);
        this.layoutMonthly.setVisibility(View.GONE);
        this.txtDailyRepeatNumber = (EditText)findViewById(R.id.txtDailyRepeatNumber);
        this.txtWeeklyRepeatNumber = (EditText)findViewById(R.id.txtWeeklyRepeatNumber);
        this.txtMonthlyRepeatNumber = (EditText)findViewById(R.id.txtMonthlyRepeatNumber);        
        this.layoutTransferUser = (LinearLayout) findViewById(R.id.layoutTransferUser);
		this.layoutTransferAccount = (LinearLayout) findViewById(R.id.layoutTransferAccount);
		this.layoutTransactionTitle = (LinearLayout) findViewById(R.id.layoutTransactionTitle);
		this.layoutAmount = (LinearLayout) findViewById(R.id.layoutAmount);
		this.layoutCategory = (LinearLayout) findViewById(R.id.layoutCategory);
		this.layoutTransferAmount = (LinearLayout) findViewById(R.id.layoutTransferAmount);
		this.layoutTransferRate = (LinearLayout) findViewById(R.id.layoutTransferRate);
		this.layoutAccount = (LinearLayout) findViewById(R.id.layoutAccount);
		this.layoutPaymentStatus = (LinearLayout) findViewById(R.id.layoutPaymentStatus);
		this.layoutTransactionDate = (LinearLayout) findViewById(R.id.layoutTransactionDate);
		this.layoutRemark = (LinearLayout) findViewById(R.id.layoutRemark);
		this.layoutTags = (LinearLayout) findViewById(R.id.layoutTags);
		this.btnHelpTags = (ImageButton) findViewById(R.id.btnHelpTags);
		ImageButton btnTags = (ImageButton) findViewById(R.id.btnTags);
        this.txtTags = (EditText) findViewById(R.id.txtTags);
        this.spnFromUser = (Spinner) findViewById(R.id.spnFromUser);
        this.spnToUser = (Spinner) findViewById(R.id.spnToUser);
        this.spnFromAccount = (Spinner)findViewById(R.id.spnFromAccount);
        this.spnToAccount = (Spinner)findViewById(R.id.spnToAccount);
        this.txtFromAmount = (EditText)findViewById(R.id.txtFromAmount);        
        this.txtToAmount = (EditText)findViewById(R.id.txtToAmount);
        this.txtRate = (EditText)findViewById(R.id.txtRate);
        this.txtFromCurrency = (TextView)findViewById(R.id.txtFromCurrency);        
        this.txtToCurrency = (TextView)findViewById(R.id.txtToCurrency);
        
        this.btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
        this.btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Downloads fresh exchange rates; the rate field is refreshed later from handler.
				updateRates();
			}
		});
        
		this.spnRepeatingType = (Spinner)findViewById(R.id.spnRepeatingType);      
		// Shows only the panel for the chosen repeat mode and slides it in; positions are matched
		// against DAILY, WEEKLY and MONTHLY.
		this.spnRepeatingType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		    	Animation animation = AnimationUtils.loadAnimation(ACTIVITY, R.anim.slide_right_in);
		        switch(pos) {	
				    case DAILY: layoutDaily.setAnimation(animation);
				    			layoutDaily.setVisibility(View.VISIBLE);
				    			layoutWeekly.setVisibility(View.GONE);
				    			layoutMonthly.setVisibility(View.GONE);
				    			break;
				    case WEEKLY: 
				    			layoutWeekly.setAnimation(animation);
				    			layoutDaily.setVisibility(View.GONE);
				    			layoutWeekly.setVisibility(View.VISIBLE);
				    			layoutMonthly.setVisibility(View.GONE);
				    			break;
				    case MONTHLY: 
				    			layoutMonthly.setAnimation(animation);
				    			layoutDaily.setVisibility(View.GONE);
				    			layoutWeekly.setVisibility(View.GONE);
				    			layoutMonthly.setVisibility(View.VISIBLE);
				    			break;
		        }
		    }

		    public void onNothingSelected(AdapterView<?> parent) {
		      // Do nothing.
		    }
		});
		
		
		//Fill transaction type
		this.selectedTransactionType = "expense";
		// Repeating-type labels come from repeatTransactionTypeArray, whose order must match the
		// DAILY, WEEKLY, MONTHLY constants.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.repeatTransactionTypeArray, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);							
		this.spnRepeatingType.setAdapter(adapter);
	
		adapter = ArrayAdapter.createFromResource(this, R.array.transactionTypeArrayForRepeatTransaction, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);							
		this.spnTransactionType.setAdapter(adapter);
		this.spnTransactionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Value array parallel to the spinner's label array, so the selected position maps to
			// the internal type string used throughout the form.
			final String[] transactionTypeValues = getResources().getStringArray(R.array.transactionTypeValueForRepeatTransaction);
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		    	selectedTransactionType = transactionTypeValues[pos]; 
		    	renderFormBasedOnTransactionType();		        
		    }

		    public void onNothingSelected(AdapterView<?> parent) {
		      // Do nothing.
		    }
		});
		
		//Currency Rate Initializing
		this.spnFromAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		    	// Changing either account can change the currency pair, so the rate is recomputed,
		    	// but only once setup has finished.
		    	if (isFormReady) {
		    		updateExchangeRate();
		    	}
		    }

		    public void onNothingSelected(AdapterView<?> parent) {
		      // Do nothing.
		    }
		});
		this.spnToAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		    	if (isFormReady) {
		    		updateExchangeRate();
		    	}
		    }

		    public void onNothingSelected(AdapterView<?> parent) {
		      // Do nothing.
		    }
		});
	    
		//Initialize date
        final Calendar c = Calendar.getInstance();
        // The default range starts today and ends three months later.
        this.btnStart.setText(Utils.formatDate(c.getTime(),Constant.APPLICATION_DATE_PATTERN));
        c.add(Calendar.MONTH, 3);
        this.btnEnd.setText(Utils.formatDate(c.getTime(),Constant.APPLICATION_DATE_PATTERN));
        
        // Monday is pre-checked so weekly mode passes the weekday-required check without extra
        // input.
        this.chkMon.setChecked(true);
        this.weekdayList = new ArrayList<CheckBox>();
        this.weekdayList.add(this.chkSun);
        this.weekdayList.add(this.chkMon);
        this.weekdayList.add(this.chkTue);
        this.weekdayList.add(this.chkWed);
        this.weekdayList.add(this.chkThu);
        this.weekdayList.add(this.chkFri);
        this.weekdayList.add(this.chkSat);
        this.dateTitleArray = getResources().getStringArray(R.array.dateSortArray);
        // Labels are applied by index, so dateSortArray must also be in Sunday-to-Saturday order
        // and no longer than seven entries.
        for(int i=0;i<this.dateTitleArray.length;i++) {
        	this.weekdayList.get(i).setText(this.dateTitleArray[i]);	
        }
        adapter = ArrayAdapter.createFromResource(this, R.array.monthlyRepeatDayArray, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);							
		this.spnMonthlyDay.setAdapter(adapter);
		// Position 1 is the default monthly day; the position itself is what doSave passes to
		// getMonthlyRepeatingDates and what gets saved as monthly_repeat_date.
		this.spnMonthlyDay.setSelection(1);
		
    	this.btnHelpTags.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	    		Utils.info(ACTIVITY, getResources().getString(R.string.tags_summary));
			}
		});
    	
    	btnTags.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Existing tags are read from the database every time the dialog opens; with none,
				// the title says so and the list is empty.
				final String[] uniqueTagList = Utils.getTagsList(dbAdapter);
				AlertDialog.Builder builder = new AlertDialog.Builder(ACTIVITY);
				if (uniqueTagList != null ) {
					builder.setTitle(getResources().getString(R.string.select_tags));	
				} else {
					builder.setTitle(getResources().getString(R.string.no_tags));
				}
				
				builder.setMultiChoiceItems(uniqueTagList, null, null)
		           .setNegativeButton(R.string.cancel, null)
		           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
	                	   AlertDialog alert = (AlertDialog)dialog;
	                	   ListView listView = alert.getListView();
	                	   // The checked positions are read from the dialog's list view when OK is
	                	   // pressed, because no listener tracks them while the dialog is open.
	                	   if ( listView != null && Utils.getSeletedItemIds(listView).length > 0 ){
		                	   String[] selectedTags = Utils.getSelectedItems(uniqueTagList, Utils.getSeletedItemIds(listView));
		                	   String currentTags = Utils.toString(txtTags.getText());
		                	   // New tags are appended with commas, e.g. existing "food" plus
		                	   // chosen "work" and "home" gives "food,work,home"; with an empty
		                	   // field there is no leading comma.
		                	   txtTags.setText((Utils.isNotBlank(currentTags) ? currentTags + "," : "") + Utils.joinArray(selectedTags,","));
		                   }
	                	   dialog.dismiss();

		               }
		           });
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

    	
    	//populate from user
		ArrayList<HashMap<String, Object>> userList = DBService.getAllUser(dbAdapter);
		// Both user spinners show the same user list, each starting at position 0.
		this.userPair = Utils.extractPair("id", "name", userList);
		Utils.fillSpinner(this.ACTIVITY, this.spnFromUser, this.userPair.get("name"), 0);
		Utils.fillSpinner(this.ACTIVITY, this.spnToUser, this.userPair.get("name"), 0);
		
		//populate from accounts
		ArrayList<HashMap<String, Object>> accountList = DBService.getAllAccount(dbAdapter, Utils.toInteger(this.userPair.get("id")[0]));
		this.fromUserAccountPair = Utils.extractPair("id", "full_name", accountList);
		// Both pairs point at one map until a user spinner selection builds a separate list.
		this.toUserAccountPair = this.fromUserAccountPair;
		Utils.fillSpinner(this.ACTIVITY, this.spnFromAccount, this.fromUserAccountPair.get("full_name"), 0);
		Utils.fillSpinner(this.ACTIVITY, this.spnToAccount, this.fromUserAccountPair.get("full_name"), 0);
    	
		/**
		 * To user change 
		 */
    	this.spnToUser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		    	// Reloads the to-account list for the chosen user and resets that spinner to its
		    	// first account, keeping toUserAccountPair aligned with spnToAccount.
		    	ArrayList<HashMap<String, Object>> accountList = DBService.getAllAccount(dbAdapter,Utils.toInteger(userPair.get("id")[pos]));
		    	toUserAccountPair = Utils.extractPair("id", "full_name", accountList);
		    	Utils.fillSpinner(ACTIVITY, spnToAccount, toUserAccountPair.get("full_name"), 0);
		    }

		    public void onNothingSelected(AdapterView<?> parent) {
		      // Do nothing.
		    }
		});
    	
    	/**
		 * From user change 
		 */
    	this.spnFromUser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		    	// Same reload for the from side, keeping fromUserAccountPair aligned with
		    	// spnFromAccount.
		    	ArrayList<HashMap<String, Object>> accountList = DBService.getAllAccount(dbAdapter,Utils.toInteger(userPair.get("id")[pos]));
		    	fromUserAccountPair = Utils.extractPair("id", "full_name", accountList);
		    	Utils.fillSpinner(ACTIVITY, spnFromAccount, fromUserAccountPair.get("full_name"), 0);
		    }

		    public void onNothingSelected(AdapterView<?> parent) {
		      // Do nothing.
		    }
		});
    	
		// Each minus/plus pair steps the interval counter of its repeat mode through
		// Utils.decrease and Utils.increase.
		Button btnDailyMinus = (Button) findViewById(R.id.btnDailyMinute);
		Button btnDailyPlus = (Button) findViewById(R.id.btnDailyPlus);
		Button btnWeeklyMinus = (Button) findViewById(R.id.btnWeeklyMinute);
		Button btnWeeklyPlus = (Button) findViewById(R.id.btnWeeklyPlus);
		Button btnMonthlyMinus = (Button) findViewById(R.id.btnMonthlyMinute);
		Button btnMonthlyPlus = (Button) findViewById(R.id.btnMonthlyPlus);

		btnDailyMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.decrease(txtDailyRepeatNumber);
			}
		});
		btnDailyPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.increase(txtDailyRepeatNumber);
			}
		});
		btnWeeklyMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.decrease(txtWeeklyRepeatNumber);
			}
		});
		btnWeeklyPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.increase(txtWeeklyRepeatNumber);
			}
		});
		btnMonthlyMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.decrease(txtMonthlyRepeatNumber);
			}
		});
		btnMonthlyPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.increase(txtMonthlyRepeatNumber);
			}
		});
		
		// Typing in the from-amount recomputes the to-amount through the default branch of
		// calculateAmount.
		this.txtFromAmount.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				if (isFormReady) {
					calculateAmount(txtFromAmount);
				}
			}

		});
		// Typing in the to-amount recomputes the from-amount by dividing by the rate.
		this.txtToAmount.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				if (isFormReady) {
					calculateAmount(txtToAmount);
				}
			}

		});
		// A rate edit passes the from-amount field, so the from-amount stays fixed and the
		// to-amount is recomputed.
		this.txtRate.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				if (isFormReady) {
					calculateAmount(txtFromAmount);
				}
			}

		});

		// The flag is raised last so none of the text or selection changes made above trigger a
		// recalculation.
		this.updateToday(); //Update time with current time;
        this.getDefaultValue();
        this.isFormReady = true;
    }
	
    /**
     * update exchange rate
     */
    private void updateRates() {
		// With no connection the user gets an alert and no thread starts.
		if (!Utils.isOnline(this)) {
			Utils.alert(this,getResources().getString(R.string.no_connection));
		} else {
			dialog = ProgressDialog.show(this.ACTIVITY, "", getResources().getString(R.string.updating_exchange_rate), true,true);
	  		String[] exchangeCurrenciesCode = Utils.getCurrencyCodeResource(this);
	    	// The thread reports through handler, which dismisses the progress dialog opened just
	    	// above.
	    	ExchangeUpdateThread exchangeUpdater = new ExchangeUpdateThread(this.handler, this,exchangeCurrenciesCode);
	    	exchangeUpdater.start();	
		}

    }

    /**
     * update thread handler
     */
    final Handler handler =  new Handler() {

        // arg1 of -1 means failure and 0 means success; any other value only closes the dialog.
        public void handleMessage(Message msg) {
            int action = msg.arg1;
            // Get rid of the dialog
            dialog.dismiss();
            if (action == -1 ) {
            	Utils.alert(ACTIVITY,getResources().getString(R.string.update_failed));
            } else if ( action == 0) {
            	// On success the rate is re-read from the database so the freshly stored rates
            	// reach the rate field.
            	updateExchangeRate();
            }
        }
    };
		
	/**
	 * update exchange rate when from wallet and to wallet change 
	 */
	private void updateExchangeRate() {
		// Only acts when the transaction type spinner is at position 2; the ids come from the
		// pairs at the current spinner positions.
		if (this.spnTransactionType.getSelectedItemPosition() == 2) {
			String selectedToAccount = this.toUserAccountPair.get("id")[this.spnToAccount.getSelectedItemPosition()];
			String selectedFromAccount = this.fromUserAccountPair.get("id")[this.spnFromAccount.getSelectedItemPosition()];
			String fromCurrency = Utils.getAccountCurrencyCode(this.dbAdapter,selectedFromAccount);
			String toCurrency = Utils.getAccountCurrencyCode(this.dbAdapter,selectedToAccount);
			// Matching currency codes force a rate of 1 and disable the rate row.
			if (fromCurrency.equals(toCurrency)) {
				this.rate = 1d;
				this.layoutTransferRate.setEnabled(false);
			} else {
				this.rate = DBService.getExchangeRate(this.dbAdapter, fromCurrency, toCurrency);
				// A stored rate of 0 would zero the converted amount, so it falls back to 1.
				if ( this.rate == 0) {
					this.rate = 1d;
				}
				this.layoutTransferRate.setEnabled(true);
			}
			this.txtRate.setText(Utils.formatDouble(this.rate));  
			this.txtFromCurrency.setText(Utils.getCurrencySymbol(this, fromCurrency));
			this.txtToCurrency.setText(Utils.getCurrencySymbol(this, toCurrency));
		}
	}

	protected void renderFormBasedOnTransactionType() {
		
		boolean isTransfer = false;
		// Expense and income both enable the category field; transfer only switches the layout
		// below.
		if ("expense".equals(this.selectedTransactionType)) {
			this.txtCategory.setEnabled(true);
		} else if ("income".equals(this.selectedTransactionType)) {
			this.txtCategory.setEnabled(true);
		} else if ("transfer".equals(this.selectedTransactionType)) {
			isTransfer = true;
		}
		
		// Transfer shows the user, account, amount and rate rows for both sides and hides the
		// single amount, category, account, remark and tags rows; any other type gets the opposite
		// set.
		if ( isTransfer ) {
			this.layoutTransferUser.setVisibility(View.VISIBLE);
			this.layoutTransferAccount.setVisibility(View.VISIBLE);
			this.layoutTransferAmount.setVisibility(View.VISIBLE);
			this.layoutTransferRate.setVisibility(View.VISIBLE);
			this.layoutAmount.setVisibility(View.GONE);
			this.layoutCategory.setVisibility(View.GONE);
			this.layoutAccount.setVisibility(View.GONE);
			this.layoutRemark.setVisibility(View.GONE);
			this.layoutTags.setVisibility(View.GONE);
		} else {
			this.layoutTransferUser.setVisibility(View.GONE);
			this.layoutTransferAccount.setVisibility(View.GONE);
			this.layoutTransferAmount.setVisibility(View.GONE);
			this.layoutTransferRate.setVisibility(View.GONE);
			this.layoutAmount.setVisibility(View.VISIBLE);
			this.layoutCategory.setVisibility(View.VISIBLE);
			this.layoutAccount.setVisibility(View.VISIBLE);
			this.layoutRemark.setVisibility(View.VISIBLE);
			this.layoutTags.setVisibility(View.VISIBLE);
		}
		
		//text color
		this.txtAmount.setTextColor(getResources().getColor(Utils.getTransactionTextColor(this.selectedTransactionType)));		
	}

	/**
	 * update current time
	 */
	private void updateToday() {
        Calendar today = Calendar.getInstance();
        // Hour and minute are joined without padding, e.g. 9 and 5 give "9:5", and
        // Utils.formatTime turns that into the displayed form.
        String timeStr = today.get(Calendar.HOUR_OF_DAY) + ":" + today.get(Calendar.MINUTE);
        this.btnTime.setText(Utils.formatTime(timeStr));
	}
	
    /**
     * Retrieve default values
     */
    private void getDefaultValue() {
    	String currentUser = this.appState.getCurrentUser();
    	// When the app is in all-users mode the database default user is used; otherwise the
    	// current user's name and id are taken from appState.
    	if ( currentUser.equals(getResources().getString(R.string.all_user))) {
    		HashMap<String, Object> defaultUser = DBService.getDefaultUser(this.dbAdapter);
    		if ( defaultUser != null ) {
				this.selectedUser = Utils.toString(defaultUser.get("name"));
				this.selectedUserId = Utils.toInteger(defaultUser.get("id"));
    		}			
    	} else {
    		this.selectedUser = currentUser;
    		this.selectedUserId = this.appState.getCurrentUserId();
    	}
    	
		//Set default account
		HashMap<String, Object> defaultAccount = DBService.getDefaultAccount(this.dbAdapter, this.selectedUserId);
		if ( defaultAccount != null ) {
			this.txtAccount.setText(this.selectedUser + ":" +defaultAccount.get("name"));
			this.selectedAccountId = Utils.toInteger(defaultAccount.get("id"));
		} 
		
		//Set default payment status 
		HashMap<String, Object> defaultPaymentStatus = DBService.getDefaultPaymentStatus(this.dbAdapter);
		if ( defaultPaymentStatus != null ) {
			this.txtPaymentStatus.setText(Utils.toString(defaultPaymentStatus.get("name")));
			this.selectedPaymentStatusId = Utils.toInteger(defaultPaymentStatus.get("id"));
		}    	

    }
    
	/**
     * Set current time
     * @param View
     */    
	public void onClick_btnNow(View view) {
		this.updateToday();
	}
    
    /**
     * Change transaction time
     * @param View
     */    
    public void onClick_btnTime(View view) {
    	Calendar c = Calendar.getInstance();
    	// The button text is split on ":" to seed the picker, so it must hold at least an hour and
    	// a minute part.
    	String[] strTime = Utils.toString(this.btnTime.getText()).split(":");
    	c.set(Calendar.HOUR_OF_DAY,Utils.toInteger(strTime[0]));
    	c.set(Calendar.MINUTE, Utils.toInteger(strTime[1]));  
      
        TimePickerDialog.OnTimeSetListener mTimeSetListener =
          new TimePickerDialog.OnTimeSetListener() {
    		@Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    			String timeStr =  Utils.formatTime(hourOfDay + ":" + minute);
    			btnTime.setText(timeStr);
            }
          };
          
        // The last argument false asks the picker for a 12-hour display; the chosen time goes back
        // onto the button via Utils.formatTime.
        TimePickerDialog tpd = new TimePickerDialog(this, mTimeSetListener,c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE), false);
        tpd.show();       
    }
		
	/**
     * Open currency converter
     * @param View
     */    
	public void onClick_btnExchange(View view) {
		// The lock timer is extended before leaving the screen; the converted amount returns under
		// REQUEST_EXCHANGE.
		super.extendLockTimer();
		Intent intent = new Intent( ACTIVITY, CurrencyConverterActivity.class);
		Bundle extras = new Bundle();      
		extras.putString("amount", Utils.formatDouble(this.amount));
		intent.putExtras(extras);
		startActivityForResult(intent,Constant.REQUEST_EXCHANGE);
	}

    /**
     * Close current activity 
     * @param View
     */    
    public void onClick_btnCancel(View view) {
    	Utils.hideSoftKeyboard(this);
    	finish();
    }

    /**
     * Save repeat transaction into database
     * 
     * @param View
     */    
    public void onClick_btnSave(View view) {
        // Validation runs first; unlicensed users are then limited by the number of existing
        // repeating templates.
        if (validateForm()) {
        	if (this.appState.noLicensed()) {
        		int n = countRecurTrans();
        		// Three stored templates is the limit without a licence, e.g. with three rows
        		// already present the upgrade prompt appears instead of saving.
        		if (n >= 3) {
        			String message = String.format(getResources().getString(
        					R.string.ask_upgrade_recur_trans), Integer.valueOf(3));
        			LicenseUtil.askUpgrade(this.ACTIVITY, message);
        		} else {
        			doSave();
        		}
        	} else {
        		doSave();
        	}
        } 
    }

  /**
   * Count repeat transaction
   * @return
   */
  protected int countRecurTrans() {
    // Counts every row in repeat_transactions, opening the database for the query and closing it
    // afterwards.
    DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(this.ACTIVITY);
    dbAdapter.openDataBase();
    String query = "select count(*) as total from repeat_transactions";
    int n = Utils.toInteger(dbAdapter.getRecord(query, null).get("total"));
    dbAdapter.close();
    return n;
  }

  private boolean doSave() {
		// Dates are parsed from the button labels, so they follow APPLICATION_DATE_PATTERN;
		// validateForm has already checked that both parse and that end is not before start.
		final Date startDate = Utils.toDate(Utils.toString(this.btnStart.getText()),Constant.APPLICATION_DATE_PATTERN);
        final Date endDate = Utils.toDate(Utils.toString(this.btnEnd.getText()),Constant.APPLICATION_DATE_PATTERN);
        this.repeatingDateList = new ArrayList<Date>();
        int repeatNumber;
        Calendar c;
        // Steps forward by the interval from the start date while on or before the end date, e.g.
        // interval 3 over a ten-day range gives days 0, 3, 6 and 9, so four entries.
        if (this.spnRepeatingType.getSelectedItemPosition() == DAILY) {
            repeatNumber = Utils.toInteger(this.txtDailyRepeatNumber.getText());
            c = Calendar.getInstance();
            c.setTime(startDate);   
            while ( c.getTime().compareTo(endDate) <= 0) {
            	this.repeatingDateList.add(c.getTime());
            	c.add(Calendar.DAY_OF_MONTH, repeatNumber);
            }
        } 
        
        // Weekly mode walks day by day and keeps each day whose weekday box is checked.
        if (this.spnRepeatingType.getSelectedItemPosition() == WEEKLY) {
            repeatNumber = Utils.toInteger(this.txtWeeklyRepeatNumber.getText());
            c = Calendar.getInstance();
            c.setTime(startDate);   
            while ( c.getTime().compareTo(endDate) <= 0) {
            	//sunday = index 0, saturday = index 6
            	int index  = c.get(Calendar.DAY_OF_WEEK)-1; 
            	if ( this.weekdayList.get(index).isChecked()) {
            		this.repeatingDateList.add(c.getTime());
            	}
            	// On each Sunday, once at least one date has been collected, the walk skips
            	// interval minus one extra weeks; e.g. interval 2 with Monday checked and a Monday
            	// start adds that Monday, reaches Sunday, then jumps one week plus a day to the
            	// Monday after next.
            	if ( index == 0 ) {
            		//first week, don't increase
            		if (this.repeatingDateList.size() > 0 ) {
		            	c.add(Calendar.WEEK_OF_YEAR,repeatNumber-1);	
            		}
            		c.add(Calendar.DAY_OF_YEAR,1);
            	} else {
            		c.add(Calendar.DAY_OF_YEAR,1);
            	}
            }
        }
        
        // The spinner position of the monthly day is passed through as is, with the interval, to
        // Utils.getMonthlyRepeatingDates.
        if (this.spnRepeatingType.getSelectedItemPosition() == MONTHLY) {
            repeatNumber = Utils.toInteger(this.txtMonthlyRepeatNumber.getText());
            int selectedDay = this.spnMonthlyDay.getSelectedItemPosition();

            this.repeatingDateList.addAll(Utils.getMonthlyRepeatingDates(startDate, endDate, selectedDay, repeatNumber));
        }

        //confirm saving
        int total = this.repeatingDateList.size();
        // Totals above MAX_ITEMS_NO and empty results both stop the save with an alert and return
        // false.
        if ( total > MAX_ITEMS_NO) {
        	String msg = String.format(getResources().getString(R.string.too_many_transactions),MAX_ITEMS_NO,total);
			Utils.alert(this.ACTIVITY, msg);
			return false;
        } else if ( total == 0) {
        	String msg = String.format(getResources().getString(R.string.no_transactions));
			Utils.alert(this.ACTIVITY, msg);
			return false;
        } else  if ( total <= MAX_ITEMS_NO) {
			// Nothing is written until the user answers yes; the insert then uses the
			// repeatingDateList built above.
			String msg = String.format(getResources().getString(R.string.create_repeat_transaction_confirm),total);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder = builder.setMessage(msg);
			builder.setPositiveButton(R.string.yes,new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					doInsertTransaction(ACTIVITY);
				}
			});
			builder = builder.setNegativeButton(R.string.no, null);
			AlertDialog dialog = builder.create();
			dialog.show();
        }
        // True only means a confirmation dialog was shown, not that anything was stored yet.
        return true;
	}
  
	private void doInsertTransaction(final Context context){
		// The adapter is opened here and closed at the end of this method, covering both the
		// template insert and the bulk insert.
		this.dbAdapter.openDataBase(); 

		//repeat transaction
		ContentValues initialValues = new ContentValues();
		// The template row keeps every field of the form so the rule can be rebuilt later; the
		// repeat counters and weekday list are stored for all three modes, not only the active
		// one.
		initialValues.put("type", this.selectedTransactionType);
		initialValues.put("category", Integer.valueOf(selectedCategoryId));								
		initialValues.put("tags", Utils.toString(this.txtTags.getText()));
		initialValues.put("account", Integer.valueOf(this.selectedAccountId));
		initialValues.put("payment_status", Integer.valueOf(this.selectedPaymentStatusId));		
		initialValues.put("user", this.selectedUserId);
		initialValues.put("reason", Utils.toString(this.txtReason.getText()));
		initialValues.put("time", Utils.formatTime(this.btnTime.getText()));
		initialValues.put("description", Utils.toString(this.txtDescription.getText()));
		// Transfers also store both users and both accounts, looked up by the current spinner
		// positions, together with the rate.
		if ( "transfer".equalsIgnoreCase(this.selectedTransactionType)) {
			initialValues.put("from_user", this.userPair.get("id")[this.spnFromUser.getSelectedItemPosition()]);
			initialValues.put("to_user", this.userPair.get("id")[this.spnToUser.getSelectedItemPosition()]);
			initialValues.put("from_account", this.fromUserAccountPair.get("id")[this.spnFromAccount.getSelectedItemPosition()]);
			initialValues.put("to_account", this.toUserAccountPair.get("id")[this.spnToAccount.getSelectedItemPosition()]);
			initialValues.put("rate",  this.rate);
			// For transfers the from-amount field becomes the amount, so the template and the
			// generated rows both carry it.
			this.amount = Utils.toDouble(this.txtFromAmount.getText());
		}
		initialValues.put("amount", this.amount);
		initialValues.put("repeating_type", Integer.valueOf(this.spnRepeatingType.getSelectedItemPosition()));
		initialValues.put("daily_repeat_number", Utils.toInteger(this.txtDailyRepeatNumber.getText()));
		initialValues.put("weekly_repeat_number", Utils.toInteger(this.txtWeeklyRepeatNumber.getText()));
		initialValues.put("weekly_repeat_date", getWeeklyRepeatDate());
		initialValues.put("monthly_repeat_number", Utils.toInteger(this.txtMonthlyRepeatNumber.getText()));
		initialValues.put("monthly_repeat_date", Utils.toInteger(this.spnMonthlyDay.getSelectedItemPosition()));
		// Start and end are converted from the display pattern to the SQL date form before
		// storing.
		initialValues.put("start_date", Utils.formatDateToSQLStyle(Utils.toString(this.btnStart.getText())));
		initialValues.put("end_date", Utils.formatDateToSQLStyle(Utils.toString(this.btnEnd.getText())));
		initialValues.put("last_update", Utils.formatDate(new Date(System.currentTimeMillis()),"yyyy-MM-dd HH:mm:ss"));

		// The returned value is used as the template id; -1 signals a failed insert, and then no
		// dated rows are written and no dialog appears.
		long n = this.dbAdapter.insertRecordsInDB("repeat_transactions", null, initialValues);
		if (n != -1) {
			//Add transactions
			HashMap<String, Object> transactionDetail = new HashMap<String, Object>();
			transactionDetail.put("type",this.selectedTransactionType);
			transactionDetail.put("reason",Utils.toString(this.txtReason.getText()));
			transactionDetail.put("amount",this.amount);
			transactionDetail.put("rate",this.rate);
			transactionDetail.put("category",Utils.toString(selectedCategoryId));
			transactionDetail.put("tags",Utils.toString(this.txtTags.getText()));
			transactionDetail.put("user",this.selectedUserId);
			transactionDetail.put("account",this.selectedAccountId);
			transactionDetail.put("payment_status",this.selectedPaymentStatusId);
			transactionDetail.put("time", Utils.formatTime(this.btnTime.getText()));
			transactionDetail.put("description",Utils.toString(this.txtDescription.getText()));
			// Each generated transaction carries repeat_id so it can be traced back to the
			// template row just inserted.
			transactionDetail.put("repeat_id",n);
			transactionDetail.put("type",this.selectedTransactionType);
			
			long total;
			// Transfers go through bulkInsertTransfer with both user and account ids; other types
			// use bulkInsertTransaction; each returns the count shown in the success message.
			if ("transfer".equalsIgnoreCase(this.selectedTransactionType)) {
				total = this.dbAdapter.bulkInsertTransfer(this.repeatingDateList, transactionDetail,context, 
						Utils.toInteger(this.userPair.get("id")[this.spnFromUser.getSelectedItemPosition()]),
						Utils.toInteger(this.userPair.get("id")[this.spnToUser.getSelectedItemPosition()]),
						Utils.toInteger(this.fromUserAccountPair.get("id")[this.spnFromAccount.getSelectedItemPosition()]),
						Utils.toInteger(this.toUserAccountPair.get("id")[this.spnToAccount.getSelectedItemPosition()]));
			} else {
				total = this.dbAdapter.bulkInsertTransaction(this.repeatingDateList, transactionDetail, context);
			} 
			
			//reset value
			this.amount = 0D;
			this.txtAmount.setText(Utils.toDoubleWithCurrency(this.amount, this.currencySymbol));
			this.txtCategory.setText(getResources().getString(R.string.no_category));
			this.txtReason.setText("");
			this.txtDescription.setText("");
			this.txtReason.requestFocus();	
			String msg = String.format(getResources().getString(R.string.saved_success_repeat_transaction,total));
			AlertDialog.Builder builder = new AlertDialog.Builder(ACTIVITY);
			builder.setMessage(msg)
			       .setCancelable(true)
			       .setIcon(android.R.drawable.ic_dialog_alert)
			       .setTitle(getResources().getString(R.string.info))
			       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			           // After the user acknowledges, budgets are re-checked, widgets are told to
			           // refresh, and the activity finishes with RESULT_OK.
			           public void onClick(DialogInterface dialog, int id) {
			        	   //notify budget
		        		   Utils.notifyBudget(ACTIVITY);
		     				//Broadcast to widget
		       				Utils.broadcastWidgetUpdate(getApplicationContext());
		        	   	   
			        	   setResult(RESULT_OK);
				           Utils.hideSoftKeyboard(AddRecurTransactionActivity.this);
			        	   finish();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
			
		}
		// Runs right after the success dialog is shown; the dialog's handlers use ACTIVITY and the
		// application context rather than this adapter.
		this.dbAdapter.close();
	}

	private String getWeeklyRepeatDate() {
		String str = "";
		// Builds the checked indices with a trailing comma each, e.g. Monday and Wednesday give
		// "1,3,"; with no box checked the result is empty.
		for(int i=0;i<this.weekdayList.size();i++) {
			str +=  this.weekdayList.get(i).isChecked()  ? i+"," :  ""; 
		}
		return str;
	}

	/**
     * Validate form
     */
    private boolean validateForm() {
    	// Every failed check adds one line to strErr, and all collected messages are shown
    	// together in a single alert at the end.
    	boolean passed = true;
    	Resources res = getResources();
		final Date startDate = Utils.toDate(Utils.toString(this.btnStart.getText()),Constant.APPLICATION_DATE_PATTERN);
        final Date endDate = Utils.toDate(Utils.toString(this.btnEnd.getText()),Constant.APPLICATION_DATE_PATTERN);
    	
    	String strErr = "";
    	// For expense and income the checks form an else-if chain, so only the first of amount,
    	// user, account and payment status that is missing gets reported.
    	if (!"transfer".equalsIgnoreCase(this.selectedTransactionType)){
	    	if ( Utils.toDouble(this.amount) == 0) {
	    		strErr += getResources().getString(R.string.required_amount);			
	    		strErr +="\n";
	    		passed = false;
	    	} else if (Utils.toInteger(this.selectedUserId) == 0) {
	    		strErr += String.format(getResources().getString(R.string.error_require),getResources().getString(R.string.user));			
	    		strErr +="\n";
	    		passed = false;
	    	} else if (Utils.toInteger(this.selectedAccountId) == 0) {
	    		strErr += String.format(getResources().getString(R.string.error_require),getResources().getString(R.string.account));			
	    		strErr +="\n";
	    		passed = false;
	    	} else if (Utils.toInteger(this.selectedPaymentStatusId) == 0) {
	    		strErr += String.format(getResources().getString(R.string.error_require),getResources().getString(R.string.payment_status));			
	    		strErr +="\n";
	    		passed = false;
	    	}
    	} else {
	    	// Transfers need a positive from-amount and are checked only for that and for using
	    	// the same account on both sides.
	    	if (Utils.toDouble(this.txtFromAmount.getText()) <= 0) {
	    		String msg = getResources().getString(R.string.invalid_transfer_amount);
	    		strErr += msg;
	    		strErr +="\n";
	    		passed = false;
	    	} else if (this.spnFromUser.getSelectedItemPosition() == this.spnToUser.getSelectedItemPosition()
	    			&& this.spnFromAccount.getSelectedItemPosition() == this.spnToAccount.getSelectedItemPosition()) {
	    		// Matching user positions give matching account lists, so equal account positions
	    		// on top of that mean the same account on both sides.
	    		String msg = getResources().getString(R.string.error_transfer_to_same_account);
	    		strErr += msg;
	    		strErr += "\n";
	    		passed = false;
	    	}
    	}
	    	
		// The daily interval must be at least 1; a zero interval would never move the daily loop
		// in doSave forward.
		if ( this.spnRepeatingType.getSelectedItemPosition() == DAILY
				&&  Utils.toInteger(this.txtDailyRepeatNumber.getText()) <= 0 ) {
    		strErr += String.format(res.getString(R.string.error_require),getResources().getString(R.string.repeating_days));			
    		strErr += "\n";
			passed = false;
		} 
		
		// Weekly mode can report both a bad interval and a missing weekday in the same alert.
		if ( this.spnRepeatingType.getSelectedItemPosition() == WEEKLY) {
			boolean isWeekdaySelected = false;
		    for(CheckBox chk:this.weekdayList) {
		    	if (chk.isChecked()) {
		    		isWeekdaySelected = true;
		    		break;
		    	}
		    }
		    if ( Utils.toInteger(this.txtWeeklyRepeatNumber.getText()) <= 0){
	    		strErr += String.format(res.getString(R.string.error_require),getResources().getString(R.string.repeating_weeks));			
	    		strErr += "\n";
				passed = false;
		    }
		    if ( !isWeekdaySelected ) {
		    	strErr += getResources().getString(R.string.weekday_required);			
		    	strErr += "\n";
				passed = false;
		    }
		}else if (this.spnRepeatingType.getSelectedItemPosition() == MONTHLY
						&&  Utils.toInteger(this.txtMonthlyRepeatNumber.getText()) <= 0) {
    		strErr += String.format(res.getString(R.string.error_require),getResources().getString(R.string.repeating_months));			
    		strErr +="\n";
			passed = false;
		} 

		// A missing start date hides any end-date error, and the order check runs only when both
		// dates parse.
		if (startDate == null) {
			strErr += String.format(res.getString(R.string.error_require),getResources().getString(R.string.start_date));			
			strErr +="\n";
			passed = false;
		} else if (endDate == null) {
			strErr += String.format(res.getString(R.string.error_require),getResources().getString(R.string.end_date));			
			strErr +="\n";
			passed = false;
		} else if ( endDate.compareTo(startDate) < 0) {
			strErr += getResources().getString(R.string.start_date_must_be_smaller_than_end_date);			
			strErr +="\n";
			passed = false;
		} 
		
		
		if (!passed) {
			Utils.alert(this.ACTIVITY,strErr);
		}
    	return passed;
    }


	/**
     * Navigates to Category activity 
     * @param View
     */    
	public void onClick_btnCategory(View view) {
		// Passes the current transaction type and list mode 1 to the category picker; the choice
		// returns under REQUEST_CATEGORY.
		Intent i = new Intent(ACTIVITY, CategoryActivity.class);
		Bundle extras = new Bundle();
		extras.putString("param_transaction", this.selectedTransactionType);
		extras.putInt("param_list_mode", 1);
		i.putExtras(extras);
		startActivityForResult(i,Constant.REQUEST_CATEGORY);
	}

	/**
     * Navigates to User activity 
     * @param View
     */    
	public void onClick_btnUser(View view) {
		Intent i = new Intent(ACTIVITY, UserActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("param_list_mode", 1);
		i.putExtras(extras);
		startActivityForResult(i,Constant.REQUEST_USER);
	}
	/**
     * Navigates to Account activity
     * @param View
     */    
	public void onClick_btnAccount(View view) {
		// The chosen account comes back under REQUEST_ACCOUNT with its name, owner name and owner
		// id.
		Intent i = new Intent(ACTIVITY, AccountActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("param_list_mode", 1);
		i.putExtras(extras);
		startActivityForResult(i,Constant.REQUEST_ACCOUNT);
	}
	
	/**
     * Navigates to Payment status activity
     * @param View
     */    
	public void onClick_btnPaymentStatus(View view) {
		// The chosen status comes back under REQUEST_PAYMENT_STATUS as an id and a name.
		Intent i = new Intent(ACTIVITY, PaymentStatusActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("param_list_mode", 1);
		i.putExtras(extras);
		startActivityForResult(i,Constant.REQUEST_PAYMENT_STATUS);
	}
 
	/**
     * Start calculator
     * 
     * @param View
     */    
	public void onClick_txtAmount(View view) {
		// The keyboard is hidden and the lock timer extended before the calculator opens; its
		// result comes back under REQUEST_CALCULATOR.
		Utils.hideSoftKeyboard(this);
		super.extendLockTimer();
		Intent i = new Intent(ACTIVITY, CalculatorActivity.class);
		Bundle extras = new Bundle();
		extras.putString("amount", Utils.formatDouble(this.amount));
		i.putExtras(extras);
		startActivityForResult(i,Constant.REQUEST_CALCULATOR);
	}

	/**
	 * Change start date
	 * @param View
	 */    	
	public void onClick_btnStartDate(View view) {
		final Calendar c = Calendar.getInstance();
		// The picker is seeded from the date currently on the button.
		c.setTime(Utils.toDate(Utils.toString(this.btnStart.getText()),Constant.APPLICATION_DATE_PATTERN));  

		DatePickerDialog.OnDateSetListener mDateSetListener =
			new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, 
				int monthOfYear, int dayOfMonth) {
			// DatePicker months start at 0, so one is added before the "year-month-day" string is
			// reformatted for the button; e.g. month index 0 becomes "1".
			String text = Utils.formatDateFromSQLStyle(year + "-" + (monthOfYear + 1) + "-"+ dayOfMonth);
			btnStart.setText(text);
		}
		};

		DatePickerDialog dpd = new DatePickerDialog(this, mDateSetListener,c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
		dpd.show();    	
	}
	
	/**
	 * Change end date
	 * @param View
	 */  
	public void onClick_btnEndDate(View view) {
		final Calendar c = Calendar.getInstance();
		// Same seeding as the start date, reading the end button instead.
		c.setTime(Utils.toDate(Utils.toString(this.btnEnd.getText()),Constant.APPLICATION_DATE_PATTERN));  

		DatePickerDialog.OnDateSetListener mDateSetListener =
			new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, 
				int monthOfYear, int dayOfMonth) {
			// Same month adjustment as for the start date; end before start is only caught later
			// by validateForm.
			String text = Utils.formatDateFromSQLStyle(year + "-" + (monthOfYear + 1) + "-"+ dayOfMonth);
			btnEnd.setText(text);
		}
		};

		DatePickerDialog dpd = new DatePickerDialog(this, mDateSetListener,c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
		dpd.show();    	
	}

}
