/*
 * Lists the transactions linked to one loan id, taken from the "param_id" extra, and lets the user
 * view, edit or delete each through a quick-action popup. onResume rebuilds the popup and reloads
 * the list from the database every time, so changes made in the edit or detail screens show up on
 * return. The list is drawn by RepeatTransactionListSeriesAdapter from maps whose keys are the
 * column aliases of the query in getReturnedTransactionSeries. A tap records the tapped row in
 * mSelectedRow, and the popup listener later reads that index to find the chosen map.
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

public class ReturnHistoryActivity extends LockableActivity {

	/**
	 * Loan id whose transactions are listed; it comes from the intent and is reused on every
	 * reload.
	 */
	private int paramId;
	private TextView txtUser;
	private String[] userArray;
	private int[] userIdArray;
  protected final Context ACTIVITY = this;
  private DBAdapter dbAdapter;
  private SharedPreferences preferences;
  private ListView listView;
  private int selectedUserId;
  private String selectedUser;
  private QuickAction mQuickAction;
  /**
   * Index of the last tapped row, read by the quick-action listener to pick the item to act on.
   */
  private int mSelectedRow;
  /**
   * Request code passed to startActivityForResult when opening the edit screen.
   */
  private static final int  RESULT_ENABLE = 1;
  private MyApplication appState;

  @Override
  public void onCreate(Bundle savedInstanceState) {
		this.appState = ((MyApplication) this.getApplicationContext());
		appState.applyLocale();
		Utils.applyTheme(this, 0);
    super.onCreate(savedInstanceState);
		setContentView(R.layout.return_history);
    setTitle(getResources().getString(R.string.return_history));
    appState = (MyApplication) this.getApplicationContext();
    preferences = PreferenceManager.getDefaultSharedPreferences(this);

    Bundle extras = getIntent().getExtras();
    // The launching intent must carry extras with an int "param_id"; a missing key gives 0.
    paramId = extras.getInt("param_id");

    dbAdapter = DBAdapter.getDBAdapterInstance(this);

    Utils.setWallpaper(this);

    listView = (ListView) findViewById(R.id.listView);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> arg0, View v, final int position, long id) {
				// The popup is shown before the index is stored, which is fine because its
				// listener only reads mSelectedRow when an action is tapped later.
				mQuickAction.show(v);
				mSelectedRow = position;
      }
    });

  }

  public void onResume() {
		Utils.showAds(this);
		// The popup is recreated on each resume, so its listener always works against the current
		// listView and adapter.
		createQuickAction();
    populateList(paramId);
		super.onResume();
  }

	private void populateList(int id) {
  	ArrayList<HashMap<String,Object>> list = getReturnedTransactionSeries(listView, id);
		// The adapter inflates its own fixed row layout, so the layout id passed here only reaches
		// the ArrayAdapter superclass.
		RepeatTransactionListSeriesAdapter repeatTransactionListSeriesAdapter = new RepeatTransactionListSeriesAdapter(this, R.layout.return_history_list_row, list);
		listView.setAdapter(repeatTransactionListSeriesAdapter);
		listView.setCacheColorHint(0);
		// The title shows the row count, for example three rows give the return_history text, then
		// " - 3 " and the items text; an empty list shows no_items.
		int n = list.size();
		if (n > 0) {
			setTitle(getResources().getString(R.string.return_history) + " - " + n + " " + getResources().getString(R.string.items));
		} else {
			setTitle(getResources().getString(R.string.return_history) + " - " + getResources().getString(R.string.no_items));
		}
  }

  public void onClick_imgLogo(View view) {
    Intent i = new Intent(ACTIVITY, AboutActivity.class);
    startActivity(i);
  }

  public void onClick_btnCancel(View view) {
    finish();
  }

	/**
	 * Reads the transactions with status 1 whose loans_id equals the given id, joined to their
	 * user, account, category and payment status, as one map per row. Inner joins drop
	 * transactions whose user or account row is missing, while the left joins keep rows with no
	 * category or payment status. Any exception makes the method return null, and the finally
	 * block closes the database after both the return and the exception.
	 */
	private ArrayList<HashMap<String,Object>> getReturnedTransactionSeries(ListView myList, int id) {
    dbAdapter.openDataBase();
    // No placeholders are used, because the id is an int appended straight into the SQL text.
    String[] whereParams = null;
    try {
      StringBuilder sb = new StringBuilder();
			sb.append("SELECT b.id, b.date, b.amount as \"amount[double]\", c.name as category, c.id as category_id, b.type, p.name as account, p.currency as currency, ps.name as payment_status, a.name as user_name, b.reason, b.is_repeat, b.description, c.color");
			sb.append(" FROM transactions b");
			sb.append(" INNER JOIN user a ON b.user = a.id");
			sb.append(" LEFT OUTER JOIN category c ON b.category = c.id");
			sb.append(" INNER JOIN account p ON b.account = p.id");
			sb.append(" LEFT OUTER JOIN payment_status ps ON b.payment_status = ps.id");
      sb.append(" WHERE b.status = 1 AND b.loans_id = " + id);
      return dbAdapter.getMapList(sb.toString(), whereParams);
    } catch (Exception e) {
      return null;
    } finally {
      dbAdapter.close();
    }
  }


	private void createQuickAction() {

		// ACTION_ITEM_VIEW_DETAIL ------------------------------------------------------
		final ActionItem viewDetailAction = new ActionItem();
		viewDetailAction.setTitle(getResources().getString(R.string.detail));
		viewDetailAction.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_page));

		//	ACTION_ITEM_EDIT ------------------------------------------------------
		final ActionItem editAction = new ActionItem();
		editAction.setTitle(getResources().getString(R.string.edit));
		editAction.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_edit));

		//	ACTION_ITEM_DELETE ------------------------------------------------------
		final ActionItem deleteAction = new ActionItem();
		deleteAction.setTitle(getResources().getString(R.string.delete));
		deleteAction.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_delete));

		// create QuickAction
		mQuickAction = new QuickAction(this);

		// add action items into QuickAction
		mQuickAction.addActionItem(viewDetailAction);
		mQuickAction.addActionItem(editAction);
		mQuickAction.addActionItem(deleteAction);

		// set listener for action item clicked
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			// The quick-action position matches the order the items were added: 0 is detail, 1 is
			// edit and 2 is delete.
			@SuppressWarnings("unchecked")
			public void onItemClick(int position) {

				HashMap<String,Object> selectedItem = (HashMap<String, Object>) listView.getAdapter().getItem(mSelectedRow);

				if (position == 0) {
					// View Detail
					Intent intent = new Intent(ACTIVITY, ViewTransactionActivity.class);
					Bundle extras = new Bundle();
					extras.putString("param_id", Utils.toString(selectedItem.get("id")));
					intent.putExtras(extras);
					startActivity(intent);
				} else if (position == 1) {
					// Edit
					Intent intent = new Intent(ACTIVITY, EditTransactionActivity.class);
					Bundle extras = new Bundle();
					extras.putString("param_transaction", Utils.toString(selectedItem.get("type")));
					extras.putString("param_id", Utils.toString(selectedItem.get("id")));
					intent.putExtras(extras);
					// The edit screen receives the transaction's type and id as strings; the list
					// refreshes through onResume once it closes.
					startActivityForResult(intent, RESULT_ENABLE);
				} else if (position == 2) {
					// Delete
					new AlertDialog.Builder(ACTIVITY)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.delete)
					.setMessage(R.string.really_delete)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						// Deletion happens only after the user confirms. A positive row count
						// reloads the list and shows a success toast; a count of 0 or an exception
						// shows the failure toast, and the database is closed in every case.
						public void onClick(DialogInterface dialog, int which) {
							try {
								dbAdapter.openDataBase();
								String[] whereParams = {Utils.toString(selectedItem.get("id"))};

									if (dbAdapter.deleteRecordInDB("transactions", "id = ?", whereParams) > 0) {
									populateList(paramId);
									Toast.makeText	(ACTIVITY, getResources().getString(R.string.deleted_success), Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText	(ACTIVITY, getResources().getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								Toast.makeText	(ACTIVITY, getResources().getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
							} finally {
								dbAdapter.close();
							}
						}})
						.setNegativeButton(R.string.no, null).show();
					}
				}
			});
	}

}
