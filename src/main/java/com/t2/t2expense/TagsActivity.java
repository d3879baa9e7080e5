/*
 * A screen that lists tag names and, through a context menu, lets the user rename a tag, strip it
 * from transactions, or delete the transactions that carry it. Tags live in the transactions table
 * as one comma-separated string per row. Each operation builds raw SQL with Utils.escapeSQL, runs
 * it through DBAdapter, and opens and closes the database around itself. The tags array fills the
 * list adapter and is also indexed by menu position, so repopulateList rebuilds both from the same
 * array after every change and on every resume.
 */
package com.t2.t2expense;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.db.DBService;

import java.util.ArrayList;

public class TagsActivity extends LockableListActivity{
	private DBAdapter dbAdapter;
	/**
	 * The names shown in the list, in adapter order. Context-menu positions index straight into
	 * this array.
	 */
	private String[] tags;
	/**
	 * Set when a menu item is picked and read later by the dialog button listeners, which run
	 * after that method has returned.
	 */
	private String selectedTags;
	private final Context ACTIVITY = this;
	private ArrayList<String> idArray = new ArrayList<String>();
	protected String LOG_TAG = "com.t2.t2expense.UserActivity";
	EditText txtName;
	ListView listView;
	private MyApplication appState;
	private String selectedItemId;
 	
 	@Override
    public void onCreate(Bundle savedInstanceState){
		// Locale and theme are applied before super.onCreate and setContentView so the views
		// inflated below use them.
		appState = (MyApplication) getApplicationContext();
		appState.applyLocale();
		Utils.applyTheme(this, 0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tags_list);

		Utils.setWallpaper(this);

		listView = (ListView) findViewById(android.R.id.list);
		dbAdapter = DBAdapter.getDBAdapterInstance(this);

		registerForContextMenu(listView);

		// A plain tap opens the same context menu as a long press.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	        	openContextMenu(view);
	        }

	    });

	}
	
	@Override
	public void onResume() {
		Utils.showAds(this);
		// Reloads on every resume so tag changes made on other screens appear on return.
		repopulateList();
		super.onResume();
	}

	/**
	 * If there are no tags, the title shows 0 and the list is emptied.
	 */
	private void repopulateList() {
		tags = Utils.getTagsList(dbAdapter);
		// The title format takes the tag count, and it starts at 0 for the case where getTagsList
		// returns null.
		String title = String.format(getResources().getString(R.string.tags_management),0);
		if(tags != null){
			title = String.format(getResources().getString(R.string.tags_management), tags.length);
			setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, tags));
		}else{
			setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[0]));
		}
		setTitle(title);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == android.R.id.list) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			menu.setHeaderTitle(tags[info.position]);
			// Each entry's item id equals its index in R.array.tagsContextMenu, and
			// onContextItemSelected dispatches on that id.
			String[] menuItems = getResources().getStringArray(R.array.tagsContextMenu);
			for (int i = 0; i<menuItems.length; i++) {
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Id 0 edits, 1 removes the tag from transactions and 2 deletes the transactions. Any
		// other id does nothing but still reports the selection as handled.
		int menuItemIndex = item.getItemId();
		selectedTags = tags[info.position];
		if (menuItemIndex == 0) {//Edit
			doEditTag(selectedTags);
		}else if (menuItemIndex == 1) {//Remove from Transaction
			String message = String.format(getResources().getString(R.string.remove_tags_from_transaction_confirmation));
			new AlertDialog.Builder(ACTIVITY)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getResources().getString(R.string.delete) + ": " + selectedTags)
			.setMessage(message)
			.setPositiveButton(R.string.yes, 
					new DialogInterface.OnClickListener(){
				public void onClick(
						DialogInterface dialog, int id){
					// No repopulateList here, because doRemoveTagsFromTransaction reloads the list
					// itself.
					doRemoveTagsFromTransaction(selectedTags);
				}
			})
			.setNegativeButton(R.string.no, null)
			.create()
			.show();
			
		}else if (menuItemIndex == 2) {//Delete Transactions
			// The count is taken before the dialog opens so the prompt can state how many rows the
			// delete will remove.
			int totalCount = doCountDeleteTransactionsByTags(selectedTags);
			String message = String.format(getResources().getString(R.string.delete_transactions_by_tags_confirmation), totalCount);
			new AlertDialog.Builder(ACTIVITY)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getResources().getString(R.string.delete) + ": " + selectedTags)
			.setMessage(message)
			.setPositiveButton(R.string.yes, 
					new DialogInterface.OnClickListener(){
				public void onClick(
						DialogInterface dialog, int id){
					doDeleteTransactionsByTags(selectedTags);
					
					repopulateList();
				}
			})
			.setNegativeButton(R.string.no, null)
			.create()
			.show();
		}
	    return true;
	}


	/**
	 * Returns the "total" column of a count query. Wrapping the stored value in commas lets a
	 * single-tag row match too: tags "car" becomes ",car," and matches '%,car,%'.
	 */
	private int doCountDeleteTransactionsByTags(String oldTags) {
		int totalCount = 0;
		dbAdapter.openDataBase();
		// This LIKE matches the name only as a whole comma-separated entry, so "car" does not count "carpet".
		// The delete uses the same pattern, so the count in the prompt matches the rows it
		// removes.
		String query = "select count(*) as total from transactions where ',' || tags || ',' like '%," + Utils.escapeSQL(oldTags) + ",%'";
		totalCount = Utils.toInteger(this.dbAdapter.getRecord(query, null).get("total"));
		dbAdapter.close();
		return totalCount;
	}


	/**
	 * Any exception from opening, running or closing shows the delete_failed alert instead of the
	 * success message. Reloading the list is left to the caller.
	 */
	private void doDeleteTransactionsByTags(String oldTags) {
		try{
		dbAdapter.openDataBase();
		String query = "delete from transactions where ',' || tags || ',' like '%," + Utils.escapeSQL(oldTags) + ",%'";
		dbAdapter.execute(query);
		dbAdapter.close();
		Utils.info(ACTIVITY, getResources().getString(R.string.deleted_success));
		}catch(Exception ex){
			Utils.alert(ACTIVITY, getResources().getString(R.string.delete_failed));
		}
	}


	private void doRemoveTagsFromTransaction(String oldTags) {
		// An empty replacement removes the tag name but leaves its separator behind, for example
		// "car,food" becomes ",food". DBService.formatTags then runs over the table before the
		// reload.
		doReplaceTags(oldTags, "");
		DBService.formatTags(dbAdapter);
		repopulateList();
	}


	/**
	 * Shows a dialog with the old name filled in and its length capped by the tags_maxlength
	 * resource. Blank input changes nothing and shows an update_failed toast. Otherwise formatTags
	 * runs first, then the name is replaced in every row and the list reloads.
	 */
	private void doEditTag(final String oldName){
		final EditText input = new EditText(ACTIVITY);
		input.setText(oldName);
		InputFilter[] FilterArray = new InputFilter[1];
		int maxLength = Utils.toInteger(getResources().getString(R.string.tags_maxlength));
		FilterArray[0] = new InputFilter.LengthFilter(maxLength);
		input.setFilters(FilterArray);
		new AlertDialog.Builder(ACTIVITY)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(getResources().getString(R.string.input_name))
		.setView(input)
		.setPositiveButton(R.string.ok, 
				new DialogInterface.OnClickListener(){
			public void onClick(
					DialogInterface dialog, int id){
				if(Utils.isNotBlank(input.getText())){
					DBService.formatTags(dbAdapter);
					doReplaceTags(oldName, Utils.toString(input.getText()));
					repopulateList();
				}else{
					Toast.makeText(ACTIVITY, 
							getResources().getString(R.string.update_failed), 
							Toast.LENGTH_LONG).show();
				}
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.create()
		.show();		
	}


	/**
	 * Four updates cover the four places a whole tag can sit. Take old "car" and new "auto". The
	 * first matches a leading "car," and turns "car,food" into "auto,food". The second replaces
	 * ",car," in the middle, so "food,car,gas" becomes "food,auto,gas". The third matches a
	 * trailing ",car", so "food,car" keeps substr(tags, 1, 8-3) = "food," and appends "auto". The
	 * fourth uses LIKE with no wildcard, so it matches only a row whose whole value is "car".
	 */
	private void doReplaceTags(String oldTags, String newTags) {
		dbAdapter.openDataBase();
		String query = "update transactions set tags = '" + Utils.escapeSQL(newTags) + ",' || substr(tags, length('" + Utils.escapeSQL(oldTags) + "') + 2) where id in (select id from transactions where substr(tags, 1, length('" + Utils.escapeSQL(oldTags) + "') + 1) = '" + Utils.escapeSQL(oldTags) + ",')";
		dbAdapter.execute(query);
		query = "update transactions set tags =  replace(tags, '," + Utils.escapeSQL(oldTags) + ",', ',"+ Utils.escapeSQL(newTags) + ",') where id in (select id from transactions where tags like '%," + Utils.escapeSQL(oldTags) + ",%')";
		dbAdapter.execute(query);
		query = "update transactions set tags = substr(tags, 1, length(tags) - length('" + Utils.escapeSQL(oldTags) + "')) || '" + Utils.escapeSQL(newTags) + "' where id in (select id from transactions where substr(tags, -(length('" + Utils.escapeSQL(oldTags) + "') + 1)) = '," + Utils.escapeSQL(oldTags) + "')";
		dbAdapter.execute(query);
		query = "update transactions set tags =  replace(tags, '" + Utils.escapeSQL(oldTags) + "', '" + Utils.escapeSQL(newTags) + "') where id in (select id from transactions where tags like '" + Utils.escapeSQL(oldTags) + "')";
		dbAdapter.execute(query);
		dbAdapter.close();
	}
}
