/*
 * Screen for editing one account row, picked by the "param_id" string extra of the launching
 * intent. onCreate binds the views, reads the user list and the currency code array, sets up the
 * image chooser, then calls loadData to fill the form and show the account's current balance. Save
 * runs validateForm, then for unlicensed installs may ask about the currency before doSave checks
 * the name is unique for the owner, clears other default flags and updates the row. loadData and
 * doSave both open the shared DBAdapter and close it before returning.
 */
package com.t2.t2expense;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.db.DBService;

import java.util.ArrayList;
import java.util.HashMap;

public class EditAccountActivity extends LockableActivity {

	/**
	 * Reference to this activity, so anonymous listeners and dialogs can pass it as a Context.
	 */
	protected final Context ACTIVITY = this;

	private TextView txtBalance;
	private TextView txtUser;
	private TextView txtAccount;
	private TextView txtPinCode;
	private TextView txtSecurityCode;
	private TextView txtHolder;
	private TextView txtExpiration;
	private TextView txtPaymentLimitOnline;
	private TextView txtPaymentLimitShop;
	private TextView txtInitBalance;
	private TextView txtName;
	private EditText txtDescription;
	private CheckBox chkDefault;
	private Spinner spnCurrency;
	private ImageView imgAccountImage;
	private LinearLayout imgAccountImageWrapper;

	/**
	 * Resource name of the account image: set by loadData from the row, replaced by the image
	 * chooser's result, and written to the "image" column by doSave.
	 */
	private String paramImage;

	/**
	 * Built by Utils.extractPair from the user list; the "id" and "name" arrays are read with the
	 * same index, so one index identifies both a user's id and display name.
	 */
	private HashMap<String, String[]> userPair;
	/**
	 * Currency codes read by spinner position, both when loadData selects the stored code and when
	 * onClick_btnSave reads the choice, so the code relies on them lining up with the spinner's
	 * name entries.
	 */
	private String[] currencyValues;
	private String selectedCurrencyCode;
	/**
	 * Position of the account's owner in the userPair arrays; set by loadData and used by doSave
	 * to limit the name check to that owner.
	 */
	private int selectedUserIndex;
	boolean isChangeAllCurrencies = false;

	private SharedPreferences preferences;
	private boolean showFutureTransaction;
	private DBAdapter dbAdapter;
	private ScrollView rootView;
	private String selectedId;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the image chooser is used, so a cancelled pick keeps the current
		// image and paramImage.
		if ((resultCode == RESULT_OK) && (requestCode == Constant.REQUEST_PICK_IMAGE)) {
			paramImage = data.getStringExtra("param_checked_item");
			imgAccountImage.setImageResource(Utils.getResourceId(paramImage));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	@Override
	public void onResume() {
		super.onResume();
		Utils.showAds(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Locale and theme are applied before super.onCreate and setContentView, so the inflated
		// layout picks them up.
		appState = ((MyApplication) getApplicationContext());
		appState.applyLocale();
		Utils.applyTheme(this, 0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_account);
		setTitle(this.getResources().getString(R.string.edit_account));
		Utils.setWallpaper(this);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		showFutureTransaction = preferences.getBoolean("pref_future_trans", false);

		rootView = (ScrollView) findViewById(R.id.rootView);
		dbAdapter = DBAdapter.getDBAdapterInstance(ACTIVITY);

		txtName = (TextView) findViewById(R.id.txtName);
		txtBalance = (TextView) findViewById(R.id.txtBalance);
		txtDescription = (EditText) findViewById(R.id.txtDescription);
		chkDefault = (CheckBox) findViewById(R.id.chkDefault);
		txtUser = (TextView) findViewById(R.id.txtUser);
		txtInitBalance = (TextView) findViewById(R.id.txtInitBalance);
		txtAccount = (TextView) findViewById(R.id.txtAccount);
		txtPinCode = (TextView) findViewById(R.id.txtPinCode);
		txtSecurityCode = (TextView) findViewById(R.id.txtSecurityCode);
		txtHolder = (TextView) findViewById(R.id.txtHolder);
		txtExpiration = (TextView) findViewById(R.id.txtExpiration);
		txtPaymentLimitOnline = (TextView) findViewById(R.id.txtPaymentLimitOnline);
		txtPaymentLimitShop = (TextView) findViewById(R.id.txtPaymentLimitShop);
		imgAccountImage = (ImageView) findViewById(R.id.imgAccountImage);
		imgAccountImageWrapper = (LinearLayout) findViewById(R.id.imgAccountImageWrapper);
		spnCurrency = (Spinner) findViewById(R.id.spnCurrency);

		// Caps the typed account name at the length given in the account_name_maxlength string
		// resource.
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(Utils.toInteger(getResources().getString(R.string.account_name_maxlength)));
		txtName.setFilters(FilterArray);

		// getExtras() must not be null here, so the launching intent has to carry extras.
		selectedId = Utils.toString(getIntent().getExtras().getString("param_id"));
		ArrayList<HashMap<String, Object>> userList = DBService.getAllUser(dbAdapter);
		userPair = Utils.extractPair("id", "name", userList);

		currencyValues = Utils.getCurrencyCodeResource(this);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, Utils.getCurrencyNameResourceId(this), android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnCurrency.setAdapter(adapter);
		
		imgAccountImageWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ACTIVITY, ImageChooser.class);
				startActivityForResult(intent, Constant.REQUEST_PICK_IMAGE);
			}
		});

		loadData();
	}

	private void loadData() {

		dbAdapter.openDataBase();

		String query = "SELECT *, initial_balance as \"initial_balance[double]\" FROM account WHERE id = ?";
		String[] selectionArgs = new String[] { selectedId };
		HashMap<String, Object> result = dbAdapter.getRecord(query, selectionArgs);

		Double initialBalance = 0.0D;

		// If no row matches the id, every field stays empty and no balance is shown.
		if (result != null) {

			txtName.setText(Utils.toString(result.get("name")));
			txtDescription.setText(Utils.toString(result.get("description")));

			// Defaults to the first user when no id matches; the loop has no break, so the last
			// match wins.
			selectedUserIndex = 0;
			for (int i = 0; i < userPair.get("id").length; i++) {
				if (result.get("user_id").equals(userPair.get("id")[i])) {
					selectedUserIndex = i;
				}
			}

			txtUser.setText(userPair.get("name")[selectedUserIndex]);

			// The flag is stored as an integer, and only 1 checks the box.
			Integer isDefault = Utils.toInteger(result.get("is_default"));
			chkDefault.setChecked(isDefault == 1);
			initialBalance = Utils.toDouble(result.get("initial_balance"));
			txtInitBalance.setText(Utils.formatDoubleNoGroup(initialBalance, MyApplication.getDecimal()));
			txtAccount.setText(Utils.toString(result.get("account_no")));
			txtPinCode.setText(Utils.toString(result.get("pin")));
			txtHolder.setText(Utils.toString(result.get("holder")));
			txtSecurityCode.setText(Utils.toString(result.get("security_code")));
			txtExpiration.setText(Utils.toString(result.get("expiration")));
			txtPaymentLimitOnline.setText(Utils.toString(result.get("payment_limit_online")));
			txtPaymentLimitShop.setText(Utils.toString(result.get("payment_limit_shop")));

			// Selects the spinner entry whose code equals the stored currency; with no match the
			// spinner keeps its first entry, and that code is what gets saved.
			for (int i = 0; i < currencyValues.length; i++) {
				if (currencyValues[i].equals(Utils.toString(result.get("currency")))) {
					spnCurrency.setSelection(i);
					break;
				}
			}

			paramImage = Utils.toString(result.get("image"));
			// A blank image name shows the placeholder drawable, but paramImage stays blank and is
			// saved that way.
			if (Utils.isNotBlank(paramImage)) {
				imgAccountImage.setImageResource(Utils.getResourceId(paramImage));
			} else {
				imgAccountImage.setImageResource(R.drawable.ic_account_no_image);
			}

			// The balance starts from the initial balance read above and uses the
			// pref_future_trans preference; the symbol comes from the stored currency code, not
			// from the spinner.
			Double balance = DBService.getAccountBalance(dbAdapter, Utils.toInteger(selectedId), 0, initialBalance, showFutureTransaction);
			txtBalance.setText(Utils.toDoubleWithCurrency(balance, Utils.getCurrencySymbol(ACTIVITY, Utils.toString(result.get("currency")))));
		}

		dbAdapter.close();
	}

	public void onClick_btnCancel(View view) {
		finish();
	}

	public void onClick_btnSave(View view) {
		if (validateForm()) {
			// Read once here; both the dialog's neutral button and doSave use this field.
			selectedCurrencyCode = currencyValues[spnCurrency.getSelectedItemPosition()];

			// When an unlicensed install picks a currency other than the default, a dialog opens
			// instead of saving: Yes opens the license screen, the neutral button saves after a
			// currency update, and No thanks saves nothing.
			if (appState.noLicensed()) {
				String defaultCurrency = DBService.getDefaultCurrency(dbAdapter);
				if (!defaultCurrency.equalsIgnoreCase(selectedCurrencyCode)) {
					String message = String.format(getResources().getString(R.string.ask_upgrade_currency), Integer.valueOf(1), selectedCurrencyCode);
					AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setCancelable(true).setIcon(R.drawable.pro_stamp).setTitle(getResources().getString(R.string.buy_app)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(ACTIVITY, LicenseActivity.class);
							startActivity(intent);
						}
					}).setNeutralButton(R.string.change_all, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Passes the selected code to DBService.updateCurrencyCode, then
							// saves, so this path writes the account as well.
							DBService.updateCurrencyCode(dbAdapter, selectedCurrencyCode, null);
							doSave();
						}
					}).setNegativeButton(R.string.no_thanks, null).create();
					dialog.show();
					// Returning here keeps doSave from running while the dialog is open; saving
					// then happens only from the neutral button.
					return;
				}
			}
			doSave();
		}
	}

	/**
	 * The only rule checked is a non-blank name; a blank one shows an alert and returns false.
	 */
	private boolean validateForm() {
		boolean valid = false;
		boolean isError = false;

		if (Utils.isBlank(txtName.getText())) {
			String msg = String.format(this.getResources().getString(R.string.error_require), getResources().getString(R.string.account_name));
			Utils.alert(ACTIVITY, msg);
			isError = true;
		}

		valid = !isError;

		return valid;
	}

	private void doSave() {
		try {

			dbAdapter.openDataBase();
			// Compares trimmed names, skips this row and stays within the same owner; renaming to
			// " Cash " when that user already has another row named "Cash" gives a count of 1, so
			// the alert shows and nothing is written.
			String query = "select count(name) from account where trim(name) = ? and id != ? and user_id = ?";
			Double count = dbAdapter.queryForDouble(query, new String[] { Utils.toString(txtName.getText()).trim(), selectedId, userPair.get("id")[selectedUserIndex] });

			if (count > 0) {
				Utils.alert(this, getResources().getString(R.string.already_exists_name));
			} else {

				// Clears the flag on every row that has is_default = 1 before the update below
				// sets it here, leaving this account as the only default.
				if (chkDefault.isChecked()) {
					ContentValues initialValues = new ContentValues();
					initialValues.put("is_default", 0);
					dbAdapter.updateRecordInDB("account", initialValues, "is_default = ?", new String[] { "1" });
				}

				String[] strArray = {selectedId};

				// user_id is not among the written columns, so the owner stays the same.
				ContentValues initialValues = new ContentValues();
				initialValues.put("name", Utils.toString(txtName.getText()).trim());
				initialValues.put("description", Utils.toString(txtDescription.getText()));
				initialValues.put("is_default", chkDefault.isChecked() ? 1 : 0);
				initialValues.put("initial_balance", Utils.toDouble(txtInitBalance.getText()));
				initialValues.put("currency", selectedCurrencyCode);
				initialValues.put("account_no", Utils.toString(txtAccount.getText()));
				initialValues.put("pin", Utils.toString(txtPinCode.getText()));
				initialValues.put("security_code", Utils.toString(txtSecurityCode.getText()));
				initialValues.put("holder", Utils.toString(txtHolder.getText()));
				initialValues.put("expiration", Utils.toString(txtExpiration.getText()));
				initialValues.put("payment_limit_online", Utils.toString(txtPaymentLimitOnline.getText()));
				initialValues.put("payment_limit_shop", Utils.toString(txtPaymentLimitShop.getText()));
				initialValues.put("image", paramImage);

				boolean updated = dbAdapter.updateRecordInDB("account", initialValues, "id = ?", strArray);

				// On success the budget notice and widget update are sent and the screen closes;
				// on failure a toast shows and the form stays open for another try.
				if (updated) {
					Toast.makeText(ACTIVITY, getResources().getString(R.string.update_success), Toast.LENGTH_SHORT).show();
					Utils.hideSoftKeyboard(this);
					Utils.notifyBudget(ACTIVITY);
					Utils.broadcastWidgetUpdate(getApplicationContext());
					finish();
				} else {
					Toast.makeText(ACTIVITY, getResources().getString(R.string.update_failed), Toast.LENGTH_SHORT).show();
				}
			}

		} finally { 
			// Runs on every path, including the duplicate-name alert and any exception from the
			// queries.
			dbAdapter.close();
		}
	}
}
