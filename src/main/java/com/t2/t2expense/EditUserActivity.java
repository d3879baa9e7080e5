/*
 * Edits one row of the user table, chosen by the "param_id" intent extra. onCreate wires the form
 * and calls loadData, which fills the name, description and default checkbox from that row.
 * onClick_btnSave runs validateForm, then rejects a trimmed name that another id already uses.
 * Otherwise it may clear every other default flag, then updates the row and, when it is the
 * current user, the application's cached user name. Each database use opens the shared DBAdapter
 * and closes it when done, so no connection stays open between taps.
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

public class EditUserActivity extends LockableActivity {
	protected final Context ACTIVITY = this;
	
	private DBAdapter dbAdapter;
	/**
	 * Row id kept as a string; it is bound directly into both the load and the save queries.
	 */
	private String selectedId;
	
	private EditText txtInitialBalance;
	private EditText txtName;
	private EditText txtDescription;
	private ScrollView rootView;
	private CheckBox chkDefault;
	
	@Override
	public void onResume() {
		super.onResume();
		Utils.showAds(this);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	appState = (MyApplication)this.getApplicationContext();
		appState.applyLocale();
		Utils.applyTheme(this, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maintenance_form);
        setTitle(R.string.edit_user);
        
        PreferenceManager.getDefaultSharedPreferences(this);
		Utils.setWallpaper(this);
        
        rootView = (ScrollView)findViewById(R.id.rootView);
        dbAdapter = DBAdapter.getDBAdapterInstance(this);
        
        txtName = (EditText)findViewById(R.id.txtName);
        txtDescription = (EditText)findViewById(R.id.txtDescription);
        chkDefault = (CheckBox)findViewById(R.id.chkDefault);
        
        InputFilter[] FilterArray = new InputFilter[1];
        // Caps the name length at the integer parsed from the user_name_maxlength string resource,
        // so the limit is set in resources.
        FilterArray[0] = new InputFilter.LengthFilter(Utils.toInteger(getResources().getString(R.string.user_name_maxlength)));
        txtName.setFilters(FilterArray);
        
        // Requires the launching intent to carry extras; without a bundle getExtras returns null
        // and this line throws.
        selectedId = Utils.toString(getIntent().getExtras().getString("param_id"));
        loadData();
    }

    private void loadData() {
    	dbAdapter.openDataBase();
    	String query = "SELECT * FROM user WHERE id = ?";
    	String[] selectionArgs = {selectedId};

    	HashMap<String, Object> rs = dbAdapter.getRecord(query, selectionArgs);
        // When no row matches, the fields are left blank.
        if (rs != null) {
            txtName.setText(Utils.toString(rs.get("name")));
            txtDescription.setText(Utils.toString(rs.get("description")));
            int isChecked = Utils.toInteger(rs.get("is_default"));
            // Only a stored value of 1 checks the box; 0 or any other value leaves it unchecked.
            chkDefault.setChecked(isChecked == 1 ? true : false);
        }
		dbAdapter.close();
    }
    
	public void onClick_btnCancel(View v) {
		Utils.hideSoftKeyboard(this);
		finish();
	}
	
	public void onClick_btnSave(View v) {
		if (validateForm()) {
			try {
				dbAdapter.openDataBase();
				// The id != ? term excludes the row being edited, so saving under its own
				// unchanged name does not count as a duplicate.
				String query = "select count(name) from user where name = ? and id != ?";
				String[] selectionArgs = {Utils.toString(txtName.getText()).trim(), selectedId};
				Double count = dbAdapter.queryForDouble(query, selectionArgs);
				if (count > 0) {
					Utils.alert(ACTIVITY, getResources().getString(R.string.already_exists_name));
				} else {
					// Cleared before the main update; doing it afterwards would also wipe the flag
					// this save sets on the edited row.
					if (chkDefault.isChecked()) { // reset default user. only one user can set default
						ContentValues cv = new ContentValues();
						cv.put("is_default", 0);
						dbAdapter.updateRecordInDB("user", cv, "is_default = ?", new String[]{"1"});		
					}
					
					String[] whereVal = {selectedId};
					ContentValues cv = new ContentValues();
					cv.put("name", Utils.toString(txtName.getText()).trim());
					cv.put("description", Utils.toString(txtDescription.getText()));
					cv.put("is_default", chkDefault.isChecked() ? 1 : 0);
					
					boolean success = dbAdapter.updateRecordInDB("user", cv, "id = ?", whereVal);
					if (success) {
						MyApplication appState = (MyApplication)this.getApplicationContext();
						// The current user id is turned into a string to compare with selectedId;
						// only on a match is the cached current user name replaced with the new
						// trimmed name.
						if (selectedId.equals(Utils.toString(Integer.valueOf(appState.getCurrentUserId())))) {
							appState.setCurrentUser(Utils.toString(txtName.getText()).trim());
						}
						Toast.makeText(ACTIVITY, getResources().getString(R.string.update_success), Toast.LENGTH_SHORT).show();
						Utils.hideSoftKeyboard(this);
						finish();
					} else {
						Toast.makeText(ACTIVITY, getResources().getString(R.string.update_failed), Toast.LENGTH_SHORT).show();
					}
				}
			} finally {
				// Closes the database on every path, including the duplicate-name alert and a
				// failed update.
				dbAdapter.close();
			}
 		}
	}
	
	/**
	 * Only the name is required; a blank description passes.
	 */
	private boolean validateForm() {
		boolean result = true;
	
		if (Utils.isBlank(txtName.getText())) {
			String msg = String.format(getResources().getString(R.string.error_require), getResources().getString(R.string.user_name));
			Utils.alert(ACTIVITY, msg);
			result = false;
		}
		
		return result;
	}
}
