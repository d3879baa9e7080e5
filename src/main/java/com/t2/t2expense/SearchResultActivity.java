/*
 * Lists the transactions that match search criteria passed in the launching Intent's extras, and
 * adds totals, a sort dialog, per-row quick actions, batch select/delete/mass-update and CSV
 * export/import. onCreate copies each non-blank extra into a param field, converting dates from
 * the application pattern to SQL style, then wires the buttons. onResume calls populateList, which
 * runs doSearch and rebuilds the adapter, the totals and the header. doSearch joins the WHERE
 * fragments from the get...Query helpers into a three-part UNION and reads it through DBAdapter,
 * opening and closing the database around the call. Changes to the sort order or edit mode are
 * followed by populateList so that the new adapter picks them up.
 */
package com.t2.t2expense;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.ShareOnFacebook;
import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.LicenseUtil;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.db.DBService;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SearchResultActivity extends LockableActivity
{
	/**
	 * Request code used when EditTransactionActivity is started for a result; onActivityResult
	 * matches it to reload the list.
	 */
	private static final int 		RESULT_ENABLE 				= 1;
	
	/**
	 * This activity as a Context, for dialogs and toasts built inside anonymous listeners, where
	 * `this` would mean the listener.
	 */
	protected final Context			ACTIVITY 					= this;
	private static final String		LOG_TAG						= "com.t2.t2expense.SearchResultActivity";
	/**
	 * A single flag for the whole list, so one press of btnSelectAll checks every row and the next
	 * press clears every row, whatever rows were toggled by hand in between.
	 */
	protected boolean				paramSelectAll				= false;
	/**
	 * When true, row taps toggle checkboxes and layoutUpdate is shown; when false, taps open the
	 * quick-action popup. populateList passes it to each new adapter.
	 */
	protected boolean				paramEditMode				= false;
	protected boolean				fullscreen					= false;
	/**
	 * Taken from the first result row's account currency; when a search returns no rows it keeps
	 * its earlier value, which is null on the first load.
	 */
	private String 					currencySymbol;

	private ImageButton				btnFullscreen;
	private Button					btnSelectAll;
	private Button					btnDelete;
	private Button					btnUpdate;
	private Button					btnBackToListMode;
	private ImageButton				btnSort;
	private TextView				txtHeader;
	private LinearLayout			layoutBottom;
	private LinearLayout			layoutUpdate;
	private LinearLayout			layoutTotal;
	private TextView				txtTotalExpense;
	private TextView				txtTotalIncome;
	private TextView				txtTotalBalance;
	private TextView				txtStartingBalance;
	private TextView				txtEndingBalance;
	private T2ListView				t2ListView;

	private SharedPreferences 		preferences;
	private DBAdapter 				dbAdapter;

	/**
	 * A null filter field adds no clause, because each query helper tests it for blank first.
	 */
	private String					paramTransactionName;
	private String					paramReceipt;
	private String					paramContact;
	private String					paramDescription;
	private String					paramAmountFrom;
	private String					paramAmountTo;
	/**
	 * Date bounds hold SQL-style strings produced in onCreate and are compared as strings against
	 * the date columns in the range clauses.
	 */
	private String					paramDateFrom;
	private String					paramDateTo;
	private String					paramCreatedDateFrom;
	private String					paramCreatedDateTo;
	private String					paramModifiedDateFrom;	
	private String					paramModifiedDateTo;
	private String					paramCreatedDate;
	private String					paramModifiedDate;
	/**
	 * Array filters hold numeric ids; toIdList parses each entry as a long before it goes into an
	 * IN list.
	 */
	private String[]				paramCategories;
	private String[]				paramAccount;
	private String[]				paramPaymentStatus;
	private String[]				paramTags;
	private String					paramTransactionType;
	/**
	 * Stays null until the sort dialog is first opened, and then holds one entry of the
	 * orderByValue array, which getOrderQuery places after ORDER BY.
	 */
	private String					paramSortBy;
	
	private String[] 				mFileList;

	/**
	 * Position of the last tapped row; the quick-action handler reads it later and checks it
	 * against the current adapter size, because the list can be rebuilt while the popup is open.
	 */
	private Integer 				mSelectedRow;
	/**
	 * Built once in createQuickAction; its items are addressed by insertion index 0 to 7, both in
	 * setItemVisible and in onItemClick.
	 */
	private QuickAction 			mQuickAction;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Locale and theme are applied before super.onCreate and setContentView so that the
		// inflated layout uses them; requestWindowFeature also has to come before any content is
		// set.
		appState = ((MyApplication)getApplicationContext());
		appState.applyLocale();
		Utils.applyTheme(this, 0);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);
		
		// Each filter key is optional: a missing or blank extra leaves its field null, and text
		// values are trimmed.
		Bundle extras = getIntent().getExtras();
		
		if (Utils.isNotBlank(extras.getString("transaction_name")))
			paramTransactionName = extras.getString("transaction_name").trim();

		if (Utils.isNotBlank(extras.getString("receipt")))
			paramReceipt = extras.getString("receipt").trim();

		if (Utils.isNotBlank(extras.getString("contact")))
			paramContact = extras.getString("contact").trim();
	
		if (Utils.isNotBlank(extras.getString("description")))
			paramDescription = extras.getString("description").trim();
		
		if (Utils.isNotBlank(extras.getString("amount_from")))
			paramAmountFrom = extras.getString("amount_from").trim();
		
		if (Utils.isNotBlank(extras.getString("amount_to")))
			paramAmountTo = extras.getString("amount_to").trim();
		
		// Each date extra is parsed with the application pattern and reformatted in SQL style, so
		// that the later string comparisons against b.date follow calendar order.
		if (Utils.isNotBlank(extras.getString("date_from")))
			paramDateFrom = Utils.formatDateToSQLStyle(Utils.toDate(extras.getString("date_from"), Constant.APPLICATION_DATE_PATTERN));
		
		if (Utils.isNotBlank(extras.getString("date_to")))
			paramDateTo = Utils.formatDateToSQLStyle(Utils.toDate(extras.getString("date_to"), Constant.APPLICATION_DATE_PATTERN));
		
		if (Utils.isNotBlank(extras.getString("created_date_from")))
			paramCreatedDateFrom = Utils.formatDateToSQLStyle(Utils.toDate(extras.getString("created_date_from"), Constant.APPLICATION_DATE_PATTERN));
		
		if (Utils.isNotBlank(extras.getString("created_date_to")))
			paramCreatedDateTo = Utils.formatDateToSQLStyle(Utils.toDate(extras.getString("created_date_to"), Constant.APPLICATION_DATE_PATTERN));
		
		if (Utils.isNotBlank(extras.getString("modified_date_from")))
			paramModifiedDateFrom = Utils.formatDateToSQLStyle(Utils.toDate(extras.getString("modified_date_from"), Constant.APPLICATION_DATE_PATTERN));
		
		if (Utils.isNotBlank(extras.getString("modified_date_to")))
			paramModifiedDateTo = Utils.formatDateToSQLStyle(Utils.toDate(extras.getString("modified_date_to"), Constant.APPLICATION_DATE_PATTERN));

		// Array extras go through the array form of Utils.isNotBlank, and the arrays are stored as
		// received.
		if (Utils.isNotBlank(extras.getStringArray("categories")))
			paramCategories = extras.getStringArray("categories");
		
		if (Utils.isNotBlank(extras.getStringArray("account")))
			paramAccount = extras.getStringArray("account");

		if (Utils.isNotBlank(extras.getStringArray("payment_status")))
			paramPaymentStatus = extras.getStringArray("payment_status");
		
		if (Utils.isNotBlank(extras.getStringArray("tags")))
			paramTags = extras.getStringArray("tags");

		if (Utils.isNotBlank(extras.getString("transaction_type")))
			paramTransactionType = extras.getString("transaction_type").trim();

		// preferences supplies the default sort order and the calendar-sync flag; dbAdapter is one
		// shared instance that each operation opens and closes.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		dbAdapter = DBAdapter.getDBAdapterInstance(this);
		//check if custom wallpaper is used
		Utils.setWallpaper(this);
		
		txtTotalExpense = (TextView) findViewById(R.id.txtTotalExpense);
		txtTotalIncome = (TextView) findViewById(R.id.txtTotalIncome);
		txtTotalBalance = (TextView) findViewById(R.id.txtTotalBalance);
		txtEndingBalance = (TextView) findViewById(R.id.txtEndingBalance);
		txtStartingBalance = (TextView) findViewById(R.id.txtStartingBalance);
		txtHeader = (TextView) findViewById(R.id.txtHeader);
		
		btnSort = (ImageButton) findViewById(R.id.btnSort);
		btnFullscreen = (ImageButton) findViewById(R.id.btnFullscreen);
		layoutBottom = (LinearLayout) findViewById(R.id.layoutBottom);
		layoutUpdate = (LinearLayout) findViewById(R.id.layoutUpdate);
		layoutTotal = (LinearLayout) findViewById(R.id.layoutTotal);
		btnSelectAll = (Button) findViewById(R.id.btnSelectAll);
		btnDelete = (Button) findViewById(R.id.btnDelete);
		btnUpdate = (Button) findViewById(R.id.btnUpdate);
		btnBackToListMode = (Button) findViewById(R.id.btnBackToListMode);

		// The list view is created in code and added to layoutList so that it fills its holder;
		// populateList and every handler go through t2ListView.
		t2ListView = new T2ListView(getApplicationContext());  
	    LinearLayout listHolder = (LinearLayout)findViewById(R.id.layoutList);  
	    t2ListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));  
	    listHolder.addView(t2ListView);  
	    
		btnSort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// items are the labels shown and values are the ORDER BY strings at the same
				// indexes, so a chosen index picks its value.
				final String[] items = getResources().getStringArray(R.array.orderByArray);
				final String[] values = getResources().getStringArray(R.array.orderByValue);
				int selectedItem = 0;
				
				// The sort field is seeded from the param_default_order preference, so the dialog
				// can preselect the stored order.
				if (Utils.isBlank(paramSortBy))
					paramSortBy = preferences.getString("param_default_order", "date DESC, time DESC");

				// If no value equals paramSortBy, selectedItem stays 0 and the first entry is
				// shown as checked.
				for (int i=0; i<values.length; i++)
				{
					if (values[i].equals(paramSortBy))
						selectedItem = i;
				}
				
				new AlertDialog.Builder(ACTIVITY).setTitle(getResources().getString(R.string.sort_by)).setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// The list is rebuilt only when a different order is chosen; tapping the
						// entry that is already checked just closes the dialog.
						if (!values[item].equals(paramSortBy))
						{
							paramSortBy = values[item];
							populateList(t2ListView);
						}
						dialog.dismiss();
					}
				}).create().show();
			}
		});
	    
	    
		//Add multi-select / delete / mass update button
		Intent myIntent = getIntent();
		Bundle b = myIntent.getExtras();
		
		// The popup is created before the first populateList in onResume, whose row listener calls
		// it. toggleEditMode then applies the starting visibility: totals shown, update bar
		// hidden.
		createQuickAction();
		toggleEditMode();
		
		btnSelectAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The flag is flipped first and then written into every row, so all rows end up
				// with the same state.
				paramSelectAll = !paramSelectAll;
				@SuppressWarnings("unchecked")
				TransactionListAdapter adapter	= (TransactionListAdapter) t2ListView.getAdapter();
									
				if (adapter == null)
				{
					Toast.makeText(ACTIVITY, getResources().getString(R.string.no_data), Toast.LENGTH_SHORT).show();
				}
				else
				{
					ImageView chk;
					
					for (int i=0; i<adapter.getCount(); i++)
					{
						// The row's "checked" value is what the update and delete buttons read. A
						// row with no stored checkbox view still gets its value set, so it counts
						// when read later even though no image is changed.
						adapter.getItem(i).put("checked", paramSelectAll);
						
						chk = (ImageView) adapter.getItem(i).get("checkbox");
						if (chk != null)
							chk.setImageResource(paramSelectAll ? R.drawable.ic_toolbar_checkbox_on : R.drawable.ic_toolbar_checkbox_off);
					}
				}
			}	
		});
		// Collects the "id" of every checked row and passes the list as param_id to
		// MassUpdateActivity; onResume reloads the results when the user comes back.
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				@SuppressWarnings("unchecked")
				TransactionListAdapter adapter	= (TransactionListAdapter) t2ListView.getAdapter();
									
				if (adapter != null)
				{
					// check at least one item selected
					ArrayList<Integer> selectedId = new ArrayList<Integer>();
					
					for (int i=0; i<adapter.getCount(); i++)
					{
						if (Utils.toBoolean(adapter.getItem(i).get("checked")))
						{
							selectedId.add(Utils.toInteger(adapter.getItem(i).get("id")));
						}
					}
					
					// With no row checked, nothing is launched and only an alert is shown.
					if (selectedId.size() == 0)
					{
						Utils.alert(ACTIVITY, getResources().getString(R.string.no_item_selected));
					}
					else
					{
						//redirect to action class to update assigned Id.
						Intent intent = new Intent(SearchResultActivity.this, MassUpdateActivity.class);
						Bundle extras = new Bundle();
						extras.putIntegerArrayList("param_id" , selectedId);
						intent.putExtras(extras);
						startActivity(intent);
					}
				}
				else
				{
					Toast.makeText(ACTIVITY, getResources().getString(R.string.no_data), Toast.LENGTH_SHORT).show();
				}
			}	
		});

		// Leaving edit mode rebuilds the adapter from the database, so the checked states are
		// dropped along with the checkboxes.
		btnBackToListMode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				paramEditMode = false;
				toggleEditMode();

				populateList(t2ListView);
			}	
		});
		
		// Builds a comma-joined id list from the checked rows, e.g. rows with ids 3 and 7 give
		// "3,7," and the trailing comma is removed below to give "3,7".
		btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				@SuppressWarnings("unchecked")
				TransactionListAdapter adapter	= (TransactionListAdapter) t2ListView.getAdapter();
									
				if (adapter != null)
				{
					// check at least one item selected and concatenate selected ID
					StringBuilder str = new StringBuilder();
					int checkedCount = 0;
					
					for (int i=0; i<adapter.getCount(); i++)
					{
						if (Utils.toBoolean(adapter.getItem(i).get("checked")))
						{
							checkedCount++;
							str.append(adapter.getItem(i).get("id"));
							str.append(",");
						}
					}
					if (checkedCount == 0)
					{
						Utils.alert(ACTIVITY, getResources().getString(R.string.no_item_selected));
					}
					else
					{
						str.deleteCharAt(str.length()-1);
						
						// The confirmation text is formatted with the number of checked rows, so
						// the user sees how many will be deleted.
						String msg = String.format(getResources().getString(R.string.confirm_batch_delete), checkedCount);
						new AlertDialog.Builder(ACTIVITY)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.delete )
							.setMessage(msg)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int which) {
									   try
									   {
										    // The list is refreshed after the DELETE inside the
										    // same try; any exception shows delete_failed, and the
										    // finally block closes the database in both cases.
										    dbAdapter.openDataBase();
										    String sql = "DELETE FROM transactions WHERE id IN (" + Utils.toString(str) + ")";
										    
											dbAdapter.execute(sql);
											populateList(t2ListView);
											Toast.makeText(SearchResultActivity.this, getResources().getString(R.string.deleted_success), Toast.LENGTH_SHORT).show();
										   
									   }
									   catch (Exception e)
									   {
										   Toast.makeText(SearchResultActivity.this, getResources().getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
									   }
									   finally{
										   dbAdapter.close();
									   }
								   }
							})
							.setNegativeButton(R.string.no, null)
							.show();				
					}
				}
				else
				{
					Toast.makeText(ACTIVITY, getResources().getString(R.string.no_data), Toast.LENGTH_SHORT).show();
				}
			}	
		});

		//Add fullscreen toggle button
		btnFullscreen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Fullscreen hides the bottom layout and swaps the button icon; pressing again
				// restores both.
				fullscreen = !fullscreen; 

				if (fullscreen)
				{
					btnFullscreen.setImageResource(R.drawable.ic_toolbar_fullscreen_exit);
					
					//hide bottom layout
					layoutBottom.setVisibility(View.GONE);
				}
				else
				{
					btnFullscreen.setImageResource(R.drawable.ic_toolbar_fullscreen);

					//show bottom layout
					layoutBottom.setVisibility(View.VISIBLE);
				}
			}
		});
	} 
	
	
	/**
	 * The list is rebuilt on every return to the foreground, so changes made in activities
	 * launched from here (mass update, add, return money) show up.
	 */
	@Override
	public void onResume()
	{
		Utils.showAds(this);
		
		populateList(t2ListView);
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only an OK result for RESULT_ENABLE reloads the list and returns early; every other
		// result is passed to the superclass.
		if (resultCode == RESULT_OK)
		{
	    	switch (requestCode) 
	        {
		        case RESULT_ENABLE:
		            if (resultCode == RESULT_OK) {
		            	populateList(t2ListView);
		            }
		        	return;
		        default:
		        	break;
	        }
		}
    	super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressWarnings("unchecked")
	private void populateList(ListView myList)
	{
		// doSearch returns null when the query fails, and that case is handled like an empty
		// result.
		ArrayList<HashMap<String, Object>> transactionList = doSearch();
		
		double totalExpense			= 0d;
		double totalIncome			= 0d;

		double startingBalance 		= 0d;

		if (transactionList != null && transactionList.size() > 0) {
			// The symbol comes from the first row's account currency and is used to format all
			// five totals.
			currencySymbol = Utils.getCurrencySymbol(ACTIVITY,
					Utils.toString(transactionList.get(0).get("currency")));
			
			// The earliest date among the rows, whatever the sort order, is the cut-off for the
			// beginning balance of the selected accounts.
			String earliest = Utils.toString(transactionList.get(transactionList.size()-1).get("date"));
			// The dates are compared as strings, which matches calendar order for yyyy-MM-dd
			// values. Blank dates are skipped, and a blank seed is replaced by the first non-blank
			// date.
			for (HashMap<String, Object> row : transactionList) {
				String d = Utils.toString(row.get("date"));
				if (Utils.isNotBlank(d) && (Utils.isBlank(earliest) || d.compareTo(earliest) < 0))
					earliest = d;
			}
			// The earliest date is parsed and reformatted in SQL style as the cut-off for
			// DBService.getBeginningBalance, along with the account filter (null when none) and
			// the first row's currency.
			Date date = Utils.toDate(earliest, "yyyy-MM-dd");
			startingBalance = DBService.getBeginningBalance(ACTIVITY, Utils.formatDateToSQLStyle(date), null, paramAccount, Utils.toString(transactionList.get(0).get("currency")), false);

			// With no account filter, rows whose transfer_id converts to nonzero are left out of
			// the totals. With an account filter, transfer rows count only when their fromUser and
			// toUser names differ. Example with accounts selected: expense 50, income 80 and a
			// transfer typed expense 20 between two different users give totalExpense 70 and
			// totalIncome 80.
			for (HashMap<String, Object> map : transactionList) {
				int transferId = Utils.toInteger(map.get("transfer_id"));
				if (paramAccount == null) {
					if (transferId == 0) {
						if ("expense".equalsIgnoreCase(Utils.toString(map.get("type")))) {
							totalExpense += Utils.toDouble(map.get("amount"));
							
						} else if ("income".equalsIgnoreCase(Utils.toString(map.get("type")))) {
							totalIncome += Utils.toDouble(map.get("amount"));
						}
					}
				} else {
					if (transferId == 0 || (transferId > 0 && !Utils.toString(map.get("fromUser")).equals(Utils.toString(map.get("toUser"))))) {
						if ("expense".equalsIgnoreCase(Utils.toString(map.get("type")))) {
							totalExpense += Utils.toDouble(map.get("amount"));

						} else if ("income".equalsIgnoreCase(Utils.toString(map.get("type")))) {
							totalIncome += Utils.toDouble(map.get("amount"));
						}
					}
				}
			}
			// A fresh adapter is built on every call; clearing the old one first makes the list
			// drop views bound to the previous data.
			TransactionListAdapter adapter = new TransactionListAdapter(this,
					R.layout.transaction_list_row, transactionList);

			adapter.setEditMode(paramEditMode);
			// All-user mode is on exactly when no account filter was passed in.
			adapter.setAllUserMode(paramAccount==null);
			
			myList.setAdapter(null);
			myList.setAdapter(adapter);
			// A zero cache color hint keeps the list from drawing a solid background while
			// scrolling, so the wallpaper stays visible.
			myList.setCacheColorHint(0);

			// The listener is attached again on every rebuild and reads paramEditMode at tap time,
			// so switching modes needs no new listener.
			myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View view,
						int position, long arg3) {
					mSelectedRow = position;

					if (paramEditMode) {
						final TransactionListAdapter adapter = (TransactionListAdapter) t2ListView
								.getAdapter();
						ImageView chk = (ImageView) adapter
								.getItem(mSelectedRow).get("checkbox");

						boolean checked = (Boolean) adapter.getItem(
								mSelectedRow).get("checked");

						if (chk != null) {
							// The row's boolean is inverted and stored back only when the row has
							// a checkbox view, and then the image is updated to match.
							checked = checked ? false : true;

							adapter.getItem(mSelectedRow).put("checked",
									checked);

							chk.setImageResource(checked ? R.drawable.ic_toolbar_checkbox_on
									: R.drawable.ic_toolbar_checkbox_off);
						}
					} else {

						// Outside edit mode, items are shown or hidden by their insertion index: 5
						// (open recurring) needs is_repeat 1 and repeat_id above 0, 0 and 1
						// (return money, history) need a loan master row, and 6 (open loan) needs
						// loans_id above 0.
						if (mSelectedRow != null
								&& t2ListView.getAdapter().getCount() > mSelectedRow) {
							HashMap<String, Object> selectedItem = (HashMap<String, Object>) t2ListView
									.getAdapter().getItem(mSelectedRow);
							// recurring transaction
							if (Utils.toInteger(selectedItem.get("is_repeat")) == 1 && Utils.toInteger(selectedItem.get("repeat_id")) > 0) {
								mQuickAction.setItemVisible(5, true);
							} else {
								mQuickAction.setItemVisible(5, false);
							}
							if (Utils.toInteger(selectedItem.get("is_loans")) == 1) {
								//master data
								mQuickAction.setItemVisible(0, true);
								mQuickAction.setItemVisible(1, true);
							} else {
								mQuickAction.setItemVisible(0, false);
								mQuickAction.setItemVisible(1, false);
							}
							if (Utils.toInteger(selectedItem.get("loans_id")) > 0) {
								mQuickAction.setItemVisible(6, true);
							} else {
								mQuickAction.setItemVisible(6, false);
							}
							mQuickAction.show(view);
						}
					}
				}
			});
		} else {
			myList.setAdapter(null);
		}

		// Example: a starting balance of 100, income 80 and expense 70 give due 10 and an ending
		// balance of 110.
		double due = totalIncome - totalExpense;
		double endingBalance = startingBalance + due;

		// Totals are shown only when accounts were selected. toggleEditMode can make layoutTotal
		// visible again, and the next populateList hides it again when no account filter is set.
		if (paramAccount != null && paramAccount.length != 0) {
			txtTotalIncome.setText(Utils.toDoubleWithCurrency(
					totalIncome, currencySymbol));
			txtTotalExpense.setText(Utils.toDoubleWithCurrency(
					totalExpense, currencySymbol));
			txtTotalBalance.setText(Utils.toDoubleWithCurrency(
					due, currencySymbol));
			txtStartingBalance.setText(Utils.toDoubleWithCurrency(
					startingBalance, currencySymbol));
			txtEndingBalance.setText(Utils.toDoubleWithCurrency(
					endingBalance, currencySymbol));

		} else {
			layoutTotal.setVisibility(View.GONE);
		}

		// change the header
		String msg = "";
		// The header shows the row count, and 0 when the search returned null or no rows.
		if (transactionList != null && transactionList.size() > 0)
			msg = String.format(
					getResources().getString(R.string.item_count),
					transactionList.size());
		else
			msg = String.format(
					getResources().getString(R.string.item_count), 0);

		txtHeader.setText(msg);
	}

	/**
	 * Builds the search SQL and runs it; any exception is swallowed and null is returned, and the
	 * database is closed in every case.
	 */
	private ArrayList<HashMap<String, Object>> doSearch()
	{
		ArrayList<HashMap<String, Object>> list = null;
		StringBuilder str = new StringBuilder();
		
		dbAdapter.openDataBase(); 
		
		try
		{
			// "1=1" lets every fragment start with AND. The same condition string is added to all
			// three SELECTs of the UNION, so each filter applies to each branch, and
			// DBService.getEnabledTransactionQuery is always added last.
			String conditions = " WHERE 1=1 " + getTransactionNameQuery() + getReceiptQuery() + getContactQuery() + getDescriptionQuery() + getAmountRangeQuery() + 
									getDateRangeQuery() + getCreatedDateRangeQuery() + getModifiedDateRangeQuery() + getTransactionQuery() + getCategoryQuery() +
									getAccountQuery()  + getPaymentStatusQuery() + getTagsQuery() + DBService.getEnabledTransactionQuery();

			// First branch: ordinary rows that are neither loans nor transfers. All three branches
			// must give the same columns in the same order for the UNION, so columns that only
			// apply to transfers or loans are filled with empty strings here.
			str.append("SELECT b.id as id, b.date as date, b.time as time, b.return_date as return_date, b.created_date as created_date, b.last_update as last_update, b.contact as contact, b.user AS user, b2.contact as return_contact, b.amount as \"amount[double]\", '' as return_amount, c.id as category_id, c.name as category, c.return_type as return_type, b.type as type, p.name as account, ps.name as payment_status, a.name as user_name, p.currency as currency, b.reason as reason, b.is_repeat as is_repeat, b.is_loans as is_loans, b.loans_id as loans_id, b.repeat_id as repeat_id, b.ref as ref, b.description as description, b.receipt_img as receipt_img, c.color as color, b.tags as tags, b.transfer_id as transfer_id, '' as fromUser, '' toUser, ''  as fromAccount, '' as toAccount, b.status as status, '' as returnContact, b.status AS returnStatus, '' as toCurrency, '' as fromCurrency ");
			str.append("FROM transactions b ");
			str.append("LEFT JOIN transactions b2 ON b2.id = b.loans_id ");
			str.append("INNER JOIN user a ON b.user = a.id ");
			str.append("LEFT OUTER JOIN category c ON b.category = c.id ");
			str.append("INNER JOIN account p ON b.account = p.id ");
			str.append("LEFT OUTER JOIN payment_status ps ON b.payment_status = ps.id ");
			str.append(conditions);
			str.append(" AND b.is_loans != 1 AND b.transfer_id is null ");
			str.append(" UNION ");
			// Second branch: transfer rows. The transfer table is joined to get both users' and
			// accounts' names and currencies, and GROUP BY transfer_id collapses the transactions
			// of one transfer into a single result row.
			str.append("SELECT b.id as id, b.date as date, b.time as time, b.return_date as return_date, b.created_date as created_date, b.last_update as last_update, b.contact as contact, b.user AS user, b2.contact as return_contact, b.amount as \"amount[double]\", '' as return_amount, c.id as category_id, c.name as category, c.return_type as return_type, b.type as type, p.name as account, ps.name as payment_status, a.name as user_name, p.currency as currency, b.reason as reason, b.is_repeat as is_repeat, b.is_loans as is_loans, b.loans_id as loans_id, b.repeat_id as repeat_id, b.ref as ref, b.description as description, b.receipt_img as receipt_img, c.color as color, b.tags as tags, b.transfer_id as transfer_id, fromUser.name as fromUser, toUser.name as toUser, fromAccount.name as fromAccount, toAccount.name as toAccount, b.status as status, '' as returnContact, '' AS returnStatus, toAccount.currency as toCurrency, fromAccount.currency as fromCurrency ");
			str.append("FROM transactions b ");
			str.append("LEFT JOIN transactions b2 ON b2.id = b.loans_id ");
			str.append("INNER JOIN user a ON b.user = a.id ");
			str.append("LEFT OUTER JOIN category c ON b.category = c.id ");
			str.append("INNER JOIN account p ON b.account = p.id ");
			str.append("LEFT OUTER JOIN payment_status ps ON b.payment_status = ps.id ");
			str.append("LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id ");
			str.append("LEFT OUTER JOIN USER fromUser ON tf.from_user = fromUser.id ");
			str.append("LEFT OUTER JOIN USER toUser ON tf.to_user = toUser.id ");
			str.append("LEFT OUTER JOIN account fromAccount ON tf.from_account = fromAccount.id ");
			str.append("LEFT OUTER JOIN account toAccount ON tf.to_account = toAccount.id ");
			str.append(conditions);
			str.append(" AND b.transfer_id > 0 GROUP BY b.transfer_id ");

			str.append(" UNION ");
			// Third branch: loan master rows. return_amount sums the amounts of linked rows with
			// status 1 through loans_id, and SQLite's total() returns 0.0 rather than null when
			// there are none. b2 supplies returnContact and returnStatus from a status-1 return.
			str.append("SELECT b.id as id, b.date as date, b.time as time, b.return_date as return_date, b.created_date as created_date, b.last_update as last_update, b.contact as contact, b.user AS user, '' as return_contact, b.amount as \"amount[double]\", (SELECT total(amount) FROM transactions WHERE loans_id = b.id and status = 1) as return_amount, c.id as category_id, c.name as category, c.return_type as return_type, b.type as type, p.name as account, ps.name as payment_status, a.name as user_name, p.currency as currency, b.reason as reason, b.is_repeat as is_repeat, b.is_loans as is_loans, b.loans_id as loans_id, b.repeat_id as repeat_id, b.ref as ref, b.description as description, b.receipt_img as receipt_img, c.color as color, b.tags as tags, b.transfer_id as transfer_id, '' as fromUser, '' toUser, ''  as fromAccount, '' as toAccount, b.status as status, b2.contact as returnContact, b2.status AS returnStatus, '' as toCurrency, '' as fromCurrency ");
			str.append("FROM transactions b ");
			str.append("INNER JOIN user a ON b.user = a.id ");
			str.append("LEFT OUTER JOIN category c ON b.category = c.id ");
			str.append("INNER JOIN account p ON b.account = p.id ");
			str.append("LEFT JOIN transactions b2 ON b2.loans_id = b.id and b2.status = 1 ");
			str.append("LEFT OUTER JOIN payment_status ps ON b.payment_status = ps.id ");
			str.append(conditions);
			str.append(" AND b.is_loans = 1 AND b.transfer_id is null ");
			// The ORDER BY applies to the whole UNION, so the sort values refer to output aliases
			// such as date and time.
			str.append(getOrderQuery());
						
			String query = str.toString();
			
			Log.i("com.t2.t2expense.SearchResultActivity", query);
			
			// Each result row becomes a map keyed by its column alias; populateList, the adapter
			// and the handlers read those keys.
			list = dbAdapter.getMapList(query, null);
		}
		catch (Exception e)
		{
			//do nothing
		}
		finally
		{
			dbAdapter.close();
		}

		return list;
	}
	

	private String getOrderQuery() {
		// Without a chosen order, the newest date first is used, then the latest time.
		return " ORDER BY " + (Utils.isBlank(paramSortBy) ? "date DESC, time DESC" : paramSortBy);
	}


	private String getTransactionNameQuery()
	{
		// The text filters match substrings with LIKE '%value%' after Utils.escapeSQL; a blank
		// value adds no clause.
		return Utils.isNotBlank(paramTransactionName)? " AND b.reason like '%"+Utils.escapeSQL(paramTransactionName)+"%'" : "";
	}

	private String getReceiptQuery()
	{
		return Utils.isNotBlank(paramReceipt)? " AND b.ref like '%"+Utils.escapeSQL(paramReceipt)+"%'" : "";
	}

	private String getContactQuery()
	{
		return Utils.isNotBlank(paramContact)? " AND b.contact like '%"+Utils.escapeSQL(paramContact)+"%'" : "";
	}

	private String getDescriptionQuery()
	{
		return Utils.isNotBlank(paramDescription)? " AND b.description like '%"+Utils.escapeSQL(paramDescription)+"%'" : "";
	}
	
	private String getAccountQuery()
	{
		// Restricts rows to the selected account ids; a null or empty array adds no clause.
		String str = "";
		if (paramAccount != null && paramAccount.length > 0)
		{
			String joinRes = toIdList(paramAccount);
			
			str = " AND b.account IN (" + joinRes +") ";
		}
		return str;
	}

	private String getPaymentStatusQuery()
	{
		String str = "";
		if (paramPaymentStatus != null && paramPaymentStatus.length > 0)
		{
			String joinRes = toIdList(paramPaymentStatus);
			
			str = " AND b.payment_status IN (" + joinRes +") ";
		}
		return str;
	}
	
	private String getTagsQuery()
	{
		// Tags match when any non-blank tag occurs as a substring. Example: tags "a", "" and "b"
		// produce " AND (  b.tags LIKE '%a%' OR b.tags LIKE '%b%' )" once the final "OR" is cut
		// off.
		StringBuffer sb = new StringBuffer();
		
		boolean tagsExists = false;
		
		//check if tags is not blank 
		if (paramTags != null && paramTags.length > 0)
		{
			for (String tag : paramTags)
				if (Utils.isNotBlank(tag))
				{
					tagsExists = true;
					break;
				}
		}
		
		if (tagsExists)
		{
			sb.append(" AND ( ");
			
			for (int i=0; i<paramTags.length; i++)
				if (Utils.isNotBlank(paramTags[i]))
					sb.append(" b.tags LIKE '%" + Utils.escapeSQL(paramTags[i]) + "%' OR");

			// Removes the two characters "OR" left by the last appended tag and keeps the space
			// before it.
			sb.delete(sb.length() - 2, sb.length());
			sb.append(")");
			
			return sb.toString();
		}
		else
			return "";
		
	}
	/**
	 * Restricts rows to the selected category ids; a null or empty array adds no clause.
	 */
	private String getCategoryQuery()
	{
		String str = "";
		if (paramCategories != null && paramCategories.length > 0)
		{
			String joinRes = toIdList(paramCategories);
			str = " AND b.category IN (" + joinRes +") ";
		}
		return str;
	}

	/**
	 * Joins trimmed ids parsed as longs, e.g. {"3", " 12"} gives "3,12". A non-numeric entry
	 * throws NumberFormatException, which doSearch catches, so the screen shows no rows.
	 */
	private static String toIdList(String[] values)
	{
		StringBuilder sb = new StringBuilder();
		for (String value : values)
		{
			if (sb.length() > 0)
				sb.append(",");
			sb.append(Long.parseLong(value.trim()));
		}
		return sb.toString();
	}
	
	private String getTransactionQuery()
	{
		// Only "expense" or "income" adds a type clause; any other value leaves every type in.
		return (Utils.isNotBlank(paramTransactionType) && ("expense".equals(paramTransactionType) || "income".equals(paramTransactionType))) ? " AND b.type = '" + paramTransactionType + "' ": "";
	}

	private String getCreatedDateQuery()
	{
		return Utils.isNotBlank(paramCreatedDate)? " AND b.created_date = '" + paramCreatedDate + "' ": "";
	}

	private String getModifiedDateQuery()
	{
		return Utils.isNotBlank(paramModifiedDate)? " AND b.last_update = '" + paramModifiedDate + "' ": "";
	}

	/**
	 * Both bounds are inclusive and each is optional, so only a start date gives an open-ended
	 * range.
	 */
	private String getDateRangeQuery()
	{
		String str = "";
		if (Utils.isNotBlank(paramDateFrom))
			str += " AND b.date >= '"+paramDateFrom+"'";
		
		if (Utils.isNotBlank(paramDateTo))
			str += " AND b.date <= '"+paramDateTo+"'";
		
		return str;
	}

	private String getCreatedDateRangeQuery()
	{
		String str = "";
		
		if (Utils.isNotBlank(paramCreatedDateFrom))
			str += " AND b.created_date >= '"+paramCreatedDateFrom+"'";
		
		if (Utils.isNotBlank(paramCreatedDateTo))
			str += " AND b.created_date <= '"+paramCreatedDateTo+"'";
		
		return str;
	}

	private String getModifiedDateRangeQuery()
	{
		String str = "";
		
		if (Utils.isNotBlank(paramModifiedDateFrom))
			str += " AND b.last_update >= '"+paramModifiedDateFrom+"'";
		
		if (Utils.isNotBlank(paramModifiedDateTo))
			str += " AND b.last_update <= '"+paramModifiedDateTo+"'";
		
		return str;
	}

	/**
	 * Amounts are parsed as doubles, e.g. "12.5" adds " AND b.amount >= 12.5". Invalid text throws
	 * and doSearch then returns no rows.
	 */
	private String getAmountRangeQuery()
	{
		String str = "";
		
		if (Utils.isNotBlank(paramAmountFrom))
			str += " AND b.amount >= "+Double.parseDouble(paramAmountFrom);
		
		if (Utils.isNotBlank(paramAmountTo))
			str += " AND b.amount <= "+Double.parseDouble(paramAmountTo);
		
		return str;
	}

	public void onClick_imgLogo(View view)
    {
    	Intent i = new Intent(ACTIVITY, AboutActivity.class);
		startActivity(i);
    }
	
	/**
	 * The order of addActionItem sets the positions 0 to 7 that onItemClick and setItemVisible in
	 * populateList rely on, so reordering these calls changes which action each index runs.
	 */
	private void createQuickAction()
	{
		ActionItem returnMoneyAction = new ActionItem();
		returnMoneyAction.setTitle(getResources().getString(R.string.return_money));
		returnMoneyAction.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_return));
		
		ActionItem returnHistoryAction = new ActionItem();
		returnHistoryAction.setTitle(getResources().getString(R.string.history));
		returnHistoryAction.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_history));
		
		//detail
		ActionItem viewDetailAction = new ActionItem();
		viewDetailAction.setTitle(getResources().getString(R.string.detail));
		viewDetailAction.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_page));
		
		ActionItem editAction = new ActionItem();
		editAction.setTitle(getResources().getString(R.string.edit));
		editAction.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_edit));
		
		//delete
		ActionItem deleteAction = new ActionItem();
		deleteAction.setTitle(getResources().getString(R.string.delete));
		deleteAction.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_delete));

		ActionItem editRecurAction = new ActionItem();
		editRecurAction.setTitle(getResources().getString(R.string.open_recur_trans));
		editRecurAction.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_refresh));

		ActionItem loansMasterAction = new ActionItem();
		loansMasterAction.setTitle(getResources().getString(R.string.loans));
		loansMasterAction.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_star));

		ActionItem facebookAction = new ActionItem();
		facebookAction.setTitle(getResources().getString(R.string.facebook_share));
		facebookAction.setIcon(getResources().getDrawable(R.drawable.facebook_icon));

		mQuickAction 	= new QuickAction(this);
		
		mQuickAction.addActionItem(returnMoneyAction);
		mQuickAction.addActionItem(returnHistoryAction);
		mQuickAction.addActionItem(viewDetailAction);
		mQuickAction.addActionItem(editAction);
		mQuickAction.addActionItem(deleteAction);
		mQuickAction.addActionItem(editRecurAction);
		mQuickAction.addActionItem(loansMasterAction);
		mQuickAction.addActionItem(facebookAction);

		//setup the action item click listener
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@SuppressWarnings("unchecked")
			public void onItemClick(int position) {
				HashMap<String, Object> selectedItem;
				
				// The stored position is checked against the current adapter, because the list may
				// have been rebuilt with fewer rows since the tap.
				if (mSelectedRow != null && mSelectedRow <= t2ListView.getAdapter().getCount() - 1)
				{
					selectedItem = (HashMap<String, Object>) t2ListView
								.getAdapter().getItem(mSelectedRow);
				
					if (position == 0) {
						//redirect to return money page
						Intent intent = new Intent(SearchResultActivity.this, ReturnMoneyActivity.class);
						Bundle extras = new Bundle();
						extras.putString("param_id" , Utils.toString(selectedItem.get("id")));
						intent.putExtras(extras);
						startActivity(intent);
					} else if (position == 1) {
						//redirect to return history page
						Intent i = new Intent(ACTIVITY, ReturnHistoryActivity.class);
						Bundle extras = new Bundle();
						extras.putInt("param_id", Utils.toInteger(selectedItem.get("id")));
						i.putExtras(extras);
	
						startActivity(i);
					} else if (position == 2) {
						Intent intent = new Intent(SearchResultActivity.this, ViewTransactionActivity.class);
						
						Bundle extras = new Bundle();
						extras.putString("param_id" , Utils.toString(selectedItem.get("id")));
						 
						intent.putExtras(extras);
						startActivity(intent);
						
					} else if (position == 3) {
						// Transfer rows cannot be edited and get an alert instead. Other rows open
						// the editor for a result, so an OK result reloads the list in
						// onActivityResult.
						int transferId = Utils.toInteger(selectedItem.get("transfer_id"));
						if (transferId == 0) {
							Intent intent = new Intent(SearchResultActivity.this, EditTransactionActivity.class);
						
							Bundle extras = new Bundle();
							extras.putString("param_transaction" , Utils.toString(selectedItem.get("type")));
							extras.putString("param_id" , Utils.toString(selectedItem.get("id")));
							intent.putExtras(extras);
							
							startActivityForResult(intent, RESULT_ENABLE);
						} else {
							Utils.alert(ACTIVITY, getResources().getString(R.string.can_not_edit_transfer));
						}
					} else if (position == 4) {
						// The dialog text depends on the row: transfer text for transfers, loan
						// text for loan masters, with the loan text winning if both apply.
						int transferId = Utils.toInteger(selectedItem.get("transfer_id"));
						boolean isLoans = Utils.toInteger(selectedItem.get("is_loans")) == 1;
						
						int message = R.string.really_delete;
						int title = R.string.delete_transaction;
						
						if (transferId > 0) {
							message = R.string.delete_tranfer_message;
							title = R.string.delete_tranfer;
						}
						
						if (isLoans) {
							message = R.string.delete_loans_message;
							title = R.string.delete_loans;
						}
						
						final int	transferId2  = transferId;
						final boolean	isLoans2  = isLoans;
						
						new AlertDialog.Builder(SearchResultActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(title)
				        .setMessage(message)
				        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				           public void onClick(DialogInterface dialog, int which)
				           {
								try
								{
									dbAdapter.openDataBase(); 
									
									//delete transfer first
									String[] selectionArgs = null;
									
									// A transfer is deleted by its transfer row and then by every
									// transaction carrying its transfer_id. A loan master first
									// loses the returns that point to it through loans_id, and
									// then the row itself is deleted.
									if (transferId2 > 0) 
									{
										  String whereClause = "id = ?";
										  selectionArgs = new String[] {Utils.toString(transferId2)}; 
										  dbAdapter.deleteRecordInDB("transfer", whereClause, selectionArgs);
										  
										  whereClause = "transfer_id = ?";
										  dbAdapter.deleteRecordInDB("transactions", whereClause, selectionArgs);
										  
									}
									else
									{
										String whereClause = "id = ?";
										selectionArgs = new String[] {Utils.toString(selectedItem.get("id"))}; 
										
										if (isLoans2)
											dbAdapter.deleteRecordInDB("transactions", "loans_id = ?", selectionArgs);
										
										long rowAffected = dbAdapter.deleteRecordInDB("transactions", whereClause, selectionArgs);
	 
									}
									
									// After deleting, the list is rebuilt, widgets are told to
									// update, and when calendar sync is on, the calendar event
									// keyed by the row id is removed as well.
									populateList(t2ListView);

									Toast.makeText(SearchResultActivity.this, getResources().getString(R.string.deleted_success), Toast.LENGTH_SHORT).show();
								
									Utils.broadcastWidgetUpdate(getApplicationContext());
									
									boolean syncCalendar = preferences.getBoolean("pref_calendar_sync", false);
									if (syncCalendar) {
										DBService.deleteCalendarEvent(SearchResultActivity.this, Utils.toInteger(selectedItem.get("id")));
									}
								}
								catch (Exception e)
								{
									Toast.makeText(SearchResultActivity.this, getResources().getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
								}
								finally{
									dbAdapter.close();
								}
				           }
				        })
				        .setNegativeButton(R.string.no, null)
				        .show();
					}else 
						if (position == 5) {
							// Opens the recurring-transaction editor in edit mode for the row's
							// repeat_id, only when one is present.
							if (Utils.isNotBlank(selectedItem.get("repeat_id"))) {
								// redirect to recurring transaction edit page
								Intent intent = new Intent(SearchResultActivity.this,
										EditRecurrTransactionActivity.class);

								Bundle extras = new Bundle();
								extras.putString("param_list_mode", "edit");
								extras.putString("param_id", Utils.toString(selectedItem.get("repeat_id")));
								intent.putExtras(extras);
								startActivity(intent);
							}
						} else if (position == 6) {
							// Opens the detail view of the loan master the row points to through
							// loans_id.
							Intent intent = new Intent(SearchResultActivity.this, ViewTransactionActivity.class);
							
							Bundle extras = new Bundle();
							extras.putString("param_id" , Utils.toString(selectedItem.get("loans_id")));
							 
							intent.putExtras(extras);
							startActivity(intent);
					} else if (position == 7) {
						// Opens the share activity with the selected row's id.
						Intent intent = new Intent(SearchResultActivity.this, ShareOnFacebook.class);
						intent.putExtra("param_id", Utils.toString(selectedItem.get("id")));
						startActivity(intent);
					}
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_search_result_list, menu);

	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    final EditText input = new EditText(this);

	    switch (item.getItemId()) {
	        case R.id.add_expense:
	        	Intent intent = new Intent(this, AddTransactionActivity.class);

	    		Bundle extras = new Bundle();
	    		extras.putString("param_transaction" , "expense");
	    		intent.putExtras(extras);
	    		startActivity(intent);
	        	
	            return true;
	            
	        case R.id.multiselect:
	        	// Flips edit mode, switches the bottom panels and rebuilds the adapter so that
	        	// rows show or hide their checkboxes.
	        	paramEditMode = !paramEditMode;
	        	toggleEditMode();
	        	populateList(t2ListView);
	        	
	            return true;
	            
	        case R.id.export_import:
	            // show list
	        	final CharSequence[] data = getResources().getStringArray(R.array.selectExportImport);
				new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.export_import))
				.setItems(data, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						
						// Item 0 exports the rows currently in the adapter to CSV; any other item
						// imports, but only on a licensed install, and otherwise asks the user to
						// upgrade.
						if (item == 0)
						{
							Utils.doExportCSV(SearchResultActivity.this, t2ListView.getAdapter());
						}
						else
						{
							MyApplication appState = ((MyApplication)getApplicationContext());

							if (appState.isLicensed())
								doImport();
							else
								LicenseUtil.askUpgrade(ACTIVITY, getResources().getString(R.string.free_version_limit_info));
						}
						
						
					}
				}).create().show();
					
	        	
	            return true;
	        	
    		default:
    			break;
	    }

	    // Menu ids not handled above also return true.
	    return true;
	}

	/**
	 * Edit mode and the totals panel exclude each other: edit mode shows the update bar and hides
	 * the totals, and list mode does the reverse.
	 */
	private void toggleEditMode()
	{
		if (paramEditMode)
		{
			layoutTotal.setVisibility(View.GONE);
			layoutUpdate.setVisibility(View.VISIBLE);
		}
		else
		{
			layoutTotal.setVisibility(View.VISIBLE);
			layoutUpdate.setVisibility(View.GONE);
		}
	}
	
	protected void doImport()
	{
		// The helper returns a two-element array: the CSV file names first and the folder they
		// were looked up in second, which is named in the alert when no file is found.
		Object[] resArray = Utils.loadCSVFileList(this);

		final String[] mFileList = (String[]) resArray[0];
		File mPath = (File)resArray[1];

	    if (mFileList == null || mFileList.length == 0)
	    {
	    	String msg = String.format(getResources().getString(R.string.no_csv), mPath);	
	    	Utils.alert(this, msg);
	    }
	    else
	    {
			new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.choose_your_file))
				.setItems(mFileList, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The chosen file is resolved against the export folder, and the list is
						// rebuilt only when the import reports success.
						String mChosenFile = Utils.getExportDir(SearchResultActivity.this) + "/" + mFileList[which];
						boolean success = Utils.doImport(SearchResultActivity.this, dbAdapter, mChosenFile);
						if (success)
							populateList(t2ListView);
						
						
					}
				}).create().show();
	    }
	}	
}
