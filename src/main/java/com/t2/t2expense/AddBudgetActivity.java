/*
 * Form that creates one budget row from a name, an amount, a period position and optional category
 * and account filters. The filters are chosen in separate activities started for result, with the
 * current selection sent as "param_init_data". onActivityResult stores the returned ids and shows
 * the returned labels, or the "all" text when none are picked. Saving checks the budget count for
 * unlicensed users (at most 3 rows), validates the two text fields, then inserts the ids joined
 * with commas and closes the form when the insert succeeds.
 */
package com.t2.t2expense;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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

import com.t2.t2expense.common.LicenseUtil;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;

import java.util.HashMap;

public class AddBudgetActivity extends LockableActivity {

	protected final Context		ACTIVITY					= this;
	private EditText			txtAmount;
	private EditText			txtName;

	private Spinner				spnPeriod;
	private String				amount;
	private MyApplication		appState;
	protected static final int	USER_REQUEST				= 5;
	private TextView			txtSelectedAccount;
	private TextView			txtSelectedCategory;
	private static final int	CATEGORY_REQUEST			= 2;
	protected static final int	ACCOUNT_REQUEST				= 3;
	/**
	 * Null until the category picker returns RESULT_OK; a cancelled pick keeps the previous value.
	 */
	private String[]			selectedCategoryIds;
	/**
	 * Null until the account picker returns; AccountActivityAllUser sends back an empty array when
	 * nothing is ticked.
	 */
	private String[]			selectedAccountIds;
	private LinearLayout		layoutCategory;
	private LinearLayout		layoutAccount;

	@Override
	public void onResume() {
		super.onResume();
		Utils.showAds(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		appState = ((MyApplication) this.getApplicationContext());
		appState.applyLocale();

		Utils.applyTheme(this, 0);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.budget_form);

		PreferenceManager.getDefaultSharedPreferences(this);

		Utils.setWallpaper(this);

		txtSelectedAccount = (TextView) this.findViewById(R.id.txtAccount);
		txtSelectedCategory = (TextView) this.findViewById(R.id.txtCategory);
		layoutCategory = (LinearLayout) findViewById(R.id.layoutCategory);
		layoutAccount = (LinearLayout) findViewById(R.id.layoutAccount);

		txtName = (EditText) findViewById(R.id.txtName);
		txtAmount = (EditText) findViewById(R.id.txtAmount);

		spnPeriod = (Spinner) findViewById(R.id.spnPeriod);

		Button btnSave = (Button) findViewById(R.id.btnSave);
		Button btnCancel = (Button) findViewById(R.id.btnCancel);

		ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.budgetPeriodArray2,
				android.R.layout.simple_spinner_item);

		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnPeriod.setAdapter(spinnerAdapter);
		// Starts on the third period entry. The saved value is this position, so reordering
		// budgetPeriodArray2 changes what stored rows mean.
		spnPeriod.setSelection(2);

		layoutCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(ACTIVITY, CategoryActivity.class);
				Bundle b = new Bundle();

				b.putInt("param_list_mode", 0);
				b.putString("param_transaction", "expense");
				b.putStringArray("param_init_data", selectedCategoryIds);

				i.putExtras(b);
				startActivityForResult(i, CATEGORY_REQUEST);
			}
		});

		layoutAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(ACTIVITY, AccountActivityAllUser.class);
				Bundle b = new Bundle();
				// AccountActivityAllUser re-checks these ids, so the user edits the current choice
				// instead of starting over.
				b.putStringArray("param_init_data", selectedAccountIds);
				i.putExtras(b);

				startActivityForResult(i, ACCOUNT_REQUEST);
			}
		});

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (appState.noLicensed()) {
					// The count is read again on every tap, so budgets saved earlier count too:
					// with 3 rows, 3 >= 3 shows the upgrade prompt.
					int currentBudget = countBudget();
					// The unlicensed version allows at most 3 budgets
					if (currentBudget >= 3) {
						String msg = String.format(getResources().getString(R.string.ask_upgrade_budget), 3);
						LicenseUtil.askUpgrade(ACTIVITY, msg);
					} else {
						doSave();
					}
				} else {
					doSave();
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doCancel();
			}
		});
	}

	/**
	 * Opens the database, reads the single count(*) row and closes it again before returning.
	 */
	protected int countBudget() {
		DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(ACTIVITY);
		dbAdapter.openDataBase();

		String query = "select count(*) as total from budget";

		HashMap<String, Object> row = dbAdapter.getRecord(query, null);
		int total = Utils.toInteger(row.get("total"));

		dbAdapter.close();

		return total;
	}

	protected void doCancel() {
		finish();
	}

	protected void doSave() {
		// If validation fails, the database is never opened.
		if (validate()) {
			DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(ACTIVITY);
			dbAdapter.openDataBase();

			ContentValues initialValues = new ContentValues();
			initialValues.put("name", Utils.toString(txtName.getText()));
			initialValues.put("amount", Utils.toString(txtAmount.getText()));
			// Stores the spinner position, not the label text.
			initialValues.put("period", spnPeriod.getSelectedItemPosition());
			initialValues.put("category", Utils.joinArray(selectedCategoryIds, ","));
			initialValues.put("account", Utils.joinArray(selectedAccountIds, ","));

			// Any row id above 0 counts as success; on success the form closes.
			long result = dbAdapter.insertRecordsInDB("budget", null, initialValues);
			if (result > 0) {
				Utils.toastSaveSuccess(this);
				Utils.hideSoftKeyboard(this);
				finish();
			} else {
				Utils.toastSaveFailed(this);
			}
			// finish() does not end this method, so the database is closed on both paths.
			dbAdapter.close();
		}
	}

	/**
	 * Collects every missing field into one alert with one line per field, so an empty amount and
	 * an empty name give two lines. Text made only of spaces counts as empty, and only emptiness
	 * is checked.
	 */
	private boolean validate() {
		boolean isValid = false;
		String strErrors = "";

		if (Utils.toString(txtAmount.getText()).trim().length() == 0) {
			strErrors += Utils.getMessage(this, getResources().getString(R.string.required), getResources().getString(
					R.string.amount))
					+ "\n";
		}

		if (Utils.toString(txtName.getText()).trim().length() == 0) {
			strErrors += Utils.getMessage(this, getResources().getString(R.string.required), getResources().getString(
					R.string.title))
					+ "\n";
		}

		if (strErrors.length() > 0) {
			Utils.alert(ACTIVITY, strErrors);
		} else {
			isValid = true;
		}
		return isValid;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			String strDisplay;
			// The two request codes keep category and account results apart. A cancelled picker
			// never reaches this switch and leaves the shown text as it was.
			switch (requestCode) {
				case CATEGORY_REQUEST:
					selectedCategoryIds = data.getStringArrayExtra("param_checked_id");
					strDisplay = Utils.joinArray(data.getStringArrayExtra("param_checked_item"), "\n");

					// An empty label list shows the "all" text, matching a stored filter with no
					// ids.
					txtSelectedCategory.setText(Utils.isNotBlank(strDisplay) ? strDisplay
							: getResources().getString(R.string.all));
					break;
				case ACCOUNT_REQUEST:
					selectedAccountIds = data.getStringArrayExtra("param_checked_id");
					strDisplay = Utils.joinArray(data.getStringArrayExtra("param_checked_item"), "\n");

					txtSelectedAccount
							.setText(Utils.isNotBlank(strDisplay) ? strDisplay : getResources().getString(R.string.all));
					break;
			}
		}
		// super is called for every result, handled or not.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
