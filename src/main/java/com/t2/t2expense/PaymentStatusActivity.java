/*
 * Lists payment statuses from the payment_status table and lets the user pick, add, edit, delete,
 * set a default or reorder them, depending on the integer "param_list_mode" extra. Mode 0 shows a
 * multiple-choice list whose checked ids and names go back to the caller from the Done button,
 * mode 1 returns the tapped row's id and name at once, and mode 2 opens the row's context menu on
 * tap. idArray runs in parallel with the adapter rows, so row positions from clicks, menus and
 * drops are mapped to database ids through it. onResume rebuilds both from the database, and
 * drag-and-drop reorders only in memory until onPause writes the new order_no values back.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.galsaren.DragNDrop.DragListener;
import com.galsaren.DragNDrop.DragNDropAdapter;
import com.galsaren.DragNDrop.DragNDropListView;
import com.galsaren.DragNDrop.DropListener;
import com.galsaren.DragNDrop.RemoveListener;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Row position is the shared key across listContent or titleArray, idArray and the ListView, so
 * every step that changes rows must keep idArray in the same order.
 */
public class PaymentStatusActivity extends LockableListActivity
{
	/**
	 * Lets anonymous listeners pass the activity as a Context without qualifying this.
	 */
	protected final Context		ACTIVITY			= this;
	/**
	 * Row data for modes 1 and 2, with one map holding "name" and "description" per row, in
	 * display order.
	 */
	private ArrayList<HashMap<String,String>>		listContent			= new ArrayList<HashMap<String,String>>();
	/**
	 * Database id for each row, at the same index as its row in the list; it is filled in every
	 * mode.
	 */
	private ArrayList<String>	idArray				= new ArrayList<String>();
	ListView					listView;
	/**
	 * Value of the "param_list_mode" extra: 0 is multi-select, 1 is pick one, 2 is manage.
	 */
	private int					listMode;
	/**
	 * Row layout resource chosen in onCreate; only the mode 0 ArrayAdapter uses it.
	 */
	private int paramListMode = 0;
	/**
	 * Name and id of the row targeted by the last context-menu action; the delete confirmation
	 * reads selectedItemId later, once the dialog is answered.
	 */
	private String				selectedItem;
	private String				selectedItemId;
	private DBAdapter			dbAdapter;

	/**
	 * Row names for mode 0; Done also uses them to return the checked names alongside the ids.
	 */
	private ArrayList<String>	titleArray;

	EditText			txtName;
	private LinearLayout		linearLayoutButons;
	private LinearLayout		linearLayoutAdd;

	private MyApplication		appState;
	protected String LOG_TAG              = this.getClass().getCanonicalName();
	private Bundle bundle;

	private LinearLayout mainLayout;
	private CheckBox chkAll;
	private LinearLayout layoutCheckall;

	/**
	 * Set by a drop; it tells onPause to write the current row order back to the database.
	 */
	private boolean isOrderChanged = false;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Locale and theme are applied before super.onCreate and setContentView so that inflated
		// views pick them up.
		appState = (MyApplication) getApplicationContext();
		appState.applyLocale();

		Utils.applyTheme(this,0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_status_list);

		setTitle(getResources().getString(R.string.payment_status));
		Utils.setWallpaper(this);

		layoutCheckall = (LinearLayout)findViewById(R.id.layoutCheckall);
		chkAll = (CheckBox)findViewById(R.id.chkAll);
		listView = (ListView) findViewById(android.R.id.list);
		txtName = (EditText) findViewById(R.id.txtName);
		txtName.setHint(R.string.new_payment_status_hint);
		linearLayoutButons = (LinearLayout)findViewById(R.id.LinearLayoutButons);
		linearLayoutAdd = (LinearLayout)findViewById(R.id.linearLayoutAdd);

		dbAdapter = DBAdapter.getDBAdapterInstance(this);

		InputFilter[] FilterArray = new InputFilter[1];
		// The name length limit comes from a string resource converted to an int.
		FilterArray[0] = new InputFilter.LengthFilter(Utils.toInteger(getResources().getString(R.string.payment_status_name_maxlength)));
		txtName.setFilters(FilterArray);

		bundle = this.getIntent().getExtras();

		// The mode is read once here; a missing key makes getInt return 0, the multi-select mode.
		listMode = bundle.getInt("param_list_mode");

		if (listMode == 0)
		{
			// Multi-select shows the Done/Cancel buttons and check-all, hides the add row, and
			// lets the list hold checks.
			paramListMode = android.R.layout.simple_list_item_multiple_choice;
			linearLayoutButons.setVisibility(View.VISIBLE);
			layoutCheckall.setVisibility(View.VISIBLE);
			linearLayoutAdd.setVisibility(View.GONE);

			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		}
		else if (listMode == 2)
		{
			paramListMode = android.R.layout.simple_list_item_1;
			linearLayoutButons.setVisibility(View.GONE);
			layoutCheckall.setVisibility(View.GONE);
			linearLayoutAdd.setVisibility(View.VISIBLE);

			// Mode 2: tapping a row opens the same context menu as a long press, with edit, delete
			// and default actions.
			registerForContextMenu(listView);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					openContextMenu(view);
				}
			});
		}
		else if (listMode == 1)
		{
			paramListMode = android.R.layout.simple_list_item_1;
			linearLayoutButons.setVisibility(View.GONE);
			layoutCheckall.setVisibility(View.GONE);
			linearLayoutAdd.setVisibility(View.VISIBLE);

			registerForContextMenu(listView);
			// Mode 1: a tap returns at once with "key" set to the row's id and "value" to its
			// name, read from idArray and listContent at the tapped position.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					Intent intent = new Intent();
					Bundle extras = new Bundle();
					extras.putString("key", idArray.get(position));
					extras.putString("value",Utils.toString(listContent.get(position).get("name")));
					intent.putExtras(extras);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});
		}
		// Check-all sets every row to the box's new state, so unchecking it clears all rows.
		chkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				for(int i=0; i<listView.getCount(); i++){
					listView.setItemChecked(i, isChecked);
			   }
			}
		});
	}

	@Override
	public void onPause(){

		// Runs only after a drop. Rows get order_no 1..n from their current positions; for
		// example, dragging the third of three rows to the top gives it 1 and shifts the others to
		// 2 and 3.
		if(isOrderChanged){
			ListAdapter adapter = getListAdapter();
			dbAdapter.openDataBase();

			for(int i=0; i< adapter.getCount(); i++){
				ContentValues cv = new ContentValues();
				cv.put("order_no", i+1);
				String where = "id = ?";
				// The drop listener reorders idArray in step with the adapter, so index i gives
				// the id now shown at row i.
				String[] whereArgs = new String[] { Utils.toString(idArray.get(i)) };

				dbAdapter.updateRecordInDB("payment_status", cv, where, whereArgs);
				Log.i(LOG_TAG,""+Utils.toString(adapter.getItem(i)));
			}
			dbAdapter.close();
		}
		super.onPause();

	}

	@Override
	public void onResume()
	{
		Utils.showAds(this);
		// Rebuilt on each resume so that edits made in EditPaymentStatusActivity show on return.
		repopulateList();
		super.onResume();
	}

	/**
	 * Reads all statuses in order_no order, refills idArray and the mode's row list, sets a new
	 * adapter, wires drag handling, then re-checks any preselected ids.
	 */
	private void repopulateList(){
		dbAdapter.openDataBase();
		String query = "SELECT * FROM payment_status ORDER BY order_no";

		ArrayList<HashMap<String, Object>> resultList = dbAdapter.getMapList(query, null);

		// The query result is already a list in memory, so the database is closed before the lists
		// are rebuilt.
		dbAdapter.close();


		// Both lists are cleared so that repeated calls from resume, add, delete and set default
		// do not append duplicates.
		listContent.clear();
		idArray.clear();

		if (listMode == 0)
		{
			titleArray = new ArrayList<String>();

			Iterator<HashMap<String, Object>> listItr = resultList.iterator();
			while(listItr.hasNext()){
				HashMap<String,Object> map = listItr.next();

				titleArray.add(Utils.toString(map.get("name")));
				idArray.add(Utils.toString(map.get("id")));
			}

			// Mode 0 uses a plain adapter over the names with the checkable row layout.
			setListAdapter(new ArrayAdapter<String>(this, paramListMode, titleArray));
		}
		else
		{
			Iterator<HashMap<String, Object>> listItr = resultList.iterator();
			while(listItr.hasNext()){
				HashMap<String,Object> map = listItr.next();

				HashMap<String, String> item = new HashMap<String, String>();
				item.put("name", Utils.toString(map.get("name")));
				item.put("description", Utils.toString(map.get("description")));

				listContent.add(item);

				idArray.add(Utils.toString(map.get("id")));
			}
			// The other modes use the drag-and-drop adapter over listContent, binding name and
			// description into the dragitem layout.
			setListAdapter(new DragNDropAdapter(this,new int[]{R.layout.dragitem},new int[]{R.id.txtTitle,R.id.txtDescription},
					listContent, DragNDropAdapter.DisplayModule.PAYMENT_STATUS));
		}

		// Drag listeners are attached only when the list is a DragNDropListView; in mode 0
		// dragging is turned off so that taps only toggle checks.
		ListView listView = getListView();
		if(listMode != 0){
			if (listView instanceof DragNDropListView)
			{
				((DragNDropListView) listView).setDropListener(mDropListener);
				((DragNDropListView) listView).setRemoveListener(mRemoveListener);
				((DragNDropListView) listView).setDragListener(mDragListener);
			}

		}else{
			if (listView instanceof DragNDropListView)
			{
				((DragNDropListView) listView).setDragEnable(false);
			}
		}

		if (bundle != null)
		{
			// "param_init_data" holds ids to precheck. Each one is compared with every row id, so
			// an id absent from the table is ignored.
			String[] selectedIds = bundle.getStringArray("param_init_data");
			if (selectedIds != null && selectedIds.length > 0)
			{
				for (int i = 0; i < selectedIds.length; i++)
				{
					for(int j=0; j<idArray.size(); j++){
						if(idArray.get(j).equals(selectedIds[i])){
							listView.setItemChecked(j, true);
						}
					}

				}
			}
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The header shows the row's name from listContent. Items come from the paymentContextMenu
		// array, and each item's id equals its index so that onContextItemSelected can branch on
		// it.
		if (v.getId() == android.R.id.list)
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			menu.setHeaderTitle(listContent.get(info.position).get("name"));

			String[] menuItems = getResources().getStringArray(R.array.paymentContextMenu);
			for (int i = 0; i < menuItems.length; i++)
			{
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int menuItemIndex = item.getItemId();

		String[] menuItems = getResources().getStringArray(R.array.paymentContextMenu);
		String menuItemName = menuItems[menuItemIndex];

		// Stored in fields because the delete dialog's callback runs after this method returns.
		selectedItem = listContent.get(info.position).get("name");
		selectedItemId = idArray.get(info.position);

		// Index 0 opens the editor with the row's id as "param_id"; the list refreshes in onResume
		// on return.
		if (menuItemIndex == 0)
		{
			Intent intent = new Intent(ACTIVITY, EditPaymentStatusActivity.class);
			Bundle bun = new Bundle();
			bun.putString("param_id",selectedItemId);
			intent.putExtras(bun);
			startActivity(intent);
		}
		else if (menuItemIndex == 1)
		{
			// The last remaining status cannot be deleted; the method returns false without
			// opening the dialog.
			if (listView.getCount() == 1)
			{
				Utils.alert(ACTIVITY, getResources().getString(R.string.error_delete_last_payment_status));
				return false;
			}

			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.delete)
			.setMessage(R.string.delete_payment_status_confirm)
			.setPositiveButton(R.string.yes,  new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					try {
						dbAdapter.openDataBase();

						long success =0;

						String[] whereArgs = new String[] { selectedItemId+"" };

						success = dbAdapter.deleteRecordInDB("payment_status", "id = ?", whereArgs);


						if(success>0){

							// Move transactions using the deleted status to the default one
							String query = "SELECT name, id FROM payment_status ORDER BY is_default DESC, order_no DESC LIMIT 1";

							// After the delete, the replacement is the row with is_default set, or
							// failing that the one with the highest order_no, because is_default
							// sorts first in descending order and LIMIT 1 keeps one row.
							HashMap<String,Object> map = dbAdapter.getRecord(query, null);
							int defaultId = Utils.toInteger(map.get("id"));

							ContentValues cv = new ContentValues();
							cv.put("payment_status", defaultId);

							// whereArgs still holds the deleted id, so it is reused to find
							// transactions and repeat_transactions that referenced it.
							dbAdapter.updateRecordsInDB("transactions", cv, "payment_status = ?", whereArgs);

							dbAdapter.updateRecordsInDB("repeat_transactions", cv, "payment_status = ?", whereArgs);

							repopulateList();
							Toast.makeText(PaymentStatusActivity.this, getResources().getString(R.string.deleted_success), Toast.LENGTH_SHORT).show();

						}else{
							Toast.makeText(PaymentStatusActivity.this, getResources().getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
						}
					}catch (Exception e) {
						Toast.makeText(PaymentStatusActivity.this, getResources().getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
						return;
					}finally{
						// The database is closed in finally whether the delete succeeded, failed
						// or threw; the catch's return still runs the finally.
						dbAdapter.close();
					}
				}
			})
			.setNegativeButton(R.string.no,null)
			.show();
			
		}
		else if (menuItemIndex == 2)
		{
			// Index 2 makes the row default in two steps: clear is_default on the row that has 1,
			// then set 1 on rows matching the selected name.
			try {
				dbAdapter.openDataBase();
				String where = null;
				String[] whereArgs = null;
				where = "name = ?";
				whereArgs = new String[] { selectedItem };

				ContentValues cv = new ContentValues();
				cv.put("is_default", 0);

				dbAdapter.updateRecordInDB("payment_status", cv, "is_default = ?", new String[]{"1"});


				cv = new ContentValues();
				cv.put("is_default", 1);

				// Only this second update's result decides which toast is shown; onClick_btnAdd
				// refuses duplicate names, so the match is normally a single row.
				boolean success = dbAdapter.updateRecordInDB("payment_status", cv, where, whereArgs);

				if(success){
					repopulateList();
					Toast.makeText(PaymentStatusActivity.this, getResources().getString(R.string.update_success), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(PaymentStatusActivity.this, getResources().getString(R.string.update_failed), Toast.LENGTH_SHORT).show();
				}
			}
			catch (Exception e) {
				Toast.makeText(PaymentStatusActivity.this, getResources().getString(R.string.update_failed), Toast.LENGTH_SHORT).show();
			}finally{
				dbAdapter.close();
			}
		}
		return true;

	}

	public void onClick_btnAdd(View v)
	{
		// An empty or whitespace-only name shows an alert and nothing is saved.
		if (txtName.getText() == null || "".equals(txtName.getText().toString().trim()))
		{
			Utils.alert(this, getResources().getString(R.string.required_payment_status_name));
		}
		else
		{
			try {
				dbAdapter.openDataBase();

				// Counts exact matches on the trimmed name; any existing match blocks the insert.
				String query = "select count(name) from payment_status where name = ?";

				Double count = dbAdapter.queryForDouble(query, new String[]{Utils.toString(txtName.getText()).trim()});
				if(count > 0){
					Utils.alert(this, getResources().getString(R.string.already_exists_name));
				}else{

					ContentValues cv = new ContentValues();
					cv.put("name", (txtName.getText().toString().trim()));
					// 9999 places the new status after the existing ones in the order_no sort,
					// until the next reorder renumbers the rows.
					cv.put("order_no", 9999);

					long id = dbAdapter.insertRecordsInDB("payment_status", null, cv);

					// A result of -1 counts as a failed insert.
					if(id != -1){
						Toast.makeText(PaymentStatusActivity.this, getResources().getText(R.string.saved_success), Toast.LENGTH_SHORT).show();
						repopulateList();

					}else{
						Toast.makeText(PaymentStatusActivity.this, getResources().getText(R.string.saved_failed), Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				Toast.makeText(PaymentStatusActivity.this, getResources().getText(R.string.saved_failed), Toast.LENGTH_SHORT).show();
			}
			finally{
				dbAdapter.close();
			}
		}
	}

	public void onClick_btnDone(View v){

		if(listMode == 0){

			// Checked positions from the list view are mapped through idArray and titleArray,
			// giving parallel arrays of ids and names.
			String[] checkedIds = Utils.getSelectedItems(idArray, Utils.getSeletedItemIds(listView));
			String[] checkedValues = Utils.getSelectedItems(titleArray, Utils.getSeletedItemIds(listView));

			Intent intent = new Intent();
			Bundle extras = new Bundle();
			extras.putStringArray("param_checked_id", checkedIds);
			extras.putStringArray("param_checked_item", checkedValues);
			intent.putExtras(extras);
			setResult(Activity.RESULT_OK, intent);
		}
		// In the other modes Done just closes without setting a result.
		Utils.hideSoftKeyboard(this);
		finish();
	}

	/**
	 * Joins the listContent entries at the checked positions with ", " and strips the final
	 * separator; it returns "" when no row is checked.
	 */
	private String getCheckedItem(){
		long[] checkedId = Utils.getSeletedItemIds(listView);
		String ids = "";
		if (checkedId.length != 0){

			for(int i=0;i<checkedId.length;i++){
				ids += listContent.get((int)checkedId[i]) + ", ";
			}
			ids = ids.substring(0,ids.length()-2);
		}

		return ids;
	}
	public void onClick_btnCancel(View v)
	{
		Utils.hideSoftKeyboard(this);
		finish();
	}

	/**
	 * Moves the row in the adapter, then makes the same move in idArray so that indexes still line
	 * up, and marks the order for saving in onPause. For example, moving from 0 to 2 on ids
	 * [a,b,c] gives [b,c,a].
	 */
	private DropListener mDropListener = new DropListener()
	{
		public void onDrop(int from, int to)
		{
			ListAdapter adapter = getListAdapter();
			if (adapter instanceof DragNDropAdapter)
			{
				((DragNDropAdapter) adapter).onDrop(from, to);

				String temp = idArray.get(from);
				idArray.remove(from);
				idArray.add(to, temp);

				getListView().invalidateViews();

				isOrderChanged = true;
			}
		}
	};

	private RemoveListener mRemoveListener = new RemoveListener()
	{
		// Forwards the removal to the drag-and-drop adapter and redraws the visible rows.
		public void onRemove(int which)
		{
			ListAdapter adapter = getListAdapter();
			if (adapter instanceof DragNDropAdapter)
			{
				((DragNDropAdapter) adapter).onRemove(which);
				getListView().invalidateViews();
			}
		}
	};

	private DragListener mDragListener = new DragListener()
	{
		// Highlight colour for the row while it is dragged; onStopDrag restores
		// defaultBackgroundColor.
		int backgroundColor = 0xe013bd0f;
		int defaultBackgroundColor;

		public void onDrag(int x, int y, ListView listView)
		{
		}

		public void onStartDrag(View itemView)
		{
			itemView.setVisibility(View.INVISIBLE);
			// Saves the cache background colour before overwriting it so that onStopDrag can
			// restore it; this relies on start and stop calls alternating.
			defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
			itemView.setBackgroundColor(backgroundColor);
			ImageView iv = (ImageView) itemView.findViewById(R.id.ImageView01);
			if (iv != null)
				iv.setVisibility(View.INVISIBLE);
		}

		public void onStopDrag(View itemView)
		{
			itemView.setVisibility(View.VISIBLE);
			itemView.setBackgroundColor(defaultBackgroundColor);
			ImageView iv = (ImageView) itemView.findViewById(R.id.ImageView01);
			if (iv != null)
				iv.setVisibility(View.VISIBLE);
		}

	};

}
