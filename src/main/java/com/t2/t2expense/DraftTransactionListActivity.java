/*
 * Shows the transactions stored with status 1 as drafts and lets the user act on one through a
 * popup offering detail, edit, delete and clear-draft. Tapping a row records its position in
 * mSelectedRow and opens the popup, and the popup's handler reads that row's map back from the
 * adapter. onResume rebuilds the popup and reloads the list each time the screen comes back, so
 * changes made in other screens appear. The database is opened and closed around each query or
 * change.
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
import android.widget.Toast;

import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class DraftTransactionListActivity extends LockableActivity {

	private SharedPreferences preferences;
	private ListView listView;

	private DBAdapter dbAdapter;
	private QuickAction mQuickAction;
	/**
	 * Index of the most recently tapped row, read by the popup handler to find which transaction
	 * an action applies to.
	 */
	protected int mSelectedRow;
	private MyApplication appState;
	/**
	 * Request code used when the edit screen is started for a result.
	 */
	private static final int RESULT_ENABLE = 1;
	protected final Context ACTIVITY = this;
	

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		appState = ((MyApplication)getApplicationContext());
		appState.applyLocale();
		Utils.applyTheme(this,0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.draft_transaction_list);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		dbAdapter = DBAdapter.getDBAdapterInstance(this);
		setTitle(this.getResources().getString(R.string.draft_transactions));
		Utils.setWallpaper(this);


		listView = (ListView) findViewById(R.id.listView);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				// The action is chosen only after the popup is on screen, so recording the row
				// after show still happens before the handler reads it.
				mQuickAction.show(view);
				mSelectedRow = position;
			}
		});
		
	}
	

	@Override
	public void onResume() {
		Utils.showAds(this);
		// Runs before populateList on every resume, replacing the previous popup and its listener.
		createQuickAction();
		populateList();
		super.onResume();
	}

	private void populateList() {
		// A null list here means the query threw an exception.
		ArrayList<HashMap<String, Object>> transactionList = getDraftTransactionSeries(listView);

		DraftTransactionListAdapter adapter = new DraftTransactionListAdapter(
				this, R.layout.draft_transaction_list_row, transactionList);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
	}

	private ArrayList<HashMap<String, Object>> getDraftTransactionSeries(
			final ListView myList) {
		// The database is opened outside the try, and the finally block closes it whether the
		// query succeeds or fails.
		dbAdapter.openDataBase();
		String sql = "";
		String[] selectionArgs = null;
		try {
			// User and account use inner joins, so a transaction without a matching user or
			// account row is left out. Category and payment status use outer joins, so a
			// transaction without them still appears, with null names for those fields.
			sql = "SELECT "
					+ "b.id, "
					+ "b.date, "
					+ "b.amount as \"amount[double]\", "
					+ "c.name as category, "
					+ "c.id as category_id, "
					+ "b.type, "
					+ "p.name as account, "
					+ "ps.name as payment_status, "
					+ "a.name as user_name, "
					+ "b.reason, "
					+ "b.is_repeat, "
					+ "b.description, "
					+ "c.color "
					+ "FROM transactions b "
					+ "inner join user a on b.user = a.id "
					+ "left outer join category c on b.category = c.id "
					+ "inner join account p on b.account = p.id "
					+ "left outer join payment_status ps on b.payment_status = ps.id "
					+"WHERE b.status = 1";

			// selectionArgs stays null because the query has no placeholders.
			return dbAdapter.getMapList(sql, selectionArgs);

		} catch (Exception e) {
			return null;
		} finally {
			dbAdapter.close();
		}
	}

	private void createQuickAction() {
		final ActionItem viewDetailAction = new ActionItem();
		viewDetailAction.setTitle(getResources().getString(R.string.detail));
		viewDetailAction.setIcon(getResources().getDrawable(
				R.drawable.ic_quickaction_page));

		final ActionItem editAction = new ActionItem();
		editAction.setTitle(getResources().getString(R.string.edit));
		editAction.setIcon(getResources().getDrawable(
				R.drawable.ic_quickaction_edit));

		final ActionItem deleteAction = new ActionItem();
		deleteAction.setTitle(getResources().getString(R.string.delete));
		deleteAction.setIcon(getResources().getDrawable(
				R.drawable.ic_quickaction_delete));
		
		final ActionItem notDraftAction = new ActionItem();
		notDraftAction.setTitle(getResources().getString(R.string.not_draft));
		notDraftAction.setIcon(getResources().getDrawable(
				R.drawable.ic_quickaction_accept));

		// The order in which items are added sets the pos values 0 to 3 that the handler below
		// tests.
		mQuickAction = new QuickAction(this);
		mQuickAction.addActionItem(viewDetailAction);
		mQuickAction.addActionItem(editAction);
		mQuickAction.addActionItem(deleteAction);
		mQuickAction.addActionItem(notDraftAction);

		// setup the action item click listener
		mQuickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@SuppressWarnings("unchecked")
					@Override
					public void onItemClick(final int pos) {
						// get selected item
						final HashMap<String, Object> selectedItem = (HashMap<String, Object>) listView
								.getAdapter().getItem(mSelectedRow);

						// The pos values are 0 for detail, 1 for edit, 2 for delete and 3 for
						// clear-draft, matching the order the items were added.
						if (pos == 0) { // Detail
							Intent intent = new Intent(ACTIVITY,
									ViewTransactionActivity.class);// New
																	// activity
							final Bundle bundle = new Bundle();
							bundle.putString(
									"param_id",
									Utils.toString(selectedItem.get("id")));
							intent.putExtras(bundle);
							startActivity(intent);
						} else if (pos == 1) {// Edit
							Intent intent = new Intent(ACTIVITY,
									EditTransactionActivity.class);// New
																	// activity
							final Bundle bundle = new Bundle();
							bundle.putString(
									"param_transaction",
									Utils.toString(selectedItem.get("type")));
							bundle.putString(
									"param_id",
									Utils.toString(selectedItem.get("id")));
							intent.putExtras(bundle);
							// The edit screen receives the row's type and id.
							startActivityForResult(intent, RESULT_ENABLE);
						} else if (pos == 2) {// Delete
							new AlertDialog.Builder(ACTIVITY)
						    .setIcon(android.R.drawable.ic_dialog_alert)
						    .setTitle(R.string.delete)
						    .setMessage(R.string.really_delete)
						    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						        @Override
								public void onClick(final DialogInterface dialog, final int which) {
						        	try {
										dbAdapter.openDataBase();
											final String[] args = { Utils
													.toString(selectedItem
															.get("id")) };
											long result = 0;
	
											// Deletes by id; a count above zero means a row was
											// removed, and the list is then reloaded from the
											// database.
											result = dbAdapter.deleteRecordInDB(
													"transactions", "id = ?", args);
	
											if (result > 0) {
												populateList();
												Toast.makeText(
														ACTIVITY,
														 getResources().getString(R.string.deleted_success),
														Toast.LENGTH_SHORT)
														.show();
											} else {
												Toast.makeText(
													ACTIVITY,
													 getResources().getString(R.string.delete_failed),
													Toast.LENGTH_SHORT)
													.show();
											}
									} catch (final Exception e) {
										Toast.makeText(
												ACTIVITY,
												 getResources().getString(R.string.delete_failed),
												Toast.LENGTH_SHORT).show();
										// The finally block still closes the database after this
										// return.
										return;
									} finally {
										dbAdapter.close();
									}
						        }
						    })
						    .setNegativeButton(R.string.no, null)
						    .show(); 
						} else if (pos == 3) {// Not Draft
							
							new AlertDialog.Builder(ACTIVITY)
						    .setIcon(android.R.drawable.ic_dialog_alert)
						    .setTitle(R.string.info)
						    .setMessage(R.string.remove_draft_confirm)
						    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						        @SuppressWarnings("unchecked")
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
						        	try {
										dbAdapter.openDataBase();
										
											// Setting status to 0 removes the row from this
											// screen, because the list query selects only status
											// 1.
											String query = "update transactions set status = 0 where id = "+selectedItem.get("id");

											dbAdapter.execute(query);
	
											
										
									} catch (final Exception e) {
										Toast.makeText(
												ACTIVITY,
												 getResources().getString(R.string.update_failed),
												Toast.LENGTH_SHORT).show();
									} finally {
										dbAdapter.close();
										
									}
						        	// Reloading runs after finally has closed the database,
						        	// because populateList opens its own connection; it also runs
						        	// when the update failed.
						        	populateList();
						        }
						    })
						    .setNegativeButton(R.string.no, null)
						    .show();
						}
					}
				});

	}

}
