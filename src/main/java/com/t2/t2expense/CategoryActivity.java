/*
 * Lists categories of one transaction type, or of both when no type is given, loaded from the
 * category table. It works in one of three modes taken from the "param_list_mode" extra: 0 for
 * multi-select with check-all that returns the checked ids and titles, 1 for picking a single
 * category, and 2 for managing categories through a context menu. In modes 1 and 2 rows can be
 * dragged to reorder them; each drop moves idArray in step with the adapter, and onPause writes
 * the new positions back as order_no. repopulateList runs on every resume and rebuilds idArray so
 * it stays parallel to the shown rows by position.
 */
package com.t2.t2expense;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.Spinner;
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

public class CategoryActivity extends LockableListActivity {
	/**
	 * Lets anonymous listeners and dialog callbacks use this activity as their Context.
	 */
	protected final Context ACTIVITY = this;
	private MyApplication appState;
	/**
	 * Rows shown in modes 1 and 2, indexed by the same positions as idArray; mode 0 clears it and
	 * leaves it empty.
	 */
	private ArrayList<HashMap<String, String>> listContent = new ArrayList<HashMap<String, String>>();
	/**
	 * Category ids by list position; in modes 0 and 1, index 0 holds "0" for the synthetic
	 * no-category row.
	 */
	private ArrayList<String> idArray = new ArrayList<String>();
	/**
	 * Filled only in mode 0, parallel to idArray, and read by onClick_btnDone for the checked
	 * titles.
	 */
	private ArrayList<String> titleArray;
	private String selectedItem;
	private String selectedItemId;
	private Bundle bundle;
	private int listMode, paramListMode = 0;
	/**
	 * Stays false until the first onResume ends, so the chkAll.setChecked call there does not run
	 * the check-all loop over the list.
	 */
	private boolean isFormReady;
	EditText txtName;
	ListView listView;
	private LinearLayout linearLayoutButons;
	private LinearLayout linearLayoutAdd;
	String paramTransaction;
	/**
	 * Count of rows preselected from "param_init_data" during the last repopulateList.
	 */
	private int checkedItemCount;
	private DBAdapter dbAdapter;
	protected String LOG_TAG = "com.t2.t2expense.CategoryActivity";
	/**
	 * Set by a drop and read in onPause to decide whether order_no values must be written.
	 */
	private boolean isOrderChanged = false;
	private CheckBox chkAll;
	private LinearLayout layoutCheckall;
	private Spinner spnLoansType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		// Locale and theme are applied before super.onCreate and setContentView so the layout
		// inflated below picks them up.
		appState = ((MyApplication) getApplicationContext());
		appState.applyLocale();
		Utils.applyTheme(this,0);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.category_list);
		Utils.setWallpaper(this);
		
		layoutCheckall = (LinearLayout)findViewById(R.id.layoutCheckall);
		chkAll = (CheckBox)findViewById(R.id.chkAll);
		listView = (ListView)findViewById(android.R.id.list);
		txtName = (EditText) findViewById(R.id.txtName);
		txtName.setHint(R.string.new_category_hint);
		linearLayoutButons = (LinearLayout) findViewById(R.id.LinearLayoutButons);
		linearLayoutAdd = (LinearLayout) findViewById(R.id.linearLayoutAdd);		
		
		dbAdapter = DBAdapter.getDBAdapterInstance(this);
		InputFilter[] FilterArray = new InputFilter[1];
		// The maximum name length is read as text from a string resource and converted to an int.
		FilterArray[0] = new InputFilter.LengthFilter(Utils.toInteger(getResources().getString(R.string.category_name_maxlength)));
		txtName.setFilters(FilterArray);
		
		bundle = getIntent().getExtras();
		paramTransaction = bundle.getString("param_transaction");
		// "loan" is shown with expense categories and "borrow" with income categories.
		if("loan".equals(paramTransaction)){
			paramTransaction =  "expense";
		}else if("borrow".equals(paramTransaction)){
			paramTransaction = "income";
		}
		// With no type, the generic title is shown and getTypeQuery matches both expense and
		// income.
		if(paramTransaction != null){
			if("expense".equalsIgnoreCase(paramTransaction)){
				setTitle(getResources().getString(R.string.category_expense));
			}else{
				setTitle(getResources().getString(R.string.category_income));
			}
		}else{
			setTitle(getResources().getString(R.string.category));
		}
		
		// Bundle.getInt returns 0 for a missing key, so multi-select is the default mode.
		listMode = bundle.getInt("param_list_mode");
		if(listMode == 0){
    		paramListMode = android.R.layout.simple_list_item_multiple_choice;
        	linearLayoutButons.setVisibility(View.VISIBLE);
        	layoutCheckall.setVisibility(View.VISIBLE);
        	linearLayoutAdd.setVisibility(View.GONE);
        	listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    	}else if(listMode == 2){
    		paramListMode = android.R.layout.simple_list_item_1;
    		linearLayoutButons.setVisibility(View.GONE);
    		layoutCheckall.setVisibility(View.GONE);
    		linearLayoutAdd.setVisibility(View.VISIBLE);
    		registerForContextMenu(listView);
    		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
    				openContextMenu(view);
    			}
    		});
    		
    	}else if(listMode == 1){
    		paramListMode = android.R.layout.simple_list_item_1;
    		linearLayoutButons.setVisibility(View.GONE);
    		layoutCheckall.setVisibility(View.GONE);
    		linearLayoutAdd.setVisibility(View.VISIBLE);
    		registerForContextMenu(listView);
    		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
    				Intent intent = new Intent();
                	Bundle bun = new Bundle();
                	// Position indexes idArray and listContent together, and both hold the
                	// no-category row at 0 here, so tapping the first row returns key "0".
                	bun.putString("key", idArray.get(position));
                	bun.putString("value", Utils.toString(listContent.get(position).get("name")));
                	intent.putExtras(bun);
            		setResult(RESULT_OK, intent);
            		finish();
    			}
    		});
    	}
		
		chkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				// Checks or unchecks every row to match the check-all box.
				if(isFormReady){
					for(int i=0;i<listView.getCount();i++){
						listView.setItemChecked(i, checked);
					}
				}
			}
		});
	}
	
	@Override
	public void onPause() { 
		// Writes order_no = position + 1 for each row in current adapter order, using the id at
		// the same index of idArray; for example, after the fourth row is dragged to the top, its
		// id gets order_no 1.
		if(isOrderChanged){ 
			ListAdapter adapter = getListAdapter();
		   	dbAdapter.openDataBase();
			for (int i = 0; i < adapter.getCount(); i++) {
				ContentValues initialValues = new ContentValues(); 
				initialValues.put("order_no", i + 1);
				String whereClause = "id = ?";
				String[] whereArgs = new String[]{
					Utils.toString(idArray.get(i)) 
				};
				dbAdapter.updateRecordInDB("category", initialValues, whereClause, whereArgs);
				Log.i(LOG_TAG, Utils.toString(adapter.getItem(i)));
			}
			dbAdapter.close();
		}
		super.onPause();
	} 
	
	@Override
	public void onResume() {
	 	super.onResume();
	 	Utils.showAds(this);
	 	
	 	// Reloading here also shows changes saved in EditCategoryActivity once it returns.
	 	repopulateList();
	 	// Check-all is ticked only when every row, including the no-category row, was preselected.
	 	if(checkedItemCount == idArray.size()){
	 		chkAll.setChecked(true);
	 	}
	 	isFormReady = true;	
	}
	
	private void repopulateList() {
		dbAdapter.openDataBase();
		// getTypeQuery adds the "type = ?" placeholder only when a type is set, and typeArgs is
		// non-null in exactly that case, so the placeholder and its argument stay in step; new
		// categories get order_no 9999, so they sort last within their type.
		String sql = "SELECT * FROM category WHERE 1=1 "+getTypeQuery()+" ORDER BY type, order_no";
		String[] typeArgs = Utils.isBlank(paramTransaction) ? null : new String[]{paramTransaction};
		ArrayList<HashMap<String, Object>> categories = dbAdapter.getMapList(sql,typeArgs);
		dbAdapter.close();
		
		listContent.clear();
		idArray.clear();
		// Mode 0 uses a plain adapter over the titles, and the inner check is always true on this
		// path.
		if(listMode == 0){
			titleArray = new ArrayList<String>();
			if(listMode == 1 || listMode == 0){
				titleArray.add(getResources().getString(R.string.no_category));
				idArray.add("0");
			}
			for (HashMap<String, Object> map : categories) {
				titleArray.add(Utils.toString(map.get("name")));
				idArray.add(Utils.toString(map.get("id")));
			}
			
			setListAdapter(new ArrayAdapter<String>(this, paramListMode, titleArray));
		}else{
			if(listMode == 1 || listMode == 0){
				HashMap<String,String> row = new HashMap<String,String>();
				row.put("name", getResources().getString(R.string.no_category));
				row.put("description", "");
				// The no-category row gets no return_type entry, unlike the rows built from the
				// database.
				row.put("color", "-1");
				listContent.add(row);
				idArray.add("0");
			}
			for (HashMap<String, Object> map : categories) {
				HashMap<String,String> row = new HashMap<String,String>();
				row.put("name", Utils.toString(map.get("name")));
				row.put("description", Utils.toString(map.get("description")));
				row.put("color", Utils.toString(map.get("color")));
				row.put("return_type", Utils.toString(map.get("return_type")));
				listContent.add(row);
				idArray.add(Utils.toString(map.get("id")));
			}
			setListAdapter(new DragNDropAdapter(this, new int[] { R.layout.dragitem }, new int[] { R.id.txtTitle,
					R.id.txtDescription, R.id.categoryColor, R.id.imgFlag, R.id.imgReturn }, 
					listContent, DragNDropAdapter.DisplayModule.CATEGORY));
		}
		// Drag listeners are attached only in modes 1 and 2; mode 0 turns dragging off so taps
		// only toggle checks.
		ListView listView = getListView();
		if(listMode != 0){
			if (listView instanceof DragNDropListView) {
				((DragNDropListView) listView).setDropListener(mDropListener);
				((DragNDropListView) listView).setRemoveListener(mRemoveListener);
				((DragNDropListView) listView).setDragListener(mDragListener);
			}
		}else{
			if (listView instanceof DragNDropListView) {
				((DragNDropListView) listView).setDragEnable(false); 
			}
		}
		
		// Each id in "param_init_data" is compared as a number with every idArray entry, and
		// matching rows are checked; for example, {"0","5"} in mode 0 checks the no-category row
		// and the row with id 5, and the count becomes 2.
		checkedItemCount = 0;
    	if (bundle != null) {
    		String[] initialData = bundle.getStringArray("param_init_data");
    		if(initialData != null && initialData.length > 0){
    			for (int i=0; i<initialData.length; i++) {
    				for(int j = 0;j<idArray.size();j++){
    					if(Utils.toInteger(idArray.get(j)) == Utils.toInteger(initialData[i])){
    						listView.setItemChecked(j, true);
    						checkedItemCount++;
    					}
    				}
    			}
    		}
    	}
    }
	
	/**
	 * The adapter moves the row first, then the same remove-and-insert is applied to idArray;
	 * dropping from 3 to 0 puts the id at index 3 first and shifts indexes 0 to 2 down by one.
	 */
	private DropListener mDropListener = new DropListener() {
        public void onDrop(int from, int to) {
        	ListAdapter adapter = getListAdapter();
        	if (adapter instanceof DragNDropAdapter){
        		((DragNDropAdapter)adapter).onDrop(from, to);
        		String temp = idArray.get(from);
        		idArray.remove(from);
        		idArray.add(to, temp);
        		getListView().invalidateViews();
        		isOrderChanged = true;
        	}
        }
    };
	
    /**
     * Removes the row from the adapter only; idArray is not changed here.
     */
    private RemoveListener mRemoveListener = new RemoveListener() {
        public void onRemove(int which) {
        	ListAdapter adapter = getListAdapter();
        	if (adapter instanceof DragNDropAdapter){
        		((DragNDropAdapter)adapter).onRemove(which);
        		getListView().invalidateViews();
        	}
        }
    };
    
    /**
     * Hides and tints the dragged row while a drag is in progress, and restores its look when the
     * drag stops.
     */
    private DragListener mDragListener = new DragListener() {
        
    	int backgroundColor = 0xe013bd0f;
        int defaultBackgroundColor;
        private View itemView;
        
        public void onDrag(int x, int y, ListView listView) {}       
        public void onStartDrag(View itemView) {
        	this.itemView = itemView;
        	itemView.setVisibility(View.INVISIBLE);
        	// Saves the row's previous cache background colour so onStopDrag can put it back.
        	defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
            itemView.setBackgroundColor(backgroundColor);
            ImageView iv = (ImageView)itemView.findViewById(R.id.ImageView01);
            if (iv != null) iv.setVisibility(View.INVISIBLE);
        }
        
        // Restores the view stored in onStartDrag rather than the view passed in.
        public void onStopDrag(View itemView) {
        	this.itemView.setVisibility(View.VISIBLE);
        	this.itemView.setBackgroundColor(defaultBackgroundColor);
        	ImageView iv = (ImageView)this.itemView.findViewById(R.id.ImageView01);
            if (iv != null) iv.setVisibility(View.VISIBLE);
        }
    };
    
	
	/**
	 * Returns a fixed filter for both types when paramTransaction is blank, or a single bound
	 * placeholder otherwise.
	 */
	private String getTypeQuery() {
		return Utils.isBlank(paramTransaction) ? " AND (type = 'expense' OR type='income') " : " AND type = ? " ;
	}
	
	   /**
	    * Menu item ids equal their index in the categoryContextMenu array, and
	    * onContextItemSelected relies on that to choose between edit (0) and delete (1).
	    */
	   @Override
	    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    	if (v.getId() == android.R.id.list) {
	    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    		menu.setHeaderTitle(listContent.get(info.position).get("name"));
	    		String[] menuItems = getResources().getStringArray(R.array.categoryContextMenu);
	    		for (int i = 0; i<menuItems.length; i++) {
	    			menu.add(Menu.NONE, i, i, menuItems[i]);
	    		}
	    	}
	    }
	   
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int menuItemIndex = item.getItemId();
		String[] menuItems = getResources().getStringArray(R.array.categoryContextMenu);
		String menuItemName = menuItems[menuItemIndex];
		selectedItem = listContent.get(info.position).get("name");
		selectedItemId = idArray.get(info.position);
          
		boolean success = false;
		
		// The no-category row (id 0) cannot be edited or deleted; a message is shown and the
		// selection is reported as unhandled.
		if(Utils.toInteger(selectedItemId) == 0){
			Utils.info(ACTIVITY, getResources().getString(R.string.can_not_edit));
			return false;
		}
		// Opens the editor with the category id; the list refreshes in onResume after it returns.
		if(menuItemIndex == 0){
			Intent i = new Intent(ACTIVITY, EditCategoryActivity.class);
			Bundle bun = new Bundle();
			bun.putString("param_id", selectedItemId);
			i.putExtras(bun);
			startActivity(i);
		}else if (menuItemIndex == 1) {
			if(! canDelete()){
				Utils.alert(ACTIVITY, getResources().getString(R.string.can_not_delete_system_category));
			}else{
				new AlertDialog.Builder(CategoryActivity.this) 
				.setIcon(android.R.drawable.ic_dialog_alert) 
				.setTitle(R.string.delete) 
				.setMessage(R.string.delete_category_confirm) 
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() { 
					// Only when a category row was deleted are transactions and
					// repeat_transactions that point at it moved to category 0, and the list is
					// then reloaded.
					public void onClick(DialogInterface dialog, int which) {
		        		try {
		        			dbAdapter.openDataBase();
		        			// selectedItemId is the field set when the menu item was chosen, and
		        			// it is read again when Yes is tapped.
		        			String[] whereArgs = new String[]{selectedItemId+""};
		        			long i = dbAdapter.deleteRecordInDB("category", "id = ?", whereArgs);
		        			if (i > 0) { //Updating transactions with no category if any, after deleting specific category
		        				ContentValues updateValues = new ContentValues();
		        				updateValues.put("category", 0);
		        				dbAdapter.updateRecordsInDB("transactions", updateValues, "category = ?", whereArgs);
		        				dbAdapter.updateRecordsInDB("repeat_transactions", updateValues, "category = ?", whereArgs);
		        				repopulateList();
		        				Toast.makeText(CategoryActivity.this, getResources().getString(R.string.deleted_success), Toast.LENGTH_SHORT).show();
		        			} else {
		        				Toast.makeText(CategoryActivity.this, getResources().getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
		        			}
		        		} catch (Exception e) {
		        			Toast.makeText(CategoryActivity.this, getResources().getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
		        		} finally{
		        			// The database is closed on success, on failure and after an
		        			// exception.
		        			dbAdapter.close();
		        		}
					}
				}) 
				.setNegativeButton(R.string.no, null) 
				.show();  
			}
		}
		// Every path that reaches here reports the item as handled, even when a delete alert was
		// shown or the dialog is still open.
		success = true;
    	return success;
	} 
	
	/**
	 * Deletion is blocked when the category's return_type is above zero; if no row is found,
	 * deletion is allowed.
	 */
	private boolean canDelete() {
		dbAdapter.openDataBase();
		String[] selectionArgs = new String[]{
				"" + selectedItemId
    	};
        String sql = "select return_type from category where id=?";
        HashMap<String, Object> row = dbAdapter.getRecord(sql, selectionArgs);
        dbAdapter.close();
        
        if(row != null && Utils.toInteger(row.get("return_type")) > 0 ){
			return false;
        }
        return true;
	}
	
	/**
	 * Requires a non-blank trimmed name, then rejects a name that already exists for the same
	 * type; for example, adding "Food" when an expense category "Food" exists gives count 1 and
	 * shows an alert.
	 */
	public void onClick_btnAdd(View view){
		if(txtName.getText() == null || "".equals(txtName.getText().toString().trim())){
			Utils.alert(this, getResources().getString(R.string.required_category_name));
			return;
		}
		
		try {
			dbAdapter.openDataBase();
			String sql = "select count(name) from category where name = ? and type = ?";
			Double count = dbAdapter.queryForDouble(sql, new String[]{
					Utils.toString(txtName.getText()).trim(), paramTransaction
			});
			
			if(count > 0){
        		Utils.alert(this, getResources().getString(R.string.already_exists_name));
			}else{
		        ContentValues initialValues = new ContentValues();
		        initialValues.put("name", txtName.getText().toString().trim());
		        initialValues.put("type", paramTransaction);
		        initialValues.put("color", Color.WHITE);
		        // A new category is white and gets order_no 9999, so it is listed after the
		        // existing ones of its type until a reorder is saved.
		        initialValues.put("order_no", 9999);
		        long i = dbAdapter.insertRecordsInDB("category", null, initialValues);
		        
		        // An insert result of -1 is treated as failure.
		        if(i != -1){
		        	Toast.makeText(this, getResources().getText(R.string.saved_success), Toast.LENGTH_SHORT).show();
		        	repopulateList();
		        }else{
		        	Toast.makeText(this, getResources().getText(R.string.saved_failed), Toast.LENGTH_SHORT).show();
		        }
			}
		} catch (Exception e) {
			Toast.makeText(this, getResources().getText(R.string.saved_failed), Toast.LENGTH_SHORT).show();
		}finally{
			dbAdapter.close();
		}
	}
	
	/**
	 * In mode 0 the same selected positions pick from idArray and titleArray, so the ids and
	 * titles come back in matching order; other modes finish without setting a result.
	 */
	public void onClick_btnDone(View view){
		if(listMode == 0){
			String[] checked = Utils.getSelectedItems(idArray,Utils.getSeletedItemIds(listView));
			String[] checkedText = Utils.getSelectedItems(titleArray,Utils.getSeletedItemIds(listView));
			Intent intent = new Intent();
	    	Bundle bun = new Bundle();
	    	bun.putStringArray("param_checked_id", checked);
	    	bun.putStringArray("param_checked_item", checkedText);
	    	intent.putExtras(bun);
    		setResult(RESULT_OK, intent);
		}
		Utils.hideSoftKeyboard(this);
    	finish();
	}
	
	/**
	 * Joins the rows at the checked positions with ", " and cuts off the trailing separator; for
	 * two checked rows A and B it gives "A, B", and with none checked it returns "".
	 */
	private String getCheckedItem() {
        String strItem = "";
        long[] checkedId = Utils.getSeletedItemIds(listView);
        
        if(checkedId.length == 0){
        	return strItem;
        }
        for (int i = 0; i<checkedId.length; i++) {
        	strItem += listContent.get((int) checkedId[i]) + ", ";
        }
        return strItem.substring(0, strItem.length()-2);
	}
	/**
	 * Closes without setting a result.
	 */
	public void onClick_btnCancel(View view){
		Utils.hideSoftKeyboard(this);
		finish();
	}
}
