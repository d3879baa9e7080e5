/*
 * Edits one existing category row, chosen by the "param_id" intent extra. onCreate builds the form
 * and then calls loadData. loadData fills the name, description and color from the row, shows a
 * read-only return-type summary and keeps the row's type. onClick_btnSave validates the form,
 * rejects a name already used by another category of the same type, and updates only the name,
 * description and color. Each database use opens the shared adapter and closes it before
 * returning.
 */
package com.t2.t2expense;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;

import java.util.HashMap;

import yuku.ambilwarna.AmbilWarnaDialog;

public class EditCategoryActivity extends LockableActivity {

	/**
	 * Context alias so the anonymous listeners and the color dialog can refer to the activity
	 * without EditCategoryActivity.this.
	 */
	protected final Context ACTIVITY = this;

	private ScrollView rootView;
	private EditText txtName;
	private TextView txtReturnTypeSummary;
	private EditText txtDescription;
	private Button btnColor;
	/**
	 * Current color as an ARGB int. The value 0 is treated as unset and replaced by the blue
	 * resource color, both when loading and when opening the picker.
	 */
	private int categoryColor;

	/**
	 * Category type read from the row. It is never edited here and is used only to scope the
	 * duplicate-name check.
	 */
	private String type;
	private DBAdapter dbAdapter;
	private String selectedId;

	@Override
	public void onResume() {
		super.onResume();
		Utils.showAds(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Locale and theme are applied before super.onCreate and setContentView, because the theme
		// has to be in place before the layout is inflated for the views to use it.
		appState = ((MyApplication) this.getApplicationContext());
		appState.applyLocale();
		Utils.applyTheme(this, 0);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_category);
		setTitle(getResources().getString(R.string.edit_category));

		Utils.setWallpaper(this);

		rootView = (ScrollView) findViewById(R.id.rootView);
		dbAdapter = DBAdapter.getDBAdapterInstance(ACTIVITY);
		txtName = (EditText) findViewById(R.id.txtName);
		txtReturnTypeSummary = (TextView) findViewById(R.id.txtReturnTypeSummary);
		txtDescription = (EditText) findViewById(R.id.txtDescription);
		LinearLayout layoutColor = (LinearLayout) findViewById(R.id.layoutColor);
		layoutColor.setVisibility(View.VISIBLE);
		btnColor = (Button) findViewById(R.id.btnColor);
		btnColor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker opens at the current color. onOk both stores the choice and repaints
				// the button, while cancel keeps the previous value.
				int initialColor = categoryColor;
				if (initialColor == 0) {
					initialColor = getResources().getColor(R.color.blue);
				}
				AmbilWarnaDialog dialog = new AmbilWarnaDialog(ACTIVITY, initialColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {

					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
						categoryColor = color;
						btnColor.setBackgroundColor(categoryColor);
					}

					@Override
					public void onCancel(AmbilWarnaDialog dialog) {
						// cancel was selected by the user
					}
				});

				dialog.show();

			}
		});

		InputFilter[] FilterArray = new InputFilter[1];
		// The maximum name length comes from a string resource parsed as an integer. setFilters
		// replaces any filters the layout declared on the field.
		FilterArray[0] = new InputFilter.LengthFilter(Utils.toInteger(getResources().getString(R.string.category_name_maxlength)));
		txtName.setFilters(FilterArray);

		// getExtras() is dereferenced directly, so the launching intent has to carry extras with
		// "param_id".
		selectedId = Utils.toString(getIntent().getExtras().getString("param_id"));
		loadData();
	}

	private void loadData() {

		dbAdapter.openDataBase();
		String query = "SELECT * FROM category WHERE id = ?";
		String[] selectionArgs = { selectedId };
		HashMap<String, Object> data = dbAdapter.getRecord(query, selectionArgs);
		if (data != null) {

			txtName.setText(Utils.toString(data.get("name")));
			txtDescription.setText(Utils.toString(data.get("description")));

			// A zero color column becomes blue, so saving without opening the picker writes the
			// blue value back to the row.
			categoryColor = Utils.toInteger(data.get("color"));
			if (categoryColor == 0) {
				categoryColor = getResources().getColor(R.color.blue);
			}
			btnColor.setBackgroundColor(categoryColor);

			type = Utils.toString(data.get("type"));
			int returnType = Utils.toInteger(data.get("return_type"));

			// Each of the four nonzero codes picks its own summary string and 0 hides the summary.
			// Any other value leaves the layout's own text showing.
			if (returnType == 12) {

				txtReturnTypeSummary
						.setText(getResources().getString(R.string.category_return_type_expense_loans_summary));
			} else if (returnType == 22) {

				txtReturnTypeSummary
						.setText(getResources().getString(R.string.category_return_type_expense_debt_payment_summary));
			} else if (returnType == 11) {

				txtReturnTypeSummary
						.setText(getResources().getString(R.string.category_return_type_income_borrow_summary));
			} else if (returnType == 21) {

				txtReturnTypeSummary
						.setText(getResources().getString(R.string.category_return_type_income_debt_payment_summary));
			} else if (returnType == 0) {

				txtReturnTypeSummary.setVisibility(View.GONE);
			}
		}
		dbAdapter.close();
	}

	public void onClick_btnCancel(View v) {
		Utils.hideSoftKeyboard(this);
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
				// SQL trim on the stored name plus trim on the input make a stored "Food " collide
				// with a typed " Food". The id != ? clause excludes this row, so keeping the same
				// name passes. Names in other types are not compared.
				query = "select count(name) from category where trim(name) = ? and type = ? and id != ?";
				duplicated = dbAdapter.queryForDouble(query, new String[] {
						Utils.toString(txtName.getText()).trim(), type, selectedId });

				if (duplicated > 0) {
					Utils.alert(ACTIVITY, getResources().getString(R.string.already_exists_name));
				} else {
					boolean updated;

					String updateWhere = "id = ?";
					String[] updateWhereParams = { selectedId };
					ContentValues initialValues = new ContentValues();
					initialValues.put("name", Utils.toString(txtName.getText()).trim());
					initialValues.put("description", Utils.toString(txtDescription.getText()));
					initialValues.put("color", categoryColor);

					// Type and return type are not in the values, so those columns keep what is
					// stored.
					updated = dbAdapter.updateRecordInDB("category", initialValues, updateWhere, updateWhereParams);
					if (updated) {

						Toast.makeText(ACTIVITY, getResources().getString(R.string.update_success), Toast.LENGTH_SHORT)
								.show();

						// On success the keyboard is hidden and the activity closes. On failure
						// the form stays open with the edits intact.
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						Utils.hideSoftKeyboard(this);
						finish();
					} else {

						Toast.makeText(ACTIVITY, getResources().getString(R.string.update_failed), Toast.LENGTH_SHORT)
								.show();
					}
				}
			} finally {
				// The finally block closes the adapter whether the duplicate query, the alert or
				// the update completes or throws.
				dbAdapter.close();
			}
		}
	}

	private boolean validateForm() {
		boolean isError = false;

		// Only the name is required and the description may be empty. The alert names the missing
		// field by formatting error_require with the category_name string.
		if (Utils.isBlank(txtName.getText())) {
			String msg = String.format(getResources().getString(R.string.error_require),
					getResources().getString(R.string.category_name));
			Utils.alert(ACTIVITY, msg);
			isError = true;
		}
		return !isError;
	}

}
