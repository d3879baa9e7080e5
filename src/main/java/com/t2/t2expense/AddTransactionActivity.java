/*
 * Drives one form for entering an expense, income, loan, borrow or transfer and writes it to the
 * local database. onCreate applies locale, theme and layout, initializeUI binds the views and
 * wires the listeners, and then intent extras, a widget id or saved state choose the starting
 * user, account, type and amount. Picker, calculator, scanner, voice and camera screens are opened
 * with startActivityForResult, and onActivityResult merges their results into the shared selection
 * fields. Ordinary entries are saved through validateForm, preSave, confirmSave and doSave;
 * transfers go through validateForm and processTransfer, which writes a transfer row plus an
 * expense row and an income row. The isFormReady flag keeps the amount and account listeners idle
 * while code fills in values.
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
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AddTransactionActivity extends LockableActivity {

	private static final String LOG_TAG = "com.t2.t2expense.AddTransactionActivity";
	private ScrollView rootView;
	private ImageButton btnBarcode;
	private ImageButton btnCamera;
	private ImageButton btnRefresh;
	private TextView txtAmount, lblAmount, lblReason;
	private TextView txtContact;

	private TextView txtCategory;
	private TextView txtAccount;
	private ImageView btnAccount;
	private TextView txtPaymentStatus;
	private LineEditText txtDescription;
	private EditText txtTags;
	private AutoCompleteTextView txtReason;
	private EditText txtRef;
	private TextView txtFromCurrency, txtToCurrency;
	private EditText txtFromAmount, txtToAmount, txtRate;

	private Button btnDate;
	private Button btnReturnDate;
	private Button btnReturnTime;
	private TextView txtContactSummary;
	private TextView txtReturnDateInfo;
	private ImageButton btnReturnDateClear;
	private ImageButton btnContact;
	private ImageButton btnHelpDraft;
	private ImageButton btnHelpTags;
	private Button btnTime;

	private ExpandableHeightGridView imageGridView;

	private LinearLayout layoutTransferUser, layoutTransferAccount,
			layoutTransferAmount, layoutTransferRate;
	private LinearLayout layoutAmount, layoutContact, layoutCategory,
			layoutAccount, layoutPaymentStatus, layoutDraft,
			layoutTransactionTitle, layoutTransactionDate, layoutTags,
			layoutPhoto, layoutRemark, layoutReturnDate;
	private Spinner spnFromUser, spnToUser, spnFromAccount, spnToAccount,
			spnTransactionType;

	private ToggleButton chkStatus;

	/**
	 * Target file handed to the camera app as its output. Its path is kept across recreation in
	 * onSaveInstanceState, so a TAKE_PHOTO_CODE result can still add its name to imagesList after
	 * the activity is rebuilt.
	 */
	protected File tempImageFileFromCamera;
	/**
	 * False while the form is being built and while calculateAmount rewrites the amount fields.
	 * The text watchers and account spinner listeners do nothing while it is false, which stops an
	 * update to one field from re-entering the calculation through another.
	 */
	protected boolean isFormReady;

	/**
	 * Account spinner positions restored from saved state. When a user spinner fires,
	 * loadAccountOfUser reloads that user's accounts and preselects the remembered position.
	 */
	private int selectedFromAccountPosition;
	private int selectedToAccountPosition;
	private String selectedUser;
	private MyApplication appState;
	private SharedPreferences preferences;

	private Bundle instanceState = new Bundle();

	protected final Context ACTIVITY = this;

	public String currencySymbol;

	private int selectedCategoryId;
	private int selectedAccountId;
	/**
	 * Holds the appWidgetId extra. A positive value is used as the account id and sends
	 * getDefaultValue down its widget branch.
	 */
	private int selectedAccountIDFromWidget;
	private int selectedPaymentStatusId;
	private Integer selectedUserId;
	/**
	 * One of expense, income, loan, borrow or transfer. renderFormBasedOnTransactionType maps
	 * these to type spinner positions 0 to 4, and doSave stores loan as expense and borrow as
	 * income.
	 */
	private String paramTransactionType;
	private String defaultCurrencyCode;
	/**
	 * Transfer figures, where toAmount equals fromAmount times rate. calculateAmount recomputes
	 * them and processTransfer writes them.
	 */
	private Double toAmount = 0.0, fromAmount = 0.0, rate = 1.0;
	/**
	 * Raw numeric amount, as text, for non-transfer entries. txtAmount only shows it formatted
	 * with currencySymbol; validation and doSave read this field, not the view.
	 */
	private String amount = "0";
	/**
	 * Bare receipt file names inside Utils.getPhotoDir(). loadReceiptPhoto rebuilds the full
	 * paths, and onBackPressed deletes the files unless doSave has already cleared the list.
	 */
	private ArrayList<String> imagesList = new ArrayList<String>();
	/**
	 * Each map holds parallel arrays under id and name for users, or id and full_name for
	 * accounts. A spinner position indexes both arrays, so the id behind a spinner is read at its
	 * selected position.
	 */
	private HashMap<String, String[]> userPair;
	private HashMap<String, String[]> fromUserAccountPair;
	private HashMap<String, String[]> toUserAccountPair;

	private DBAdapter dbAdapter;
	private ProgressDialog dialog;

	@Override
	public void onResume() {
		super.onResume();
		// Without a license the rate field cannot be edited, so a transfer uses the rate that
		// updateExchangeRate looks up.
		if (!appState.isLicensed()) {
			txtRate.setEnabled(false);
		}
		Utils.showAds(this);
	}

	@Override
	public void onBackPressed() {
		// Photos attached to an entry that was never saved are removed from disk when the user
		// leaves with back. After a save imagesList is empty, so the saved receipts stay.
		if (imagesList.size() > 0) {
			for (int i = 0; i < imagesList.size(); i++) {
				String fileName = Utils.getPhotoDir() + File.separator
						+ imagesList.get(i);
				Utils.deleteFile(fileName);
			}
		}
		super.onBackPressed();
	}

	/**
	 * Rebuilds the grid adapter from imagesList, prefixing each name with the photo directory. The
	 * adapter items are therefore full paths in list order; the grid click handler relies on this
	 * when it deletes by position.
	 */
	private void loadReceiptPhoto() {
		String[] imageArray = new String[imagesList.size()];
		String[] imageArray1 = imagesList.toArray(imageArray);
		for (int i = 0; i < imageArray1.length; i++) {
			imageArray1[i] = Utils.getPhotoDir() + File.separator
					+ imageArray1[i];
		}
		imageGridView
				.setAdapter(new ReceiptImageAdapter(AddTransactionActivity.this,
						imageArray1));
	}

	/**
	 * Routes each returned result by request code, and does nothing unless the called activity
	 * returned RESULT_OK. The scan result is checked first, then the voice, picker, calculator,
	 * exchange, image, camera and contact codes are handled in turn.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK) {
			IntentResult scanResult = IntentIntegrator.parseActivityResult(
					requestCode, resultCode, intent);
			// The paste menu appears only when the parsed scan has both contents and a format
			// name; the scanned text becomes the dialog title.
			if (scanResult != null && scanResult.getContents() != null
					&& scanResult.getFormatName() != null) {
				// Transfers get a shorter menu of reason, from amount, description and copy. Other
				// types get reason, amount, reference, description, tags and copy, and the case
				// indices below follow that order.
				if ("transfer".equals(paramTransactionType)) {
					final String[] solutions = getResources().getStringArray(
							R.array.voice_paste_to_transfer);
					AlertDialog dlg = new AlertDialog.Builder(ACTIVITY)
							.setTitle(scanResult.getContents())
							.setItems(solutions,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int item) {
											switch (item) {
											case 0:
												txtReason.setText(scanResult
														.getContents());
												break;
											case 1:
												// The scanned text is cut down to its numeric part
												// with Utils.extractNumber before it is shown. Here
												// it goes into the transfer from field, whose
												// watcher then recomputes the to amount.
												amount = scanResult
														.getContents();
												amount = Utils
														.toString(Utils
																.extractNumber(amount));
												txtFromAmount.setText(amount);
												break;
											case 2:
												txtDescription
														.setText(scanResult
																.getContents());
												break;
											case 3:
												Utils.copyToClipboard(
														ACTIVITY, scanResult
																.getContents());
												break;
											}
										}
									}).create();
					dlg.show();
				} else {
					final String[] solutions = getResources().getStringArray(
							R.array.voice_paste_to);
					AlertDialog dlg = new AlertDialog.Builder(ACTIVITY)
							.setTitle(scanResult.getContents())
							.setItems(solutions,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int item) {
											switch (item) {
											case 0:
												txtReason.setText(scanResult
														.getContents());
												break;
											case 1:
												amount = scanResult
														.getContents();
												amount = Utils
														.toString(Utils
																.extractNumber(amount));
												// The raw number stays in amount, while the view
												// shows it formatted with the current account's
												// currency symbol.
												txtAmount
														.setText(Utils
																.toDoubleWithCurrency(
																		amount,
																		currencySymbol));
												break;
											case 2:
												txtRef.setText(scanResult
														.getContents());
												break;
											case 3:
												txtDescription
														.setText(scanResult
																.getContents());
												break;
											case 4:
												txtTags.setText(scanResult
														.getContents());
												break;
											case 5:
												Utils.copyToClipboard(
														ACTIVITY, scanResult
																.getContents());
												break;
											}
										}
									}).create();
					dlg.show();
				}
			}

			// Speech matches are shown as a single-choice list with the first one preselected. OK
			// then offers the same paste targets as a scan, applied to the chosen phrase.
			if (requestCode == Constant.VOICE_RECOGNITION_REQUEST_CODE) {
				ArrayList<String> matches = intent
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// The matches are copied into an array because setSingleChoiceItems takes a String
				// array.
				final String[] suggestion = new String[matches.size()];
				int i = 0;
				for (String string : matches) {
					suggestion[i++] = string;
				}
				final ArrayList<String> matchesFinal = matches;
				AlertDialog.Builder dialog_build = new AlertDialog.Builder(this);
				dialog_build.setTitle(getResources().getString(
						R.string.select_your_text));
				dialog_build.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								AlertDialog alert = (AlertDialog) dialog;
								ListView listView = alert.getListView();
								// The checked row position indexes matchesFinal, which is in the
								// same order as suggestion.
								final String selectedPhrase = matchesFinal
										.get(listView.getCheckedItemPosition());
								if ("transfer".equals(paramTransactionType)) {
									final String[] solutions = getResources()
											.getStringArray(
													R.array.voice_paste_to_transfer);
									AlertDialog d = new AlertDialog.Builder(
											ACTIVITY)
											.setTitle(
													getResources().getString(
															R.string.paste_to))
											.setItems(
													solutions,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int item) {
															switch (item) {
															case 0:
																txtReason
																		.setText(selectedPhrase);
																break;
															case 1:
																amount = selectedPhrase;
																amount = Utils
																		.toString(Utils
																				.extractNumber(amount));
																txtFromAmount.setText(amount);
																break;
															case 2:
																txtDescription
																		.setText(selectedPhrase);
																break;
															case 3:
																Utils.copyToClipboard(
																		ACTIVITY,
																		selectedPhrase);
																break;
															}
														}
													}).create();
									d.show();
								} else {
									final String[] solutions = getResources()
											.getStringArray(
													R.array.voice_paste_to);
									AlertDialog d = new AlertDialog.Builder(
											ACTIVITY)
											.setTitle(
													getResources().getString(
															R.string.paste_to))
											.setItems(
													solutions,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int item) {
															switch (item) {
															case 0:
																txtReason
																		.setText(selectedPhrase);
																break;
															case 1:
																amount = selectedPhrase;
																amount = Utils
																		.toString(Utils
																				.extractNumber(amount));
																txtAmount
																		.setText(Utils
																				.toDoubleWithCurrency(
																						amount,
																						currencySymbol));
																break;
															case 2:
																txtRef.setText(selectedPhrase);
																break;
															case 3:
																txtDescription
																		.setText(selectedPhrase);
																break;
															case 4:
																txtTags.setText(selectedPhrase);
																break;
															case 5:
																Utils.copyToClipboard(
																		ACTIVITY,
																		selectedPhrase);
																break;
															}
														}
													}).create();
									d.show();
								}
							}
						});
				dialog_build.setNegativeButton(R.string.cancel, null);
				dialog_build.setSingleChoiceItems(suggestion, 0, null);
				dialog_build.create();
				dialog_build.show();
			}
			if (requestCode == Constant.REQUEST_CATEGORY) {
				// The category picker returns its id under key and its name under value. An id of
				// 0 or less clears the shown name.
				selectedCategoryId = Utils.toInteger(intent.getExtras().get(
						"key"));
				if (selectedCategoryId > 0) {
					txtCategory.setText(Utils.toString(intent.getExtras().get(
							"value")));
					dbAdapter.openDataBase();
					String query = "select * from category where id = "
							+ selectedCategoryId;
					final HashMap<String, Object> cat = dbAdapter.getRecord(
							query, null);
					dbAdapter.close();

					// type 1 offers to switch the form to loan or borrow, and type 2 offers to
					// search for the existing loan or debt being repaid. Any other return_type
					// leaves type at 0, and no dialog is shown.
					String message = "";
					int type = 0;
					if (Utils.toInteger(cat.get("return_type")) == 12) { // lend money to a contact
						message = getResources().getString(
								R.string.switch_to_loans_transaction);
						type = 1;
					} else if (Utils.toInteger(cat.get("return_type")) == 11) { // take money from a lender
						message = getResources().getString(
								R.string.switch_to_borrow_transaction);
						type = 1;

					} else if (Utils.toInteger(cat.get("return_type")) == 22) { // contact paid back the loans
						message = getResources().getString(
								R.string.search_for_loans_to_return);
						type = 2;
					} else if (Utils.toInteger(cat.get("return_type")) == 21) { // paid back the debt
						message = getResources().getString(
								R.string.search_for_borrow_to_return);
						type = 2;
					}

					final String[] transactionTypeArray = getResources()
							.getStringArray(R.array.transactionTypeArray);
					final String[] transactionTypeValues = getResources()
							.getStringArray(R.array.transactionTypeValues);
					if (type == 1) {
						new AlertDialog.Builder(ACTIVITY)
								.setMessage(message)
								.setCancelable(true)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setTitle(getResources().getString(R.string.info))
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												if (Utils.toInteger(cat
														.get("return_type")) == 12) {
													// Finds the spinner entry whose value is loan and
													// uses its label as the title. The re-render below
													// then sets its own title.
													for (int i = 0; i < transactionTypeValues.length; i++) {
														if ("loan"
																.equalsIgnoreCase(transactionTypeValues[i])) {
															setTitle(transactionTypeArray[i]);
															paramTransactionType = "loan";
														}
													}
												} else if (Utils.toInteger(cat
														.get("return_type")) == 11) {
													for (int i = 0; i < transactionTypeValues.length; i++) {
														if ("borrow"
																.equalsIgnoreCase(transactionTypeValues[i])) {
															setTitle(transactionTypeArray[i]);
															paramTransactionType = "borrow";
														}
													}
												}
												// Re-rendering shows the contact and return date
												// rows. For loan or borrow it also replaces the
												// picked category with that type's default category.
												renderFormBasedOnTransactionType();

											}
										})
								.setNegativeButton(R.string.no,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												if (Utils.toInteger(cat
														.get("return_type")) == 12) {
													Utils.info(
															ACTIVITY,
															getResources()
																	.getString(
																			R.string.warning_add_loans_as_normal_expense));
												} else if (Utils.toInteger(cat
														.get("return_type")) == 11) {
													Utils.info(
															ACTIVITY,
															getResources()
																	.getString(
																			R.string.warning_add_borrow_as_normal_income));
												}
											}
										}).create().show();
					}

					if (type == 2) {
						new AlertDialog.Builder(ACTIVITY)
								.setMessage(message)
								.setCancelable(true)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setTitle(getResources().getString(R.string.info))
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// For return_type 22 the search is limited to the
												// category that getRecord returns for return_type
												// 11; for 21 it uses return_type 12. This activity
												// finishes once the search screen is started.
												Intent i = new Intent(ACTIVITY, SearchResultActivity.class);
												Bundle extras = new Bundle();
												if (Utils.toInteger(cat.get("return_type")) == 22) {
													dbAdapter.openDataBase();
													String query = "select id from category where return_type = 11";
													HashMap<String, Object> cat = dbAdapter.getRecord(query, null);
													dbAdapter.close();
													extras.putStringArray("categories", new String[] { Utils.toString(cat.get("id")) });
												} else if (Utils.toInteger(cat.get("return_type")) == 21) {
													dbAdapter.openDataBase();
													String query = "select id from category where return_type = 12";
													HashMap<String, Object> cat = dbAdapter.getRecord(query, null);
													dbAdapter.close();
													extras.putStringArray("categories", new String[] { Utils.toString(cat.get("id")) });
												}
												i.putExtras(extras);
												startActivity(i);
												finish();
											}
										})
								.setNegativeButton(R.string.no,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												if (Utils.toInteger(cat.get("return_type")) == 22) {
													Utils.info(ACTIVITY, getResources().getString(R.string.warning_add_debt_payment_as_normal_expense));
												} else if (Utils.toInteger(cat.get("return_type")) == 21) {
													Utils.info(ACTIVITY, getResources().getString(R.string.warning_add_debt_payment_as_normal_income));
												}
											}
										}).create().show();
					}
				} else {
					txtCategory.setText(null);
				}
			} else if (requestCode == Constant.REQUEST_ACCOUNT) {
				// An account pick sets the account, its currency code and symbol, and its owning
				// user together. The amount is then redrawn so it carries the new currency symbol.
				selectedAccountId = Utils.toInteger(intent.getExtras().get(
						"key"));
				defaultCurrencyCode = Utils.toString(intent.getExtras().get(
						"currency"));
				currencySymbol = Utils.getCurrencySymbol(ACTIVITY,
						defaultCurrencyCode);
				txtAccount.setText(Utils.getUserAccountString(Utils.toString(
						intent.getExtras().get("userName")), Utils.toString(intent.getExtras().get("value")), defaultCurrencyCode));
				selectedUserId = Utils.toInteger(intent.getExtras().get(
						"userId"));
				txtAmount.setText(Utils.toDoubleWithCurrency(amount,
						currencySymbol));
			} else if (requestCode == Constant.REQUEST_USER) {
				// 1011 is the user picker: the user's default account is taken as if picked (1007).
				selectedUser = Utils.toString(intent.getExtras().get("value"));
				Intent account = DBService.getDefaultAccountPick(dbAdapter, intent.getExtras());
				if (account != null) {
					onActivityResult(Constant.REQUEST_ACCOUNT, resultCode, account);
				}
			} else if (requestCode == Constant.REQUEST_PAYMENT_STATUS) {
				selectedPaymentStatusId = Utils.toInteger(intent.getExtras()
						.get("key"));
				txtPaymentStatus.setText(Utils.toString(intent.getExtras().get(
						"value")));
			} else if (requestCode == Constant.REQUEST_CALCULATOR) {
				// The calculator returns the number as the intent data. When the app is set to
				// zero decimals, a value with a fraction only triggers a rounding warning; the
				// text is kept as returned.
				amount = Utils.toString(intent.getData());
				if (MyApplication.getDecimal() == 0) {
					if (amount.contains(".")) {
						Toast.makeText(ACTIVITY,
								getResources().getString(R.string.amount_roundup_warning),
								Toast.LENGTH_LONG).show();
					}
				}
				txtAmount.setText(Utils.toDoubleWithCurrency(amount,
						currencySymbol));
			} else if (requestCode == Constant.REQUEST_EXCHANGE) {
				amount = Utils.toString(intent.getData());
				txtAmount.setText(Utils.toDoubleWithCurrency(amount,
						currencySymbol));
			} else if (requestCode == Constant.IMAGE_PICK) {
				Uri uri = intent.getData();
				// Utils.saveReceiptImage stores the picked image and yields the stored file name,
				// or null when storing fails.
				String imgFilename = Utils.saveReceiptImage(this, uri);
				if (imgFilename != null) {
					imagesList.add(imgFilename);
					loadReceiptPhoto();
				} else {
					Toast.makeText(
							ACTIVITY,
							"Failed to save image to "
									+ Utils.getTempFolder(),
							Toast.LENGTH_LONG).show();
				}

			} else if (requestCode == Constant.TAKE_PHOTO_CODE) {
				// The camera wrote straight to tempImageFileFromCamera, so only its name is
				// recorded.
				imagesList.add(tempImageFileFromCamera.getName());
				loadReceiptPhoto();

			} else if (requestCode == Constant.PICK_CONTACT) {
				if (intent != null) {
			        Uri contactData = intent.getData();
			        // Reads the display name of the picked contact. If the cursor has no row, the
			        // contact field keeps its previous text.
			        Cursor c =  managedQuery(contactData, null, null, null, null);
			        if (c.moveToFirst()) {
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
	 * Saves every form value under its own key. This includes the camera target path, so a photo
	 * taken while the activity was destroyed can still be attached.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putStringArrayList("imagesList", imagesList);
		if (tempImageFileFromCamera != null) {
			savedInstanceState.putString("tempImageFileFromCamera", tempImageFileFromCamera.getAbsolutePath());
		}
		savedInstanceState.putString("paramTransactionType",
				paramTransactionType);
		savedInstanceState.putString("txtReason",
				Utils.toString(txtReason.getText()));
		savedInstanceState.putString("txtContact",
				Utils.toString(txtContact.getText()));
		savedInstanceState.putString("txtAmount", amount);
		savedInstanceState.putInt("selectedUserId", selectedUserId);
		savedInstanceState.putString("selectedUser", selectedUser);
		savedInstanceState.putInt("selectedCategoryId", selectedCategoryId);
		savedInstanceState.putString("txtCategory",
				Utils.toString(txtCategory.getText()));

		savedInstanceState.putString("txtDate",
				Utils.toString(btnDate.getText()));
		savedInstanceState.putString("btnReturnDate",
				Utils.toString(btnReturnDate.getText()));
		savedInstanceState.putString("txtTime",
				Utils.toString(btnTime.getText()));
		savedInstanceState.putInt("selectedAccountId", selectedAccountId);
		savedInstanceState.putString("txtAccount",
				Utils.toString(txtAccount.getText()));
		savedInstanceState.putInt("selectedPaymentStatusId",
				selectedPaymentStatusId);
		savedInstanceState.putString("txtPaymentStatus",
				Utils.toString(txtPaymentStatus.getText()));
		savedInstanceState.putString("txtRef", Utils.toString(txtRef.getText()));
		savedInstanceState.putString("txtDescription",
				Utils.toString(txtDescription.getText()));
		savedInstanceState.putString("txtTags",
				Utils.toString(txtTags.getText()));
		savedInstanceState.putBoolean("chkStatus", chkStatus.isChecked());
		// Spinner positions are saved rather than ids, because onRestoreInstanceState feeds them
		// back through setSelection and loadAccountOfUser.
		savedInstanceState
				.putInt("spnFromUser", spnFromUser.getSelectedItemPosition());
		savedInstanceState.putInt("spnToUser",
				spnToUser.getSelectedItemPosition());
		savedInstanceState.putInt("spnFromAccount",
				spnFromAccount.getSelectedItemPosition());
		savedInstanceState.putInt("spnToAccount",
				spnToAccount.getSelectedItemPosition());
		savedInstanceState.putString("txtFromAmount",
				Utils.toString(txtFromAmount.getText()));
		savedInstanceState.putString("txtToAmount",
				Utils.toString(txtToAmount.getText()));
		savedInstanceState.putString("currencySymbol", currencySymbol);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			currencySymbol = savedInstanceState.getString("currencySymbol");
			paramTransactionType = savedInstanceState
					.getString("paramTransactionType");
			if (savedInstanceState.getString("tempImageFileFromCamera") != null) {
				tempImageFileFromCamera = new File(savedInstanceState.getString("tempImageFileFromCamera"));
			}
			txtContact.setText(savedInstanceState.getString("txtContact"));
			txtReason.setText(savedInstanceState.getString("txtReason"));
			amount = savedInstanceState.getString("txtAmount") == null ? "0"
					: savedInstanceState.getString("txtAmount");
			txtAmount.setText(Utils.toDoubleWithCurrency(amount, currencySymbol));
			selectedUser = savedInstanceState.getString("selectedUser");
			selectedUserId = savedInstanceState.getInt("selectedUserId");
			txtAccount.setText(savedInstanceState.getString("txtAccount"));
			selectedAccountId = savedInstanceState.getInt("selectedAccountId");
			txtPaymentStatus.setText(savedInstanceState
					.getString("txtPaymentStatus"));
			selectedPaymentStatusId = savedInstanceState
					.getInt("selectedPaymentStatusId");
			txtCategory.setText(savedInstanceState.getString("txtCategory"));
			selectedCategoryId = savedInstanceState.getInt("selectedCategoryId");

			btnReturnDate.setText(savedInstanceState
					.getString("btnReturnDate"));
			btnDate.setText(savedInstanceState.getString("txtDate"));
			btnTime.setText(savedInstanceState.getString("txtTime"));
			txtRef.setText(savedInstanceState.getString("txtRef"));
			txtDescription.setText(savedInstanceState
					.getString("txtDescription"));
			txtTags.setText(savedInstanceState.getString("txtTags"));
			chkStatus.setChecked(savedInstanceState.getBoolean("chkStatus"));
			// The list is replaced only when the saved state holds one. The grid is then rebuilt
			// from whichever list is current.
			if (savedInstanceState.getStringArrayList("imagesList") != null) {
				imagesList = savedInstanceState
						.getStringArrayList("imagesList");
			}
			loadReceiptPhoto();
			// The account positions are set before the user spinners are selected. Selecting a
			// user reloads that user's accounts and reselects these positions.
			selectedFromAccountPosition = savedInstanceState
					.getInt("spnFromAccount");
			selectedToAccountPosition = savedInstanceState
					.getInt("spnToAccount");
			spnFromUser.setSelection(savedInstanceState.getInt("spnFromUser"));
			spnToUser.setSelection(savedInstanceState.getInt("spnToUser"));
			txtFromAmount
					.setText(savedInstanceState.getString("txtFromAmount"));
			txtToAmount.setText(savedInstanceState.getString("txtToAmount"));
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/** Changes the set of views appearing on this activity. */
	public void setLayoutOrientation(Configuration cfg) {
		// Landscape and portrait each have their own layout. initializeUI must run after this,
		// because it looks up views in whichever layout was set.
		if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.transaction_form_landscape);
		} else if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.transaction_form_portrait);
		}
	}

	/**
	 * Looks up every view, fills the user and account spinners, attaches the listeners and renders
	 * the form for the current type. It needs dbAdapter and the content view to be set first.
	 * isFormReady is raised only at its end, so the listeners stay idle while the spinners are
	 * first filled.
	 */
	private void initializeUI() {
		Utils.setWallpaper(this);
		rootView = (ScrollView) findViewById(R.id.rootView);
		btnBarcode = (ImageButton) findViewById(R.id.btnBarcode);
		btnCamera = (ImageButton) findViewById(R.id.btnCamera);

		txtAmount = (TextView) findViewById(R.id.txtAmount);

		lblAmount = (TextView) findViewById(R.id.lblAmount);
		lblReason = (TextView) findViewById(R.id.lblReason);

		txtContact = (TextView) findViewById(R.id.txtContact);
		txtContactSummary = (TextView) findViewById(R.id.txtContactSummary);
		txtReason = (AutoCompleteTextView) findViewById(R.id.txtReason);
		btnDate = (Button) findViewById(R.id.txtDate);
		btnReturnDate = (Button) findViewById(R.id.btnReturnDate);
		btnReturnTime = (Button) findViewById(R.id.btnReturnTime);
		btnReturnDateClear = (ImageButton) findViewById(R.id.btnReturnDateClear);
		txtReturnDateInfo = (TextView) findViewById(R.id.txtReturnDateInfo);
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

		layoutTransactionTitle = (LinearLayout) findViewById(R.id.layoutTransactionTitle);
		layoutAmount = (LinearLayout) findViewById(R.id.layoutAmount);
		layoutCategory = (LinearLayout) findViewById(R.id.layoutCategory);
		layoutAccount = (LinearLayout) findViewById(R.id.layoutAccount);
		layoutPaymentStatus = (LinearLayout) findViewById(R.id.layoutPaymentStatus);
		layoutTransactionDate = (LinearLayout) findViewById(R.id.layoutTransactionDate);
		layoutPhoto = (LinearLayout) findViewById(R.id.layoutPhoto);
		layoutRemark = (LinearLayout) findViewById(R.id.layoutRemark);
		layoutTags = (LinearLayout) findViewById(R.id.layoutTags);
		layoutDraft = (LinearLayout) findViewById(R.id.layoutDraft);

		spnFromUser = (Spinner) findViewById(R.id.spnFromUser);
		spnToUser = (Spinner) findViewById(R.id.spnToUser);
		spnFromAccount = (Spinner) findViewById(R.id.spnFromAccount);
		spnToAccount = (Spinner) findViewById(R.id.spnToAccount);

		btnHelpDraft = (ImageButton) findViewById(R.id.btnHelpDraft);
		btnHelpTags = (ImageButton) findViewById(R.id.btnHelpTags);

		ImageButton btnSpeech = (ImageButton) findViewById(R.id.btnSpeech);
		ImageButton btnTags = (ImageButton) findViewById(R.id.btnTags);
		ImageButton btnRemoveTags = (ImageButton) findViewById(R.id.btnRemoveTags);

		txtFromAmount = (EditText) findViewById(R.id.txtFromAmount);
		txtToAmount = (EditText) findViewById(R.id.txtToAmount);
		txtRate = (EditText) findViewById(R.id.txtRate);
		txtFromCurrency = (TextView) findViewById(R.id.txtFromCurrency);
		txtToCurrency = (TextView) findViewById(R.id.txtToCurrency);

		imageGridView = (ExpandableHeightGridView) findViewById(R.id.imageGridView);
		imageGridView.setExpanded(true);
		// Tapping a receipt offers view or delete. The adapter item is the full path built by
		// loadReceiptPhoto.
		imageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					final int position, long id) {
				final String fileNameFullPath = (String) ((Adapter) (parent
						.getAdapter())).getItem(position);
				new AlertDialog.Builder(ACTIVITY)
						.setCancelable(true)
						.setItems(R.array.receiptImageContextMenu,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int menuItemIndex) {
										if (menuItemIndex == 0) {// view
											Intent intent = new Intent();
											intent.setAction(Intent.ACTION_VIEW);
											intent.setDataAndType(
													Uri.parse("file://"
															+ fileNameFullPath),
													"image/*");
											startActivity(intent);
										} else if (menuItemIndex == 1) {// delete
											imagesList.remove(position); // remove file from dataset first, then update
											loadReceiptPhoto();
											// If the file cannot be removed, the entry still stays
											// out of the list, and a message shows the path.
											if (!Utils
													.deleteFile(fileNameFullPath)) {
												String msg = String
														.format(getResources()
																.getString(
																		R.string.can_not_delete_file),
																fileNameFullPath);
												Toast.makeText(ACTIVITY, msg,
														Toast.LENGTH_LONG)
														.show();
											}
										}
									}
								}).show();
			}
		});
		btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);

		TextView txtExchangeRatePROStamp = (TextView) findViewById(R.id.txtExchangeRatePROStamp);
		// With a gold license the PRO marker drawables are removed from the exchange rate label.
		if (LicenseUtil.getLicense(ACTIVITY) == LicenseUtil.LICENSE_GOLD) {
			txtExchangeRatePROStamp.setCompoundDrawables(null, null, null, null);
		}

		btnRefresh.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				updateRates();
			}
		});

		btnHelpDraft.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Utils.info(ACTIVITY, getResources().getString(R.string.draft_trans_summary));
			}
		});

		btnHelpTags.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Utils.info(ACTIVITY, getResources().getString(R.string.tags_summary));
			}
		});

		// load user
		ArrayList<HashMap<String, Object>> userList = DBService
				.getAllUser(dbAdapter);
		// Both user spinners start with the full user list, and both account spinners start with
		// the accounts of the first user in that list.
		userPair = Utils.extractPair("id", "name", userList);
		Utils.fillSpinner(ACTIVITY, spnFromUser, userPair.get("name"), 0);
		Utils.fillSpinner(ACTIVITY, spnToUser, userPair.get("name"), 0);

		ArrayList<HashMap<String, Object>> accountList = DBService
				.getAllAccount(dbAdapter,
						Utils.toInteger(userPair.get("id")[0]));
		// Both pair fields share one map until loadAccountOfUser replaces one of them for its own
		// spinner.
		fromUserAccountPair = toUserAccountPair = Utils.extractPair("id",
				"full_name", accountList);
		Utils.fillSpinner(ACTIVITY, spnFromAccount,
				fromUserAccountPair.get("full_name"), 0);
		Utils.fillSpinner(ACTIVITY, spnToAccount,
				toUserAccountPair.get("full_name"), 0);

		// Choosing a user reloads the accounts in the matching account spinner and preselects the
		// remembered position.
		spnToUser
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> arg0, View v,
							int pos, long arg3) {
						loadAccountOfUser(spnToAccount, pos,
								selectedToAccountPosition);
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		spnFromUser
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> arg0, View v,
							int pos, long arg3) {
						loadAccountOfUser(spnFromAccount, pos,
								selectedFromAccountPosition);
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		btnRemoveTags.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				txtTags.setText("");
			}
		});
		btnTags.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// A null tag list switches the dialog title to the no tags text.
				final String[] uniqueTagList = Utils.getTagsList(dbAdapter);
				AlertDialog.Builder builder = new AlertDialog.Builder(ACTIVITY);
				if (uniqueTagList != null) {
					builder.setTitle(getResources().getString(
							R.string.select_tags));
				} else {
					builder.setTitle(getResources().getString(R.string.no_tags));
				}
				builder.setMultiChoiceItems(uniqueTagList, null, null)
						.setNegativeButton(R.string.select,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										AlertDialog alert = (AlertDialog) dialog;
										ListView listView = alert.getListView();
										if (listView != null) {
											// Selected tags are appended as a comma-separated
											// list, with a separating comma first when the field
											// already has text. For example, a plus picks b and c
											// becomes a,b,c.
											if (Utils.getSeletedItemIds(
													listView).length > 0) {
												String[] selectedTags = Utils
														.getSelectedItems(
																uniqueTagList,
																Utils.getSeletedItemIds(listView));
												if (Utils
														.isNotBlank(txtTags
																.getText())) {
													txtTags.setText(txtTags
															.getText()
															+ ","
															+ Utils.joinArray(
																	selectedTags,
																	","));
												} else {
													txtTags.setText(txtTags
															.getText()
															+ Utils.joinArray(
																	selectedTags,
																	","));
												}
											}
										}
										dialog.dismiss();
									}
								})
						.setPositiveButton(R.string.auto_fill,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										AlertDialog alert = (AlertDialog) dialog;
										ListView listView = alert.getListView();
										if (listView != null) {
											if (Utils.getSeletedItemIds(
													listView).length > 0) {
												String[] selectedTags = Utils
														.getSelectedItems(
																uniqueTagList,
																Utils.getSeletedItemIds(listView));
												if (Utils
														.isNotBlank(txtTags
																.getText())) {
													txtTags.setText(txtTags
															.getText()
															+ ","
															+ Utils.joinArray(
																	selectedTags,
																	","));
												} else {
													txtTags.setText(txtTags
															.getText()
															+ Utils.joinArray(
																	selectedTags,
																	","));
												}
												// Auto fill also copies the newest transaction
												// tagged with the first selected tag into the form.
												setDefaultValueBaseOnSelectedTag(selectedTags[0]);
											}
										}
										dialog.dismiss();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		btnBarcode.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				extendLockTimer();
				IntentIntegrator integrator = new IntentIntegrator(
						AddTransactionActivity.this);
				integrator.initiateScan();
			}
		});

		// Spinner labels come from transactionTypeArray and the stored values from
		// transactionTypeValues; the same position indexes both arrays.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.transactionTypeArray,
						android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnTransactionType.setAdapter(adapter);
		spnTransactionType
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					final String[] transactionTypeValues = getResources()
							.getStringArray(R.array.transactionTypeValues);

					public void onItemSelected(AdapterView<?> arg0, View v,
							int pos, long arg3) {
						paramTransactionType = transactionTypeValues[pos];
						renderFormBasedOnTransactionType();
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		// The speech button gets a listener only when some installed activity handles speech
		// recognition; otherwise tapping it does nothing.
		if (activities.size() != 0) {
			btnSpeech.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startVoiceRecognitionActivity();
				}
			});
		}

		btnContact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Starting the contact picker is wrapped, so a device with no picker shows an
				// alert instead.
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

		// Each amount field and the rate field recompute the other transfer values on every edit,
		// unless isFormReady is false.
		txtFromAmount.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (isFormReady) {
					calculateAmount(txtFromAmount);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		txtToAmount.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (isFormReady) {
					calculateAmount(txtToAmount);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		txtRate.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (isFormReady) {
					calculateAmount(txtRate);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		// Changing either transfer account refreshes the exchange rate between the two accounts'
		// currencies.
		spnFromAccount
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> arg0, View v,
							int pos, long arg3) {
						if (isFormReady) {
							updateExchangeRate();
						}
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		spnToAccount
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> arg0, View v,
							int pos, long arg3) {
						if (isFormReady) {
							updateExchangeRate();
						}
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		// The status toggle starts checked. When it is off, validateForm and confirmSave skip most
		// of their checks, and doSave stores status 0.
		chkStatus.setChecked(true);
		renderFormBasedOnTransactionType();
		initReasonAutoComplete();
		isFormReady = true;
	}

	/**
	 * Runs only when the type spinner is at position 4, which renderFormBasedOnTransactionType
	 * uses for transfer. It reads the currency of both selected accounts. Equal currencies give
	 * rate 1 and a disabled rate row; different currencies take the stored rate. Writing the rate
	 * into txtRate fires its watcher, so the to amount is recalculated.
	 */
	private void updateExchangeRate() {
		if (spnTransactionType.getSelectedItemPosition() == 4) {
			String selectedToAccount = toUserAccountPair.get("id")[spnToAccount
					.getSelectedItemPosition()];
			String selectedFromAccount = fromUserAccountPair.get("id")[spnFromAccount
					.getSelectedItemPosition()];
			String fromCurrency = Utils.getAccountCurrencyCode(dbAdapter,
					selectedFromAccount);
			String toCurrency = Utils.getAccountCurrencyCode(dbAdapter,
					selectedToAccount);
			if (fromCurrency.equals(toCurrency)) {
				rate = 1.0;
				layoutTransferRate.setEnabled(false);
			} else {
				rate = DBService.getExchangeRate(dbAdapter, fromCurrency,
						toCurrency);
				// A rate of 0 is replaced by 1, so the to amount equals the from amount.
				if (rate == 0.0) {
					rate = 1.0;
				}
				layoutTransferRate.setEnabled(true);
			}
			txtRate.setText(Utils.formatDouble(rate));
			txtFromCurrency.setText(Utils.getCurrencySymbol(this, fromCurrency));
			txtToCurrency.setText(Utils.getCurrencySymbol(this, toCurrency));
		}
	}

	/**
	 * Keeps to equal to from times rate. With rate 1.5, typing 100 into from writes 150 into to.
	 * Typing 150 into to writes 100 into from. Editing the rate recomputes to from the current
	 * from and rewrites both fields. Results are formatted with MyApplication.getDecimal() decimal
	 * places.
	 */
	protected void calculateAmount(View view) {
		rate = Utils.toDouble(txtRate.getText());
		fromAmount = Utils.toDouble(txtFromAmount.getText());

		// Cleared while the other field is written, so that field's watcher does not call back
		// into this method.
		isFormReady = false;
		switch (view.getId()) {
		case R.id.txtFromAmount:
			toAmount = fromAmount * rate;
			txtToAmount.setText(Utils.formatDoubleNoGroup(toAmount,
					MyApplication.getDecimal()));
			break;
		case R.id.txtToAmount:
			toAmount = Utils.toDouble(Utils.toString(txtToAmount.getText()));
			fromAmount = toAmount / rate;
			txtFromAmount.setText(Utils.formatDoubleNoGroup(fromAmount,
					MyApplication.getDecimal()));
			break;
		default:
			toAmount = fromAmount * rate;
			txtToAmount.setText(Utils.formatDoubleNoGroup(toAmount,
					MyApplication.getDecimal()));
			txtFromAmount.setText(Utils.formatDoubleNoGroup(fromAmount,
					MyApplication.getDecimal()));
			break;
		}
		isFormReady = true;
	}

	/**
	 * Loads the accounts of the user at position selectedUser and refills the target spinner. It
	 * also replaces the pair map that processTransfer and updateExchangeRate index by spinner
	 * position.
	 */
	private void loadAccountOfUser(Spinner spnTarget, int selectedUser,
			int selectedAccount) {
		ArrayList<HashMap<String, Object>> accountList = DBService
				.getAllAccount(dbAdapter,
						Utils.toInteger(userPair.get("id")[selectedUser]));
		if (spnTarget.equals(spnToAccount)) {
			toUserAccountPair = Utils.extractPair("id", "full_name", accountList);
			Utils.fillSpinner(ACTIVITY, spnTarget,
					toUserAccountPair.get("full_name"), selectedAccount);
		} else {
			fromUserAccountPair = Utils.extractPair("id", "full_name",
					accountList);
			Utils.fillSpinner(ACTIVITY, spnTarget,
					fromUserAccountPair.get("full_name"), selectedAccount);
		}

	}

	/**
	 * Locale and theme are applied before super.onCreate so the inflated layout picks them up.
	 * Starting values come from the intent only on a fresh start; a recreated activity gets its
	 * values from onRestoreInstanceState instead.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		appState = ((MyApplication) getApplicationContext());
		appState.applyLocale();
		Utils.applyTheme(this, 0);
		super.onCreate(savedInstanceState);
		this.dbAdapter = DBAdapter.getDBAdapterInstance(ACTIVITY);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		setLayoutOrientation(getResources().getConfiguration());
		initializeUI();
		if (savedInstanceState == null) {
			Bundle bun = getIntent().getExtras();
			if (bun != null) {
				// Extras: param_transaction selects the type (default expense) and param_init_data
				// the starting amount (default 0). param_user and param_accounts preselect the
				// user and the account, and a missing int reads as 0.
				paramTransactionType = bun.getString("param_transaction") == null ? "expense"
						: bun.getString("param_transaction");
				amount = bun.getString("param_init_data") == null ? "0" : bun
						.getString("param_init_data");
				selectedUserId = bun.getInt("param_user");
				selectedAccountId = bun.getInt("param_accounts");
				// When only an account is given, its owning user is read from the database.
				if (selectedUserId == 0 && (selectedAccountId != 0)) {
					selectedUserId = Utils
							.toInteger(DBService.getUserAccount(dbAdapter,
									selectedAccountId).get("user_id"));
				}
			} else {
				paramTransactionType = "expense";
			}

			selectedAccountIDFromWidget = getIntent().getIntExtra(
					"appWidgetId", 0);
			// ---- if launch from widget-----
			if (selectedAccountIDFromWidget > 0) {
				// A widget launch starts an expense on the widget's account id, overriding any
				// type given in the extras.
				selectedAccountId = selectedAccountIDFromWidget;
				paramTransactionType = "expense";
			}

			// Falls back to the app's current user when no user came in. This includes the case of
			// no extras, where the field is still null.
			if (selectedUserId == null || selectedUserId <= 0) {
				selectedUser = appState.getCurrentUser();
				selectedUserId = appState.getCurrentUserId();
			}
			// Resolves user, account, currency symbol and payment status. The date and time are
			// then set to now, and the rows for the type are shown.
			getDefaultValue();
			updateToday();
			renderFormBasedOnTransactionType();
		}
		isFormReady = true;
	}

	/**
	 * Asks for up to five free-form matches. They come back in onActivityResult under
	 * VOICE_RECOGNITION_REQUEST_CODE.
	 */
	private void startVoiceRecognitionActivity() {
		extendLockTimer();
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources()
				.getString(R.string.please_speech));
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
		startActivityForResult(intent, Constant.VOICE_RECOGNITION_REQUEST_CODE);
	}

	/**
	 * Picking a suggested reason copies amount, category, tags and payment status from the
	 * transaction with the highest id that has that reason and the current type. Without a match
	 * the form is left unchanged.
	 */
	private void initReasonAutoComplete() {
		Utils.initReasonAutoComplete(this, dbAdapter, txtReason);
		txtReason.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				String text = Utils.toString(((Adapter) parent
						.getAdapter()).getItem(pos));
				dbAdapter.openDataBase();
				String query = "SELECT amount, b.type, c.name as category, c.id as category_id, tags, ps.id as payment_status_id, ps.name as payment_status_name FROM transactions b LEFT JOIN category c on b.category=c.id LEFT JOIN payment_status ps on b.payment_status=ps.id WHERE b.reason = ? AND b.type = ? ORDER BY b.id DESC LIMIT 1";
				String[] selectionArgs = { text, paramTransactionType };
				ArrayList<HashMap<String, Object>> transactionList = dbAdapter
						.getMapList(query, selectionArgs);
				dbAdapter.close();
				if (transactionList.size() > 0) {
					HashMap<String, Object> trans = transactionList.get(0);
					amount = Utils.toString(trans.get("amount"));
					txtAmount.setText(Utils.toDoubleWithCurrency(amount,
							currencySymbol));
					selectedCategoryId = Utils.toInteger(trans
							.get("category_id"));
					txtCategory.setText(Utils.toString(trans.get("category")));
					txtTags.setText(Utils.toString(trans.get("tags")));
					selectedPaymentStatusId = Utils.toInteger(trans
							.get("payment_status_id"));
					txtPaymentStatus.setText(Utils.toString(trans
							.get("payment_status_name")));
				}
			}
		});
	}

	/**
	 * Shows the rows for the current type, sets the title and the type spinner position (expense
	 * 0, income 1, loan 2, borrow 3, transfer 4) and resets the category. Loan and borrow take
	 * their default category when one exists; other types reset it to 0. Callers that set a
	 * category must do so after calling this.
	 */
	private void renderFormBasedOnTransactionType() {
		String title = null;
		boolean isTransfer = false;
		boolean isLoans = false;
		// An unknown type leaves the title null and the spinner unchanged, and the layout falls
		// into the non-loan branch.
		if ("expense".equals(paramTransactionType)) {
			title = getResources().getString(R.string.add_expense);
			txtCategory.setEnabled(true);
			spnTransactionType.setSelection(0);
		} else if ("income".equals(paramTransactionType)) {
			title = getResources().getString(R.string.add_income);
			txtCategory.setEnabled(true);
			spnTransactionType.setSelection(1);
		} else if ("loan".equals(paramTransactionType)) {
			title = getResources().getString(R.string.add_loan);
			txtContactSummary.setText(getResources().getString(
					R.string.borrow_contact_summary));
			txtCategory.setEnabled(false);
			isLoans = true;
			spnTransactionType.setSelection(2);
		} else if ("borrow".equals(paramTransactionType)) {
			title = getResources().getString(R.string.add_borrow);
			txtContactSummary.setText(getResources().getString(
					R.string.lender_contact_summary));
			txtCategory.setEnabled(false);
			isLoans = true;
			spnTransactionType.setSelection(3);
		} else if ("transfer".equals(paramTransactionType)) {
			title = getResources().getString(R.string.add_transfer);
			isTransfer = true;
			spnTransactionType.setSelection(4);
		}

		// Transfers hide the single amount, contact, category, account, photo, remark, draft and
		// return date rows, and show the from/to user, account, amount and rate rows instead. The
		// tags row keeps its visibility.
		if (isTransfer) {
			layoutTransferUser.setVisibility(View.VISIBLE);
			layoutTransferAccount.setVisibility(View.VISIBLE);
			layoutTransferAmount.setVisibility(View.VISIBLE);
			layoutTransferRate.setVisibility(View.VISIBLE);
			layoutContact.setVisibility(View.GONE);
			layoutAmount.setVisibility(View.GONE);
			layoutCategory.setVisibility(View.GONE);
			layoutAccount.setVisibility(View.GONE);
			layoutPhoto.setVisibility(View.GONE);
			layoutRemark.setVisibility(View.GONE);
			layoutDraft.setVisibility(View.GONE);
			btnCamera.setVisibility(View.GONE);
			layoutReturnDate.setVisibility(View.GONE);
		} else {
			// Loans and borrows show the ordinary rows plus the contact and return date rows.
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
		}
		// The amount text color follows the type through Utils.getTransactionTextColor.
		txtAmount.setTextColor(getResources().getColor(Utils.getTransactionTextColor(paramTransactionType)));

		setTitle(title);
		if ("loan".equalsIgnoreCase(paramTransactionType)) {
			final HashMap<String, Object> loansCat = DBService.getDefaultCategoryForLoans(dbAdapter);
			if (loansCat != null) {
				selectedCategoryId = Utils.toInteger(loansCat.get("id"));
				txtCategory.setText(Utils.toString(loansCat.get("name")));
			}
		} else if ("borrow".equalsIgnoreCase(paramTransactionType)) {
			final HashMap<String, Object> loansCat = DBService.getDefaultCategoryForBorrow(dbAdapter);
			if (loansCat != null) {
				selectedCategoryId = Utils.toInteger(loansCat.get("id"));
				txtCategory.setText(Utils.toString(loansCat.get("name")));
			}
		} else {
			selectedCategoryId = 0;
			txtCategory.setText("");
		}
	}

	/**
	 * Resolves the user, account and currency symbol, then the default payment status, and finally
	 * redraws txtAmount. A widget launch takes user and account from the widget's account record.
	 * Otherwise the user comes from selectedUserId or the default user, and the account from
	 * selectedAccountId or that user's default account. A null lookup leaves the affected fields
	 * unchanged.
	 */
	private void getDefaultValue() {
		HashMap<String, Object> map;
		HashMap<String, Object> map1;
		if (selectedAccountIDFromWidget > 0) {
			Log.i(LOG_TAG, "currentUserID = " + selectedAccountIDFromWidget);
			map = DBService.getUserAccount(dbAdapter,
					selectedAccountIDFromWidget);
			if (map != null) {
				selectedUser = Utils.toString(map.get("username"));
				selectedUserId = Utils.toInteger(map.get("user_id"));
				selectedAccountId = Utils.toInteger(map.get("account_id"));
				currencySymbol = Utils.getCurrencySymbol(ACTIVITY, Utils
						.toString(map.get("currency")));
				txtAccount.setText(selectedUser + ":" + map.get("account_name")
						+ " (" + map.get("currency") + ")");
			}
		} else {
			if (selectedUserId > 0) {
				HashMap<String, Object> map2 = DBService.getUser(dbAdapter,
						selectedUserId);
				if (map2 != null) {
					selectedUser = Utils.toString(map2.get("name"));
					selectedUserId = Utils.toInteger(map2.get("id"));
				}
			} else {
				map1 = DBService.getDefaultUser(dbAdapter);
				if (map1 != null) {
					selectedUser = Utils.toString(map1.get("name"));
					selectedUserId = Utils.toInteger(map1.get("id"));
				}
			}
		}

		// Accounts are resolved here only for non-widget launches, because the widget branch above
		// already filled them.
		if (selectedAccountIDFromWidget == 0) {
			if (selectedAccountId == 0) {
				map = DBService
						.getDefaultAccount(dbAdapter, selectedUserId);
				if (map != null) {
					currencySymbol = Utils.getCurrencySymbol(ACTIVITY, Utils
							.toString(map.get("currency")));
					txtAccount.setText(selectedUser + ":" + map.get("name")
							+ " (" + map.get("currency") + ")");
					selectedAccountId = Utils.toInteger(map.get("id"));
				}
			} else {
				map1 = DBService.getUserAccount(dbAdapter,
						selectedAccountId);
				if (map1 != null) {
					currencySymbol = Utils.getCurrencySymbol(ACTIVITY,
							Utils.toString(map1.get("currency")));
					txtAccount.setText(map1.get("username") + ":"
							+ map1.get("account_name") + " ("
							+ map1.get("currency") + ")");
				}
			}
		}

		// Each save starts from the default payment status when one exists.
		map = DBService.getDefaultPaymentStatus(dbAdapter);
		if (map != null) {
			txtPaymentStatus.setText(Utils.toString(map.get("name")));
			selectedPaymentStatusId = Utils.toInteger(map.get("id"));
		}

		txtAmount.setText(Utils.toDoubleWithCurrency(amount, currencySymbol));
	}

	/**
	 * Fills the form from the newest transaction carrying selectedTag; for a tag food the four
	 * patterns are food, food,%, %,food,% and %,food. The type is switched and the form
	 * re-rendered first, because rendering clears the category for expense and income. Amount,
	 * category, reason and payment status are written after that.
	 */
	private void setDefaultValueBaseOnSelectedTag(String selectedTag) {
		dbAdapter.openDataBase();
		// the tag may stand alone, first, in the middle or last in the comma separated list
		String query = "SELECT amount, b.type, reason, c.name as category, c.id as category_id, tags, ps.id as payment_status_id, ps.name as payment_status_name FROM transactions b LEFT JOIN category c on b.category=c.id LEFT JOIN payment_status ps on b.payment_status=ps.id WHERE b.tags LIKE ? OR b.tags LIKE ? OR b.tags LIKE ? OR b.tags LIKE ? ORDER BY b.id DESC LIMIT 1";
		String[] selectionArgs = { selectedTag, selectedTag + ",%",
				"%," + selectedTag + ",%", "%," + selectedTag };
		ArrayList<HashMap<String, Object>> transactionList = dbAdapter
				.getMapList(query, selectionArgs);
		dbAdapter.close();
		if (transactionList.size() > 0) {
			HashMap<String, Object> trans = transactionList.get(0);
			paramTransactionType = Utils.toString(trans.get("type"));
			renderFormBasedOnTransactionType();

			amount = Utils.toString(trans.get("amount"));
			txtAmount.setText(Utils.toDoubleWithCurrency(amount, currencySymbol));
			selectedCategoryId = Utils.toInteger(trans.get("category_id"));
			txtCategory.setText(Utils.toString(trans.get("category")));
			txtReason.setText(Utils.toString(trans.get("reason")));
			selectedPaymentStatusId = Utils.toInteger(trans.get("payment_status_id"));
			txtPaymentStatus.setText(Utils.toString(trans.get("payment_status_name")));
			Toast.makeText(ACTIVITY,
					getResources().getString(R.string.transaction_updated_basedon_tag),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds year-month-day from Calendar, adding 1 to the zero-based month so March becomes 3,
	 * and passes it to Utils.formatDateFromSQLStyle. The time is built as hour:minute in 24-hour
	 * form before Utils.formatTime formats it.
	 */
	private void updateReturnDateToday() {
		Calendar today = Calendar.getInstance();
		btnReturnDate.setText(Utils.formatDateFromSQLStyle(today.get(Calendar.YEAR)
				+ "-" + (today.get(Calendar.MONTH) + 1) + "-"
				+ today.get(Calendar.DATE)));
		String timeStr = today.get(Calendar.HOUR_OF_DAY) + ":"
				+ today.get(Calendar.MINUTE);
		btnReturnTime.setText(Utils.formatTime(timeStr));
	}

	/**
	 * Sets the transaction date and time to now. It is called on a fresh start and by the now
	 * button.
	 */
	private void updateToday() {
		Calendar today = Calendar.getInstance();
		btnDate.setText(Utils.formatDateFromSQLStyle(today.get(Calendar.YEAR)
				+ "-" + (today.get(Calendar.MONTH) + 1) + "-"
				+ today.get(Calendar.DATE)));
		String timeStr = today.get(Calendar.HOUR_OF_DAY) + ":"
				+ today.get(Calendar.MINUTE);
		btnTime.setText(Utils.formatTime(timeStr));
	}

	public void onClick_PROFeatures(View view) {
		// Only licenses other than gold get the upgrade prompt; for gold nothing happens.
		if (LicenseUtil.getLicense(ACTIVITY) != LicenseUtil.LICENSE_GOLD) {
			String message = getResources().getString(
					R.string.pro_feature_exchange_rate);
			LicenseUtil.askUpgrade(ACTIVITY, message);
		}
	}

	/**
	 * The picker opens on the current return date, or on today when the field is blank. Choosing a
	 * date also fills the return time with the current time if it is empty, then refreshes the
	 * reminder text.
	 */
	public void onClick_btnReturnDate(View view) {
		Calendar c = Calendar.getInstance();
		if (Utils.isNotBlank(btnReturnDate.getText())) {
			c.setTime(Utils.toDate(Utils.toString(btnReturnDate.getText()),
					Constant.APPLICATION_DATE_PATTERN));
		}
		DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				String text = Utils.formatDateFromSQLStyle(year + "-"
						+ (monthOfYear + 1) + "-" + dayOfMonth);
				btnReturnDate.setText(text);
				if (Utils.isBlank(btnReturnTime.getText())) {
					Calendar c = Calendar.getInstance();
					String[] strTime = Utils.formatDate(c.getTime(), "HH:mm")
							.split(":");
					btnReturnTime.setText(Utils.formatTime(strTime[0]
							+ ":" + strTime[1]));
				}
				updateReturnTimeInfo();
			}
		};
		new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), c.get(Calendar.DATE)).show();
	}

	public void onClick_btnDate(View view) {
		Calendar c = Calendar.getInstance();
		// The picker opens on the date already shown, so btnDate must hold text that parses with
		// APPLICATION_DATE_PATTERN.
		c.setTime(Utils.toDate(Utils.toString(btnDate.getText()),
				Constant.APPLICATION_DATE_PATTERN));
		DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				String text = Utils.formatDateFromSQLStyle(year + "-"
						+ (monthOfYear + 1) + "-" + dayOfMonth);
				btnDate.setText(text);
			}
		};
		new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), c.get(Calendar.DATE)).show();
	}

	public void onClick_btnTime(View view) {
		Calendar c = Calendar.getInstance();
		// Hour and minute are taken from the colon-separated button text. The picker shows 12-hour
		// mode because its last argument is false.
		String[] strTime = Utils.toString(btnTime.getText()).split(":");
		c.set(Calendar.HOUR_OF_DAY, Utils.toInteger(strTime[0]));
		c.set(Calendar.MINUTE, Utils.toInteger(strTime[1]));
		TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				btnTime.setText(Utils.formatTime(hourOfDay + ":"
						+ minute));
			}
		};
		new TimePickerDialog(this, mTimeSetListener,
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false)
				.show();
	}
	
	/**
	 * Works like the transaction time picker, except that a blank return time starts at now and a
	 * chosen time refreshes the reminder text.
	 */
	public void onClick_btnReturnTime(View view) {
		Calendar c = Calendar.getInstance();
		if (Utils.isNotBlank(btnReturnTime.getText())) {
			String[] strTime = Utils.toString(btnReturnTime.getText()).split(
					":");
			c.set(Calendar.HOUR_OF_DAY, Utils.toInteger(strTime[0]));
			c.set(Calendar.MINUTE, Utils.toInteger(strTime[1]));
		}
		TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				btnReturnTime.setText(Utils.formatTime(hourOfDay + ":"
						+ minute));
				updateReturnTimeInfo();
			}
		};
		new TimePickerDialog(this, mTimeSetListener,
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false)
				.show();
	}
	
	/**
	 * Clearing both fields makes updateReturnTimeInfo show the no reminder text, and confirmSave
	 * later warns about the missing return date.
	 */
	public void onClick_btnReturnDateClear(View view) {
		btnReturnDate.setText("");
		btnReturnTime.setText("");
		updateReturnTimeInfo();
	}
	
	/**
	 * Shows the reminder text when either return field has content. With only a date filled in,
	 * the time part is empty and the date is followed by a single space.
	 */
	private void updateReturnTimeInfo() {
		String text = getResources().getString(R.string.no_reminder);
		if (Utils.isNotBlank(btnReturnDate.getText())
				|| Utils.isNotBlank(btnReturnTime.getText())) {
			text = String
					.format(getResources()
							.getString(R.string.debt_due_reminder_time),
							btnReturnDate.getText() + " "
									+ btnReturnTime.getText());
		}
		txtReturnDateInfo.setText(text);
	}
	
	/**
	 * Opens the category picker in list mode 1 for the current type; its result arrives under
	 * REQUEST_CATEGORY.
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
		// The picked user comes back under REQUEST_USER, which onActivityResult continues as an
		// account pick.
		startActivityForResult(i, Constant.REQUEST_USER);
	}
	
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
	
	public void onClick_txtAmount(View view) {
		Utils.hideSoftKeyboard(this);
		extendLockTimer();
		Intent i = new Intent(ACTIVITY, CalculatorActivity.class);
		Bundle extras = new Bundle();
		// Sends the raw amount to the calculator; the edited value returns under
		// REQUEST_CALCULATOR.
		extras.putString("amount", amount);
		i.putExtras(extras);
		startActivityForResult(i, Constant.REQUEST_CALCULATOR);
	}
	
	public void onClick_btnNow(View view) {
		updateToday();
	}
	
	public void onClick_btnReturnDateToday(View view) {
		updateReturnDateToday();
		updateReturnTimeInfo();
	}
	
	/**
	 * Receipt photos need mounted external storage. Capture hands the camera a new file named with
	 * the current milliseconds and .jpeg; picking sends ACTION_GET_CONTENT for any image.
	 * onActivityResult handles either result.
	 */
	public void onClick_btnCamera(View view) {
		String storageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			// ok to write to memory card
			final CharSequence[] items = getResources().getStringArray(
					R.array.selectPhoto);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.pick_photo_from));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					extendLockTimer();
					if (item == 0) {
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);

						tempImageFileFromCamera = Utils.getImageFile(ACTIVITY,
								System.currentTimeMillis() + ".jpeg");
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(tempImageFileFromCamera));
						startActivityForResult(intent,
								Constant.TAKE_PHOTO_CODE);
					} else {
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");
						startActivityForResult(intent,
								Constant.IMAGE_PICK);
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources()
					.getString(R.string.no_memory_card));
			builder.setPositiveButton("Close",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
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
		// Sends the raw amount to the currency converter; the converted number replaces amount on
		// return.
		extras.putString("amount", amount);
		intent.putExtras(extras);
		startActivityForResult(intent, Constant.REQUEST_EXCHANGE);
	}
	
	public void onClick_btnCancel(View view) {
		Utils.hideSoftKeyboard(this);
		finish();
	}
	
	/**
	 * Transfers bypass preSave and confirmSave and are written at once by processTransfer. The
	 * form stays open after either kind of save.
	 */
	public void onClick_btnSave(View view) {
		if ("transfer".equals(paramTransactionType)) {
			if (validateForm()) {
				boolean done = processTransfer();
				if (done) {
					Utils.info(ACTIVITY, getResources().getString(R.string.transfered_successful));
				} else {
					Utils.alert(ACTIVITY, getResources().getString(R.string.transfered_failed));
				}
			}
		} else {
			if (validateForm()) {
				preSave(false);
			}
		}
	}
	
	/**
	 * Same as onClick_btnSave, but closes the screen after a successful save. For ordinary entries
	 * the close happens inside confirmSave.
	 */
	public void onClick_btnSaveAndBack(View view) {
		if ("transfer".equals(paramTransactionType)) {
			if (validateForm()) {
				boolean done = processTransfer();
				if (done) {
					Toast.makeText(this, getResources().getString(R.string.transfered_successful), Toast.LENGTH_LONG).show();
					finish();
				} else {
					Utils.alert(ACTIVITY, getResources().getString(R.string.transfered_failed));
				}
			}
		} else {
			if (validateForm()) {
				preSave(true);
			}
		}
	}

	/**
	 * Returns false after showing an alert for each failed rule. Transfers need different accounts
	 * and a positive fromAmount. Other entries pass at once when the status toggle is off. Loans
	 * and borrows need a contact, a positive amount and a return date not before the transaction
	 * date. Every entry needs user, account and payment status ids, with only the first missing
	 * one reported. Unlicensed users may enter at most three tags.
	 */
	private boolean validateForm() {
		boolean result = true;
		boolean passed = true;
		if ("transfer".equals(paramTransactionType)) {
			// A transfer is rejected only when the two user spinners and the two account spinners
			// are at the same positions.
			if (spnFromUser.getSelectedItemPosition() == spnToUser
					.getSelectedItemPosition()
					&& spnFromAccount.getSelectedItemPosition() == spnToAccount
							.getSelectedItemPosition()) {
				String msg = getResources().getString(
						R.string.error_transfer_to_same_account);
				Utils.alert(ACTIVITY, msg);
				passed = false;
			} else if (Utils.toDouble(fromAmount) <= 0.0) {
				// invalid amount
				String msg = getResources().getString(
						R.string.invalid_transfer_amount);
				Utils.alert(ACTIVITY, msg);
				passed = false;
			}
		} else {
			if (!chkStatus.isChecked()) {
				return result;
			}

			if ("loan".equalsIgnoreCase(paramTransactionType)
					|| "borrow".equalsIgnoreCase(paramTransactionType)) {
				if (Utils.toString(txtContact.getText()).trim().length() == 0) {
					String msg = String.format(
							getResources().getString(R.string.error_require),
							getResources().getString(R.string.contact));
					Utils.alert(ACTIVITY, msg);
					passed = false;
				} else if (Utils.toDouble(amount) <= 0.0) {
					String msg = String.format(
							getResources().getString(R.string.error_require),
							getResources().getString(R.string.amount));
					Utils.alert(ACTIVITY, msg);
					passed = false;
				} else {
					Date date = Utils.toDate(
							Utils.toString(btnDate.getText()),
							Constant.APPLICATION_DATE_PATTERN);
					Date returnDate = Utils.toDate(
							Utils.toString(btnReturnDate.getText()),
							Constant.APPLICATION_DATE_PATTERN);
					// A null return date passes this check; confirmSave warns about it later.
					if (returnDate != null && date.after(returnDate)) {
						String msg = getResources()
								.getString(
										R.string.error_return_date_after_loan_date);
						Utils.alert(ACTIVITY, msg);
						passed = false;
					}
				}
			}

			if (Utils.toInteger(selectedUserId) == 0) {
				String msg = String.format(
						getResources().getString(R.string.error_require),
						getResources().getString(R.string.user));
				Utils.alert(ACTIVITY, msg);
				passed = false;
			} else if (Utils.toInteger(selectedAccountId) == 0) {
				String msg = String.format(
						getResources().getString(R.string.error_require),
						getResources().getString(R.string.account));
				Utils.alert(ACTIVITY, msg);
				passed = false;
			} else if (Utils.toInteger(selectedPaymentStatusId) == 0) {
				String msg = String.format(
						getResources().getString(R.string.error_require),
						getResources().getString(R.string.payment_status));
				Utils.alert(ACTIVITY, msg);
				passed = false;
			}

			if (!appState.isLicensed()) {
				String[] tags = Utils.explode(Utils.toString(txtTags.getText()), ",");
				// Four tags, such as a,b,c,d, exceed the free limit of three and open the upgrade
				// prompt.
				if ((tags != null) && (tags.length > 3)) {
					String message = String.format(getResources().getString(
							R.string.ask_upgrade_tags),
							3);
					LicenseUtil.askUpgrade(ACTIVITY, message);
					passed = false;
				}
			}
		}

		result = passed;
		return result;
	}

	/**
	 * Joins the date and time text and parses it with APPLICATION_DATE_TIME_PATTERN. If parsing
	 * fails, the error is logged and no save follows. A time later than now asks for confirmation
	 * unless the pref_future_trans preference is on.
	 */
	private void preSave(final boolean saveAndBack) {
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern(Constant.APPLICATION_DATE_TIME_PATTERN);
		String strTransTime = Utils.toString(btnDate.getText()) + " "
				+ Utils.toString(btnTime.getText());
		Date transTime = null;
		try {
			transTime = sdf.parse(strTransTime);
		} catch (ParseException e) {
			Log.e(LOG_TAG, e.getMessage());
		}
		if (transTime != null) {
			if (!preferences.getBoolean("pref_future_trans", false)
					&& transTime.after(new Date(System.currentTimeMillis()))) {
				String message = String.format(
						getResources().getString(
								R.string.save_future_transactions_confirm),
						strTransTime);
				new AlertDialog.Builder(ACTIVITY)
						.setMessage(message)
						.setCancelable(true)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.info)
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										confirmSave(saveAndBack);
									}
								}).create().show();
			} else {
				confirmSave(saveAndBack);
			}
		}
	}

	/**
	 * Collects soft warnings: a missing amount or category for entries whose status toggle is on,
	 * and a missing or unparsable return date for loans. It asks before saving when any warning
	 * exists. Save and back finishes only if doSave succeeds. Plain save reloads the reason
	 * suggestions and re-renders the form, ready for the next entry.
	 */
	protected void confirmSave(final boolean saveAndBack) {
		String message = "";

		if (chkStatus.isChecked()) {
			if (Utils.toDouble(amount) <= 0.0) {
				message += getResources()
						.getString(R.string.confirm_amount) + "\n";
			}

			if (selectedCategoryId == 0) {
				message += getResources()
						.getString(R.string.confirm_category);
			}
		}

		if ("loan".equalsIgnoreCase(paramTransactionType)
				|| "borrow".equalsIgnoreCase(paramTransactionType)) {
			if ("loan".equalsIgnoreCase(paramTransactionType)
					|| "borrow".equalsIgnoreCase(paramTransactionType)) {
				String reminderTime = Utils.toString(btnReturnTime.getText());
				Date returnDate = Utils.toDate(
						Utils.toString(btnReturnDate.getText() + " " + reminderTime),
						Constant.APPLICATION_DATE_TIME_PATTERN);
				if (returnDate == null) {
					message += getResources()
							.getString(R.string.warning_no_return_date);
				}
			}
		}

		if (message.length() > 0) {
			message += "\n"
					+ getResources().getString(R.string.do_you_want_to_save);
			new AlertDialog.Builder(ACTIVITY)
					.setMessage(message)
					.setCancelable(true)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.info)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									if (saveAndBack) {
										if (doSave()) {
											Utils.hideSoftKeyboard(AddTransactionActivity.this);
											finish();
										}
									} else {
										doSave();
										initReasonAutoComplete();
										renderFormBasedOnTransactionType();
									}
								}
							}).create().show();
		} else {
			if (saveAndBack) {
				if (doSave()) {
					Utils.hideSoftKeyboard(AddTransactionActivity.this);
					finish();
				}
			} else {
				doSave();
				initReasonAutoComplete();
				renderFormBasedOnTransactionType();
			}
		}
	}

	/**
	 * Writes one transactions row. It first checks that the category, user, account and payment
	 * status ids each match a row, and reports every missing one in a single alert. After a
	 * successful insert of an entry whose status toggle is on, it updates budgets and widgets,
	 * adds a future entry to the calendar if sync is enabled, and sets a reminder for a future
	 * return date. Errors in these follow-up steps are only logged. The form is then cleared.
	 */
	private boolean doSave() {
		try {
			dbAdapter.openDataBase();
			String strErr = "";
			String query = "select id from category where id = "
					+ selectedCategoryId;
			HashMap<String, Object> exists = dbAdapter.getRecord(query, null);
			if (exists == null) {
				strErr += String.format(getResources().getString(
						R.string.data_not_exists), getResources().getString(
						R.string.category))
						+ "\n";
			}

			query = "select id from user where id = " + selectedUserId;
			exists = dbAdapter.getRecord(query, null);
			if (exists == null) {
				strErr += String.format(getResources().getString(
						R.string.data_not_exists), getResources().getString(
						R.string.user))
						+ "\n";
			}

			query = "select id from account where id = " + selectedAccountId;
			exists = dbAdapter.getRecord(query, null);
			if (exists == null) {
				strErr += String.format(getResources().getString(
						R.string.data_not_exists), getResources().getString(
						R.string.account))
						+ "\n";
			}

			query = "select id from payment_status where id = "
					+ selectedPaymentStatusId;
			exists = dbAdapter.getRecord(query, null);
			if (exists == null) {
				strErr += String.format(getResources().getString(
						R.string.data_not_exists), getResources().getString(
						R.string.payment_status))
						+ "\n";
			}

			if (Utils.isNotBlank(strErr)) {
				Utils.alert(ACTIVITY, strErr);
				return false;
			}

			Date date = Utils.toDate(Utils.toString(btnDate.getText()),
					Constant.APPLICATION_DATE_PATTERN);

			String type = paramTransactionType;
			// Loans are stored as expense and borrows as income; the is_loans = 1 column set below
			// tells them apart.
			if ("loan".equalsIgnoreCase(type)) {
				type = "expense";
			} else if ("borrow".equalsIgnoreCase(type)) {
				type = "income";
			}

			ContentValues initialValues = new ContentValues();
			initialValues.put("amount", Utils.toDouble(amount));
			initialValues.put("type", type);
			initialValues.put("category", selectedCategoryId);
			initialValues.put("account", selectedAccountId);
			initialValues.put("payment_status", selectedPaymentStatusId);
			initialValues.put("user", selectedUserId);
			initialValues.put("reason",
					Utils.toString(txtReason.getText()).trim());
			initialValues.put("description",
					Utils.toString(txtDescription.getText()).trim());
			initialValues.put("tags", Utils.formatTags(Utils
					.toString(txtTags.getText()).trim()));
			initialValues.put("ref",
					Utils.toString(txtRef.getText()).trim());
			initialValues.put("date", Utils.formatDateToSQLStyle(date));
			initialValues.put("time",
					Utils.formatTime(btnTime.getText()));
			initialValues.put("last_update", Utils.formatDate(new Date(System
					.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss"));
			initialValues.put("status", chkStatus.isChecked() ? 1 : 0);

			if ("loan".equalsIgnoreCase(paramTransactionType)
					|| "borrow".equalsIgnoreCase(paramTransactionType)) {
				initialValues
						.put("return_date", Utils.formatDateToSQLStyle(Utils.toDate(
								Utils.toString(btnReturnDate.getText()).trim(),
								Constant.APPLICATION_DATE_PATTERN)));
				initialValues.put("return_time", Utils.toString(btnReturnTime.getText()));
				initialValues.put("contact", Utils
						.toString(txtContact.getText()).trim());
				initialValues.put("is_loans", 1);
			}

			// Keeps only the part after the last separator of each entry and joins the names with
			// commas, so a.jpeg and b.jpeg become a.jpeg,b.jpeg once the trailing comma is cut.
			if (imagesList.size() > 0) {
				String imagesListFileName = "";
				for (String fileName : imagesList) {
					String fileNameOnly = fileName.substring(fileName
							.lastIndexOf(File.separator) + 1, fileName.length());
					imagesListFileName += fileNameOnly + ",";
				}
				imagesListFileName = imagesListFileName.substring(0, imagesListFileName.length() - 1);

				initialValues.put("receipt_img", imagesListFileName);
			}

			Long transactionId = dbAdapter.insertRecordsInDB("transactions",
					null, initialValues);
			// broadcast update
			if (transactionId > 0) {
				// Entries saved with status 0 skip the budget, widget, calendar and reminder
				// updates.
				if (chkStatus.isChecked()) {
					try {
						Utils.notifyBudget(ACTIVITY);
						Utils.broadcastWidgetUpdate(getApplicationContext());
						boolean syncEnabled = preferences.getBoolean(
								"pref_calendar_sync", false);
						if (syncEnabled) {
							Calendar cal = Calendar.getInstance();
							cal.setTime(date);
							String[] timeStr = Utils.toString(btnTime.getText()).split(":");
							cal.set(Calendar.HOUR_OF_DAY, Utils.toInteger(timeStr[0]));
							cal.set(Calendar.MINUTE, Utils.toInteger(timeStr[1]));

							// Only a transaction dated in the future goes to the calendar, as an
							// event whose start and end are both its time.
							if (cal.getTimeInMillis() > System.currentTimeMillis()) {
								DBService.addToCalendar(
										this,
										transactionId,
										Utils.toString(txtReason.getText()).trim(),
										Utils.toString(txtAmount.getText()),
										Utils.toString(txtCategory.getText()),
										Utils.toString(txtAccount.getText()),
										Utils.toString(txtDescription.getText()).trim(),
										cal.getTimeInMillis(),
										cal.getTimeInMillis());
							}
						}

						if ("loan".equalsIgnoreCase(paramTransactionType)
								|| "borrow"
										.equalsIgnoreCase(paramTransactionType)) {
							String reminderTime = Utils.toString(btnReturnTime.getText());
							Date returnDate = Utils.toDate(
									Utils.toString(btnReturnDate.getText() + " " + reminderTime),
									Constant.APPLICATION_DATE_TIME_PATTERN);
							// A reminder is set only when the return date and time are still ahead
							// of now.
							if (returnDate != null && returnDate.after(new Date(System.currentTimeMillis()))) {
								Utils.setLoansReminders(getApplicationContext(), Utils.toString(transactionId));
							}
						}
					} catch (Exception e) {
						Log.e(LOG_TAG, e.getMessage());
					}
				}
				Toast.makeText(this, getResources().getText(R.string.saved_success), Toast.LENGTH_LONG).show();
				amount = "0";
				selectedCategoryId = 0;
				txtAmount.setText(Utils.toDoubleWithCurrency(amount, currencySymbol));
				txtCategory.setText(getResources().getString(R.string.no_category));

				txtReason.setText("");
				txtDescription.setText("");
				txtTags.setText("");
				txtRef.setText("");
				txtReason.requestFocus();

				// Clearing imagesList stops onBackPressed from deleting the receipts now linked to
				// the saved row.
				imagesList.clear();
				return true;
			} else {
				Utils.alert(ACTIVITY, getResources().getString(R.string.saved_failed));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.alert(ACTIVITY, getResources().getString(R.string.saved_failed));
			return false;
		} finally {
			// The finally block closes the database on every path, including the early return for
			// missing records.
			dbAdapter.close();
		}
		return false;
	}

	/**
	 * Writes a transfer as three rows inside one database transaction. The first is a transfer row
	 * with both users, both accounts, both amounts, the rate and a combined date-time. Then come
	 * an expense of fromAmount on the source account and an income of toAmount on the target
	 * account, each with category 0 and the new transfer id. Ids are read from the pair maps at
	 * the current spinner positions, and the method returns true only when no SQLException was
	 * thrown.
	 */
	private boolean processTransfer() {
		String _date = Utils.formatDateToSQLStyle(Utils.toString(btnDate.getText())); 
		String _time = Utils
				.formatTime(btnTime.getText());

		// This local adapter shadows the field for the rest of the method.
		DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(ACTIVITY);
		dbAdapter.openDataBase();
		boolean success = false;
		try {
			dbAdapter.beginTransaction();

			ContentValues initialValues = new ContentValues();
			initialValues.put("from_user",
					userPair.get("id")[spnFromUser.getSelectedItemPosition()]);
			initialValues.put("to_user",
					userPair.get("id")[spnToUser.getSelectedItemPosition()]);
			initialValues
					.put("from_account",
							fromUserAccountPair.get("id")[spnFromAccount
									.getSelectedItemPosition()]);
			initialValues.put("to_account",
					toUserAccountPair.get("id")[spnToAccount
							.getSelectedItemPosition()]);

			initialValues.put("from_amount", fromAmount);
			initialValues.put("to_amount", toAmount);
			initialValues.put("rate", rate);

			initialValues.put("transfer_date", _date + " " + _time);
			initialValues.put("description",
					Utils.toString(txtReason.getText()));
			initialValues.put("status", 1);

			long transferId = dbAdapter.insertRecordsInDB(
					"transfer", null, initialValues);

			initialValues = new ContentValues();
			initialValues.put("amount", fromAmount);
			initialValues.put("type", "expense");
			initialValues.put("user",
					userPair.get("id")[spnFromUser.getSelectedItemPosition()]);
			initialValues.put("account",
					fromUserAccountPair.get("id")[spnFromAccount
							.getSelectedItemPosition()]);
			initialValues.put("reason",
					Utils.toString(txtReason.getText()));
			initialValues.put("payment_status",
					selectedPaymentStatusId);
			initialValues.put("category", 0);
			initialValues.put("date", _date);
			initialValues.put("time", _time);
			initialValues.put("tags",
					Utils.toString(txtTags.getText()));
			initialValues.put("transfer_id", transferId);
			initialValues.put("status", 1);

			dbAdapter.insertRecordsInDB("transactions", null,
					initialValues);

			initialValues = new ContentValues();
			initialValues.put("amount", toAmount);
			initialValues.put("type", "income");
			initialValues.put("user",
					userPair.get("id")[spnToUser.getSelectedItemPosition()]);
			initialValues.put("account",
					toUserAccountPair.get("id")[spnToAccount
							.getSelectedItemPosition()]);
			initialValues.put("reason",
					Utils.toString(txtReason.getText()));
			initialValues.put("payment_status",
					selectedPaymentStatusId);
			initialValues.put("category", 0);
			initialValues.put("date", _date);
			initialValues.put("time", _time);
			initialValues.put("tags",
					Utils.toString(txtTags.getText()));
			initialValues.put("transfer_id", transferId);
			initialValues.put("status", 1);

			dbAdapter.insertRecordsInDB("transactions", null,
					initialValues);

			dbAdapter.endTransaction();
			success = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			dbAdapter.close();
		}
		return success;
	}

	/**
	 * Needs a network connection. The updater thread reports its outcome to handler, which closes
	 * the progress dialog created here.
	 */
	private void updateRates() {
		if (!Utils.isOnline(this)) {
			Utils.alert(this, getResources().getString(R.string.no_connection));
		} else {
			dialog = ProgressDialog.show(ACTIVITY, "", getResources()
					.getString(R.string.updating_exchange_rate), true, true);
			final String[] exchangeCurrenciesCode = Utils
					.getCurrencyCodeResource(this);
			ExchangeUpdateThread exchangeUpdater = new ExchangeUpdateThread(handler, this, exchangeCurrenciesCode);
			exchangeUpdater.start();
		}
	}

	// Define the Handler that receives messages from the thread
	final Handler handler = new Handler() {
		// arg1 of -1 means the update failed, and 0 means it succeeded, so the rate for the
		// selected accounts is reloaded. The dialog from updateRates is dismissed in every case,
		// so a message must not arrive before updateRates has set it.
		public void handleMessage(Message msg) {
			final int action = msg.arg1;
			dialog.dismiss();
			if (action == -1) {
				Utils.alert(ACTIVITY, getResources().getString(
						R.string.update_failed));
			} else if (action == 0) {
				updateExchangeRate();
			}
		}
	};
}
