/*
 * Edits one payment status row chosen by the "param_id" intent extra. loadData fills the name,
 * description and default checkbox. onClick_btnSave validates the form, blocks a name used by
 * another row, and writes the row back. When the checkbox is ticked, saving first clears the
 * default flag on every row that has it before setting it on this one, so this status becomes the
 * single default.
 */
package com.t2.t2expense;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;

import java.util.HashMap;

public class EditPaymentStatusActivity extends LockableActivity {

	protected final Context ACTIVITY = this;

	private ScrollView rootView;
	private EditText txtName;
	private EditText txtDescription;
	/**
	 * Mirrors the is_default column; only the stored value 1 shows as checked.
	 */
	private CheckBox chkDefault;

	private DBAdapter dbAdapter;
	private String selectedId;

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

		super.onCreate(savedInstanceState);

		setContentView(R.layout.maintenance_form);
		setTitle(getResources().getString(R.string.edit_payment_status));

		PreferenceManager.getDefaultSharedPreferences(this);
		Utils.setWallpaper(this);

		rootView = (ScrollView) findViewById(R.id.rootView);
		dbAdapter = DBAdapter.getDBAdapterInstance(ACTIVITY);
		txtName = (EditText) findViewById(R.id.txtName);
		txtDescription = (EditText) findViewById(R.id.txtDescription);
		chkDefault = (CheckBox) findViewById(R.id.chkDefault);

		InputFilter[] FilterArray = new InputFilter[1];
		// The name length limit comes from a string resource parsed to an integer, replacing any
		// filters the layout set on the field.
		FilterArray[0] = new InputFilter.LengthFilter(Utils.toInteger(getResources().getString(
				R.string.payment_status_name_maxlength)));
		txtName.setFilters(FilterArray);

		// getExtras() is dereferenced directly, so the launching intent has to carry extras with
		// "param_id".
		selectedId = Utils.toString(getIntent().getExtras().getString("param_id"));
		loadData();
	}

	private void loadData() {

		dbAdapter.openDataBase();
		String query = "SELECT * FROM payment_status WHERE id = ?";
		String[] selectionArgs = { selectedId };
		HashMap<String, Object> data = dbAdapter.getRecord(query, selectionArgs);
		if (data != null) {

			txtName.setText(Utils.toString(data.get("name")));
			txtDescription.setText(Utils.toString(data.get("description")));

			int isDefault = Utils.toInteger(data.get("is_default"));
			chkDefault.setChecked(isDefault == 1);
		}
		dbAdapter.close();
	}

	public void onClick_btnCancel(View v) {
		finish();
	}

	public void onClick_btnSave(View v) {

		boolean isError = false;

		if (!validateForm()) {
			isError = true;
		}

		if (!isError) {

			try {
				double duplicated;

				dbAdapter.openDataBase();

				String query;
				// Only the input is trimmed here, not the stored column, so a stored "Cash " does
				// not match a typed "Cash". The id != ? clause lets the row keep its own name.
				query = "select count(name) from payment_status where name = ? and id != ?";
				duplicated = dbAdapter.queryForDouble(query, new String[] { Utils.toString(txtName.getText()).trim(),
						selectedId });

				if (duplicated > 0) {
					Utils.alert(ACTIVITY, getResources().getString(R.string.already_exists_name));
				} else {
					boolean updated;

					// The reset runs before this row's update, so after both statements this row
					// is the only one with is_default 1.
					if (chkDefault.isChecked()) {
						ContentValues updateInitialValues = new ContentValues();
						updateInitialValues.put("is_default", 0);
						dbAdapter.updateRecordInDB("payment_status", updateInitialValues, "is_default = ?",
								new String[] { "1" });
					}

					String updateWhere = "id = ?";
					String[] updateWhereParams = { selectedId };
					ContentValues initialValues = new ContentValues();
					initialValues.put("name", Utils.toString(txtName.getText()).trim());
					initialValues.put("description", Utils.toString(txtDescription.getText()));
					// Unticking only writes 0 to this row and leaves other rows untouched, so
					// saving with the box clear can leave no default status at all.
					initialValues.put("is_default", chkDefault.isChecked() ? 1 : 0);

					updated = dbAdapter.updateRecordInDB("payment_status", initialValues, updateWhere,
							updateWhereParams);
					if (updated) {

						Toast.makeText(ACTIVITY, getResources().getString(R.string.update_success), Toast.LENGTH_SHORT)
								.show();

						Utils.hideSoftKeyboard(this);
						finish();
					} else {

						Toast.makeText(ACTIVITY, getResources().getString(R.string.update_failed), Toast.LENGTH_SHORT)
								.show();
					}
				}
			} finally {
				// Close runs in finally, so the adapter is released even if a query or the update
				// throws.
				dbAdapter.close();
			}
		}
	}

	private boolean validateForm() {
		boolean isError = false;

		// Only the name is required. The alert builds its message from error_require formatted
		// with the payment_status_name string.
		if (Utils.isBlank(txtName.getText())) {
			String msg = String.format(getResources().getString(R.string.error_require),
					getResources().getString(R.string.payment_status_name));
			Utils.alert(ACTIVITY, msg);
			isError = true;
		}
		return !isError;
	}

}
