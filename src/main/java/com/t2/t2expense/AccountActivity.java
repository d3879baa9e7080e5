/*
 * Lists one user's accounts from the account table in one of three modes set by the caller's
 * param_list_mode extra. Mode 0 is a multi-select picker that returns checked ids and names, mode
 * 1 returns the single tapped account, and mode 2 manages accounts through a context menu.
 * repopulateList rebuilds the rows and the parallel idArray whenever the user spinner changes or
 * the screen resumes. In modes 1 and 2 rows can be dragged: the drop listener keeps idArray in
 * step and onPause writes the new order back. The database is opened and closed around each use.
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
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.galsaren.DragNDrop.DragListener;
import com.galsaren.DragNDrop.DragNDropAdapter;
import com.galsaren.DragNDrop.DragNDropListView;
import com.galsaren.DragNDrop.DropListener;
import com.galsaren.DragNDrop.RemoveListener;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.db.DBService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class AccountActivity extends LockableListActivity {	
	
	protected final Context ACTIVITY = this;
	/**
	 * Row maps with name, description, currency and image for modes 1 and 2; mode 0 leaves it
	 * empty and uses titleArray instead.
	 */
	private ArrayList<HashMap<String, String>> listContent = new ArrayList<HashMap<String, String>>();
	
	private DBAdapter dbAdapter;
	/**
	 * Account id for each list row, index-aligned with the adapter, so a row position maps
	 * straight to a database id.
	 */
	private ArrayList<String> idArray = new ArrayList<String>();
	/**
	 * Account names in row order, filled only in mode 0 and read by onClick_btnDone alongside
	 * idArray.
	 */
	private ArrayList<String> titleArray;
	private int listMode;
	private LinearLayout linearLayoutButons;
	private LinearLayout linearLayoutAdd;
	private LinearLayout layoutCheckall;
	ListView listView;
	
	private Bundle bundle;
	private int paramListMode = 0;
	protected String LOG_TAG = "com.t2.t2expense.AccountActivity";
	/**
	 * Set by a drop; onPause saves order_no values only when it is true.
	 */
	private boolean isOrderChanged = false;
	
	private MyApplication appState;
	
	private String defaultCurrencyCode;

	private CheckBox chkAll;
	private LinearLayout rootView;
	private Spinner spnUser;
	
	private String selectedCurrencyCode;
	private int selectedUserId;
	private SharedPreferences preferences;
	private boolean showFutureTransaction;

	EditText txtName;
	private String selectedItem;
	private String selectedItemId;
	/**
	 * Holds parallel "id" and "name" arrays whose indexes match the spinner positions, so
	 * spnUser's selected position indexes both.
	 */
	private HashMap<String, String[]> userPair;
	
	private DropListener mDropListener = new DropListener() {
		public void onDrop(int from, int to) {
			ListAdapter adapter = getListAdapter();
			if(adapter instanceof DragNDropAdapter){
				((DragNDropAdapter)adapter).onDrop(from, to);
				
				// The id moves exactly as the adapter row did; for example ids [a,b,c] with from 0
				// and to 2 become [b,c] after the remove and then [b,c,a].
				String temp = idArray.get(from);
				idArray.remove(from);
				idArray.add(to, temp);				
				
				getListView().invalidateViews();
				isOrderChanged = true;
			}
		}
	};
	
	private RemoveListener mRemoveListener = new RemoveListener() {
		public void onRemove(int which) {
			ListAdapter adapter = getListAdapter();
			if(adapter instanceof DragNDropAdapter){
				((DragNDropAdapter)adapter).onRemove(which);
				getListView().invalidateViews();
			}
		}
	};
	
	private DragListener mDragListener = new DragListener() {

		// Highlight colour used while an item is dragged; the item's own colour is saved in
		// defaultBackgroundColor and put back in onStopDrag.
		int backgroundColor = 0xe013bd0f;
		int defaultBackgroundColor;
		
		public void onDrag(int x, int y, ListView listView) {
		}

		public void onStartDrag(View itemView) {
			itemView.setVisibility(View.INVISIBLE);
			// The current background colour is read before it is overwritten so onStopDrag can
			// restore it.
			defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
			itemView.setBackgroundColor(backgroundColor);
			ImageView iv = (ImageView)itemView.findViewById(R.id.ImageView01);
			if (iv != null) iv.setVisibility(View.INVISIBLE);
		}

		public void onStopDrag(View itemView) {
			itemView.setVisibility(View.VISIBLE);
			itemView.setBackgroundColor(defaultBackgroundColor);
			ImageView iv = (ImageView)itemView.findViewById(R.id.ImageView01);
			if (iv != null) iv.setVisibility(View.VISIBLE);
		}

	
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		appState = ((MyApplication)getApplicationContext());
		appState.applyLocale();

		Utils.applyTheme(this, 0);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_list);
		
		setTitle(getResources().getString(R.string.account));

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Passed to the balance calculation in repopulateList, so the shown balances include or
		// exclude future transactions by this preference.
		showFutureTransaction = preferences.getBoolean("pref_future_trans", false);

		Utils.setWallpaper(this);
		Utils.showAds(this);

		layoutCheckall = (LinearLayout) findViewById(R.id.layoutCheckall);
		chkAll = (CheckBox) findViewById(R.id.chkAll);
		listView = (ListView) findViewById(android.R.id.list);
		
		txtName = (EditText) findViewById(R.id.txtName);
		txtName.setHint(R.string.new_account_hint);
		
		linearLayoutButons = (LinearLayout) findViewById(R.id.LinearLayoutButons);
		linearLayoutAdd = (LinearLayout) findViewById(R.id.linearLayoutAdd);
		spnUser = (Spinner) findViewById(R.id.spnUser);

		dbAdapter = DBAdapter.getDBAdapterInstance(this);
		
		defaultCurrencyCode = DBService.getDefaultCurrency(dbAdapter);

		//user
		ArrayList<HashMap<String, Object>> userList = DBService.getAllUser(dbAdapter);
		userPair = Utils.extractPair("id", "name", userList);		
		Utils.fillSpinner(ACTIVITY, spnUser, userPair.get("name"), 0);
		spnUser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			// Any change of user reloads the list for that user.
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				repopulateList();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		//Set maximum string length
		InputFilter[] FilterArray = new InputFilter[1];
		// The maximum name length comes from a string resource and is converted to an int for the
		// length filter.
		FilterArray[0] = new InputFilter.LengthFilter( Utils.toInteger( getResources().getString(R.string.account_name_maxlength)) );
		txtName.setFilters(FilterArray);
		
		bundle = getIntent().getExtras();
		listMode = bundle.getInt("param_list_mode");
		selectedUserId = bundle.getInt("param_user");
		selectedCurrencyCode = bundle.getString("param_currency");
		
		// A positive param_user picks the matching spinner entry and disables the spinner, locking
		// the list to that user; a missing extra reads as 0 and leaves the spinner free.
		if (selectedUserId > 0) {
			for (int i = 0; i < userPair.get("id").length; i++) {
				if (selectedUserId == Utils.toInteger(userPair.get("id")[i])) {
					spnUser.setSelection(i);
					spnUser.setEnabled(false);
				}
			}			
		}
		
		if (listMode == 0) {
			// Mode 0: checkbox rows with multiple choice and the done/cancel buttons, and no
			// add-account row.
			paramListMode = android.R.layout.simple_list_item_multiple_choice;
			linearLayoutButons.setVisibility(View.VISIBLE);
			layoutCheckall.setVisibility(View.VISIBLE);
			linearLayoutAdd.setVisibility(View.GONE);
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE); //Multi-selectable
		} else if (listMode == 2) {
			paramListMode = android.R.layout.simple_list_item_1;
			linearLayoutButons.setVisibility(View.GONE);
			layoutCheckall.setVisibility(View.GONE);
			linearLayoutAdd.setVisibility(View.VISIBLE);
			registerForContextMenu(listView);
			
			// Mode 2: a tap opens the same context menu a long press would.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View view, int arg2,
						long arg3) {
					openContextMenu(view);
				}
			});
			
		} else if (listMode == 1) {
			paramListMode = android.R.layout.simple_list_item_1;
			linearLayoutButons.setVisibility(View.GONE);
			layoutCheckall.setVisibility(View.GONE);
			linearLayoutAdd.setVisibility(View.VISIBLE);
			registerForContextMenu(listView);
			
			//Return the selected account to the calling activity
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v, int i,
						long l) {
					
					//Go back previous activity
					Intent intent = new Intent();
					Bundle bun = new Bundle();					

					bun.putString("userId", userPair.get("id")[spnUser.getSelectedItemPosition()]);
					bun.putString("userName", userPair.get("name")[spnUser.getSelectedItemPosition()]);
					bun.putString("key", idArray.get(i));
					bun.putString("value", Utils.toString(listContent.get(i).get("name")));
					bun.putString("currency", Utils.toString(listContent.get(i).get("currency")));
					intent.putExtras(bun);
					setResult(RESULT_OK, intent);
					finish();
					
				}
			});		
		} 
	}
	
	@Override
	public void onPause() {
		// Each account id in row order gets order_no i+1, so the first row is saved as 1, the
		// second as 2, and so on.
		if (isOrderChanged) {
			ListAdapter adapter = getListAdapter();
			
			dbAdapter.openDataBase();
			for (int i = 0; i < adapter.getCount(); i++) {
				ContentValues initialValues = new ContentValues();
				initialValues.put("order_no", (i+1));
				String whereClause = "id = ?";
				String[] whereArgs = new String[] { Utils.toString(idArray.get(i)) };				
				dbAdapter.updateRecordInDB("account", initialValues, whereClause, whereArgs);
				Log.i(LOG_TAG, Utils.toString(adapter.getItem(i)));				
			}
			dbAdapter.close();
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		Utils.showAds(this);
		repopulateList();
		
		//Warn that only accounts in the given currency are listed
		if ( Utils.isNotBlank(selectedCurrencyCode) ) {
			String msg = String.format( getResources().getString( R.string.wanrning_only_currency_listed ), 
					selectedCurrencyCode);
			Toast.makeText(ACTIVITY, msg, Toast.LENGTH_LONG).show();
		}
		
		super.onResume();
	}
	
	/**
	 * Reloads the accounts of the spinner's current user, ordered by order_no and filtered by
	 * selectedCurrencyCode when that is not blank. It clears and refills idArray together with
	 * either titleArray or listContent, then builds an adapter to match the mode.
	 */
	private void repopulateList() {
		
		dbAdapter.openDataBase();
		
		String query = "SELECT *, initial_balance as \"initial_balance[double]\" FROM account WHERE user_id = ? ";
		String[] queryArgs = new String[] { userPair.get("id")[spnUser.getSelectedItemPosition()] };
		
		if ( Utils.isNotBlank(selectedCurrencyCode)) {
			query += " AND currency = ? ";
			// The argument array is rebuilt so the currency follows the user id, matching the
			// order of the two placeholders.
			queryArgs = new String[] { queryArgs[0], selectedCurrencyCode };
		}
		
		query += "ORDER BY order_no"; 

		ArrayList<HashMap<String, Object>> result = dbAdapter.getMapList(query, queryArgs);		
		
		listContent.clear();
		idArray.clear();
		
		if (listMode == 0) {
			titleArray = new ArrayList<String>();
			for (HashMap<String, Object> map : result) {
				titleArray.add(Utils.toString(map.get("name")));
				idArray.add(Utils.toString(map.get("id")));
			}
			setListAdapter(new ArrayAdapter<String>(this, paramListMode, titleArray));
		} else {
			for (HashMap<String, Object> map : result) {
				
				int accountId = Utils.toInteger(map.get("id"));
				double initialBalance = Utils.toDouble(map.get("initial_balance") );
				// Each account's balance is fetched separately, starting from its initial balance
				// and honouring the future-transaction preference.
				double balance = DBService.getAccountBalance(dbAdapter, accountId, Utils.toInteger(userPair.get("id")[spnUser.getSelectedItemPosition()]) ,
						initialBalance, showFutureTransaction);
				
				HashMap<String, String> cat = new HashMap<String, String>();
				// The default account gets a suffix, so an account named Cash with is_default 1
				// shows as Cash followed by the default_item text in parentheses.
				cat.put("name", Utils.toString(map.get("name")) 
						+ ((Utils.toInteger(map.get("is_default")) == 1) ? " (" + getResources().getString(R.string.default_item) + ")"  : ""));
				
				cat.put("description", getResources().getString(R.string.balance) + ": "
						+ Utils.toDoubleWithCurrency(balance, Utils.getCurrencySymbol(ACTIVITY, Utils.toString(map.get("currency")))));
				
				cat.put("currency", Utils.toString(map.get("currency")));
				
				cat.put("image", Utils.toString(map.get("image")));
				listContent.add(cat);
				idArray.add(Utils.toString(map.get("id")));
			}
			
			setListAdapter(new DragNDropAdapter(this, new int[] { R.layout.dragitem },
					new int[] { R.id.txtTitle, R.id.txtDescription, R.id.imgAccount }, listContent, DragNDropAdapter.DisplayModule.ACCOUNT));
		}
		
		ListView listView = this.getListView();
		// Drag, drop and remove listeners are wired only in modes 1 and 2; mode 0 switches
		// dragging off.
		if (listMode != 0) {
			if(listView instanceof DragNDropListView) {
				((DragNDropListView) listView).setDropListener(mDropListener);
				((DragNDropListView) listView).setRemoveListener(mRemoveListener);
				((DragNDropListView) listView).setDragListener(mDragListener);
			}
		} else {
			if(listView instanceof DragNDropListView) {
				((DragNDropListView) listView).setDragEnable(false);
			}
		}

		//set check to already checked item
		if (bundle != null) {
			// Ids passed in param_init_data are matched against the reloaded idArray and their
			// rows checked, so earlier selections survive each reload, including a user change.
			String selectedIds[] = bundle.getStringArray("param_init_data");	
			if (selectedIds != null && selectedIds.length > 0) {
				for (int i = 0; i < selectedIds.length; i++) {
					for (int j = 0; j < idArray.size(); j++) {
						if (idArray.get(j).equals(selectedIds[i])) {
							listView.setItemChecked(j, true);
						}
					}
				}
			}
		}
		dbAdapter.close();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == android.R.id.list) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			menu.setHeaderTitle(listContent.get(info.position).get("name"));
			
			String[] menuItems = getResources().getStringArray(R.array.accountContextMenu);
			for (int i = 0; i<menuItems.length; i++) {
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Item ids follow the accountContextMenu array order: 0 edits, 1 deletes, 2 makes the
		// account the default and 3 opens this month's transactions.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int menuItemIndex = item.getItemId();
		
		selectedItem = listContent.get(info.position).get("name");
		selectedItemId = idArray.get(info.position);
		
		if (menuItemIndex == 0) {
			//Launch activity
			Intent intent = new Intent(ACTIVITY, EditAccountActivity.class);
			Bundle bun = new Bundle();
			bun.putString("param_id", selectedItemId);
			intent.putExtras(bun);
			startActivity(intent);									
		} else if (menuItemIndex == 1) {

			// The last remaining row in the list cannot be deleted.
			if(listView.getCount() == 1) {
				Utils.alert(ACTIVITY, getResources().getString(R.string.error_delete_last_account) );
				return false;
			}
			
			//Check if account has transaction?
			Integer transctionsCount = DBService.totalTransactionsOfAccount(dbAdapter, Utils.toInteger(selectedItemId));
			if (transctionsCount != null && transctionsCount > 0) {
				Utils.alert(ACTIVITY, getResources().getString(R.string.error_delete_account_01));
				return false;
			}

			//Confirm delete record
			new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.delete)
				.setMessage(R.string.delete_account_confirm)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
								try {
									dbAdapter.openDataBase();
									String[] strArray = new String[] { "" + selectedItemId };
									// The list reloads only when a row was actually deleted;
									// failures and exceptions show a toast, and the database is
									// closed in every case.
									if (dbAdapter.deleteRecordInDB("account",
											"id = ?", strArray) > 0) {
										repopulateList();
										Toast.makeText(AccountActivity.this,
												 getResources().getString(R.string.deleted_success),
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(AccountActivity.this,
												getResources().getString(R.string.delete_failed),
												Toast.LENGTH_SHORT).show();
									}
								} catch (Exception ex) {
									Toast.makeText(AccountActivity.this, getResources().getString(R.string.delete_failed),
											Toast.LENGTH_SHORT).show();
								} finally {
									dbAdapter.close();
								}
							}
						}).setNegativeButton(R.string.no, null)
				.show();
		} else if (menuItemIndex == 2) {
			
			//Update default value
			try {
				
				dbAdapter.openDataBase();
				
				ContentValues initialValues = new ContentValues();
			    // Every row that currently has is_default 1 is cleared first, so that only one
			    // account holds the flag once the selected row is set.
			    initialValues.put("is_default", 0);
			    dbAdapter.updateRecordInDB("account", initialValues, "is_default = ?", new String[] {"1"});
								
				String[] strArray = new String[] { selectedItemId };
				ContentValues initialValues2 = new ContentValues();
			    initialValues2.put("is_default", 1);
			    
				if (dbAdapter.updateRecordInDB("account", initialValues2, "id = ?", strArray)) {
					
					repopulateList();

					Toast.makeText(this,
							 getResources().getString(R.string.update_success),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this,
							getResources().getString(R.string.update_failed),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception ex) {
				Toast.makeText(this, getResources().getString(R.string.update_failed),
						Toast.LENGTH_SHORT).show();
			} finally {			
				dbAdapter.close();
			}		
		}
		
		// A separate if rather than an else branch; ids 0 to 2 never match it, so only the fourth
		// entry reaches this code.
		if (menuItemIndex == 3) {
			Calendar c = Calendar.getInstance();
			// The range runs from day 1 to the month's last day; in February of a non-leap year
			// that is the 1st to the 28th.
			c.set(Calendar.DATE, 1);
			String fromDateMonthly = Utils.formatDate(c.getTime(),"yyyy-MM-dd");
			c.set(Calendar.DATE, c.getActualMaximum(Calendar.DAY_OF_MONTH));
			String toDateMonthly = Utils.formatDate(c.getTime(),"yyyy-MM-dd");
	
			//Build intent
			Intent i = new Intent(ACTIVITY, TransactionListActivity.class);
			Bundle bun3 = new Bundle();
			bun3.putInt("param_report_mode", 2);
			// The user is the spinner's, as are the account and user name.
			bun3.putInt("param_user", Utils.toInteger(userPair.get("id")[spnUser.getSelectedItemPosition()]));
			bun3.putString("param_username", userPair.get("name")[spnUser.getSelectedItemPosition()]);
			bun3.putStringArray("param_accounts", new String[]{selectedItemId});
			bun3.putString("param_report_fromdate", fromDateMonthly);
			bun3.putString("param_report_todate", toDateMonthly);
			bun3.putString("param_transaction", "both");
			i.putExtras(bun3);
			startActivity(i);
		}
		return true;
	}

	public void onClick_btnAdd(View view) {
		// A null or all-whitespace name is rejected before the database is opened.
		if (txtName.getText() == null
				|| "".equals(txtName.getText().toString().trim())) {
			Utils.alert(this,
					getResources().getString(R.string.required_account_name));
		
		} else {
			
			try {
				dbAdapter.openDataBase();

				String userId = userPair.get("id")[spnUser.getSelectedItemPosition()];

				// Names must be unique per user; the same name may exist under another user.
				String query = "select count(name) from account where name = ? and user_id = ? ";
				Double count = dbAdapter.queryForDouble(query, new String[] {
						Utils.toString(txtName.getText()).trim(), userId });

				if (count > 0) {
					Utils.alert(this,
							getResources().getString(R.string.already_exists_name));
				} else {

					ContentValues initialValues = new ContentValues();
					initialValues.put("name", txtName.getText().toString().trim());
					initialValues.put("user_id", userId);
					initialValues.put("currency", defaultCurrencyCode);
					// A new account sorts after existing ones until the order is next saved by a
					// drag.
					initialValues.put("order_no", 9999);//Put to last ordering sequence

					long accountId = dbAdapter.insertRecordsInDB("account", null, initialValues);
					
					// The inserted row id is passed on so the new account can be edited at once;
					// -1 is treated as a failed insert.
					if (accountId != -1) {

						Intent intent = new Intent(ACTIVITY, EditAccountActivity.class);
						Bundle bun = new Bundle();
						bun.putString("param_id", Utils.toString(accountId));
						intent.putExtras(bun);
						startActivity(intent);

					} else {

						Toast.makeText(this, getResources().getText(R.string.saved_failed), Toast.LENGTH_SHORT).show();

					}
				}

			} catch (Exception ex) {
				Toast.makeText(this, getResources().getText(R.string.saved_failed), Toast.LENGTH_SHORT).show();
			} finally {
				dbAdapter.close();
			}
		}
	}

	/**
	 * Only mode 0 returns a result, made from the checked rows mapped through idArray and
	 * titleArray; other modes just close.
	 */
	public void onClick_btnDone(View view) {
		//Go back previous activity
		if (listMode == 0) {
			
			String[] checkedIds = Utils.getSelectedItems(idArray, Utils
					.getSeletedItemIds(listView));
			String[] checkedValues = Utils.getSelectedItems(titleArray, Utils
					.getSeletedItemIds(listView));
			
			Intent intent = new Intent();
			Bundle bun = new Bundle();
			bun.putStringArray("param_checked_id", checkedIds);
			bun.putStringArray("param_checked_item", checkedValues);
			intent.putExtras(bun);
			setResult(RESULT_OK, intent);	
		}
		
		Utils.hideSoftKeyboard(this);
		finish();
	}

	private String getCheckedItem() {
		String str = "";
		long[] checkedId = Utils.getSeletedItemIds(listView);

		if (checkedId.length == 0) {
			return str;
		} else {
			for (int i = 0; i < checkedId.length; i++) {
				str += listContent.get((int) checkedId[i]) + ", ";
			}

			str = str.substring(0, str.length() - 2);
			return str;
		}
	}

	public void onClick_btnCancel(View view) {
		Utils.hideSoftKeyboard(this);
		finish();
	}
}
