/*
 * An Android screen for editing one stored transaction, identified by the "param_id" extra, and
 * saving it back to the transactions table. onCreate picks the layout for the current orientation,
 * initializeUI binds views and listeners, loadDataFromDB fills the form, and
 * renderFormBasedOnTransactionType shows the sections for the current type. Pickers, camera,
 * gallery, barcode scanner and voice input hand their results to onActivityResult, which writes
 * into shared selection fields such as amount, selectedCategoryId and selectedAccountId. Saving
 * runs validateForm, then preSave for a future-time check, then confirmSave for missing amount or
 * category, then doSave, which updates the row or inserts it. Receipt files added during the visit
 * are tracked separately, so Back can delete them if they were never saved.
 */
package com.t2.t2expense;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.LicenseUtil;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.db.DBService;
import com.t2.t2expense.widget.ExpandableHeightGridView;
import com.t2.t2expense.widget.LineEditText;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The lock timer comes from LockableActivity. extendLockTimer is called before handing control to
 * the scanner, voice, contact, calculator and exchange screens, so the time spent there still
 * counts as activity.
 */
public class EditTransactionActivity extends LockableActivity {
	private DBAdapter dbAdapter;
	private SharedPreferences preferences;

	private static final String LOG_TAG = "com.t2.t2expense.EditTransactionActivity";

	/**
	 * The camera writes to this file. The field is also written to the saved state, because the
	 * activity can be recreated before the camera returns, and the TAKE_PHOTO_CODE branch reads
	 * its name.
	 */
	private File tempImageFileFromCamera;

    /**
     * Refers to the activity itself. Anonymous listeners use it as their Context, because inside
     * them "this" is the listener.
     */
    protected final Context ACTIVITY = this;
	private EditText txtTags;
	private EditText txtToAmount;
	private EditText txtFromAmount;
	private EditText txtRate;
	private TextView lblAmount;
	private TextView txtContact;
	private TextView txtContactSummary;
	private TextView txtFromCurrency;
	private TextView txtToCurrency;
	private TextView txtModifiedDate;
	private TextView txtCreatedDate;
	private TextView txtReturnDateInfo;
	private TextView lblReason;

	private ScrollView rootView;

	private LinearLayout layoutDraft;
	
	private ImageButton btnRefresh;

	private ImageButton btnHelpTags;

	private LinearLayout layoutTags;

	private LinearLayout layoutRemark;

	private LinearLayout layoutTransferRate;

	private LinearLayout layoutPhoto;

	private ImageButton btnHelpDraft;

	private LinearLayout layoutTransferAmount;

	private LinearLayout layoutTransactionDate;
	private LinearLayout layoutPaymentStatus;

	private LinearLayout layoutAccount;

	private LinearLayout layoutCategory;

	private LinearLayout layoutAmount;

	private LinearLayout layoutTransactionTitle;

	private LinearLayout layoutTransferAccount;

	private LinearLayout layoutTransferUser;

	private LinearLayout layoutContact;
	
	private LinearLayout layoutCreatedDate;
	

	private LinearLayout layoutReturnDate;

	private Button btnReturnDate;

	private Button btnDate;
	private Button btnReturnTime;
	private Button btnTime;
	
	private ImageButton btnReturnDateClear;

	private MyApplication appState;

	private EditText txtRef;
	private LineEditText txtDescription;

	private ImageButton btnCamera;

	private ToggleButton chkStatus;
	private AutoCompleteTextView txtReason;
	
	private ImageButton btnBarcode;

	private Spinner spnTransactionType;

	private String paramTransactionType;

	private TextView txtAmount;
	/**
	 * Raw amount string, and the only source that doSave, the calculator and the exchange screen
	 * read. txtAmount only shows it formatted with currencySymbol, so every branch that changes it
	 * also redraws txtAmount.
	 */
	private String amount = "0";
	private Double toAmount = 0.0;
	private Double fromAmount = 0.0;
	private Double rate = 1.0;

	/**
	 * Currency code of the selected account, set by loadDataFromDB and by the account picker.
	 * currencySymbol is always derived from it through Utils.getCurrencySymbol.
	 */
	private String defaultCurrencyCode;

	public String currencySymbol;

	/**
	 * Each map comes from Utils.extractPair and holds parallel arrays under two column keys. For
	 * example, userPair.get("name")[i] is the label at spinner position i, and
	 * userPair.get("id")[i] is that user's id.
	 */
	private HashMap<String, String[]> toUserAccountPair;
	private HashMap<String, String[]> fromUserAccountPair;
	private HashMap<String, String[]> userPair;

	private Spinner spnFromAccount;
	private Spinner spnToAccount;
	private Spinner spnToUser;
	private Spinner spnFromUser;
	/**
	 * Boxed id of the chosen account. onSaveInstanceState and validateForm pass it through
	 * Utils.toInteger to get an int for bundles and comparisons.
	 */
	private Integer selectedAccountId; 
	/**
	 * Positions handed to loadAccountOfUser as the account to select after a user spinner reloads
	 * its account list.
	 */
	private int selectedFromAccountPosition;
	private int selectedToAccountPosition;

	/**
	 * Key of the row being edited. Every read, update, receipt rewrite and calendar or reminder
	 * call uses it.
	 */
	private String transactionId;
	private String transactionType;
	/**
	 * Type as passed by the launching intent. The type spinner uses it to ask for confirmation
	 * when a screen opened as loan or borrow is switched to a normal type.
	 */
	private String initialTransactionType;
	private Integer selectedUserId;
	/**
	 * Currency of the loaded row. onClick_btnAccount passes it to the account picker in loan mode,
	 * while the picker result updates defaultCurrencyCode instead.
	 */
	private String defaultCurrency;
	private TextView txtAccount;

	private TextView txtPaymentStatus;

	/**
	 * Id chosen from the payment status picker. Zero fails validation for published transactions.
	 */
	private int selectedPaymentStatusId;

    /**
     * Ads are shown on every resume, not only on the first start.
     */
    public void onResume() {
    	super.onResume();
    	Utils.showAds(this);
    }

	protected boolean isFormReady;

	private int selectedUserIDFromWidget;

	private TextView txtCategory;

	/**
	 * A value of 0 means no category. validateForm does not block on it, but confirmSave asks
	 * again for published entries.
	 */
	private int selectedCategoryId;

	private String selectedUser;

	private ImageView btnAccount;

	/**
	 * Formatted display strings kept in fields so that onRestoreInstanceState can show them again
	 * without a database read.
	 */
	private String createdDate;

	private String modifiedDate;

	/**
	 * True for loan and borrow. It decides which sections renderFormBasedOnTransactionType shows
	 * and whether the account picker is limited to one user and currency.
	 */
	private boolean isLoans;

	private ImageView btnUser;

	private ImageView btnCategory;

	private ExpandableHeightGridView imageGridView;

	/**
	 * Bare file names of the receipts shown in the grid. Their order matters, because a grid
	 * position indexes this list directly.
	 */
	private ArrayList<String> imagesList = new ArrayList<String>();
	/**
	 * Names added since the last successful update. Back deletes these files, and doSave empties
	 * the list once the row references them.
	 */
	private ArrayList<String> newImagesList = new ArrayList<String>();

	private ImageButton btnContact;
	
	
	/**
	 * Leaving with Back discards receipt images that were added but never saved, by deleting their
	 * files from the photo directory.
	 */
	@Override
	public void onBackPressed() {
		if (newImagesList.size() > 0) {// new images
			for (int i = 0; i < newImagesList.size(); i++) {
				String fileName = Utils.getPhotoDir()+File.separator+newImagesList.get(i);
				Utils.deleteFile(fileName);
			}
		}
		super.onBackPressed();
	};
	
	/**
	 * The grid adapter needs full paths while imagesList keeps names only. The array is first
	 * sized and copied from the list, then each slot is overwritten with the photo directory
	 * joined to the name at the same index.
	 */
	private void loadReceiptPhoto() {
		String[] imageArray = new String[imagesList.size()];
		imageArray = imagesList.toArray(imageArray);

		for (int i = 0; i < imageArray.length; i++) {
			String fileName = Utils.getPhotoDir() + File.separator + imagesList.get(i);
			imageArray[i] = fileName;
		}
		// A new adapter is set on every call, so each add, delete or restore redraws the whole
		// grid.
		imageGridView.setAdapter(new ReceiptImageAdapter(this, imageArray));
	}
	
	/**
	 * Every branch requires RESULT_OK. The scanner check runs first on every result and
	 * independently of the requestCode chain below, so a parsed scan and a matching request branch
	 * could both act on one result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK) {
			// IntentIntegrator.parseActivityResult returns null for request codes other than its
			// own, so this block is skipped for the other pickers.
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (scanResult != null && scanResult.getContents() != null
					&& scanResult.getFormatName() != null) {
				
				// The dialog item index maps to reason, amount, ref, description, tags and
				// clipboard, in that order. The voice_paste_to array and this switch must stay
				// aligned.
				String[] solutions = getResources().getStringArray(R.array.voice_paste_to);
				
				new AlertDialog.Builder(ACTIVITY).setTitle(scanResult.getContents())
					.setItems(solutions, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									switch (item) {
									case 0:
										txtReason.setText(scanResult.getContents());
										break;

									case 1:
										// The extracted number replaces amount, and txtAmount is
										// redrawn from it so that the shown and saved values
										// agree.
										String amt = scanResult.getContents();
										amount = Utils.toString(Utils.extractNumber(amt));
										txtAmount.setText(Utils.toDoubleWithCurrency(amount, currencySymbol));
										break;
									case 2:
										txtRef.setText(scanResult.getContents());
										break;
									case 3:
										txtDescription.setText(scanResult.getContents());
										break;	
									case 4:
										txtTags.setText(scanResult.getContents());
										break;		
									case 5:
										Utils.copyToClipboard(ACTIVITY, scanResult.getContents());
										break;		
									default:
										break;
									}
								}
							}).create().show();
			}
			// The recognizer was asked for up to five phrases. They are copied into an array for a
			// single-choice list with the first phrase preselected.
			if (requestCode == Constant.VOICE_RECOGNITION_REQUEST_CODE) {
				final ArrayList<String> matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				String[] suggestion = new String[matches.size()];
				int i = 0;
				for (String string : matches) {
					suggestion[i++] = string;
				}
				// dialog
				new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.select_your_text))
				.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							AlertDialog alert = (AlertDialog) dialog;
							ListView listView = alert.getListView();
							// The list was built from matches in the same order, so the checked
							// position indexes matches directly. The preselected item 0 means a
							// position exists unless the user unchecked it.
							final String selectedPhrase = matches
									.get(listView.getCheckedItemPosition());
							
							String[] solutions = getResources().getStringArray(R.array.voice_paste_to);
							
							new AlertDialog.Builder(ACTIVITY).setTitle(getResources().getString(R.string.paste_to))
								.setItems(solutions, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int item) {
												switch (item) {
												case 0:
													txtReason.setText(selectedPhrase);
													break;

												case 1:
													String amt = selectedPhrase;
													
													amount = Utils.toString(Utils.extractNumber(amt));
													txtAmount.setText(Utils.toDoubleWithCurrency(amount, currencySymbol));
													break;
												case 2:
													txtRef.setText(selectedPhrase);
													break;
												case 3:
													txtDescription.setText(selectedPhrase);
													break;	
												case 4:
													txtTags.setText(selectedPhrase);
													break;		
												case 5:
													Utils.copyToClipboard(ACTIVITY, selectedPhrase);
													break;	
												default:
													break;
												}
											}
										}).create().show();
							
						}
					}).setNegativeButton(R.string.cancel, null)
					.setSingleChoiceItems(suggestion, 0, null).create().show();
			}

			// The requestCode values match the startActivityForResult calls in the onClick_
			// handlers, the camera dialog and the contact button.
			if (requestCode == Constant.REQUEST_CATEGORY) {
				// The category picker returns the id as "key" and the label as "value". An id of
				// zero or less clears the label but still stores the id.
				selectedCategoryId = Utils.toInteger(intent.getExtras().get("key"));
				if (selectedCategoryId > 0) {
					txtCategory.setText(Utils.toString(intent.getExtras().get("value")));
				}else{
					txtCategory.setText(null);
				}
			} else if (requestCode == Constant.REQUEST_ACCOUNT) {
				// An account result also fixes the owning user and the currency. The unchanged
				// amount string is redrawn with the new symbol, so the same number appears under
				// the new account's currency.
				selectedAccountId = Utils.toInteger(intent.getExtras().get("key"));
				defaultCurrencyCode = Utils.toString(intent.getExtras().get("currency"));
				currencySymbol = Utils.getCurrencySymbol(ACTIVITY, defaultCurrencyCode);
				txtAccount.setText(Utils.getUserAccountString(Utils.toString(intent.getExtras().get("userName")), Utils.toString(intent.getExtras().get("value")), defaultCurrencyCode));
				selectedUserId = Utils.toInteger(intent.getExtras().get("userId"));
				txtAmount.setText(Utils.toDoubleWithCurrency(amount, currencySymbol));
			} else if (requestCode == Constant.REQUEST_USER) {
				// 1011 is the user picker: the user's default account is taken as if picked (1007).
				selectedUser = Utils.toString(intent.getExtras().get("value"));
				// If no default account comes back, only selectedUser changes, and the account
				// label and ids keep their earlier values.
				Intent account = DBService.getDefaultAccountPick(dbAdapter, intent.getExtras());
				if (account != null) {
					onActivityResult(Constant.REQUEST_ACCOUNT, resultCode, account);
				}
			} else if (requestCode == Constant.REQUEST_PAYMENT_STATUS) {
				selectedPaymentStatusId = Utils.toInteger(intent.getExtras().get("key"));
				txtPaymentStatus.setText(Utils.toString(intent.getExtras().get("value")));
			} else if (requestCode == Constant.REQUEST_CALCULATOR) {
				// The calculator returns the amount in the intent's data field. With the
				// application's decimal setting at 0, a value containing a dot triggers a toast
				// warning that it will be rounded.
				amount = Utils.toString(intent.getData());
				
				if (MyApplication.getDecimal() == 0 && amount.contains(".")) {
					Toast.makeText(ACTIVITY, getResources().getString(R.string.amount_roundup_warning), Toast.LENGTH_LONG).show();
				}
				
				txtAmount.setText(Utils.toDoubleWithCurrency(amount, currencySymbol));
			} else if (requestCode == Constant.REQUEST_EXCHANGE) {
				// The converted amount from the exchange screen replaces amount directly, without
				// the decimal warning.
				amount = Utils.toString(intent.getData());
				txtAmount.setText(Utils.toDoubleWithCurrency(amount, currencySymbol));
			} else if (requestCode == Constant.IMAGE_PICK) {
				// saveReceiptImage copies the picked image and returns the stored file name, or
				// null on failure. The name goes into both lists so that Back can remove it if the
				// form is never saved.
				Uri uri = intent.getData();
				String tempFileName = Utils.saveReceiptImage(this, uri);
				if (tempFileName != null) {
					imagesList.add(tempFileName);
					newImagesList.add(tempFileName);
					loadReceiptPhoto();
				} else {
					Toast.makeText(ACTIVITY,
							"Failed to save image to " + Utils.getTempFolder(), Toast.LENGTH_LONG)
							.show();
				}
			} else if (requestCode == Constant.TAKE_PHOTO_CODE) {
				// The camera already wrote into tempImageFileFromCamera. Only its name is kept,
				// because loadReceiptPhoto prefixes the photo directory itself.
				imagesList.add(tempImageFileFromCamera.getName());
				newImagesList.add(tempImageFileFromCamera.getName());
				loadReceiptPhoto();
			} else if (requestCode == Constant.PICK_CONTACT && resultCode == RESULT_OK) {
				if (intent != null) {
		            // Get the URI that points to the selected contact
		            Uri contactUri = intent.getData();
		            // managedQuery ties the cursor's lifecycle to the activity, so it is not
		            // closed here.
		            Cursor c = managedQuery(contactUri, null, null, null, null);
		            if (c.moveToFirst()) {
		                // Retrieve the contact's display name
		            	String name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
		            	txtContact.setText(name);
		            }
		        } else {
		        	Utils.alert(ACTIVITY, getResources().getString(R.string.error_getting_contact));
		        }
			}
		}
	}

	/**
	 * The keys written here must match those read in onRestoreInstanceState. Several keys are
	 * named after views, while their values come from fields or other views.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		
		savedInstanceState.putStringArrayList("imagesList", imagesList);
		if (tempImageFileFromCamera != null) {
			savedInstanceState.putString("tempImageFileFromCamera", tempImageFileFromCamera.getAbsolutePath());
		}
		savedInstanceState.putString("paramTransactionType", paramTransactionType);
		savedInstanceState.putString("currencySymbol", currencySymbol);
		// Views are read through Utils.toString, so the bundle receives a string from each view's
		// text.
		savedInstanceState.putString("txtReason", Utils.toString(txtReason.getText()));
		savedInstanceState.putString("txtContact", Utils.toString(txtContact.getText()));
		// The "txtAmount" key holds the raw amount string, not the formatted text of the view.
		savedInstanceState.putString("txtAmount", amount);
		// Bundles take primitive ints, so the boxed ids are converted first.
		savedInstanceState.putInt("selectedUserId", Utils.toInteger(selectedUserId));
		savedInstanceState.putString("selectedUser", selectedUser);
		savedInstanceState.putInt("selectedCategoryId", selectedCategoryId);
		savedInstanceState.putString("txtCategory", Utils.toString(txtCategory.getText()));
		savedInstanceState.putString("txtDate", Utils.toString(btnDate.getText()));
		savedInstanceState.putString("btnReturnDate", Utils.toString(btnReturnDate.getText()));
		savedInstanceState.putString("btnReturnTime", Utils.toString(btnReturnTime.getText()));
		savedInstanceState.putString("txtTime", Utils.toString(btnTime.getText()));
		savedInstanceState.putInt("selectedAccountId", Utils.toInteger(selectedAccountId));
		savedInstanceState.putString("txtAccount", Utils.toString(txtAccount.getText()));
		savedInstanceState.putInt("selectedPaymentStatusId", selectedPaymentStatusId);
		savedInstanceState.putString("txtPaymentStatus", Utils.toString(txtPaymentStatus.getText()));
		savedInstanceState.putString("txtRef", Utils.toString(txtRef.getText()));
		savedInstanceState.putString("txtDescription", Utils.toString(txtDescription.getText()));
		savedInstanceState.putString("txtTags", Utils.toString(txtTags.getText()));
		savedInstanceState.putBoolean("chkStatus", chkStatus.isChecked());
		savedInstanceState.putInt("spnFromUser", spnFromUser.getSelectedItemPosition());
		savedInstanceState.putInt("spnToUser", spnToUser.getSelectedItemPosition());
		savedInstanceState.putInt("spnFromAccount", spnFromAccount.getSelectedItemPosition());
		savedInstanceState.putInt("spnToAccount", spnToAccount.getSelectedItemPosition());
		savedInstanceState.putString("createdDate", createdDate);
		savedInstanceState.putString("modifiedDate", modifiedDate);


		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * This runs after onCreate, which skips loadDataFromDB when a saved state exists, so this
	 * bundle is the only source of form values after recreation. Missing amount falls back to "0".
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			currencySymbol = savedInstanceState.getString("currencySymbol");
			paramTransactionType = savedInstanceState.getString("paramTransactionType");
			if (savedInstanceState.getString("tempImageFileFromCamera") != null) {
				tempImageFileFromCamera = new File(savedInstanceState.getString("tempImageFileFromCamera"));
			}
			txtContact.setText(savedInstanceState.getString("txtContact"));
			txtReason.setText(savedInstanceState.getString("txtReason"));
			// The amount is redrawn with the restored currencySymbol, because the view was rebuilt
			// with a new layout.
			amount = savedInstanceState.getString("txtAmount") == null? "0" : savedInstanceState.getString("txtAmount");
			txtAmount.setText(Utils.toDoubleWithCurrency(amount, currencySymbol));
			selectedUser = savedInstanceState.getString("selectedUser");
			selectedUserId = savedInstanceState.getInt("selectedUserId");
			txtAccount.setText(savedInstanceState.getString("txtAccount"));
			selectedAccountId = savedInstanceState.getInt("selectedAccountId");
			txtPaymentStatus.setText(savedInstanceState.getString("txtPaymentStatus"));
			selectedPaymentStatusId = savedInstanceState.getInt("selectedPaymentStatusId");
			txtCategory.setText(savedInstanceState.getString("txtCategory"));
			selectedCategoryId = savedInstanceState.getInt("selectedCategoryId");
			btnReturnDate.setText(savedInstanceState.getString("btnReturnDate"));
			btnReturnTime.setText(savedInstanceState.getString("btnReturnTime"));
			btnDate.setText(savedInstanceState.getString("txtDate"));
			btnTime.setText(savedInstanceState.getString("txtTime"));
			txtRef.setText(savedInstanceState.getString("txtRef"));
			txtDescription.setText(savedInstanceState.getString("txtDescription"));
			txtTags.setText(savedInstanceState.getString("txtTags"));
			chkStatus.setChecked(savedInstanceState.getBoolean("chkStatus") );
			createdDate = savedInstanceState.getString("createdDate");
			modifiedDate= savedInstanceState.getString("modifiedDate");

			txtCreatedDate.setText(createdDate);
			txtModifiedDate.setText(modifiedDate);

			// imagesList is replaced only when the bundle holds a list. The grid is rebuilt either
			// way, so it matches whatever list remains.
			if (savedInstanceState.getStringArrayList("imagesList") != null) {
				imagesList = savedInstanceState.getStringArrayList("imagesList");
			}
			loadReceiptPhoto();
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Only landscape and portrait switch layouts. Any other orientation value leaves the current
	 * content view as it is.
	 */
	private void setLayoutOrientation(Configuration config) {
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.transaction_form_landscape);
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.transaction_form_portrait);
		}
	}
	
	/**
	 * setContentView replaces every view, so the UI is rebound and the fields are refilled from
	 * the stored row rather than from the old views.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setLayoutOrientation(newConfig);
		initializeUI();
		
		loadDataFromDB();
		
		// Spinner indices 0 to 3 follow the order of transactionTypeEditModeValues: expense,
		// income, loan, borrow.
		if (paramTransactionType.equalsIgnoreCase("expense")) {
			spnTransactionType.setSelection(0);
		} else if (paramTransactionType.equalsIgnoreCase("income")) {
			spnTransactionType.setSelection(1);
		} else if (paramTransactionType.equalsIgnoreCase("loan")) {
			spnTransactionType.setSelection(2);
		} else if (paramTransactionType.equalsIgnoreCase("borrow")) {
			spnTransactionType.setSelection(3);
		} 
		
		renderFormBasedOnTransactionType();
	}
	
	/**
	 * Binds every view and listener for the current layout. It must run after setContentView,
	 * because it looks views up by id, and before any method that touches those fields.
	 */
	private void initializeUI() {
		Utils.setWallpaper(this);
		//#get param

		Bundle bun = getIntent().getExtras();
		// Without extras the type defaults to "expense".
		if (bun != null)
			paramTransactionType = bun.getString("param_transaction");
		else
			paramTransactionType = "expense";
		
		// Taken before loadDataFromDB, which may rewrite paramTransactionType from the stored type
		// and loan flag.
		initialTransactionType = paramTransactionType;

			// check whether it exists in db
			transactionId = Utils.toString(bun.getString("param_id"));

			// The row is looked up by the "param_id" extra. If no row has that id, a toast is
			// shown and the activity is closed.
			dbAdapter.openDataBase();
			String query = "select id from transactions where id = ?";
			String[] selectionArgs = {transactionId};
			HashMap<String, Object> trans = dbAdapter.getRecord(query, selectionArgs);
			dbAdapter.close();
			// finish() only schedules the close. The binding below still runs, so the fields are
			// set for the lifecycle calls that follow in onCreate.
			if (trans == null || Utils.toInteger(trans.get("id")) == 0 ) {
				Toast.makeText(ACTIVITY, getResources().getString(R.string.transaction_not_found), Toast.LENGTH_LONG).show();
				finish();
			}

			rootView = (ScrollView)findViewById(R.id.rootView);

			btnBarcode = (ImageButton) findViewById(R.id.btnBarcode);
			btnCamera = (ImageButton) findViewById(R.id.btnCamera);
			txtAmount = (TextView) findViewById(R.id.txtAmount);
			lblAmount = (TextView) findViewById(R.id.lblAmount);
			lblReason = (TextView) findViewById(R.id.lblReason);
			txtContact = (TextView) findViewById(R.id.txtContact);
			txtContactSummary = (TextView) findViewById(R.id.txtContactSummary);
			txtReason = (AutoCompleteTextView) findViewById(R.id.txtReason);

			// The date and time buttons use view ids txtDate and txtTime. The saved-state keys
			// reuse those names.
			btnDate = (Button) findViewById(R.id.txtDate);
			
			btnReturnDate = (Button) findViewById(R.id.btnReturnDate);
			btnReturnTime = (Button) findViewById(R.id.btnReturnTime);
			btnReturnDateClear = (ImageButton)findViewById(R.id.btnReturnDateClear);
			txtReturnDateInfo= (TextView) findViewById(R.id.txtReturnDateInfo);
			layoutReturnDate = (LinearLayout) findViewById(R.id.layoutReturnDate);
			
			
			btnTime = (Button) findViewById(R.id.txtTime);
			txtCategory = (TextView) findViewById(R.id.txtCategory);
			txtAccount = (TextView) findViewById(R.id.txtAccount);
			txtPaymentStatus = (TextView) findViewById(R.id.txtPaymentStatus);

			txtDescription = (LineEditText) findViewById(R.id.txtDescription);
			txtTags = (EditText) findViewById(R.id.txtTags);

			txtRef = (EditText) findViewById(R.id.txtRef);

			spnTransactionType = (Spinner) findViewById(R.id.spnTransactionType);
			
			layoutContact = (LinearLayout) findViewById(R.id.layoutContact); 
			btnContact = (ImageButton) findViewById(R.id.btnContact); 
			
			LinearLayout layoutTagsHeader = (LinearLayout) findViewById(R.id.layoutTagsHeader);

			chkStatus = (ToggleButton) findViewById(R.id.chkStatus);

			layoutTransferUser = (LinearLayout) findViewById(R.id.layoutTransferUser);
			layoutTransferAccount = (LinearLayout) findViewById(R.id.layoutTransferAccount);
			layoutTransferAmount = (LinearLayout) findViewById(R.id.layoutTransferAmount);
			layoutTransferRate = (LinearLayout) findViewById(R.id.layoutTransferRate);

			layoutTransactionTitle = (LinearLayout)findViewById(R.id.layoutTransactionTitle);
			layoutAmount = (LinearLayout)findViewById(R.id.layoutAmount);
			layoutCategory = (LinearLayout)findViewById(R.id.layoutCategory);
			layoutAccount = (LinearLayout)findViewById(R.id.layoutAccount);
			layoutPaymentStatus = (LinearLayout)findViewById(R.id.layoutPaymentStatus);

			layoutTransactionDate = (LinearLayout)findViewById(R.id.layoutTransactionDate);
			layoutPhoto = (LinearLayout)findViewById(R.id.layoutPhoto);
			layoutRemark = (LinearLayout)findViewById(R.id.layoutRemark);
			layoutTags = (LinearLayout)findViewById(R.id.layoutTags);
			layoutDraft = (LinearLayout)findViewById(R.id.layoutDraft);
			
			spnFromUser = (Spinner) findViewById(R.id.spnFromUser);
			spnToUser = (Spinner) findViewById(R.id.spnToUser);
			spnFromAccount = (Spinner) findViewById(R.id.spnFromAccount);
			spnToAccount = (Spinner) findViewById(R.id.spnToAccount);
			
			btnHelpDraft = (ImageButton) findViewById(R.id.btnHelpDraft);
			btnHelpTags= (ImageButton) findViewById(R.id.btnHelpTags);
			ImageButton btnSpeech = (ImageButton) findViewById(R.id.btnSpeech);
			ImageButton btnTags = (ImageButton) findViewById(R.id.btnTags);

			ImageButton btnRemoveTags = (ImageButton) findViewById(R.id.btnRemoveTags);

			txtFromAmount = (EditText) findViewById(R.id.txtFromAmount);
			txtToAmount = (EditText) findViewById(R.id.txtToAmount);
			txtRate = (EditText) findViewById(R.id.txtRate);

			txtFromCurrency = (TextView) findViewById(R.id.txtFromCurrency);
			txtToCurrency = (TextView) findViewById(R.id.txtToCurrency);

			btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
			
			layoutCreatedDate = (LinearLayout)findViewById(R.id.layoutCreatedDate);
			
			txtCreatedDate = (TextView) findViewById(R.id.txtCreatedDate);
			txtModifiedDate  = (TextView) findViewById(R.id.txtModifiedDate);

			imageGridView = (ExpandableHeightGridView) findViewById(R.id.imageGridView);
			imageGridView.setExpanded(true);


			// The adapter item is the full path built by loadReceiptPhoto, while imagesList holds
			// the bare name at the same position. Menu item 0 views the image and item 1 deletes
			// it.
			imageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						final int position, long id) {
					final String fileNameFullPath = (String) ((Adapter) parent.getAdapter()).getItem(position);

					AlertDialog dialog = new AlertDialog.Builder(ACTIVITY).setCancelable(true).setTitle(fileNameFullPath)
							.setItems(R.array.receiptImageContextMenu, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialoginterface,
										int menuItemIndex) {
									String fileName = imagesList.get(position);
									if (menuItemIndex == 0) {//view
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_VIEW);
										// A file URI is built from the full path and opened with
										// any image viewer.
										intent.setDataAndType(Uri.parse("file://"+ fileNameFullPath), "image/*");
										startActivity(intent);
									} else if (menuItemIndex == 1) {//delete
										// The image is removed from both lists, and the
										// receipt_img column is rewritten at once. For example,
										// deleting position 1 of a.jpeg, b.jpeg and c.jpeg stores
										// "a.jpeg,c.jpeg". The removal therefore persists even if
										// the form is later cancelled.
										newImagesList.remove(fileName);
										imagesList.remove(position);
										loadReceiptPhoto();
										dbAdapter.openDataBase();
										ContentValues receiptValues = new ContentValues();
										receiptValues.put("receipt_img", Utils.joinArray(imagesList, ","));
										dbAdapter.updateRecordInDB("transactions", receiptValues, "id = ?", new String[]{transactionId});
										dbAdapter.close();
										// The file is deleted only after the database no longer
										// references it. If deletion fails, a toast names the
										// path.
										boolean deleted = Utils.deleteFile(fileNameFullPath);
										if ( ! deleted) {
											String msg = String
													.format(getResources().getString(
															R.string.can_not_delete_file),
															fileNameFullPath);
											Toast.makeText(ACTIVITY, msg,
													Toast.LENGTH_LONG).show();
										}
									} 
								}
							}).show();

				}
			});
			
			setTitle(getResources().getString(R.string.edit_transaction));

			btnHelpDraft.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 Utils.info(ACTIVITY, getResources().getString(R.string.draft_trans_summary));
			}
			});
			
			btnHelpTags.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 Utils.info(ACTIVITY, getResources().getString(R.string.tags_summary));
			}
			});
			
			// Both user spinners list every user with position 0 selected.
			ArrayList<HashMap<String, Object>> userList = DBService.getAllUser(dbAdapter);
			userPair = Utils.extractPair("id", "name", userList);
			
			Utils.fillSpinner(ACTIVITY, spnFromUser, userPair.get("name"), 0);
			Utils.fillSpinner(ACTIVITY, spnToUser, userPair.get("name"), 0);
			
			// Accounts are first loaded for the user at index 0, and both account maps point to
			// the same map until a user selection replaces one of them.
			ArrayList<HashMap<String, Object>> accountList = DBService.getAllAccount(dbAdapter, Utils.toInteger(userPair.get("id")[0]));
			toUserAccountPair = Utils.extractPair("id", "full_name", accountList);
			fromUserAccountPair = toUserAccountPair;
			Utils.fillSpinner(ACTIVITY, spnFromAccount, fromUserAccountPair.get("full_name"), 0);
			Utils.fillSpinner(ACTIVITY, spnToAccount, toUserAccountPair.get("full_name"), 0);
			
			// Choosing a user reloads only the matching account spinner, selecting the given
			// position in the new list.
			spnToUser.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					loadAccountOfUser(spnToAccount, position, selectedToAccountPosition);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			
			spnFromUser.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					loadAccountOfUser(spnFromAccount, position, selectedFromAccountPosition);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});

			btnRemoveTags.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					txtTags.setText("");
				}
			});
			
			// getTagsList returns the known tags, or null when there are none, which switches the
			// dialog title.
			btnTags.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					final String[] uniqueTagList = Utils.getTagsList(dbAdapter);
					AlertDialog.Builder builder = new AlertDialog.Builder(ACTIVITY);
					if (uniqueTagList != null) {
						builder.setTitle(getResources().getString(R.string.select_tags));
					} else {
						builder.setTitle(getResources().getString(R.string.no_tags));
					}
					// With no preselection array, every tag starts unchecked. The checked
					// positions are read from the dialog's list when OK is pressed.
					builder.setMultiChoiceItems(uniqueTagList, null, null).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									AlertDialog alert = (AlertDialog) dialog;
									ListView listView = alert.getListView();
									
									if (listView != null && Utils.getSeletedItemIds(listView).length > 0) {
										String[] selectedTags = Utils.getSelectedItems(uniqueTagList, Utils.getSeletedItemIds(listView));
										// A comma is added only if tags already exist. For
										// example, "food" plus the selected "travel" and "work"
										// gives "food,travel,work".
										if (Utils.isNotBlank(txtTags.getText())) {
											txtTags.setText(txtTags.getText()+","+Utils.joinArray(selectedTags, ","));
										} else {
											txtTags.setText(txtTags.getText()+Utils.joinArray(selectedTags, ","));
										}
										// Only the first selected tag drives prefilling, through
										// the most recent transaction that carries it.
										setDefaultValueBaseOnSelectedTag(selectedTags[0]);						
									}
									dialog.dismiss();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
			
			// The scanner result returns through onActivityResult, where the paste-to dialog is
			// built from its contents.
			btnBarcode.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// handle button activities
					extendLockTimer();
					IntentIntegrator integrator = new IntentIntegrator(EditTransactionActivity.this);
		            integrator.initiateScan();
				}
			});
			
			
			// The speech button gets a listener only when some installed activity handles
			// ACTION_RECOGNIZE_SPEECH. Otherwise tapping it does nothing.
			PackageManager pm = getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(
					new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
			if (activities.size() != 0) {
				
				btnSpeech.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startVoiceRecognitionActivity();
					}
				});
			}
			
			// The catch covers devices with no contact picker, where startActivityForResult throws
			// because no activity handles the intent.
			btnContact.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						extendLockTimer();
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
						startActivityForResult(intent, Constant.PICK_CONTACT);
					} catch (Exception e) {
						Utils.alert(ACTIVITY, getResources().getString(R.string.no_app_to_handle_this_action));
					}
				}
			});
			
			// The labels come from transactionTypeEditModeArray. Their positions must match
			// transactionTypeEditModeValues and the 0 to 3 indices used in onCreate,
			// onConfigurationChanged and renderFormBasedOnTransactionType.
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(this,
							R.array.transactionTypeEditModeArray,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnTransactionType.setAdapter(adapter);

			spnTransactionType
					.setOnItemSelectedListener(new OnItemSelectedListener() {

						final String[] transactionTypeValues = getResources()
								.getStringArray(R.array.transactionTypeEditModeValues);

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {

							// Selecting the type already in paramTransactionType does nothing.
							// This is why renderFormBasedOnTransactionType can call setSelection
							// without looping back here.
							final String selectedTransactionType = transactionTypeValues[position];

							if (!selectedTransactionType.equals(paramTransactionType)) {
								

								// Loan and borrow preset the default category for that kind when
								// one exists. The category field is disabled for them by the
								// rerender.
								if (selectedTransactionType.equals("loan")) {
									HashMap<String, Object> loansCat = DBService.getDefaultCategoryForLoans(dbAdapter);
									if (loansCat != null) {
										selectedCategoryId = Utils.toInteger(loansCat.get("id"));
										txtCategory.setText(Utils.toString(loansCat.get("name")));
									}
									paramTransactionType = selectedTransactionType;
									renderFormBasedOnTransactionType();
								} else if (selectedTransactionType.equals("borrow")) {
									HashMap<String, Object> loansCat = DBService.getDefaultCategoryForBorrow(dbAdapter);
									if (loansCat != null) {
										selectedCategoryId = Utils.toInteger(loansCat.get("id"));
										txtCategory.setText(Utils.toString(loansCat.get("name")));
									}
									paramTransactionType = selectedTransactionType;
									renderFormBasedOnTransactionType();
								} else if (initialTransactionType.equalsIgnoreCase("loan") || initialTransactionType.equalsIgnoreCase("borrow")) { 
									String message = getResources().getString(R.string.change_transaction_type_from_loans_to_normal);
									 new AlertDialog.Builder(ACTIVITY).setMessage(message)
									 		.setCancelable(true)
									 		.setIcon(android.R.drawable.ic_dialog_info)
									 		.setTitle(getResources().getString(R.string.info))
									 		.setNegativeButton(R.string.no, null)
									 		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									 			public void onClick(DialogInterface dialog, int id) {
									 				selectedCategoryId = 0;
									 				txtCategory.setText("");
													paramTransactionType = selectedTransactionType;
													renderFormBasedOnTransactionType();
									 		}}).create().show();
								 } else {
									paramTransactionType = selectedTransactionType;
									selectedCategoryId = 0;
									txtCategory.setText("");
									renderFormBasedOnTransactionType();
								}
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}
					});

			// The reason field's suggestions and its item listener are installed here and
			// reinstalled after each save that stays on this screen.
			initReasonAutoComplete();
			
			// The created and modified dates are shown only on this edit screen.
			layoutCreatedDate.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Here selectedUser is a spinner position, not a name. It indexes the id array of userPair.
	 * Only the pair map of the target spinner is replaced, so later position lookups use the
	 * matching account ids.
	 */
	private void loadAccountOfUser(Spinner spnTarget, int selectedUser, int selectedAccount) {
		ArrayList<HashMap<String, Object>> accountList = DBService.getAllAccount(dbAdapter, Utils.toInteger(userPair.get("id")[selectedUser]));
		if (spnTarget.equals(spnToAccount)) {
			toUserAccountPair = Utils.extractPair("id", "full_name", accountList);
			Utils.fillSpinner(ACTIVITY, spnTarget, toUserAccountPair.get("full_name"), selectedAccount);
		} else {
			fromUserAccountPair = Utils.extractPair("id", "full_name", accountList);
			Utils.fillSpinner(ACTIVITY, spnTarget, fromUserAccountPair.get("full_name"), selectedAccount);
		}
	}
	
	/**
	 * The locale and theme are applied before super.onCreate and setContentView, so that inflated
	 * views use them. The database adapter and preferences are created before initializeUI, which
	 * queries the database.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		appState = ((MyApplication) getApplicationContext());
		appState.applyLocale();
		Utils.applyTheme(this, 0);
		super.onCreate(savedInstanceState);

		appState = ((MyApplication) getApplicationContext());
		dbAdapter = DBAdapter.getDBAdapterInstance(ACTIVITY);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		setLayoutOrientation(getResources().getConfiguration());
		initializeUI();
		// On a fresh start the row is loaded from the database. After recreation,
		// onRestoreInstanceState fills the form instead.
		if (savedInstanceState == null) {			
			loadDataFromDB();
			if (paramTransactionType.equalsIgnoreCase("expense")) {
				spnTransactionType.setSelection(0);
			} else if (paramTransactionType.equalsIgnoreCase("income")) {
				spnTransactionType.setSelection(1);
			} else if (paramTransactionType.equalsIgnoreCase("loan")) {
				spnTransactionType.setSelection(2);
			} else if (paramTransactionType.equalsIgnoreCase("borrow")) {
				spnTransactionType.setSelection(3);
			} 
		}
		// Runs in both cases, so the sections match paramTransactionType before the first frame is
		// drawn.
		renderFormBasedOnTransactionType();
	}

	/**
	 * Handle the action of the button being clicked
	 */
	private void startVoiceRecognitionActivity() {
		// Free-form recognition with at most five results. The phrases return in onActivityResult
		// under VOICE_RECOGNITION_REQUEST_CODE.
		extendLockTimer();
		// speech to text
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources()
				.getString(R.string.please_speech));
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
		startActivityForResult(intent, Constant.VOICE_RECOGNITION_REQUEST_CODE);
	}
	
	/**
	 * Picking a suggested reason copies the amount and category of the transaction with the
	 * highest id that has the same reason and the current type.
	 */
	private void initReasonAutoComplete() {
		Utils.initReasonAutoComplete(this, dbAdapter, txtReason);
		txtReason.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// The database is opened before the try block and always closed in finally. Any
				// exception is only logged, and the form is left as it was.
				String text = Utils.toString(((Adapter)parent.getAdapter()).getItem(pos));
				dbAdapter.openDataBase();
				try{
					ArrayList<HashMap<String, Object>> transactionList ;
					
					String query = "SELECT amount, c.name as category, c.id as category_id FROM transactions b" +
					" inner join category c on b.category=c.id WHERE b.reason = ? AND b.type = ?" +
							" ORDER BY b.id DESC LIMIT 1";
					
					String[] selectionArgs = {text, paramTransactionType};
					transactionList = dbAdapter.getMapList(query, selectionArgs);
					if (transactionList.size() > 0) {
						HashMap<String, Object> trans = transactionList.get(0);
						amount = Utils.toString(trans.get("amount"));
						
						txtAmount.setText(Utils.toDoubleWithCurrency(amount, currencySymbol));
						selectedCategoryId = Utils.toInteger(trans.get("category_id"));
						txtCategory.setText(Utils.toString(trans.get("category")));
					}
				}catch (Exception e) {
					Log.e(LOG_TAG, e.getMessage());
				}finally{
					Log.i(LOG_TAG, "txtReason text changed!");
					dbAdapter.close();
				}
			}
		});
	}
	
	/**
	 * Sets the title, the category field's enabled state, the spinner position and isLoans from
	 * paramTransactionType, then shows or hides sections. A type outside the four known values
	 * leaves the title null and isLoans false.
	 */
	private void renderFormBasedOnTransactionType() {
		String title = null;
		isLoans = false;
		if ("expense".equals(paramTransactionType)) {
			title = getResources().getString(R.string.edit_expense);
			txtCategory.setEnabled(true);
			spnTransactionType.setSelection(0);
		} else if ("income".equals(paramTransactionType)) {
			title = getResources().getString(R.string.edit_income);
			txtCategory.setEnabled(true);	
			spnTransactionType.setSelection(1);
		} else if ("loan".equals(paramTransactionType)) {
			title = getResources().getString(R.string.edit_loan);
			txtContactSummary.setText(getResources().getString(R.string.borrow_contact_summary));
			txtCategory.setEnabled(false);	
			isLoans = true;
			spnTransactionType.setSelection(2);
		} else if ("borrow".equals(paramTransactionType)) {
			title = getResources().getString(R.string.edit_borrow);
			txtContactSummary.setText(getResources().getString(R.string.lender_contact_summary));
			txtCategory.setEnabled(false);	
			isLoans = true;
			spnTransactionType.setSelection(3);
		} 
		
		// Transfer sections stay hidden for every type. The contact and return-date sections
		// appear only for loan and borrow.
		if (isLoans) {
			layoutTransferUser.setVisibility(View.GONE);
			layoutTransferAccount.setVisibility(View.GONE);
			layoutTransferAmount.setVisibility(View.GONE);
			layoutTransferRate.setVisibility(View.GONE);
			layoutContact.setVisibility(View.VISIBLE);
			layoutAmount.setVisibility(View.VISIBLE);
			layoutCategory.setVisibility(View.VISIBLE);
			layoutAccount.setVisibility(View.VISIBLE);
			layoutPhoto.setVisibility(View.VISIBLE);
			layoutRemark.setVisibility(View.VISIBLE);
			layoutTags.setVisibility(View.VISIBLE);
			layoutDraft.setVisibility(View.VISIBLE);
			btnCamera.setVisibility(View.VISIBLE);
			
			layoutReturnDate.setVisibility(View.VISIBLE);
		} else {
			layoutTransferUser.setVisibility(View.GONE);
			layoutTransferAccount.setVisibility(View.GONE);
			layoutTransferAmount.setVisibility(View.GONE);
			layoutTransferRate.setVisibility(View.GONE);
			layoutContact.setVisibility(View.GONE);
			layoutReturnDate.setVisibility(View.GONE);
			layoutAmount.setVisibility(View.VISIBLE);
			layoutCategory.setVisibility(View.VISIBLE);
			layoutAccount.setVisibility(View.VISIBLE);
			layoutPhoto.setVisibility(View.VISIBLE);
			layoutRemark.setVisibility(View.VISIBLE);
			layoutTags.setVisibility(View.VISIBLE);	
			layoutDraft.setVisibility(View.VISIBLE);
			btnCamera.setVisibility(View.VISIBLE);
		}
		// The amount color follows the type through Utils.getTransactionTextColor.
		txtAmount.setTextColor(getResources().getColor(Utils.getTransactionTextColor(paramTransactionType)));
		setTitle(title);
	}
	
	/**
	 * Load data when transaction id is passed using parameter
	 */
	private void loadDataFromDB() {
		// One query joins user, category, account and payment status. Because the joins are inner
		// joins, a row with any missing reference yields null, and the form stays unfilled.
		dbAdapter.openDataBase();
		String query = "SELECT b.id, b.date, b.created_date, b.last_update, b.time, b.amount as \"amount[double]\", " +
				"c.id as category_id, c.name as category, " +
				"b.type, " +
				"p.name as account, p.id as account_id, p.currency as currency, " +
				"ps.name as payment_status, ps.id as payment_status_id, b.user, a.id as user_id, a.name as user, " +
				"b.reason, b.description, b.tags, b.ref, b.receipt_img, " +
				"b.status, b.is_loans, b.loans_id, " +
				"b.contact, b.return_date, b.return_time "+
				"FROM transactions b " +
				"INNER JOIN user a ON b.user = a.id " +
				"INNER JOIN category c ON b.category = c.id "+
				"INNER JOIN account p ON b.account = p.id "+
				"INNER JOIn payment_status ps ON b.payment_status = ps.id "+
				"WHERE b.id=?";
		
		String[] selectionArgs = {transactionId};
		HashMap<String, Object> result = dbAdapter.getRecord(query, selectionArgs);
		
		if (result != null) {
			amount = Utils.toString(result.get("amount"));
			
			// The currency of the row's account sets both the symbol used for amount display and
			// defaultCurrency for the account picker.
			defaultCurrencyCode = Utils.toString(result.get("currency"));
			currencySymbol = Utils.getCurrencySymbol(ACTIVITY, defaultCurrencyCode);

			txtAmount.setText(Utils.toDoubleWithCurrency(amount, currencySymbol));
			txtContact.setText(Utils.toString(result.get("contact")));
			txtCategory.setText(Utils.toString(result.get("category")));
			selectedCategoryId = Utils.toInteger(result.get("category_id"));

			selectedUser = Utils.toString(result.get("user"));
			selectedUserId = Utils.toInteger(result.get("user_id"));
			
			defaultCurrency = Utils.toString(result.get("currency"));
			
			txtAccount.setText(Utils.getUserAccountString(selectedUser, Utils.toString(result.get("account")),defaultCurrency));
			selectedAccountId = Utils.toInteger(result.get("account_id"));
			txtPaymentStatus.setText(Utils.toString(result.get("payment_status")));
			selectedPaymentStatusId = Utils.toInteger(result.get("payment_status_id"));
			txtReason.setText(Utils.toString(result.get("reason")));
			
			btnDate.setText(Utils.formatDateFromSQLStyle(Utils.toString(result.get("date"))));
			
			// A blank stored time falls back to the current hour and minute, built unpadded (for
			// example 9:5) and then passed through Utils.formatTime.
			String time = Utils.formatTime(Utils.toString(result.get("time")));
			if (Utils.isBlank(time)) {
				Calendar calendar = Calendar.getInstance();
				String timeStr = calendar.get(Calendar.HOUR_OF_DAY)+":"+calendar.get(Calendar.MINUTE);
				time = Utils.formatTime(timeStr);
			}
			
			btnTime.setText(time);
			
			// The return time falls back to now in the same way, even for non-loan rows.
			btnReturnDate.setText(Utils.formatDateFromSQLStyle(Utils.toString(result.get("return_date"))));
			time = Utils.formatTime(Utils.toString(result.get("return_time")));
			if (Utils.isBlank(Utils.toString(time))) {
				Calendar calendar = Calendar.getInstance();
				String timeStr = calendar.get(Calendar.HOUR_OF_DAY)+":"+calendar.get(Calendar.MINUTE);
				time = Utils.formatTime(timeStr);
			}
			
			btnReturnTime.setText(time);
			
			txtDescription.setText(Utils.toString(result.get("description")));
			txtTags.setText(Utils.toString(result.get("tags")));

			txtRef.setText(Utils.toString(result.get("ref")));
			
			// Status 1 means published, and the toggle is checked. Validation and the post-save
			// side effects run only in that state.
			chkStatus.setChecked(Utils.toInteger(result.get("status")) == 1);
			isLoans = Utils.toInteger(result.get("is_loans")) == 1;
			transactionType = Utils.toString(result.get("type"));
			
			// Only expense and income are stored. An expense with is_loans set is shown as loan,
			// and an income with it as borrow. doSave applies the reverse mapping.
			if (transactionType.equalsIgnoreCase("expense") && isLoans) {
				paramTransactionType = "loan";
			} else if (transactionType.equalsIgnoreCase("income") && isLoans) {
				paramTransactionType = "borrow";
			} else {
				paramTransactionType = transactionType;
			}
			
			// receipt_img is a comma-separated list of names. Wrapping it in a new ArrayList makes
			// the list resizable, which the add and remove calls need.
			if (Utils.isNotBlank(result.get("receipt_img"))) {
				imagesList = new ArrayList<String>(Arrays.asList(Utils.explode(Utils.toString(result.get("receipt_img")),",")));
				loadReceiptPhoto();
			}
			
			// The stored timestamps use "yyyy-MM-dd HH:mm:ss", the same format doSave writes to
			// last_update. They are reformatted for display.
			createdDate = Utils.formatDate(Utils.toDate(Utils.toString(result.get("created_date")), "yyyy-MM-dd HH:mm:ss"), Constant.APPLICATION_DATE_TIME_PATTERN);
			modifiedDate= Utils.formatDate(Utils.toDate(Utils.toString(result.get("last_update")), "yyyy-MM-dd HH:mm:ss"), Constant.APPLICATION_DATE_TIME_PATTERN);
			
			txtCreatedDate.setText(createdDate);
			txtModifiedDate.setText(modifiedDate);
		}
		dbAdapter.close();
	}
	
	/**
	 * Fills the form from the latest transaction carrying the given tag. The type, amount,
	 * category, reason and payment status are all overwritten, and a toast reports it.
	 */
	private void setDefaultValueBaseOnSelectedTag(String selectedTag) {
		dbAdapter.openDataBase();
		String query = "SELECT amount, b.type, reason" +
				", c.name as category, c.id as category_id" +
				", tags" +
				", ps.id as payment_status_id, ps.name as payment_status_name" +
				" FROM transactions b" +
				" LEFT JOIN category c on b.category=c.id" +
				" LEFT JOIN payment_status ps on b.payment_status=ps.id" +
				" WHERE" +
				" b.tags LIKE ?" +
				" OR b.tags LIKE ?" +
				" OR b.tags LIKE ?" +
				" OR b.tags LIKE ?" +
				" ORDER BY b.id DESC LIMIT 1";
		// The four patterns match the tag as the whole list, the first item, a middle item or the
		// last item of a comma list. For "food", the list "food,travel" matches the second
		// pattern, while "seafood" matches none.
		String[] selectionArgs = {selectedTag, selectedTag + ",%", "%," + selectedTag + ",%", "%," + selectedTag};
		
		ArrayList<HashMap<String, Object>> transactionList = dbAdapter.getMapList(query, selectionArgs);
		// The database is closed before the UI is touched, because only the fetched list is used
		// afterwards.
		dbAdapter.close();
		if (transactionList.size() > 0) {
			HashMap<String, Object> trans = transactionList.get(0);
			// The stored type is expense or income, so the form is rerendered for it before the
			// fields are filled.
			paramTransactionType = Utils.toString(trans.get("type"));
			renderFormBasedOnTransactionType();
			amount = Utils.toString(trans.get("amount"));
			
			txtAmount.setText(Utils.toDoubleWithCurrency(amount, currencySymbol));
			selectedCategoryId = Utils.toInteger(trans.get("category_id"));
			txtCategory.setText(Utils.toString(trans.get("category")));
			txtReason.setText(Utils.toString(trans.get("reason")));
			selectedPaymentStatusId = Utils.toInteger(trans.get("payment_status_id"));
			txtPaymentStatus.setText(Utils.toString(trans.get("payment_status_name")));
			Toast.makeText(ACTIVITY, getResources().getString(R.string.transaction_updated_basedon_tag), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Calendar months are 0-based, hence the +1. The date is built as year-month-day without
	 * padding and converted to display style.
	 */
	private void updateReturnDateToday() {
		Calendar today = Calendar.getInstance();
		btnReturnDate.setText(Utils.formatDateFromSQLStyle(today
				.get(Calendar.YEAR)
				+ "-"
				+ (today.get(Calendar.MONTH) + 1)
				+ "-"
				+ today.get(Calendar.DATE)));
		
		String timeStr = today.get(Calendar.HOUR_OF_DAY)+":"+today.get(Calendar.MINUTE);
		btnReturnTime.setText(Utils.formatTime(timeStr));
	}
	
	private void updateToday() {
		Calendar today = Calendar.getInstance();
		btnDate.setText(Utils.formatDateFromSQLStyle(today
				.get(Calendar.YEAR)
				+ "-"
				+ (today.get(Calendar.MONTH) + 1)
				+ "-"
				+ today.get(Calendar.DATE)));
		
		String timeStr = today.get(Calendar.HOUR_OF_DAY)+":"+today.get(Calendar.MINUTE);
		btnTime.setText(Utils.formatTime(timeStr));
	}
	
	/**
	 * The picker starts at the date already on the button when there is one, otherwise at today.
	 * After a date is chosen, the reminder text is refreshed.
	 */
	public void onClick_btnReturnDate(View view) {
	     Calendar c = Calendar.getInstance();
	     if (Utils.isNotBlank(btnReturnDate.getText())) {
	    	 c.setTime(Utils.toDate(Utils.toString(btnReturnDate.getText()), Constant.APPLICATION_DATE_PATTERN));
	     }

	     DatePickerDialog.OnDateSetListener mDateSetListener = 
	         new DatePickerDialog.OnDateSetListener() {
	          public void onDateSet(DatePicker view, int year, 
	                                int monthOfYear, int dayOfMonth) {
	              // DatePicker months are 0-based, so monthOfYear+1 builds the SQL-style date.
	              String text = Utils.formatDateFromSQLStyle(year+"-"+(monthOfYear+1)+"-"+dayOfMonth);
	              btnReturnDate.setText(text);
	              updateReturnTimeInfo();
	          }
	     };
	     
	     new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
	         c.get(Calendar.DAY_OF_MONTH)).show();
	}
	
	public void onClick_btnDate(View view) {
	     Calendar c = Calendar.getInstance();
	     
	     // Unlike the return-date handler, this assumes the button already holds a parseable date.
	     c.setTime(Utils.toDate(Utils.toString(btnDate.getText()), Constant.APPLICATION_DATE_PATTERN));
	     
	     DatePickerDialog.OnDateSetListener mDateSetListener = 
	         new DatePickerDialog.OnDateSetListener() {
	          public void onDateSet(DatePicker view, int year, 
	                                int monthOfYear, int dayOfMonth) {
	              String text = Utils.formatDateFromSQLStyle(year+"-"+(monthOfYear+1)+"-"+dayOfMonth);
	              btnDate.setText(text);
	          }
	     };
	     
	     new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
	         c.get(Calendar.DAY_OF_MONTH)).show();
	}
	
	public void onClick_btnTime(View view) {
	     Calendar c = Calendar.getInstance();
	     // The button text is split at ":" into hour and minute. It must keep that shape, as
	     // Utils.formatTime produces it elsewhere in this class.
	     String[] strTime = Utils.toString(btnTime.getText()).split(":");
	     c.set(Calendar.HOUR_OF_DAY, Utils.toInteger(strTime[0]));
	     c.set(Calendar.MINUTE, Utils.toInteger(strTime[1]));

		TimePickerDialog.OnTimeSetListener mTimeSetListener = 
			new TimePickerDialog.OnTimeSetListener() {
	          public void onTimeSet(TimePicker view, int hourOfDay, 
	                                int minute) {
	          	btnTime.setText(Utils.formatTime(hourOfDay+":"+minute));
	          }
	     };
	     
	     // The false argument selects a 12-hour picker.
	     new TimePickerDialog(this, mTimeSetListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
	         false).show();
	}
	
	/**
	 * A blank return time leaves the picker at the current time.
	 */
	public void onClick_btnReturnTime(View view) {
	     Calendar c = Calendar.getInstance();
	     if (Utils.isNotBlank(btnReturnTime.getText())) {
	    	 String[] strTime = Utils.toString(btnReturnTime.getText()).split(":");
		     c.set(Calendar.HOUR_OF_DAY, Utils.toInteger(strTime[0]));
		     c.set(Calendar.MINUTE, Utils.toInteger(strTime[1]));
	     }
	     
		TimePickerDialog.OnTimeSetListener mTimeSetListener = 
			new TimePickerDialog.OnTimeSetListener() {
	          public void onTimeSet(TimePicker view, int hourOfDay, 
	                                int minute) {
	        	  btnReturnTime.setText(Utils.formatTime(hourOfDay+":"+minute));
	        	  updateReturnTimeInfo();
	          }
	     };
	     
	     new TimePickerDialog(this, mTimeSetListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
	         false).show();
	}
	
	/**
	 * Clearing both values removes the reminder. validateForm will then demand a return date again
	 * for a published loan.
	 */
	public void onClick_btnReturnDateClear(View view) {
		btnReturnDate.setText("");
		btnReturnTime.setText("");
		updateReturnTimeInfo();
	}
	
	private void updateReturnTimeInfo() {
		String text = getResources().getString(R.string.no_reminder);
		// If either value is present, both are formatted into the reminder text as "date time".
		if (Utils.isNotBlank(btnReturnDate.getText()) || Utils.isNotBlank(btnReturnTime.getText())) {
			text = String.format(getResources().getString(R.string.debt_due_reminder_time), (btnReturnDate.getText()+" "+btnReturnTime.getText()));
		}
		txtReturnDateInfo.setText(text);
	}
	
	/**
	 * The picker gets the current type so it can list the matching categories. The choice returns
	 * under REQUEST_CATEGORY.
	 */
	public void onClick_btnCategory(View view) {
		Intent i = new Intent(ACTIVITY, CategoryActivity.class);
		Bundle extras = new Bundle();
		extras.putString("param_transaction", paramTransactionType);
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
	 * In loan mode the picker receives the current user and currency. Otherwise no filter is
	 * passed.
	 */
	public void onClick_btnAccount(View view) {
		Intent i = new Intent(ACTIVITY, AccountActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("param_list_mode", 1);
		if (isLoans) {
			extras.putInt("param_user", selectedUserId);
			extras.putString("param_currency", defaultCurrency);
		}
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
	 * The calculator opens with the current amount, and its result returns under
	 * REQUEST_CALCULATOR.
	 */
	public void onClick_txtAmount(View view) {
		Utils.hideSoftKeyboard(this);
		extendLockTimer();
		Intent i = new Intent(ACTIVITY, CalculatorActivity.class);
		Bundle extras = new Bundle();
		extras.putString("amount", amount);
		i.putExtras(extras);
		startActivityForResult(i, Constant.REQUEST_CALCULATOR);
	}
	
	public void onClick_btnNow(View view) {
		updateToday();
	}
	public void onClick_btnReturnDateToday(View view) {
		updateReturnDateToday();
	}
	
	/**
	 * Photos need mounted external storage. Otherwise a plain alert is shown.
	 */
	public void onClick_btnCamera(View view) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			CharSequence[] items = getResources().getStringArray(
					R.array.selectPhoto);
	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.pick_photo_from));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// create a file to save the image
					if (item == 0) {// camera
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// The name is the current time in milliseconds plus ".jpeg". The same file
						// is passed as EXTRA_OUTPUT, and its name is read back in
						// onActivityResult.
						tempImageFileFromCamera = Utils.getImageFile(ACTIVITY, System.currentTimeMillis()+".jpeg");
						// tell camera where to store the file is.
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(tempImageFileFromCamera));
						startActivityForResult(intent, Constant.TAKE_PHOTO_CODE);
					} else {// imagePicker
						// The gallery result returns a content URI, and onActivityResult copies it
						// with Utils.saveReceiptImage.
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");
						startActivityForResult(intent, Constant.IMAGE_PICK);
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.no_memory_card));
			builder.setPositiveButton("Close",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.show();
		}
	}

	public void onClick_btnExchange(View view) {
		extendLockTimer();
		Intent intent = new Intent(ACTIVITY, CurrencyConverterActivity.class);
		Bundle extras = new Bundle();
		extras.putString("amount", amount);
		intent.putExtras(extras);
		startActivityForResult(intent, Constant.REQUEST_EXCHANGE);
	}

	public void onClick_btnCancel(View view) {
		Utils.hideSoftKeyboard(this);
		finish();
	}

	
	/**
	 * Saves and stays on the screen. The save-and-back variant below finishes only when doSave
	 * succeeds.
	 */
	public void onClick_btnSave(View view) {
		if (validateForm()){
			preSave(false);
		}
	}
	
	public void onClick_btnSaveAndBack(View view) {
		if (validateForm()){
			preSave(true);
		}
	}
	
	/**
	 * Checks run only for published entries, so drafts always pass. Within each group only the
	 * first failure is reported, but the loan group and the user group are separate chains, so two
	 * alerts can show.
	 */
	private boolean validateForm() {
        boolean passed = true;
        
        if (chkStatus.isChecked()) {//only check if in published mode
        	if ("loan".equals(paramTransactionType)
            		|| "borrow".equals(paramTransactionType)) {
                if (Utils.toString(txtContact.getText()).trim().length() == 0) {
                	String msg = String.format(getResources().getString(R.string.error_require), getResources().getString(R.string.contact));
        			Utils.alert(ACTIVITY, msg);
                	passed = false;
        		} else if (Utils.toDouble(amount) <= 0) {
        			String msg = String.format(getResources().getString(R.string.error_require), getResources().getString(R.string.amount));
        			Utils.alert(ACTIVITY, msg);
                	passed = false;
        		} else if (Utils.isBlank(btnReturnDate.getText())) {
        			String msg = String.format(getResources().getString(R.string.error_require), getResources().getString(R.string.plan_return_date));
        			Utils.alert(ACTIVITY, msg);
                	passed = false;
        		} else {
                	Date date = Utils.toDate(Utils.toString(btnDate.getText()), Constant.APPLICATION_DATE_PATTERN);
                    Date returnDate = Utils.toDate(Utils.toString(btnReturnDate.getText()), Constant.APPLICATION_DATE_PATTERN);
                    // after() is strict, so a return date on the same day as the transaction
                    // passes.
                    if (date.after(returnDate)) {
                    	String msg = getResources().getString(R.string.error_return_date_after_loan_date);
                    	Utils.alert(ACTIVITY, msg);
                    	passed = false;
                    }
                }
            }
        	
			
        	if (Utils.toInteger(selectedUserId) == 0) {
				String msg = String.format(getResources().getString(R.string.error_require), getResources().getString(R.string.user));
				Utils.alert(ACTIVITY, msg);
				passed = false;
			} else if (Utils.toInteger(selectedAccountId) == 0) {
				String msg = String.format(getResources().getString(R.string.error_require), getResources().getString(R.string.account));
				Utils.alert(ACTIVITY, msg);
				passed = false;
			}  else if (Utils.toInteger(selectedPaymentStatusId) == 0) {
				String msg = String.format(getResources().getString(R.string.error_require), getResources().getString(R.string.payment_status));
				Utils.alert(ACTIVITY, msg);
				passed = false;
			}
        	
        	// Unlicensed users may keep at most three tags. For example, "a,b,c,d" splits into
        	// four and opens the upgrade prompt.
        	if (!appState.isLicensed()) {//check too many tags
        		String[] tags = Utils.explode(Utils.toString(txtTags.getText()), ",");
        		if (tags != null && tags.length > 3) {
        			//ask upgrade
        			String message = String.format(getResources().getString(R.string.ask_upgrade_tags), 3);
        			LicenseUtil.askUpgrade(ACTIVITY, message);
        			passed = false;
        		}
        	}
        }
        return passed;
	}
	
	/**
	 * Joins the date and time texts and parses them with the application's date-time pattern. If
	 * parsing fails, transTime stays null and neither branch runs, so nothing is saved.
	 */
	private void preSave(final boolean saveAndBack) {
	    SimpleDateFormat sdf = new SimpleDateFormat();
	    sdf.applyPattern(Constant.APPLICATION_DATE_TIME_PATTERN);
	    
		String strTransTime = Utils.toString(btnDate.getText())+" "+Utils.toString(btnTime.getText());
		Date transTime = null;
		try {
			transTime = sdf.parse(strTransTime);
		} catch (ParseException e1) {
			Log.e(LOG_TAG, e1.getMessage());
		}
		if (transTime != null) {
			// Unless the pref_future_trans preference is on, a time after now needs confirmation
			// before confirmSave runs.
			if (!preferences.getBoolean("pref_future_trans", false)
					&& transTime.after(new Date(System.currentTimeMillis()))) {
				String message = String.format(getResources().getString(R.string.save_future_transactions_confirm), strTransTime);
				 new AlertDialog.Builder(ACTIVITY).setMessage(message)
					 .setCancelable(true).setIcon(android.R.drawable.ic_dialog_alert)
					 .setTitle(R.string.info)
					 .setNegativeButton(R.string.cancel, null)
					 .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int id) {
							 confirmSave(saveAndBack);
					 }}).create().show();
						
			} else {
				confirmSave(saveAndBack);
			}
		}
	}
	
	/**
	 * display a prompt for saving data
	 */
	protected void confirmSave(final boolean saveAndBack) {
		// Published entries with an amount of zero or less, or with no category, show one combined
		// warning. OK on that warning still saves.
		String message = "";
		
		if (chkStatus.isChecked()) {
			if (Utils.toDouble(amount) <= 0) {
				message += getResources().getString(R.string.confirm_amount)+"\n";
			}
			
			if (selectedCategoryId == 0) {
				message += getResources().getString(R.string.confirm_category);
			}
		}
		
		if (message.length() > 0) {
			message += "\n"+getResources().getString(R.string.do_you_want_to_save);
			 new AlertDialog.Builder(ACTIVITY).setMessage(message)
				 .setCancelable(true).setIcon(android.R.drawable.ic_dialog_alert)
				 .setTitle(R.string.info)
				 .setNegativeButton(R.string.cancel, null)
				 .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int id) {
						 // Save-and-back closes only when doSave returns true. A failed save keeps
						 // the screen open with the user's input.
						 if (saveAndBack) {
							 if (doSave()) {
								Utils.hideSoftKeyboard(EditTransactionActivity.this);
								finish();
							 }
						 } else {
							 doSave();
							 initReasonAutoComplete();
						 }
				 }}).create().show();
					
		} else {//continue do save
			if (saveAndBack) {
				if (doSave()) {
					Utils.hideSoftKeyboard(this);
					finish();
				}
				
			} else {
				doSave();
				initReasonAutoComplete();
			}
		}
	}

	/**
	 * Each referenced id must exist before anything is written. Each lookup that returns null adds
	 * a line, so all missing items appear in one alert.
	 */
	private boolean doSave() {
		try{
			dbAdapter.openDataBase();
			String strErr = "";
			String query = "select id from category where id = "+selectedCategoryId;
			HashMap<String, Object> exists = dbAdapter.getRecord(query, null);
			if (exists == null) {
				strErr += String.format(getResources().getString(R.string.data_not_exists), getResources().getString(R.string.category))+"\n";
			}
			
			query = "select id from user where id = "+selectedUserId;
			if (dbAdapter.getRecord(query, null) == null) {
				strErr += String.format(getResources().getString(R.string.data_not_exists), getResources().getString(R.string.user))+"\n";
			}
			
			query = "select id from account where id = "+selectedAccountId;
			if (dbAdapter.getRecord(query, null) == null) {
				strErr += String.format(getResources().getString(R.string.data_not_exists), getResources().getString(R.string.account))+"\n";
			}
			
			query = "select id from payment_status where id = "+selectedPaymentStatusId;
			if (dbAdapter.getRecord(query, null) == null) {
				strErr += String.format(getResources().getString(R.string.data_not_exists), getResources().getString(R.string.payment_status))+"\n";
			}
			
			if (Utils.isNotBlank(strErr)) {
				Utils.alert(ACTIVITY, strErr);
				return false;
			} else {
			
				Date date = Utils.toDate(Utils.toString(btnDate.getText()), Constant.APPLICATION_DATE_PATTERN);
				
				// The loan type is stored as expense and borrow as income, with is_loans set to 1.
				// loadDataFromDB reverses this.
				String type = paramTransactionType;
				
				if ("loan".equalsIgnoreCase(type)) {
					type = "expense";
				} else if ("borrow".equalsIgnoreCase(type)) {
					type = "income";
				}
				
				ContentValues initialValues = new ContentValues();
				// The amount is stored as a number parsed from the amount string, not from the
				// formatted text.
				initialValues.put("amount", Utils.toDouble(amount));
			
				initialValues.put("type", type);
				initialValues.put("category", selectedCategoryId);
				initialValues.put("account", selectedAccountId);
				initialValues.put("payment_status", selectedPaymentStatusId);
				initialValues.put("user", selectedUserId);
		
				initialValues.put("reason", Utils.toString(txtReason.getText()).trim());
				initialValues.put("description", Utils.toString(txtDescription.getText()));
				initialValues.put("tags", Utils.formatTags(Utils.toString(txtTags.getText()).trim()));
				initialValues.put("ref", Utils.toString(txtRef.getText()).trim());
				initialValues.put("date", Utils.formatDateToSQLStyle(date));
				initialValues.put("time", Utils.formatTime(btnTime.getText()));
				
				Date lastUpdate = new Date(System.currentTimeMillis());
				// last_update uses the same pattern that loadDataFromDB parses, and the value also
				// refreshes the modified-date label on success.
				initialValues.put("last_update", Utils.formatDate(lastUpdate, "yyyy-MM-dd HH:mm:ss"));
				
				initialValues.put("status", chkStatus.isChecked()? 1: 0);
				
				// Only loan and borrow write the contact and return fields. Other types write an
				// empty return date and contact.
				if ("loan".equalsIgnoreCase(paramTransactionType)
						|| "borrow".equalsIgnoreCase(paramTransactionType)) {
					initialValues.put("return_date", Utils.formatDateToSQLStyle(Utils.toDate(Utils.toString(btnReturnDate.getText()), Constant.APPLICATION_DATE_PATTERN)));
					initialValues.put("return_time", Utils.toString(btnReturnTime.getText()));
					initialValues.put("contact", Utils.toString(txtContact.getText()).trim());
					initialValues.put("is_loans", 1);
				} else {
					initialValues.put("is_loans", 0);	
					initialValues.put("return_date", "");
					initialValues.put("contact", "");
				}
				
				//Photo
				if (imagesList.size() > 0) {
					// Any directory part is stripped and the names are joined with commas,
					// dropping the trailing one. For example, a.jpeg and b.jpeg become
					// "a.jpeg,b.jpeg". With no images, this update does not write the column.
					String imagesListFileName = "";
					for (String fileName : imagesList) {
						String fileNameOnly = fileName.substring(fileName.lastIndexOf(File.separator)+1, fileName.length());
						imagesListFileName += fileNameOnly+",";
					}
					imagesListFileName = imagesListFileName.substring(0, imagesListFileName.length()-1);
					initialValues.put("receipt_img", imagesListFileName);
				}
				
				// If the row disappeared after the screen opened, it is inserted again with the
				// collected values.
				query = "select * from transactions where id = ?";
				
				exists = dbAdapter.getRecord(query, new String[]{transactionId});
				boolean updated = false;
				long inserted = 0;
				
				if (exists!= null) {
					if (Utils.toInteger(exists.get("is_loans")) == 1 && Utils.toInteger(initialValues.get("is_loans")) == 0) {
						// no longer a loan: delete the transactions linked to it
						query = "delete from transactions where loans_id = "+Utils.toInteger(exists.get("id"));
						dbAdapter.execute(query);
					}
					updated = dbAdapter.updateRecordInDB("transactions", initialValues, "id = ?", new String[]{transactionId});
					// Once the row holds these images, Back must not delete them.
					// Only the new-images list is emptied: the grid still shows imagesList, and a
					// tap on a thumbnail indexes it.
					newImagesList.clear();//make sure not remove image file when back
					Log.i(LOG_TAG, "Update transaction successfully");
				} else {//insert
					inserted = dbAdapter.insertRecordsInDB("transactions",
							null, initialValues);
					Log.i(LOG_TAG, "Insert transaction successfully");
				}
				
				
				// On success the modified label is updated, a toast is shown and RESULT_OK is set
				// for the caller.
				if (updated || inserted > 0) {
					txtModifiedDate.setText(Utils.formatDate(lastUpdate, Constant.APPLICATION_DATE_TIME_PATTERN));
					
					Toast.makeText(this, getResources().getText(R.string.update_success), Toast.LENGTH_LONG).show();
					setResult(RESULT_OK);
					
					// The budget notice, widget refresh, calendar sync and loan reminder run only
					// for published entries.
					if (chkStatus.isChecked()) {//set notification
						Utils.notifyBudget(ACTIVITY);
						Utils.broadcastWidgetUpdate(getApplicationContext());
						//Sync to calendar
						if (preferences.getBoolean("pref_calendar_sync", false)) {
							// The event time is rebuilt from the date and time buttons. Only
							// future times are synced, and the old event for this id is deleted
							// first, so the transaction keeps one event.
							Calendar cal = Calendar.getInstance();
							cal.setTime(Utils.toDate(btnDate.getText().toString(), Constant.APPLICATION_DATE_PATTERN));
							
							String[] timeStr = Utils.toString(btnTime.getText()).split(":");
						    
							cal.set(Calendar.HOUR_OF_DAY, Utils.toInteger(timeStr[0]));
							cal.set(Calendar.MINUTE, Utils.toInteger(timeStr[1]));
							if (cal.getTimeInMillis() > System.currentTimeMillis()) {
								DBService.deleteCalendarEvent(ACTIVITY, Utils.toInteger(transactionId));
								DBService.addToCalendar(ACTIVITY, Utils.toLong(transactionId), Utils.toString(initialValues.get("reason")), Utils.toString(initialValues.get("amount")), Utils.toString(txtCategory.getText()), Utils.toString(txtAccount.getText()), Utils.toString(initialValues.get("description")), cal.getTimeInMillis(), cal.getTimeInMillis());
							}
						}
						
						/* loans */
						if ("loan".equalsIgnoreCase(paramTransactionType)
								|| "borrow".equalsIgnoreCase(paramTransactionType)) {
							// schedule the loan reminder
							String reminderTime = Utils.toString(btnReturnTime.getText());
							// A reminder is scheduled only when a return time is set and the
							// return date and time are still in the future.
							if (Utils.isNotBlank(reminderTime)) {
								Date returnDate = Utils.toDate(Utils.toString(btnReturnDate.getText()+" "+reminderTime), Constant.APPLICATION_DATE_TIME_PATTERN);
								
								if (returnDate.after(new Date(System.currentTimeMillis()))) {//still future
									Utils.setLoansReminders(getApplicationContext(), Utils.toString(transactionId));
								}
							}
						}
						
					}
					return true;
				} else {
					Utils.alert(ACTIVITY, getResources().getString(R.string.update_failed));
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			Utils.alert(ACTIVITY, getResources().getString(R.string.update_failed));
		}finally{
			dbAdapter.close();
		}
		return false;
	}
}
