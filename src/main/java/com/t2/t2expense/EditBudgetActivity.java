/*
 * Form for editing a budget row chosen by the "param_id" int extra: name, amount, period, and the
 * categories and accounts it covers. Categories and accounts are stored as comma-separated id
 * lists; injectOtherFields turns them into display names, and the two picker screens return new id
 * arrays through onActivityResult. doSave checks that an amount was entered, then updates the row
 * with the id lists joined by commas.
 */
package com.t2.t2expense;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class EditBudgetActivity extends LockableActivity {

	protected final Context		ACTIVITY					= this;
	/**
	 * Request codes that let onActivityResult tell the account picker's result from the category
	 * picker's.
	 */
	protected static final int	ACCOUNT_REQUEST				= 3;
	private static final int	CATEGORY_REQUEST			= 2;

	private TextView			txtFormTitle;
	private EditText			txtName;
	private EditText			txtAmount;
	private Spinner				spnPeriod;
	private TextView			txtCategory;
	private TextView			txtSelectedCategory;
	private TextView			txtAccount;
	private TextView			txtSelectedAccount;
	private LinearLayout		layoutCategory;
	private LinearLayout		layoutAccount;

	private DBAdapter			dbAdapter;

	/**
	 * Budget row id from the intent; getInt gives 0 when the extra is missing, and then nothing is
	 * loaded.
	 */
	private int					id;
	private String				amount;
	/**
	 * Ids chosen for the budget; passed to the pickers as their initial checks and joined with
	 * commas on save. They stay null until loaded or picked.
	 */
	private String[]			selectedCategoryIds;
	private String[]			selectedAccountIds;
	private SharedPreferences	preferences;

	@Override
	public void onResume() {
		super.onResume();
		Utils.showAds(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		appState = ((MyApplication) getApplicationContext());
		appState.applyLocale();
		Utils.applyTheme(this, 0);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.budget_form);
		dbAdapter = DBAdapter.getDBAdapterInstance(ACTIVITY);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Utils.setWallpaper(this);

		// Bound to the same views as txtAccount and txtCategory below, so both names change the
		// same widget.
		txtSelectedAccount = (TextView) findViewById(R.id.txtAccount);
		txtSelectedCategory = (TextView) findViewById(R.id.txtCategory);
		layoutCategory = (LinearLayout) findViewById(R.id.layoutCategory);
		layoutAccount = (LinearLayout) findViewById(R.id.layoutAccount);
		txtFormTitle = (TextView) findViewById(R.id.txtFormTitle);
		txtName = (EditText) findViewById(R.id.txtName);
		txtAmount = (EditText) findViewById(R.id.txtAmount);
		txtCategory = (TextView) findViewById(R.id.txtCategory);
		txtAccount = (TextView) findViewById(R.id.txtAccount);
		spnPeriod = (Spinner) findViewById(R.id.spnPeriod);
		Button btnSave = (Button) findViewById(R.id.btnSave);
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.budgetPeriodArray2, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnPeriod.setAdapter(adapter);
		// Default period shown when no row is loaded; loadDataFromDB replaces it with the stored
		// one.
		spnPeriod.setSelection(2);

		txtFormTitle.setText(getResources().getString(R.string.edit_budget_upcase));

		layoutCategory.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ACTIVITY, CategoryActivity.class);
				Bundle extras = new Bundle();
				// The category picker opens in list mode 0 for expense categories, with the
				// current ids as its initial selection.
				extras.putInt("param_list_mode", 0);
				extras.putString("param_transaction", "expense");
				extras.putStringArray("param_init_data", selectedCategoryIds);
				i.putExtras(extras);
				startActivityForResult(i, CATEGORY_REQUEST);
			}
		});

		layoutAccount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ACTIVITY, AccountActivityAllUser.class);
				Bundle extras = new Bundle();
				extras.putStringArray("param_init_data", selectedAccountIds);
				i.putExtras(extras);
				startActivityForResult(i, ACCOUNT_REQUEST);
			}
		});

		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doSave();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				doCancel();
			}
		});

		id = getIntent().getExtras().getInt("param_id");

		if (id > 0) {
			loadDataFromDB();
		}
	}

	private void loadDataFromDB() {
		dbAdapter.openDataBase();

		String query = "SELECT * FROM budget WHERE id = ?";
		String[] selectionArgs = { Utils.toString(Integer.valueOf(id)) };
		HashMap<String, Object> result = dbAdapter.getRecord(query, selectionArgs);

		if (result != null) {
			txtName.setText(Utils.toString(result.get("name")));
			// The period is stored as the spinner position; doSave writes it back the same way.
			spnPeriod.setSelection(Utils.toInteger(result.get("period")));
			amount = Utils.toString(result.get("amount"));
			txtAmount.setText(amount);
			injectOtherFields(result);
		}

		dbAdapter.close();
	}

	private void injectOtherFields(HashMap<String, Object> budget) {

		// The category column text is put straight into the IN list, so it must be a
		// comma-separated list of ids.
		String query = "select id, name as category_name from category where id in (" + budget.get("category") + ")";
		String[] selectionArgs = {};
		ArrayList<HashMap<String, Object>> list = dbAdapter.getMapList(query, selectionArgs);

		String[] selectedCategoryId = new String[list.size()];
		String[] itemValue = new String[list.size()];

		if (list.size() > 0) {
			int i = 0;
			for (HashMap<String, Object> hashMap : list) {
				selectedCategoryId[i] = Utils.toString(hashMap.get("id"));
				String name = Utils.toString(hashMap.get("category_name"));
				// Category id 0 is labeled with the no_category string instead of its stored name.
				if (Utils.toInteger(hashMap.get("id")) == 0) {
					name = getResources().getString(R.string.no_category);
				}
				itemValue[i++] = name;
			}
			// Ids come from the stored column, not the rows found, so missing categories are kept:
			// stored "3,99" with no row 99 lists one name but keeps both ids.
			selectedCategoryIds = Utils.explode(Utils.toString(budget.get("category")), ",");
			String str = Utils.joinArray(itemValue, "\n");
			txtSelectedCategory.setText(str);
		} else {
			// With no matching categories the label says all expense and selectedCategoryIds stays
			// null.
			txtCategory.setText(getResources().getString(R.string.all_expense));
		}

		/*
		 * Account init data
		 */
		query = "select a.id, a.name as account_name, u.name as user_name from account a inner join user u on a.user_id = u.id where a.id in (" + budget.get("account") + ")";
		// Joins user so each account is shown as "user:account", with commas between entries.
		list = dbAdapter.getMapList(query, selectionArgs);

		String[] selectedAccountId = new String[list.size()];
		itemValue = new String[list.size()];

		if (list.size() > 0) {
			int i = 0;
			for (HashMap<String, Object> hashMap : list) {
				selectedAccountId[i] = Utils.toString(hashMap.get("id"));
				itemValue[i++] = Utils.toString(hashMap.get("user_name")) + ":" + Utils.toString(hashMap.get("account_name"));
			}
			selectedAccountIds = Utils.explode(Utils.toString(budget.get("account")), ",");
			String str = Utils.joinArray(itemValue, ",");
			txtAccount.setText(str);
		} else {
			// With no matching accounts the label says all and selectedAccountIds stays null.
			txtAccount.setText(getResources().getString(R.string.all));
		}
	}

	protected void doCancel() {
		finish();
	}

	protected void doSave() {
		if (validate()) {

			// Gets the adapter again from the same factory; this local hides the field.
			DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(ACTIVITY);
			dbAdapter.openDataBase();

			ContentValues initialValues = new ContentValues();
			initialValues.put("id", id);
			initialValues.put("name", Utils.toString(txtName.getText()));
			initialValues.put("amount", Utils.toString(txtAmount.getText()));
			initialValues.put("period", spnPeriod.getSelectedItemPosition());
			initialValues.put("category", Utils.joinArray(selectedCategoryIds, ","));
			initialValues.put("account", Utils.joinArray(selectedAccountIds, ","));

			// Updates the row by id; success shows a toast and closes the form, failure shows an
			// alert and keeps it open.
			boolean updated = dbAdapter.updateRecordInDB("budget", initialValues, "id=?", new String[] { Utils.toString(Integer.valueOf(id)) });

			if (updated) {
				Toast.makeText(ACTIVITY, getResources().getString(R.string.saved_success), Toast.LENGTH_LONG).show();
				Utils.hideSoftKeyboard(this);
				finish();
			} else {
				Utils.alert(ACTIVITY, getResources().getString(R.string.saved_failed));
			}

			// Closed after either branch, but not if validation fails, since the database was
			// never opened then.
			dbAdapter.close();
		}
	}

	private boolean validate() {
		String message = "";
		boolean valid;

		// Only the amount is required, and only to be non-empty; the message builds up with
		// newlines so more checks can be added.
		if (Utils.toString(txtAmount.getText()).length() == 0) {
			message += getResources().getString(R.string.required_amount) + "\n";
		}

		if (message.length() > 0) {
			Utils.alert(ACTIVITY, message);
			valid = false;
		} else {
			valid = true;
		}

		return valid;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results are used; a blank name list falls back to the all labels, and picked
		// names are joined with newlines, while loaded account names use commas.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case CATEGORY_REQUEST:
					selectedCategoryIds = data.getStringArrayExtra("param_checked_id");
					String str = Utils.joinArray(data.getStringArrayExtra("param_checked_item"), "\n");
					txtSelectedCategory.setText(Utils.isNotBlank(str) ? str : getResources().getString(R.string.all_expense));
					break;
				case ACCOUNT_REQUEST:
					selectedAccountIds = data.getStringArrayExtra("param_checked_id");
					str = Utils.joinArray(data.getStringArrayExtra("param_checked_item"), "\n");
					txtSelectedAccount.setText(Utils.isNotBlank(str) ? str : getResources().getString(R.string.all));
					break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
