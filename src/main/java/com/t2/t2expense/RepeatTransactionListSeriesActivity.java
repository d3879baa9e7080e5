/*
 * Lists the individual transactions generated from one recurring rule, whose id arrives as the int
 * extra "param_id". onResume rebuilds the quick-action popup and reloads the list, and each reload
 * also sets the title to the item count or a "no items" label. Tapping a row shows the popup and
 * stores the row position; the popup's listener uses that position to open the transaction's
 * detail or edit screen, or to delete it after a confirmation dialog.
 */
package com.t2.t2expense;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class RepeatTransactionListSeriesActivity extends LockableActivity {
	
	private static final int RESULT_ENABLE = 1;
	
	private ListView listView;
	private DBAdapter dbAdapter;
	private TextView txtUser;
	private SharedPreferences preferences;
	private String[] userArray;
	private int[] userIdArray;
	private String selectedUser;
	private int selectedUserId;
	private MyApplication appState;
	/**
	 * Lets the anonymous listeners below use this activity as the Context for intents, dialogs and
	 * toasts.
	 */
	protected final Context ACTIVITY = this;
	private int paramId;
	private QuickAction mQuickAction; 
	/**
	 * Position of the row last tapped; the quick-action listener reads it to fetch that row's map
	 * from the adapter.
	 */
	private int mSelectedRow;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		appState = ((MyApplication) this.getApplicationContext());
		appState.applyLocale();
		Utils.applyTheme(this, 0);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recurr_transaction_list_series);
		appState = ((MyApplication) this.getApplicationContext());
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		Bundle extras = getIntent().getExtras();	
		// The id of the rule whose series is shown; the list activity puts it as an int, so it is
		// read with getInt.
		paramId = extras.getInt("param_id");
		
		dbAdapter = DBAdapter.getDBAdapterInstance(this);
		Utils.setWallpaper(this);
		
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(
	        		new AdapterView.OnItemClickListener() { 
		        		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		        			// The popup is anchored to the tapped row; the position is kept for
		        			// when an action is chosen.
		        			mQuickAction.show(v);
		        			mSelectedRow = position;
		        		} 
	        	}
	    );
		
	}
	
	public void onResume() {
		Utils.showAds(this);
		createQuickAction();
		// Reloading on every resume also picks up changes made on the edit screen, which this
		// activity starts for a result it does not handle.
		populateList(paramId);		
		super.onResume();
	}
	
	private void populateList(int id) {
		ArrayList<HashMap<String, Object>> transactionList = getRepeatTransactionSeries(listView, id);

		RepeatTransactionListSeriesAdapter adapter = new RepeatTransactionListSeriesAdapter(this, R.layout.recurr_transaction_list_row_series, transactionList);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		
		int n = transactionList.size();
		if (n > 0) {
			// For example a rule with 5 generated transactions gives a title ending in " - 5 "
			// followed by the items label.
			this.setTitle(getResources().getString(R.string.repeat_transaction_series) + " - " + n + " " + getResources().getString(R.string.items));
		} else {
			this.setTitle(getResources().getString(R.string.repeat_transaction_series) + " - " + getResources().getString(R.string.no_items));
		}
		
	}
	
	public void onClick_imgLogo(View view) {
		Intent i = new Intent(ACTIVITY, AboutActivity.class);
		startActivity(i);	
	}
	
	
	public void onClick_btnCancel(View view) {
		this.finish();
	}
	
	private ArrayList<HashMap<String, Object>> getRepeatTransactionSeries(ListView myList, int id) {
		dbAdapter.openDataBase();
		ArrayList<HashMap<String, Object>> list;
		String[] selectionArgs = null;
		try {
			// Category and payment status use left outer joins, so transactions without them still
			// appear, while user and account use inner joins and a row without a matching user or
			// account is left out.
			String query = "SELECT b.id, b.date, b.amount as \"amount[double]\", c.name as category, c.id as category_id, b.type, p.name as account, p.currency as currency, ps.name as payment_status, a.name as user_name, b.reason, b.is_repeat, b.description, c.color FROM transactions b inner join user a on b.user = a.id left outer join category c on b.category = c.id inner join account p on b.account = p.id left outer join payment_status ps on b.payment_status = ps.id WHERE b.repeat_id = " + id;
			
			list = dbAdapter.getMapList(query, selectionArgs);
		} catch (Exception e) {
			// Any query error yields a null list instead of an exception.
			list = null;
		} finally {
			dbAdapter.close();
		}
		
		return list;
	}
	
	
	private void createQuickAction() {
		
		ActionItem viewDetailAction = new ActionItem();
        viewDetailAction.setTitle(getResources().getString(R.string.detail));
        viewDetailAction.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_page));
        
        ActionItem editAction = new ActionItem();
        editAction.setTitle(getResources().getString(R.string.edit));
        editAction.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_edit));
        
        ActionItem deleteAction = new ActionItem();
        deleteAction.setTitle(getResources().getString(R.string.delete));
        deleteAction.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_delete));
 
        mQuickAction = new QuickAction(this);
 
        // Items are added in the order detail, edit, delete, matching the 0, 1, 2 index that the
        // listener below switches on.
        mQuickAction.addActionItem(viewDetailAction);
        mQuickAction.addActionItem(editAction);
        mQuickAction.addActionItem(deleteAction);
        //setup the action item click listener
        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {                
                @Override
                public void onItemClick(int pos) {
                	final HashMap<String, Object> selectedItem = (HashMap<String, Object>) listView.getAdapter().getItem(mSelectedRow);
                	
                	if (pos == 0) { //View detail chosen
                		Intent intent = new Intent(ACTIVITY, ViewTransactionActivity.class);
                		Bundle extras = new Bundle();
                		extras.putString("param_id", Utils.toString(selectedItem.get("id")));
                		intent.putExtras(extras);
                		startActivity(intent);
                	} else if (pos == 1) { //Edit chosen
                		Intent intent = new Intent(ACTIVITY, EditTransactionActivity.class);
                		Bundle extras = new Bundle();
                		// The edit screen is given the row's type along with its id as strings.
                		extras.putString("param_transaction", Utils.toString(selectedItem.get("type")));
                		extras.putString("param_id", Utils.toString(selectedItem.get("id")));
                		intent.putExtras(extras);
                		startActivityForResult(intent,1);
                	} else if (pos == 2) {	//Delete chosen
                		new AlertDialog.Builder(ACTIVITY)
                		.setIcon(android.R.drawable.ic_dialog_alert)
                		.setTitle(R.string.delete)
                		.setMessage(R.string.really_delete)
                		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int which) {
                				try {
                					dbAdapter.openDataBase();
                					String[] strArray = new String[] {Utils.toString(selectedItem.get("id"))};
	                				// Only the selected transaction row is removed; the recurring
	                				// rule in repeat_transactions stays in place.
	                				long deletedId = dbAdapter.deleteRecordInDB("transactions", "id = ?", strArray);
	                				// A value above zero counts as success; the list and the title
	                				// are then reloaded with the same rule id.
	                				if (deletedId > 0) {
	                					populateList(paramId);
		                				Toast.makeText(ACTIVITY, getResources().getString(R.string.deleted_success), Toast.LENGTH_SHORT).show();
	                				} else {
	                					Toast.makeText(ACTIVITY, getResources().getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
	                				}
                				} catch (Exception e) {
                					// Errors while deleting show the same failure toast as a zero
                					// result, and the finally block closes the database in both
                					// cases.
                					Toast.makeText(ACTIVITY, getResources().getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
                				} finally {
                					dbAdapter.close();
                				}
                			} 
                		})
                		.setNegativeButton(R.string.no, null)
                		.show();
                	} 
                }
        });        
		
	}
	
	

}
