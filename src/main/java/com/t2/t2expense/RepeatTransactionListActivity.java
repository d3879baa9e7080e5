/*
 * Lists the recurring transaction rules stored in the repeat_transactions table and lets the user
 * create, edit, delete or drill into them. onResume rebuilds the quick-action menu and reloads the
 * list, and the list is also reloaded after a returning create or edit screen reports RESULT_OK
 * and after a user is picked. A tap on a row shows the quick-action popup and records the row
 * position, which the popup's listener then uses to fetch that row's map from the adapter. The
 * user filter is taken from the text shown in txtUser together with selectedUserId, both kept in
 * step with the application state.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class RepeatTransactionListActivity  extends LockableActivity {
	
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
	 * Lets the anonymous listeners below use this activity as the Context for intents and dialogs.
	 */
	protected final Context ACTIVITY = this;
	private QuickAction mQuickAction; 
	/**
	 * Position of the row last tapped; the quick-action listener reads it to look up the matching
	 * row map, so it must be set before an action is picked.
	 */
	private int mSelectedRow;
	private static final String LOG_TAG = RepeatTransactionListActivity.class.getCanonicalName();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Locale and theme are set up before super.onCreate and setContentView run, so the layout
		// inflated below is built with them.
		appState = ((MyApplication) this.getApplicationContext());
		appState.applyLocale();
		Utils.applyTheme(this, 0);
		
		this.setTitle(getResources().getString(R.string.repeat_transaction));
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recurr_transaction_list);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		dbAdapter = DBAdapter.getDBAdapterInstance(this);
		ImageView imgLogo = (ImageView) this.findViewById(R.id.imgLogo);
		if (appState.isLicensedGold()) {
			imgLogo.setImageResource(R.drawable.logo_text_pro);
		} 
		Utils.setWallpaper(this);
		
		txtUser = (TextView) findViewById(R.id.txtUser);
		Button btnCreateNew = (Button) findViewById(R.id.btnCreateNew);
		btnCreateNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// Request code 1 is shared with the edit action, so onActivityResult reloads the
            	// list after either screen returns RESULT_OK.
            	Intent intent = new Intent(ACTIVITY, AddRecurTransactionActivity.class);
	            startActivityForResult(intent,1);
            }
        });    
		
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(
	        		new AdapterView.OnItemClickListener() { 
		        		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		        			// The popup is anchored to the tapped row view; the position is stored
		        			// for when the user picks an action from it.
		        			mQuickAction.show(v);
		        			mSelectedRow = position;
		        		} 
	        	}
	        );
		
		// The current user comes from the application state, and the text put into txtUser here
		// later decides whether getUserQuery filters by user.
		this.selectedUser 		= appState.getCurrentUser();
		this.selectedUserId 	= appState.getCurrentUserId();		
		txtUser.setText(selectedUser);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    	
    		case 1:
    			// A cancelled or failed create or edit leaves the list as it is.
    			if (resultCode == RESULT_OK) {
    				populateList();
    			}
    			
    			break;   			
    		default:
    			super.onActivityResult(requestCode, resultCode, data);
    	}    	
    }	
	
	public void onResume() {
		Utils.showAds(this);
		// The popup and the list are rebuilt each time the activity comes to the foreground, so
		// changes made on other screens show up.
		createQuickAction();
		populateList();		
		super.onResume();
	}
	
	private void populateList() {
		// The list view is passed in but the query does not use it; the rows come straight from
		// the database.
		ArrayList<HashMap<String, Object>> transactionList = getRepeatTransaction(listView);

		RepeatTransactionListAdapter adapter = new RepeatTransactionListAdapter(this, R.layout.recurr_transaction_list_row, transactionList);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
	}
	
	public void onClick_imgLogo(View view) {
		Intent i = new Intent(ACTIVITY, AboutActivity.class);
		startActivity(i);	
	}
	
	public void onClick_txtUser(View view) {
		onClick_btnUser(view);
	}
	
	public void onClick_btnUser(View view) {
		dbAdapter.openDataBase();
		String query = "SELECT id, name FROM user";
		// The user list is read again on each click, so users added elsewhere appear in the
		// picker.
		ArrayList<HashMap<String, Object>> result = dbAdapter.getMapList(query, null);
		int n = result.size();
		int i = 0;
		// With two or more users, slot 0 holds the "all users" entry with id 0; for example three
		// users give arrays of length 4 with the real users in slots 1 to 3. With a single user
		// there is no "all" entry.
		if (result.size() > 1) {
			userArray 		= new String[n + 1];
			userIdArray 	= new int[n + 1];
			userArray[i] 	= getResources().getString(R.string.all_user);
			userIdArray[i]  = 0;
			i = i + 1;
		} else {
			userArray = new String[n];
			userIdArray = new int[n];
		}
		
		for (HashMap<String, Object> map : result) {
			userArray[i] = map.get("name").toString();
			userIdArray[i] = Utils.toInteger(map.get("id"));
			i = i + 1;
		}
		
		dbAdapter.close();
		AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.pick_user)).setItems(userArray, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	            // The picked name and id are copied into the application state so other screens
	            // share the same selection, and the list is reloaded with the new filter.
	            txtUser.setText(userArray[item]);
	            selectedUserId = userIdArray[item];
	            appState.setCurrentUser(txtUser.getText().toString());
	            appState.setCurrentUserId(selectedUserId);
	            populateList();
	        }
		}).create();
		alertDialog.show();
	}
	
	public void onClick_btnCancel(View view) {
		this.finish();
	}
	
	private ArrayList<HashMap<String, Object>> getRepeatTransaction(ListView myList) {
		dbAdapter.openDataBase();
		ArrayList<HashMap<String, Object>> list;
		String[] selectionArgs = null;
		try {
			// "WHERE 1=1" lets getUserQuery append a clause that starts with "and", or nothing at
			// all for every user.
			String query = "SELECT b.id, b.amount as \"amount[double]\", c.name as category, c.id as category_id, b.type, p.name as account, p.currency as currency, a.name as user_name, b.reason, b.ref, b.description, b.start_date, b.end_date, b.repeating_type FROM repeat_transactions b inner join user a on b.user = a.id inner join category c on b.category = c.id inner join account p on b.account = p.id WHERE 1=1 " + getUserQuery();
			
			list = dbAdapter.getMapList(query, selectionArgs);
		} catch (Exception e) {
			// Any query error yields a null list instead of an exception.
			list = null;
		} finally {
			dbAdapter.close();
		}
		
		return list;
	}
	
	private String getUserQuery() {
		String userQuery = " ";
		// If txtUser shows the "all users" label (any letter case), no filter is added; otherwise,
		// for example with selectedUserId 3, the suffix " and user = 3 " limits the rows to that
		// user.
		if (getResources().getString(R.string.all_user).equalsIgnoreCase(Utils.toString(txtUser.getText()))) {
			userQuery = "";
		} else {
			userQuery = " and user = " + selectedUserId + " ";
		}
		
		return userQuery;
	}
	
	private void createQuickAction() {
		
		ActionItem viewDetailAction = new ActionItem();
		viewDetailAction.setTitle(getResources().getString(R.string.view_series));
		viewDetailAction.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_link));
		
		ActionItem editContentAction = new ActionItem();
		editContentAction.setTitle(getResources().getString(R.string.edit));
		editContentAction.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_edit));
		
		ActionItem deleteAction = new ActionItem();
		deleteAction.setTitle(getResources().getString(R.string.delete));
		deleteAction.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_delete));
		
        mQuickAction = new QuickAction(this);
 
        // Items are added in the order edit, delete, view series, which is the 0, 1, 2 index the
        // listener below switches on; reordering these calls changes which action each index runs.
        mQuickAction.addActionItem(editContentAction);
        mQuickAction.addActionItem(deleteAction);
        mQuickAction.addActionItem(viewDetailAction);
        //setup the action item click listener
        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {                
                @Override
                public void onItemClick(int pos) {
                	HashMap<String, Object> selectedItem = (HashMap<String, Object>) listView.getAdapter().getItem(mSelectedRow);
                	
                	if (pos == 0) { //Edit chosen
                		Intent intent = new Intent(ACTIVITY, EditRecurrTransactionActivity.class);
                		Bundle extras = new Bundle();
                		extras.putString("param_id", Utils.toString(selectedItem.get("id")));
                		extras.putString("param_list_mode", "edit");
                		intent.putExtras(extras);
                		startActivityForResult(intent,1);
                	} else if (pos == 1) { //Delete chosen
                		doDelete(Utils.toInteger(selectedItem.get("id")));
                	} else if (pos == 2) { //View series chosen
                		Intent i = new Intent(ACTIVITY, RepeatTransactionListSeriesActivity.class);
                		Bundle extras = new Bundle();
                		// The series screen reads this id as an int and lists the transactions
                		// whose repeat_id matches it.
                		extras.putInt("param_id", Utils.toInteger(selectedItem.get("id")));
						i.putExtras(extras);
                		startActivity(i);
                	} 
                }
        });
	}
	
	private void doDelete(int id) {
		try {
			dbAdapter.openDataBase();
			String[] strArray = new String[] {Utils.toString(id)};
			String sql = "repeat_id = ?";
			final String finalSQL = sql;
			ArrayList<ArrayList<String>> result = dbAdapter.selectRecordsFromDBList("transactions", new String[] {"count(*) as total"}, sql,
					strArray, null, null, null);
			// The count of transactions generated from this rule is read from the first column of
			// the first row and shown in the confirmation message.
			int n = Utils.toInteger(result.get(0).get(0));			
			final String finalStrArray = strArray[0];
			
			String msg = String.format(getResources().getString(R.string.delete_repeat_transaction_confirm),n);
			
			// The finally block below closes the database before the user answers, so the OK
			// handler opens it again on its own.
			AlertDialog alertDialog = new AlertDialog.Builder(ACTIVITY)
					.setMessage(msg)
					.setCancelable(true)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getResources().getString(R.string.delete))
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dbAdapter.openDataBase();
						// The generated transactions are removed first, then the rule itself, both
						// keyed by the same id string.
						dbAdapter.deleteRecordInDB("transactions", finalSQL, new String[] {finalStrArray});
						dbAdapter.deleteRecordInDB("repeat_transactions", "id = ?", new String[] {finalStrArray});
						dbAdapter.close();
						populateList();
						
						// Home-screen widgets are told to refresh since stored transactions have
						// changed.
						Utils.broadcastWidgetUpdate(getApplicationContext());
					}
			}).create();			
			alertDialog.show();
		} catch (Exception e) {
			// Only errors while counting or building the dialog reach here; errors inside the OK
			// handler do not.
			Utils.alert(ACTIVITY, getResources().getString(R.string.delete_failed));
		} finally {
			dbAdapter.close();
		}
	}
	
}
