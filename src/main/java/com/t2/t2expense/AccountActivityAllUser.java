/*
 * Lets the user pick several accounts, across every user, from a multiple-choice list and hands
 * the chosen ids and labels back to the activity that started it. Each onResume reloads the rows
 * from the account/user join, re-checks any ids passed in "param_init_data", and ticks the
 * select-all box when the number of matches equals the row count. isFormReady stays false until
 * the end of the first onResume, so ticking the box during that load does not touch the rows.
 * onClick_btnDone refuses a mix of currencies; otherwise it returns RESULT_OK with
 * "param_checked_id" and "param_checked_item".
 */
package com.t2.t2expense;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountActivityAllUser extends LockableListActivity {

	private MyApplication appState;
	private DBAdapter dbAdapter;
	protected final Context ACTIVITY = this;

	private ArrayList<HashMap<String, String>> listContent = new ArrayList<HashMap<String, String>>();
	/**
	 * Account ids in row order: index j here is row j of titleArray and of the list view.
	 */
	private ArrayList<String> idArray = new ArrayList<String>();
	private Bundle bundle;
	protected String LOG_TAG = "com.t2.t2expense.AccountActivityAllUser";
	private CheckBox chkAll;
	ListView listView;
	protected boolean isFormReady;
	/**
	 * Number of pre-checked matches from the last reload; onResume compares it with the row count.
	 */
	private int checkedItemCount = 0;
	private ArrayList<String> titleArray;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		appState = ((MyApplication) this.getApplicationContext());
		appState.applyLocale();
		isFormReady = false;

		Utils.applyTheme(this, 0);

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.account_list_all_user);
		this.setTitle(getResources().getString(R.string.account));

		Utils.setWallpaper(this);

		chkAll = (CheckBox) findViewById(R.id.chkAll);
		listView = (ListView) findViewById(android.R.id.list);

		dbAdapter = DBAdapter.getDBAdapterInstance(this);

		bundle = this.getIntent().getExtras();
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		chkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isFormReady) {
					for (int i = 0; i < listView.getCount(); i++) {
						listView.setItemChecked(i, isChecked);
					}
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		Utils.showAds(this);
		repopulateList();
		// With no rows and no ids passed in, 0 equals 0, so the box is ticked.
		if (checkedItemCount == idArray.size()) {
			chkAll.setChecked(true);
		}
		isFormReady = true;
	}

	// ////////////////////////////////////////////////////////////////////
	// UI
	// ///////////////////////////////////////////////////////////////////

	private void repopulateList() {
		dbAdapter.openDataBase();

		// Rows come grouped by owning user, then in each user's account order, which is the order
		// shown.
		String query = "SELECT a.id, a.name as account_name, u.name as user_name, currency FROM account a INNER JOIN user u ON a.user_id = u.id ORDER BY a.user_id, a.order_no";
		ArrayList<HashMap<String, Object>> result = dbAdapter.getMapList(query, null);

		dbAdapter.close();

		listContent.clear();
		idArray.clear();

		// A new list is built on every reload; onClick_btnDone reads the labels from it by
		// position.
		titleArray = new ArrayList<String>();
		for (HashMap<String, Object> map : result) {
			// Each label ends in "(CUR)", e.g. "Ann:Cash (USD)"; onClick_btnDone cuts the currency
			// from this tail, so changing the format breaks that check.
			titleArray.add(Utils.toString(map.get("user_name")) + ":" + Utils.toString(map.get("account_name"))
					+ " (" + Utils.toString(map.get("currency") + ")"));
			idArray.add(Utils.toString(map.get("id")));
		}

		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, titleArray));

		checkedItemCount = 0;
		if (bundle != null) {
			String[] checkedIds = bundle.getStringArray("param_init_data");
			if (checkedIds != null && checkedIds.length > 0) {
				// Ids that are not in the list are skipped, and an id passed twice is counted
				// twice.
				for (int i = 0; i < checkedIds.length; i++) {
					for (int j = 0; j < idArray.size(); j++) {
						if (idArray.get(j).equals(checkedIds[i])) {
							listView.setItemChecked(j, true);
							checkedItemCount++;
						}
					}
				}
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// ACTION
	// ///////////////////////////////////////////////////////////////////

	public void onClick_btnDone(View view) {
		// Both arrays are picked with the same checked positions, so checkedId[i] belongs to
		// checkedItem[i].
		String[] checkedId = Utils.getSelectedItems(idArray, Utils.getSeletedItemIds(listView));
		String[] checkedItem = Utils.getSelectedItems(titleArray, Utils.getSeletedItemIds(listView));

		boolean error = false;
		String lastCurrency = "";
		for (int i = 0; i < checkedItem.length; i++) {
			// Takes the three characters before the closing ")": for "Ann:Cash (USD)" (length 14)
			// this is substring(10, 13) = "USD".
			String thisCurrency = checkedItem[i].substring(checkedItem[i].length() - 4, checkedItem[i].length() - 1);

			// Each label is compared with the one before it and the loop stops at the first
			// difference, so a selection passes only when every currency is the same; an empty
			// selection passes and returns empty arrays.
			if (i > 0 && !thisCurrency.equals(lastCurrency)) {
				error = true;
				break;
			}

			lastCurrency = thisCurrency;
		}

		if (error) {
			Utils.alert(ACTIVITY, getResources().getString(R.string.error_multicurrency_selected));
		} else {
			Intent i = new Intent();
			Bundle b = new Bundle();

			b.putStringArray("param_checked_id", checkedId);
			b.putStringArray("param_checked_item", checkedItem);

			i.putExtras(b);

			setResult(RESULT_OK, i);
			finish();
		}
	}
}
