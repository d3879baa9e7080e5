/*
 * Applies one set of field values to many transactions at once; the ids come in the launching
 * intent's extras under "param_id". Checking a field's box slides its input panel open. The picker
 * screens for category, account, payment status, calculator and currency converter report back
 * through onActivityResult, which keeps the chosen ids and amount in fields. On save, doSave
 * checks that the stored category, user, account and payment status ids exist. It then gathers the
 * checked fields into a column-to-value map and runs one UPDATE over the selected ids, skipping
 * rows that have a transfer id or a loan flag. getDefaultValue fills in the default user, account
 * and payment status once, during onCreate.
 */
package com.t2.t2expense;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Extends LockableActivity, from which extendLockTimer is called before the calculator screen
 * opens.
 */
public class MassUpdateActivity extends LockableActivity {
	private ScrollView rootView;

	/**
	 * Holds the operand for the dynamic amount; getDynamicAmount converts its text to a number and
	 * puts it after the operator chosen in spnOperator.
	 */
	private EditText txtAmountDivisor;
	private EditText txtRef;
	/**
	 * Shows the amount returned by the calculator or the currency converter, formatted with
	 * MyApplication.getDecimal() decimals.
	 */
	private TextView txtAmount;
	private AutoCompleteTextView txtReason;
	private ImageButton btnBarcode;
	private Button btnDate;
	private Button btnTime;
	/**
	 * Its checked state decides the "type" value written by getTransactionType; its click
	 * listener, set in getDefaultValue, also flips selectedTransactionType.
	 */
	private ToggleButton btnToggle;
	private TextView txtTransactionTypeStatus;

	private TextView txtCategory;
	private TextView txtAccount;
	private TextView txtPaymentStatus;
	private EditText txtDescription;

	/**
	 * Each checkbox decides whether its column is put into the update map; a field whose box is
	 * unchecked is left unchanged on every selected row.
	 */
	private CheckBox chkTransactionTitle;
	private CheckBox chkAmount;
	private CheckBox chkTransactionType;
	private CheckBox chkAccount;
	private CheckBox chkPaymentStatus;
	private CheckBox chkTransactionDate;
	private CheckBox chkReceipt;
	private CheckBox chkDescription;
	private CheckBox chkDynamicAmount;
	private CheckBox chkRemovePhoto;
	private CheckBox chkRemoveTags;
	
	/**
	 * Input panels, one per checkbox; initializeUI sets them to GONE, and the checkbox listeners
	 * slide them in and out.
	 */
	private LinearLayout layoutTransactionTitle;
	private LinearLayout layoutAmount;
	private LinearLayout layoutDynamicAmount;
	private LinearLayout layoutTransactionType;
	private LinearLayout layoutAccount;
	private LinearLayout layoutPaymentStatus;
	private LinearLayout layoutTransactionDate;
	private LinearLayout layoutReceipt;
	private LinearLayout layoutDescription;

	private Spinner spnOperator;

	/**
	 * Request codes that onActivityResult uses to tell the results apart; they must stay distinct
	 * from EXCHANGE_REQUEST and PAYMENT_STATUS_REQUEST below.
	 */
	public int CATEGORY_INCOME_REQUEST = 1;
	public int CATEGORY_REQUEST = 2;
	public int CALCULATOR_REQUEST = 4;
	public int ACCOUNT_REQUEST = 5;
	/**
	 * Lets the anonymous listeners refer to the activity as a Context, since inside them `this`
	 * means the listener.
	 */
	private final Context ACTIVITY = this;
	private final static String LOG_TAG = MassUpdateActivity.class.getName();
	private static final long MAX_ITEMS_NO = 1000;

	// region Declare Variables
	private DBAdapter dbAdapter;
	private SharedPreferences preferences;
	/**
	 * Ids of the transactions to update, read from the "param_id" extra; it stays null when the
	 * intent has no extras.
	 */
	private ArrayList<Integer> selectedId;

	/**
	 * Set by the category picker and reset to 0 when the transaction type is toggled; doSave looks
	 * this id up in the category table.
	 */
	private int selectedCategoryId;
	/**
	 * Either "expense" or "income"; it is passed to the category picker as param_transaction and
	 * decides the status label text.
	 */
	private String selectedTransactionType;
	private MyApplication appState;
	/**
	 * User name shown before the account name in the account label, as "user:account".
	 */
	private String selectedUser;

	private int selectedAccountId;

	private int selectedUserId;

	private int selectedPaymentStatusId;

	static final int DATE_DIALOG_ID = 0;
	/**
	 * Stays null until the calculator or converter returns a value; getAmount leaves the amount
	 * column out while it is null.
	 */
	private Double amount;
	private static final int EXCHANGE_REQUEST = 7;
	private static final int PAYMENT_STATUS_REQUEST = 8;
	private static final int IMAGE_PICK = 10;
	private static final int TAKE_PHOTO_CODE = 11;
	// endregion

	// region Activity Override Method
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, not only on first creation.
		Utils.showAds(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The locale and theme are applied before super.onCreate and setContentView, so the
		// inflated layout picks them up.
		appState = (MyApplication) getApplicationContext();
		appState.applyLocale();
		Utils.applyTheme(this, 0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mass_update);
		setTitle(getResources().getString(R.string.mass_update));
		appState = (MyApplication) getApplicationContext();

		// region Internal variable
		dbAdapter = DBAdapter.getDBAdapterInstance(ACTIVITY);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Utils.setWallpaper(this);
		// Extras can be null, and in that case selectedId stays null.
		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			selectedId = bun.getIntegerArrayList("param_id");
		}
		// endregion

		// region Initialize controls
		rootView = (ScrollView) findViewById(R.id.rootView);
		btnBarcode = (ImageButton) findViewById(R.id.btnBarcode);
		txtAmount = (TextView) findViewById(R.id.txtAmount);
		txtReason = (AutoCompleteTextView) findViewById(R.id.txtReason);
		btnDate = (Button) findViewById(R.id.txtDate);
		btnTime = (Button) findViewById(R.id.txtTime);
		btnToggle = (ToggleButton) findViewById(R.id.btnToggle);
		txtTransactionTypeStatus = (TextView) findViewById(R.id.txtTransactionTypeStatus);

		txtCategory = (TextView) findViewById(R.id.txtCategory);
		txtAccount = (TextView) findViewById(R.id.txtAccount);
		txtPaymentStatus = (TextView) findViewById(R.id.txtPaymentStatus);
		txtDescription = (EditText) findViewById(R.id.txtDescription);
		txtRef = (EditText) findViewById(R.id.txtRef);

		chkTransactionTitle = (CheckBox) findViewById(R.id.chkTransactionTitle);
		chkAmount = (CheckBox) findViewById(R.id.chkAmount);
		chkTransactionType = (CheckBox) findViewById(R.id.chkTransactionType);
		chkAccount = (CheckBox) findViewById(R.id.chkAccount);
		chkPaymentStatus = (CheckBox) findViewById(R.id.chkPaymentStatus);
		chkTransactionDate = (CheckBox) findViewById(R.id.chkTransactionDate);
		chkAccount = (CheckBox) findViewById(R.id.chkAccount);
		chkReceipt = (CheckBox) findViewById(R.id.chkReceipt);
		chkDescription = (CheckBox) findViewById(R.id.chkDescription);
		chkRemovePhoto = (CheckBox) findViewById(R.id.chkRemovePhoto);
		chkRemoveTags = (CheckBox) findViewById(R.id.chkRemoveTags);
		
		layoutTransactionTitle = (LinearLayout) findViewById(R.id.layoutTransactionTitle);
		layoutAmount = (LinearLayout) findViewById(R.id.layoutAmount);
		layoutDynamicAmount = (LinearLayout) findViewById(R.id.layoutDynamicAmount);
		layoutTransactionType = (LinearLayout) findViewById(R.id.layoutTransactionType);
		layoutAccount = (LinearLayout) findViewById(R.id.layoutAccount);
		layoutPaymentStatus = (LinearLayout) findViewById(R.id.layoutPaymentStatus);
		layoutTransactionDate = (LinearLayout) findViewById(R.id.layoutDate);
		layoutAccount = (LinearLayout) findViewById(R.id.layoutAccount);
		layoutReceipt = (LinearLayout) findViewById(R.id.layoutReceipt);
		layoutDescription = (LinearLayout) findViewById(R.id.layoutDescription);

		chkDynamicAmount = (CheckBox) findViewById(R.id.chkDynamicAmount);
		spnOperator = (Spinner) findViewById(R.id.spnOperator);
		txtAmountDivisor = (EditText) findViewById(R.id.txtAmountDivisor);
		// endregion

		setCheckboxAction();
		initializeUI();
		getDefaultValue();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only RESULT_OK is handled, so backing out of a picker keeps the earlier selection.
		if (resultCode == RESULT_OK) {
			if (requestCode == CATEGORY_REQUEST) {
				selectedCategoryId = Utils.toInteger(intent.getExtras().get("key"));
				
				// A key of 0 or less clears the label, while the id is still stored as returned.
				if (Utils.toInteger(selectedCategoryId) > 0) {
					txtCategory.setText(Utils.toString(intent.getExtras().get("value")));
				} else {
					txtCategory.setText(null);
				}
			} else if (requestCode == ACCOUNT_REQUEST) {
				// An account result also carries the owner's userId and userName, so account and
				// user stay matched; the label becomes "userName:value".
				selectedAccountId = Utils.toInteger(intent.getExtras().get("key"));
				txtAccount.setText(Utils.toString(intent.getExtras().get("userName")) + ":"
						+ Utils.toString(intent.getExtras().get("value")));
				
				selectedUserId = Utils.toInteger(intent.getExtras().get("userId"));
			} else if (requestCode == PAYMENT_STATUS_REQUEST) {
				selectedPaymentStatusId = Utils.toInteger(intent.getExtras().get("key"));
				txtPaymentStatus.setText(Utils.toString(intent.getExtras().get("value")));
			} else if (requestCode == CALCULATOR_REQUEST) {
				amount = Utils.toDouble(intent.getData());
				txtAmount.setText(Utils.formatDouble(amount, MyApplication.getDecimal()));
			} else if (requestCode == EXCHANGE_REQUEST) {
				amount = Utils.toDouble(intent.getData());
				txtAmount.setText(Utils.formatDouble(amount, MyApplication.getDecimal()));
			}
		}
	}
	// endregion

	private void initializeUI() {
		// Every panel starts hidden because every checkbox starts unchecked, and the listeners
		// only react to later changes.
		layoutTransactionTitle.setVisibility(View.GONE);
		layoutAmount.setVisibility(View.GONE);
		layoutDynamicAmount.setVisibility(View.GONE);
		layoutTransactionType.setVisibility(View.GONE);
		layoutAccount.setVisibility(View.GONE);
		layoutPaymentStatus.setVisibility(View.GONE);
		layoutReceipt.setVisibility(View.GONE);
		layoutDescription.setVisibility(View.GONE);
		layoutTransactionDate.setVisibility(View.GONE);
		
		// The spinner's entries come from R.array.operators; getDynamicAmount reads the same array
		// by the selected position, so list order and index stay in step.
		ArrayAdapter<CharSequence> operatorArray = ArrayAdapter.createFromResource(this, R.array.operators,
				android.R.layout.simple_spinner_item);
		operatorArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnOperator.setAdapter(operatorArray);
		
		// Fills the date and time buttons; onClick_btnDate and onClick_btnTime later parse this
		// text to start their pickers.
		updateToday();
	}

	/**
	 * Every listener follows one pattern: when checked, the panel slides down and becomes VISIBLE.
	 * When unchecked, the panel turns INVISIBLE at once so it keeps its space while it slides up,
	 * and it becomes GONE only when the animation ends, which collapses the layout.
	 */
	private void setCheckboxAction() {
		chkTransactionTitle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if (checked) {
					Animation animation = AnimationUtils.loadAnimation(ACTIVITY, R.anim.slide_top_to_bottom);
					layoutTransactionTitle.setAnimation(animation);
					layoutTransactionTitle.setVisibility(View.VISIBLE);
				} else {
					Animation animation = AnimationUtils.loadAnimation(ACTIVITY, R.anim.slide_bottom_to_top);
					layoutTransactionTitle.setAnimation(animation);
					animation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation arg0) {
						}

						public void onAnimationRepeat(Animation arg0) {
						}

						public void onAnimationEnd(Animation arg0) {
							layoutTransactionTitle.setVisibility(View.GONE);
						}
					});
					layoutTransactionTitle.setVisibility(View.INVISIBLE);
				}
			}
		});

		chkAmount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if (checked) {
					// Checking Amount unchecks Dynamic Amount, and the reverse happens below. The
					// nested setChecked fires the other box's listener only if that box was
					// checked, which then slides its panel away, so at most one of the two amount
					// panels stays open.
					chkDynamicAmount.setChecked(false);
					
					Animation animation = AnimationUtils.loadAnimation(ACTIVITY, R.anim.slide_top_to_bottom);
					layoutAmount.setAnimation(animation);
					layoutAmount.setVisibility(View.VISIBLE);
				} else {
					Animation animation = AnimationUtils.loadAnimation(ACTIVITY, R.anim.slide_bottom_to_top);
					layoutAmount.setAnimation(animation);
					animation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation arg0) {
						}

						public void onAnimationRepeat(Animation arg0) {
						}

						public void onAnimationEnd(Animation arg0) {
							layoutAmount.setVisibility(View.GONE);
						}
					});
					layoutAmount.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		chkDynamicAmount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if (checked) {
					chkAmount.setChecked(false);
					
					Animation animation = AnimationUtils.loadAnimation(ACTIVITY, R.anim.slide_top_to_bottom);
					layoutDynamicAmount.setAnimation(animation);
					layoutDynamicAmount.setVisibility(View.VISIBLE);
				} else {
					Animation animation = AnimationUtils.loadAnimation(ACTIVITY, R.anim.slide_bottom_to_top);
					layoutDynamicAmount.setAnimation(animation);
					animation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation arg0) {
						}

						public void onAnimationRepeat(Animation arg0) {
						}

						public void onAnimationEnd(Animation arg0) {
							layoutDynamicAmount.setVisibility(View.GONE);
						}
					});
					layoutDynamicAmount.setVisibility(View.INVISIBLE);
				}
			}
		});

		chkTransactionType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if (checked) {
					Animation animation = AnimationUtils.loadAnimation(ACTIVITY, R.anim.slide_top_to_bottom);
					layoutTransactionType.setAnimation(animation);
					layoutTransactionType.setVisibility(View.VISIBLE);
				} else {
					Animation animation = AnimationUtils.loadAnimation(ACTIVITY, R.anim.slide_bottom_to_top);
					layoutTransactionType.setAnimation(animation);
					animation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation arg0) {
						}

						public void onAnimationRepeat(Animation arg0) {
						}

						public void onAnimationEnd(Animation arg0) {
							layoutTransactionType.setVisibility(View.GONE);
						}
					});
					layoutTransactionType.setVisibility(View.INVISIBLE);
				}
			}
		});

		chkAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if (checked) {
					Animation animation = AnimationUtils.loadAnimation(ACTIVITY, R.anim.slide_top_to_bottom);
					layoutAccount.setAnimation(animation);
					layoutAccount.setVisibility(View.VISIBLE);
				} else {
					Animation animation = AnimationUtils.loadAnimation(ACTIVITY, R.anim.slide_bottom_to_top);
					layoutAccount.setAnimation(animation);
					animation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation arg0) {
						}

						public void onAnimationRepeat(Animation arg0) {
						}

						public void onAnimationEnd(Animation arg0) {
							layoutAccount.setVisibility(View.GONE);
						}
					});
					layoutAccount.setVisibility(View.INVISIBLE);
				}
			}
		});

		chkPaymentStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if (checked) {
					Animation animation = AnimationUtils.loadAnimation(ACTIVITY, R.anim.slide_top_to_bottom);
					layoutPaymentStatus.setAnimation(animation);
					layoutPaymentStatus.setVisibility(View.VISIBLE);
				} else {
					Animation animation = AnimationUtils.loadAnimation(ACTIVITY, R.anim.slide_bottom_to_top);
					layoutPaymentStatus.setAnimation(animation);
					animation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation arg0) {
						}

						public void onAnimationRepeat(Animation arg0) {
						}

						public void onAnimationEnd(Animation arg0) {
							layoutPaymentStatus.setVisibility(View.GONE);
						}
					});
					layoutPaymentStatus.setVisibility(View.INVISIBLE);
				}
			}
		});

		chkTransactionDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if (checked) {
					Animation animation = AnimationUtils.loadAnimation(ACTIVITY, R.anim.slide_top_to_bottom);
					layoutTransactionDate.setAnimation(animation);
					layoutTransactionDate.setVisibility(View.VISIBLE);
				} else {
					Animation animation = AnimationUtils.loadAnimation(ACTIVITY, R.anim.slide_bottom_to_top);
					layoutTransactionDate.setAnimation(animation);
					animation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation arg0) {
						}

						public void onAnimationRepeat(Animation arg0) {
						}

						public void onAnimationEnd(Animation arg0) {
							layoutTransactionDate.setVisibility(View.GONE);
						}
					});
					layoutTransactionDate.setVisibility(View.INVISIBLE);
				}
			}
		});

		chkAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if (checked) {
					Animation animation = AnimationUtils.loadAnimation(ACTIVITY, R.anim.slide_top_to_bottom);
					layoutAccount.setAnimation(animation);
					layoutAccount.setVisibility(View.VISIBLE);
				} else {
					Animation animation = AnimationUtils.loadAnimation(ACTIVITY, R.anim.slide_bottom_to_top);
					layoutAccount.setAnimation(animation);
					animation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation arg0) {
						}

						public void onAnimationRepeat(Animation arg0) {
						}

						public void onAnimationEnd(Animation arg0) {
							layoutAccount.setVisibility(View.GONE);
						}
					});
					layoutAccount.setVisibility(View.INVISIBLE);
				}
			}
		});

		// The receipt panel holds txtRef, whose text getReceipt writes to the "ref" column.
		chkReceipt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if (checked) {
					Animation animation = AnimationUtils.loadAnimation(ACTIVITY, R.anim.slide_top_to_bottom);
					layoutReceipt.setAnimation(animation);
					layoutReceipt.setVisibility(View.VISIBLE);
				} else {
					Animation animation = AnimationUtils.loadAnimation(ACTIVITY, R.anim.slide_bottom_to_top);
					layoutReceipt.setAnimation(animation);
					animation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation arg0) {
						}

						public void onAnimationRepeat(Animation arg0) {
						}

						public void onAnimationEnd(Animation arg0) {
							layoutReceipt.setVisibility(View.GONE);
						}
					});
					layoutReceipt.setVisibility(View.INVISIBLE);
				}
			}
		});

		chkDescription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if (checked) {
					Animation animation = AnimationUtils.loadAnimation(ACTIVITY, R.anim.slide_top_to_bottom);
					layoutDescription.setAnimation(animation);
					layoutDescription.setVisibility(View.VISIBLE);
				} else {
					Animation animation = AnimationUtils.loadAnimation(ACTIVITY, R.anim.slide_bottom_to_top);
					layoutDescription.setAnimation(animation);
					animation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation arg0) {
						}

						public void onAnimationRepeat(Animation arg0) {
						}

						public void onAnimationEnd(Animation arg0) {
							layoutDescription.setVisibility(View.GONE);
						}
					});
					layoutDescription.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	public void onClick_btnDate(View view) {
		Calendar c = Calendar.getInstance();
		// Seeds the picker with the date now shown on the button, parsed with
		// Constant.APPLICATION_DATE_PATTERN.
		c.setTime(Utils.toDate(Utils.toString(btnDate.getText()), Constant.APPLICATION_DATE_PATTERN));
		
		DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// DatePicker months are zero-based, so 1 is added. For example, monthOfYear 2
				// builds "year-3-day" before it is converted to display style.
				String text = Utils.formatDateFromSQLStyle(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
				btnDate.setText(text);
			}
		};
		
		// Launch DatePickerDialog
		new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH)).show();
	}

	public void onClick_btnTime(View view) {
		Calendar c = Calendar.getInstance();
		// Expects the button text to hold hour and minute separated by ':', as formatTime wrote
		// it; the first two parts seed the picker.
		String[] strTime = Utils.toString(btnTime.getText()).split(":");
		
		// Start the picker at the time shown on the button
		c.set(Calendar.HOUR_OF_DAY, Utils.toInteger(strTime[0]));
		c.set(Calendar.MINUTE, Utils.toInteger(strTime[1]));
		
		TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				btnTime.setText(Utils.formatTime(hourOfDay + ":" + minute));
			}
		};
		
		// The last argument, false, opens the picker in 12-hour view.
		new TimePickerDialog(this, mTimeSetListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false).show();
	}
	
	/**
	 * Resets both the date and time buttons to the current moment.
	 */
	public void onClick_btnNow(View view) {
		updateToday();
	}
	
	/**
	 * The soft keyboard is hidden before finishing, so it does not stay open over the previous
	 * screen.
	 */
	public void onClick_btnCancel(View view) {
		Utils.hideSoftKeyboard(this);
		finish();
	}
	
	/**
	 * Keeps the form open after saving, so more updates can follow.
	 */
	public void onClick_btnSave(View view) {
		if (validateForm()) {
			preSave(false);
		}
	}
	
	/**
	 * Closes the screen only when doSave returns true; a failed save leaves the form as it was.
	 */
	public void onClick_btnSaveAndBack(View view) {
		if (validateForm()) {
			preSave(true);
		}
	}
	
	private boolean validateForm() {
		return true;
	}
	
	private void preSave(boolean saveAndBack) {
		if (saveAndBack) {
			if (doSave()) {
				Utils.hideSoftKeyboard(this);
				finish();
			}
		} else {
			doSave();
		}
	}
	
	/**
	 * Opens the database and closes it in the finally block, on every path including the early
	 * returns and the catch.
	 */
	private boolean doSave() {
		try {
			dbAdapter.openDataBase();
			
			String query;
			HashMap<String, Object> exists;
			// Collects one line for each missing reference, so every missing item shows up in one
			// alert.
			String strErr = "";
			
			// All four lookups run whether or not the matching box is checked, so each stored id
			// must match an existing row. For example, selectedCategoryId is 0 after a type toggle
			// and fails this check unless a category with id 0 exists.
			query = "select id from category where id = " + this.selectedCategoryId;
			exists = dbAdapter.getRecord(query, null);
			if (exists == null) {
				strErr += String.format(getResources().getString(R.string.data_not_exists),
						getResources().getString(R.string.category)) + "\n";
			}
			
			query = "select id from user where id = " + this.selectedUserId;
			exists = dbAdapter.getRecord(query, null);
			if (exists == null) {
				strErr += String.format(getResources().getString(R.string.data_not_exists),
						getResources().getString(R.string.user)) + "\n";
			}
			
			query = "select id from account where id = " + this.selectedAccountId;
			exists = dbAdapter.getRecord(query, null);
			if (exists == null) {
				strErr += String.format(getResources().getString(R.string.data_not_exists),
						getResources().getString(R.string.account)) + "\n";
			}
			
			query = "select id from payment_status where id = " + this.selectedPaymentStatusId;
			exists = dbAdapter.getRecord(query, null);
			if (exists == null) {
				strErr += String.format(getResources().getString(R.string.data_not_exists),
						getResources().getString(R.string.payment_status)) + "\n";
			}
			
			// Any missing reference stops the save before the update map is built.
			if (Utils.isNotBlank(strErr)) {
				Utils.alert(ACTIVITY, strErr);
				return false;
			}
			
			// The getters run in this order. getAmount runs before getDynamicAmount, so a dynamic
			// expression replaces a fixed amount under the same "amount" key. getTransactionType
			// and getCategory both follow chkTransactionType, so type and category are written
			// together.
			HashMap<String, Object> initialValues = new HashMap<String, Object>();
			getTransactionType(initialValues);
			getAmount(initialValues);
			getDynamicAmount(initialValues);
			getCategory(initialValues);
			getAccount(initialValues);
			getPaymentStatus(initialValues);
			getReason(initialValues);
			getDescription(initialValues);
			getReceipt(initialValues);
			getDate(initialValues);
			getRemovePhoto(initialValues);
			getRemoveTags(initialValues);
			
			// An empty map means no field was chosen, or only Amount was checked with no amount
			// picked; the else branch reports this.
			if (initialValues.size() > 0) {
				// Builds the id list and then drops the trailing ", "; ids 3 and 7 give "3, 7". An
				// empty list makes substring throw, and a null list throws in the loop; the catch
				// below turns either into the failure alert.
				String strSelectedId = "";
				for (Integer id : selectedId) {
					strSelectedId += id + ", ";
				}
				strSelectedId = strSelectedId.substring(0, strSelectedId.length() - 2);
				
				ArrayList<String> receipt_img = null;
				// Image names must be read before the UPDATE blanks receipt_img. The same id,
				// transfer and loan filters as the update limit deletion to files of rows that
				// actually change.
				if (chkRemovePhoto.isChecked()) {
					String query1 = "SELECT receipt_img FROM transactions WHERE id IN(" + strSelectedId
						+ ") AND transfer_id IS NULL AND is_loans = 0 AND receipt_img IS NOT NULL";
					receipt_img = dbAdapter.getList(query1, null);
				}
				
				String query1 = "UPDATE transactions SET ";
				Iterator<Map.Entry<String, Object>> it = initialValues.entrySet().iterator();
			    while (it.hasNext()) {
			        Map.Entry pairs = (Map.Entry)it.next();
			        
			        // Amount is written without quotes inside parentheses, so it can be a number
			        // or an expression over the current column; 12.5 gives "amount = (12.5), ".
			        if (pairs.getKey().equals("amount")) {
			        	query1 += pairs.getKey() + " = (" + pairs.getValue() + "), ";	
			        } else {
			        	// quote characters in text values are doubled for SQLite
			        	query1 += pairs.getKey() + " = '" + String.valueOf(pairs.getValue()).replace("'", "''") + "', ";	
			        }
			        
			        it.remove(); // avoids a ConcurrentModificationException
			    }
			    
			    // Removes the trailing ", " left by the last column.
			    query1 = query1.substring(0, query1.length() - 2);
			    // Rows with a transfer_id or is_loans other than 0 are left unchanged, even when
			    // their id is in the selection.
			    query1 += " WHERE id IN(" + strSelectedId + ") AND transfer_id IS NULL AND is_loans = 0";
				Log.i(LOG_TAG, "SQL: " + query1);
				
				dbAdapter.execute(query1);
				// Each stored value can list several file names separated by commas, and each one
				// is deleted from the photo directory.
				if (receipt_img != null) {
					String photoDir = Utils.getPhotoDir();
					for (String img : receipt_img) {
						String[] fileName = Utils.explode(img, ",");
						for (int i = 0; i < fileName.length; i++) {
							Utils.deleteFile(photoDir + File.separator + fileName[i]);
						}
					}
				}
				// After a successful update it shows the success message, refreshes the budget
				// notification and asks the widgets to update.
				Utils.info(ACTIVITY, getResources().getString(R.string.update_success));
				Utils.notifyBudget(ACTIVITY);
				Utils.broadcastWidgetUpdate(getApplicationContext());
				return true;
			} else {
				Utils.alert(ACTIVITY, getResources().getString(R.string.no_selected_field));
				return false;
			}
		} catch (Exception e) {
			Utils.alert(ACTIVITY, getResources().getString(R.string.update_failed));
			return false;
		} finally {
			dbAdapter.close();
		}
	}

	/**
	 * Blanks the image column to an empty string; doSave deletes the files themselves after the
	 * update.
	 */
	private void getRemovePhoto(HashMap<String, Object> initialValues) {
		if (chkRemovePhoto.isChecked()) {
			initialValues.put("receipt_img", "");
		}		
	}
	
	/**
	 * Writes an empty string to the tags column of every selected row.
	 */
	private void getRemoveTags(HashMap<String, Object> initialValues) {
		if (chkRemoveTags.isChecked()) {
			initialValues.put("tags", "");
		}		
	}
	
	/**
	 * Date and time are written together, both taken from the button labels; the date is converted
	 * back to SQL style.
	 */
	private void getDate(HashMap<String, Object> initialValues) {
		if (chkTransactionDate.isChecked()) {
			String data = Utils.formatDateToSQLStyle(Utils.toString(btnDate.getText()));
			initialValues.put("date", data);
			data = Utils.formatTime(Utils.toString(btnTime.getText()));
			initialValues.put("time", data);
		}
	}

	/**
	 * Writes the text of txtRef to the "ref" column when the Receipt box is checked.
	 */
	private void getReceipt(HashMap<String, Object> initialValues) {
		if (chkReceipt.isChecked()) {
			String data = Utils.toString(txtRef.getText());
			initialValues.put("ref", data);
		}
	}

	/**
	 * An empty text box still writes an empty string, because the box being checked is the only
	 * condition.
	 */
	private void getDescription(HashMap<String, Object> initialValues) {
		if (chkDescription.isChecked()) {
			String data = Utils.toString(txtDescription.getText());
			initialValues.put("description", data);
		}
	}

	/**
	 * The Transaction Title box controls the "reason" column, whose value comes from txtReason.
	 */
	private void getReason(HashMap<String, Object> initialValues) {
		if (chkTransactionTitle.isChecked()) {
			String data = Utils.toString(txtReason.getText());
			initialValues.put("reason", data);
		}
	}
	
	/**
	 * Writes account and user together, so each updated row's user matches the chosen account's
	 * owner.
	 */
	private void getAccount(HashMap<String, Object> initialValues) {
		if (chkAccount.isChecked()) {
			initialValues.put("account", selectedAccountId);
			initialValues.put("user", selectedUserId);
		}
	}
	
	/**
	 * Writes the id stored by the payment status picker, or the default id loaded in
	 * getDefaultValue.
	 */
	private void getPaymentStatus(HashMap<String, Object> initialValues) {
		if (chkPaymentStatus.isChecked()) {
			initialValues.put("payment_status", selectedPaymentStatusId);
		}
	}
	
	/**
	 * Keyed to the transaction type checkbox, so the category is written only together with the
	 * type.
	 */
	private void getCategory(HashMap<String, Object> initialValues) {
		if (chkTransactionType.isChecked()) {
			initialValues.put("category", selectedCategoryId);
		}
	}

	/**
	 * Reads the toggle's checked state, not selectedTransactionType: checked means "income".
	 */
	private void getTransactionType(HashMap<String, Object> initialValues) {
		if (chkTransactionType.isChecked()) {
			initialValues.put("type", btnToggle.isChecked() ? "income" : "expense");
		}
	}
	
	/**
	 * Stores the fixed amount only when one has been picked; the else branch is used when both
	 * boxes are checked, and getDynamicAmount then overwrites its key.
	 */
	private void getAmount(HashMap<String, Object> initialValues) {
		if (chkAmount.isChecked()) {
			if (!chkDynamicAmount.isChecked()) {				
				if (amount != null) {
					initialValues.put("amount", amount);
				}
			} else {
				String amountStr = "amount " + spnOperator.getAdapter().getItem(spnOperator.getSelectedItemPosition())
						+ txtAmountDivisor;				
				initialValues.put("amount", amountStr);
			}
		}
	}
	
	private void getDynamicAmount(HashMap<String, Object> initialValues) {
		if (chkDynamicAmount.isChecked()) {
			String[] operators = getResources().getStringArray(R.array.operators);
			String amountStr = "amount " + operators[spnOperator.getSelectedItemPosition()]
					+ Utils.toDouble(txtAmountDivisor.getText());				
			initialValues.put("amount", amountStr);
		}
	}

	/**
	 * Calendar months are zero-based, hence the +1. Hour and minute are joined without padding, so
	 * 9:05 is passed as "9:5" for formatTime to format.
	 */
	private void updateToday() {
		Calendar today = Calendar.getInstance();
		btnDate.setText(Utils.formatDateFromSQLStyle(today.get(Calendar.YEAR) + "-"
				+ (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DAY_OF_MONTH)));

		String timeStr = today.get(Calendar.HOUR_OF_DAY) + ":" + today.get(Calendar.MINUTE);
		btnTime.setText(Utils.formatTime(timeStr));
	}
	
	/**
	 * The category picker is opened with the transaction type as param_transaction, so switching
	 * type clears the old category pick and resets its id to 0.
	 */
	protected void renderFormBaseOnTransactionType() {
		txtCategory.setText("");
		selectedCategoryId = 0;		
		txtTransactionTypeStatus.setText("expense".equalsIgnoreCase(selectedTransactionType) 
				? getResources().getString(R.string.expense) : getResources().getString(R.string.income));
	}
	
	/**
	 * Seeds the user, account and payment status selections that doSave checks, so the form can be
	 * saved without opening any picker.
	 */
	private void getDefaultValue() {
		selectedTransactionType = "expense";
		
		// Each click flips the stored type and refreshes the label and category through
		// renderFormBaseOnTransactionType.
		btnToggle.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	selectedTransactionType = "expense".equalsIgnoreCase(selectedTransactionType) ? "income" : "expense"; 
		        renderFormBaseOnTransactionType();
		    }
		});
		
		dbAdapter.openDataBase();
		
		// Get default user and account
		String currentUser = appState.getCurrentUser();
		Cursor cursor = null;
		
		// When the current user is the "all users" label, the user with the highest is_default is
		// used; otherwise the app's current user and id are taken.
		if (getResources().getString(R.string.all_user).equals(currentUser)) {
			String query = "SELECT name, id FROM user ORDER BY is_default DESC LIMIT 1";
			cursor = dbAdapter.selectRecordsFromDB(query, null);
			if (cursor != null && cursor.moveToFirst()) {
				selectedUser = cursor.getString(0);
				selectedUserId = cursor.getInt(1);
			}
		} else {
			selectedUser = currentUser;
			selectedUserId = appState.getCurrentUserId();
		}
		
		// Loads that user's account with the highest is_default; if none is found, the label and
		// selectedAccountId are left unset.
		String query = "SELECT name, id FROM account WHERE user_id = ? ORDER BY is_default DESC LIMIT 1";

		HashMap<String, Object> map = dbAdapter.getRecord(query, new String[] { Utils.toString(Integer.valueOf(selectedUserId)) });
		if (map != null) {
			txtAccount.setText(selectedUser + ":" + map.get("name"));
			selectedAccountId = Utils.toInteger(map.get("id"));
		}
		
		// Get default payment status
		query = "SELECT name, id FROM payment_status ORDER BY is_default DESC LIMIT 1";
		
		// Loads the payment status with the highest is_default as the starting choice.
		map = dbAdapter.getRecord(query, null);
		if (map != null) {
			txtPaymentStatus.setText(Utils.toString(map.get("name")));
			selectedPaymentStatusId = Utils.toInteger(map.get("id"));
		}
		
		// The cursor is closed only after both lookups; the database is closed at the end, since
		// doSave opens it again on its own.
		Utils.closeCursor(cursor);
		dbAdapter.close();
	}

	/**
	 * Passes the current amount so the converter can start from it; the result comes back under
	 * EXCHANGE_REQUEST.
	 */
	public void onClick_btnExchange(View view) {
		Intent intent = new Intent(ACTIVITY, CurrencyConverterActivity.class);
		Bundle extras = new Bundle();
		extras.putString("amount", Utils.toString(amount));
		intent.putExtras(extras);
		startActivityForResult(intent, EXCHANGE_REQUEST);
	}

	/**
	 * Opens the category list in list mode 1 with the current transaction type; the choice returns
	 * under CATEGORY_REQUEST.
	 */
	public void onClick_btnCategory(View view) {
				Intent i = new Intent(ACTIVITY, CategoryActivity.class);
				Bundle extras = new Bundle();
				extras.putString("param_transaction", selectedTransactionType);
				extras.putInt("param_list_mode", 1);
				i.putExtras(extras);
				startActivityForResult(i,
						CATEGORY_REQUEST);
	}
	
	/**
	 * The account list returns the account id, name and owning user, which onActivityResult stores
	 * together.
	 */
	public void onClick_btnAccount(View view) {
		Intent i = new Intent(ACTIVITY, AccountActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("param_list_mode", 1);
		i.putExtras(extras);
		startActivityForResult(i, ACCOUNT_REQUEST);
	}
	
	/**
	 * Opens the payment status list in list mode 1; the choice returns under
	 * PAYMENT_STATUS_REQUEST.
	 */
	public void onClick_btnPaymentStatus(View view) {
		Intent i = new Intent(ACTIVITY, PaymentStatusActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("param_list_mode", 1);
		i.putExtras(extras);
		startActivityForResult(i, PAYMENT_STATUS_REQUEST);
	}
	
	/**
	 * Hides the keyboard and extends the lock timer before handing the current amount to the
	 * calculator, whose result returns under CALCULATOR_REQUEST.
	 */
	public void onClick_txtAmount(View view) {
		Utils.hideSoftKeyboard(this);
		extendLockTimer();
		Intent i = new Intent(ACTIVITY, CalculatorActivity.class);
		Bundle extras = new Bundle();
		extras.putString("amount", Utils.toString(amount));
		i.putExtras(extras);
		startActivityForResult(i, CALCULATOR_REQUEST);
	}
}
