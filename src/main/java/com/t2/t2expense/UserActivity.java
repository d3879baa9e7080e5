/*
 * Shows the user table in one of three modes chosen by the int extra param_list_mode. Mode 0 is a
 * multi-choice list whose checked ids and names go back on Done, mode 1 returns the tapped user at
 * once, and mode 2 is a draggable list managed through a context menu. repopulateList reloads rows
 * by order_no into idArray plus either titleArray or listContent, and every position-based lookup
 * relies on those lists staying index-aligned with the adapter. Drops reorder idArray and set
 * isOrderChanged, which onPause turns into order_no writes, while the add row inserts a user plus
 * a cash account.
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
import com.t2.t2expense.common.LicenseUtil;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.db.DBService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class UserActivity extends LockableListActivity {
	final private Context ACTIVITY = this;
	private MyApplication appState;
	
	private SharedPreferences preferences;
	private CheckBox chkAll;
	private LinearLayout rootView;
	EditText txtName;
	ListView listView;
	private LinearLayout linearLayoutButons;
	private LinearLayout linearLayoutAdd;
	private LinearLayout layoutCheckall;
	/**
	 * Name and description maps for each row, filled only in modes other than 0 and handed to the
	 * drag adapter; position i here matches position i in idArray, which the click, context menu
	 * and delete code rely on.
	 */
	private ArrayList<HashMap<String, String>> listContent = new ArrayList<HashMap<String, String>>();
	/**
	 * Database ids as strings, one per shown row in display order; reordered on each drop and read
	 * by position from clicks, the context menu, onPause and Done.
	 */
	private ArrayList<String> idArray = new ArrayList<String>();
	private Bundle bundle;
	
	/**
	 * Copy of param_list_mode: 0 multi-choice, 1 single pick, 2 list management, as the onCreate
	 * branches handle them; any other value matches no branch, so paramListMode stays 0 and no
	 * visibility is changed.
	 */
	private int listMode;
	/**
	 * Row layout for the ArrayAdapter built in mode 0; the drag adapter in the other modes uses
	 * the dragitem layout instead.
	 */
	private int paramListMode = 0;
	/**
	 * Names shown in mode 0, kept parallel to idArray so onClick_btnDone can pick checked names by
	 * the same positions as checked ids.
	 */
	private ArrayList<String> titleArray;
	private DBAdapter dbAdapter;
	protected String LOG_TAG = "com.t2.t2expense.UserActivity";
	private String selectedItem; // User name
	/**
	 * Set with selectedItem from the long-pressed row in onContextItemSelected; the delete dialogs
	 * read it later, after the menu has closed.
	 */
	private String selectedItemId;
	/**
	 * Set by a drop and not cleared anywhere here, so after the first drop every onPause rewrites
	 * order_no for all rows.
	 */
	private boolean isOrderChanged = false;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
			
		appState = ((MyApplication)getApplicationContext());
		// Locale, preferences, database adapter and theme are set up ahead of super.onCreate and
		// setContentView, so they are in place before the layout is inflated.
		appState.applyLocale();
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		dbAdapter = DBAdapter.getDBAdapterInstance(this);	
		
		Utils.applyTheme(this, 0);
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.user_list);
        
        this.setTitle(getResources().getString(R.string.user));
        
        Utils.setWallpaper(this);
        
        layoutCheckall = (LinearLayout) findViewById(R.id.layoutCheckall);
        chkAll = (CheckBox) findViewById(R.id.chkAll);
        listView = (ListView)findViewById(android.R.id.list);
        txtName = (EditText)findViewById(R.id.txtName);
        
        txtName.setHint(R.string.new_user_hint);
        linearLayoutButons = (LinearLayout) findViewById(R.id.LinearLayoutButons);
        linearLayoutAdd = (LinearLayout) findViewById(R.id.linearLayoutAdd);
        
        InputFilter[] FilterArray = new InputFilter[1]; 
        // Caps the typed user name at the length given by the user_name_maxlength string resource,
        // parsed to an int.
        FilterArray[0] = new InputFilter.LengthFilter(Utils.toInteger(getResources().getString(R.string.user_name_maxlength)));
        txtName.setFilters(FilterArray);
        
        // getExtras returns null for an intent without extras, and the next line would then throw,
        // so callers must pass extras; a missing param_list_mode key reads as 0, the multi-choice
        // mode.
        bundle = this.getIntent().getExtras();
        listMode = bundle.getInt("param_list_mode");
        
        if (listMode == 0) {	// Multi selectable list
        	// Mode 0 shows Done, Cancel and the check-all box and hides the add row, so users
        	// cannot be added from this mode.
        	paramListMode = android.R.layout.simple_list_item_multiple_choice;
        	linearLayoutButons.setVisibility(View.VISIBLE);
        	layoutCheckall.setVisibility(View.VISIBLE);
        	linearLayoutAdd.setVisibility(View.GONE);
        	
        	listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        } 
        else if (listMode == 2) {	// Draggable list with Context menu: List management mode
           paramListMode = android.R.layout.simple_list_item_1;
           linearLayoutButons.setVisibility(View.GONE);
           layoutCheckall.setVisibility(View.GONE);
           linearLayoutAdd.setVisibility(View.VISIBLE);

           // Registering the list lets long presses open the user menu; the click listener below
           // makes a short tap open the same menu.
           registerForContextMenu(listView);
           listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
           {
              public void onItemClick(AdapterView<?> a, View v, int i, long l)
              {
                 UserActivity.this.openContextMenu(v);
              }
           });
        }
        else if (listMode == 1) {	// Single choice: Selection mode
        	paramListMode = android.R.layout.simple_list_item_1;
        	linearLayoutButons.setVisibility(View.GONE);
        	layoutCheckall.setVisibility(View.GONE);
        	linearLayoutAdd.setVisibility(View.VISIBLE);
		 	
        	registerForContextMenu(listView);
        	// Mode 1 ends the activity on the first tap, so the context menu here is reached only
        	// by a long press.
        	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v, int i, long l) {
					Intent intent = new Intent();
					Bundle extras = new Bundle();
					
					// Position i indexes idArray and listContent directly, which holds because
					// repopulateList fills both in the same loop.
					extras.putString("key", idArray.get(i));
					extras.putString("value", Utils.toString(listContent.get(i).get("name")));
					
		       	 	intent.putExtras(extras);
		       
		       	 	setResult(RESULT_OK, intent);
		       	 	finish();
				}
			});
        }
        
        /// CheckAll
        chkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// Applies the box's new state to every row by position, so unchecking it also
				// clears rows checked one by one.
				for (int j = 0; j < listView.getCount(); j++) {
					listView.setItemChecked(j, arg1);
				}
			}
       	});
    }
	
	@Override
    public void onPause() {
		// Writes order_no 1..n following the current idArray order; with rows A,B,C and A dropped
		// from 0 to 2, B gets 1, C gets 2 and A gets 3.
		if (isOrderChanged) {
			ListAdapter adapter = this.getListAdapter();
			
			dbAdapter.openDataBase();
			
			for (int i = 0; i < adapter.getCount(); i++) {
				ContentValues initialValues = new ContentValues();
				initialValues.put("order_no", (i + 1));
				
				String whereClause = "id = ?";
				String[] whereArgs = {Utils.toString(idArray.get(i))};
				
				dbAdapter.updateRecordInDB("user", initialValues, whereClause, whereArgs);
				// Logs each adapter item after its update; the written value comes from idArray,
				// not from this item.
				Log.i(LOG_TAG, Utils.toString(adapter.getItem(i)));
			}
			
			dbAdapter.close();
		}
		
		super.onPause();
	}
	
	@Override
	  public void onResume() {
		Utils.showAds(this);
		// Reloads on every resume, so a name changed in EditUserActivity shows once that screen
		// returns.
		repopulateList();
		super.onResume();
	}
	

	private void repopulateList() {
		
		dbAdapter.openDataBase();
    	String query = "SELECT * FROM user ORDER BY order_no";
    	ArrayList<HashMap<String, Object>> result = dbAdapter.getMapList(query, null);
    	dbAdapter.close();
    	// Both lists are emptied before refilling, otherwise rows from the previous load would
    	// stay ahead of the new ones and shift every position.
    	listContent.clear();
    	idArray.clear();
    	
    	if (listMode == 0) {
    		titleArray = new ArrayList<String>();
    		for (HashMap<String, Object> map : result) {
    			titleArray.add(Utils.toString(map.get("name")));
    			
    			idArray.add(Utils.toString(map.get("id")));
    		}
    		
    		// Mode 0 uses a plain ArrayAdapter over titleArray with the multiple-choice row layout
    		// chosen in onCreate.
    		this.setListAdapter(new ArrayAdapter<String>(this, paramListMode, titleArray));    		
    	}
    	else {
        	for (HashMap<String, Object> map : result) {
        		HashMap<String, String> cat = new HashMap<String, String>();
        		cat.put("name", Utils.toString(map.get("name")));
        		cat.put("description", Utils.toString(map.get("description")));
        		listContent.add(cat);
        		
        		idArray.add(Utils.toString(map.get("id")));
        	}
        	
        	// Binds name and description into the dragitem layout's two text views, using the USER
        	// display mode of the drag adapter.
        	this.setListAdapter(new DragNDropAdapter(this, new int[]{R.layout.dragitem}, 
        				new int[]{R.id.txtTitle, R.id.txtDescription }, 
        				listContent,
        				DragNDropAdapter.DisplayModule.USER));
    	}
    
    	ListView listView = getListView();
		
		// Drag callbacks are attached only when the list is a DragNDropListView and the mode is
		// not 0; in mode 0 dragging is turned off so checkbox rows keep their order.
		if (listMode != 0) {
	    	if (listView instanceof DragNDropListView) {
	    		((DragNDropListView) listView).setDropListener(mDropListener);
	    		((DragNDropListView) listView).setRemoveListener(mRemoveListener);
	    		((DragNDropListView) listView).setDragListener(mDragListener);
	    	}
		}
		else
			if (listView instanceof DragNDropListView){
				((DragNDropListView) listView).setDragEnable(false);
			}
		
		String[] selectedIds = null;
		
		// Pre-checks each row whose id appears in param_init_data; ids not found among the rows
		// are ignored, and the nested loops compare every given id with every row.
		if (bundle != null) {
			selectedIds = bundle.getStringArray("param_init_data");
			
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
	}

	
	private DropListener mDropListener = 
		new DropListener() {
        // Moves the id the way a remove-then-insert moves a row: from 0 to 2 in [a,b,c] removes a,
        // giving [b,c], then inserts it at 2, giving [b,c,a].
        public void onDrop(int from, int to) {
            ListAdapter adapter = getListAdapter();
            if (adapter instanceof DragNDropAdapter) {
            	((DragNDropAdapter)adapter).onDrop(from, to);
            	// OrderId
            	String temp = idArray.get(from);
            	
            	idArray.remove(from);
            	idArray.add(to, temp);
            	
            	// Redraws the visible rows so they show the new order at once.
            	getListView().invalidateViews();
            	
            	isOrderChanged = true;
            }
            
        }
    };
    
    private RemoveListener mRemoveListener =
        new RemoveListener() {
        public void onRemove(int which) {
            ListAdapter adapter = getListAdapter();
            if (adapter instanceof DragNDropAdapter) {
                    ((DragNDropAdapter)adapter).onRemove(which);
                    getListView().invalidateViews();
            }
        }
    };  

    private DragListener mDragListener =
        new DragListener() {

        // Translucent fill shown on the item while it is being dragged.
        int backgroundColor = 0xe013bd0f;
        int defaultBackgroundColor;
            
        public void onDrag(int x, int y, ListView listView) {
        }

        public void onStartDrag(View itemView) {
            itemView.setVisibility(View.INVISIBLE);
            // Saves the item's cache background color before repainting it, so onStopDrag can put
            // it back; ImageView01 is hidden only when the item has one.
            defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
            itemView.setBackgroundColor(backgroundColor);
            ImageView iv = (ImageView)itemView.findViewById(R.id.ImageView01);
            if (iv != null) iv.setVisibility(View.INVISIBLE);
        }

        // Undoes onStartDrag: shows the item and its icon again and restores the saved background
        // color.
        public void onStopDrag(View itemView) {
            itemView.setVisibility(View.VISIBLE);
            itemView.setBackgroundColor(defaultBackgroundColor);
            ImageView iv = (ImageView)itemView.findViewById(R.id.ImageView01);
            if (iv != null) iv.setVisibility(View.VISIBLE);
        }   
        
    };
    
    public void onCreateContextMenu(ContextMenu menu, View v,
    	    ContextMenu.ContextMenuInfo menuInfo) {
    		// Only the list gets a menu; its header is the row's name, and each item from
    		// userContextMenu takes its index as id, which onContextItemSelected reads as 0 edit,
    		// 1 delete, 2 set default.
    		if (v.getId() == android.R.id.list) {
    		      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    		      menu.setHeaderTitle(listContent.get(info.position).get("name"));
    		 
    		      String[] menuItems = getResources().getStringArray(R.array.userContextMenu);
    		      for (int i = 0; i < menuItems.length; i++) {
    		        menu.add(Menu.NONE, i, i, menuItems[i]);
    		      }
    	    }
	}
    
    public boolean onContextItemSelected(MenuItem item) {
	      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	      int menuItemIndex = item.getItemId();
	      selectedItem = listContent.get(info.position).get("name");
	      selectedItemId = idArray.get(info.position);
	      
	      if (menuItemIndex == 0) { // Edit
	    	  // Opens the edit screen with the row's id; the list refreshes through onResume when
	    	  // it returns.
	    	  Intent intent = new Intent(ACTIVITY, EditUserActivity.class);
	    	   
	    	  Bundle bun = new Bundle();
	    	  bun.putString("param_id", selectedItemId);
	    	   
	    	  intent.putExtras(bun);
	    	  startActivity(intent);
	      }
	      else if (menuItemIndex == 1) { // delete
	    	  
	    	  // Deleting is refused while only one row is listed, so at least one user remains.
	    	  if (listView.getCount() == 1) {
	    		  Utils.alert(ACTIVITY, getResources().getString(R.string.error_delete_last_user));
	    		  return false;
	    	  }
	    	  
	    	  new AlertDialog.Builder(this)
	          .setIcon(android.R.drawable.ic_dialog_alert)
	          .setTitle(R.string.delete)
	          .setMessage(R.string.really_delete_user)
	          .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
	              {
	                  public void onClick(DialogInterface dialog, int whichButton)
	                  {
	                	  // Security Question
	                	  final String[] items = getResources().getStringArray(R.array.confirmItemArray);
	                	  
	                	  // generate a random integer from 0 to items.length - 1
	                	  Random randInt = new Random();
	                	  // nextInt gives an index from 0 to items.length - 1; the title names
	                	  // that item and the user must tap it, so tapping Yes alone deletes
	                	  // nothing.
	                	  final int correct = randInt.nextInt(items.length);
	                	  
	                	  new AlertDialog.Builder(ACTIVITY)
	                	        .setTitle(getResources().getString(R.string.pick_to_confirm) + " " + items[correct])
	                	        .setItems(items, new DialogInterface.OnClickListener() {
	                	            public void onClick(DialogInterface dialog, int item) {
	                	            	if (item == correct) {
	                	            		try {
	                	            			dbAdapter.openDataBase();
	                	            			
	                	            			String[] selectedArg = {selectedItemId};
	                	            			
	                	            			// Deletes transactions, then accounts, then the user
	                	            			// row; n ends up holding only the last count, so
	                	            			// success means the user row itself was removed.
	                	            			long n = dbAdapter.deleteRecordInDB("transactions", "user = ?", selectedArg);
	                	            			n = dbAdapter.deleteRecordInDB("account", "user_id = ?", selectedArg);
	    	                	    			n = dbAdapter.deleteRecordInDB("user", "id = ?", selectedArg);
	    	                	    			
	    	                	                if (n > 0) {
	    	                	                	// Update current user to a different one
	    	                	                	if (Utils.toInteger(selectedItemId) == appState.getCurrentUserId()) {
	    	                	                		// Takes the first row when sorted by is_default
	    	                	                		// ascending, then order_no descending, and marks it
	    	                	                		// default.
	    	                	                		String temp = "SELECT name, id FROM user ORDER BY is_default, order_no DESC LIMIT 1";
	    	                	                		HashMap<String, Object> acc = dbAdapter.getRecord(temp, null);
	    	                	                		
	    	                	                		int defaultId = Utils.toInteger(acc.get("id"));
	    	                	                		String defaultName = Utils.toString(acc.get("name"));
	    	                	                		
	    	                	                		temp = "UPDATE user SET is_default = 1 WHERE id = " + defaultId;
	    	                	                		dbAdapter.execute(temp);
	    	                	                		
	    	                	                		// Update existing repeat transactions to use new user
	    	                	                		ContentValues values = new ContentValues();
	    	                	                		values.put("user", defaultId);
	    	    	                	    	      
	    	    	                	                String whereClause = "user = ?";
	    	    	                	                String[] whereArgs = {selectedItemId};
	    	                	                		
	    	    	                	                dbAdapter.updateRecordsInDB("repeat_transactions", values, whereClause, whereArgs);
	    	    	                	                
	    	                	                		appState.setCurrentUserId(defaultId);
	    	                	                		appState.setCurrentUser(defaultName);
	    	                	                	}
	    	                	                	
	    	                	                	// Reloads the list so the deleted row and its id
	    	                	                	// leave listContent and idArray together.
	    	                	                	repopulateList();
	    	                	    					
	    	                	    					Toast.makeText(UserActivity.this, getResources().getString(R.string.deleted_success), Toast.LENGTH_SHORT).show();
	    	                				}
	    	                				else {
	    	                					Toast.makeText(UserActivity.this, getResources().getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
	    	                				}
	                	            		}
	                	            		catch (Exception e) {
	                	            			Toast.makeText(UserActivity.this, getResources().getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
	                	            		}
	                	            		finally {
	                	            			dbAdapter.close();
	                	            		}
	                	            	}
	                	            	else { // Wrong selection
	                	            		// A wrong pick only shows a message and closes the
	                	            		// dialog; the user and their data stay.
	                	            		Toast.makeText(UserActivity.this, getResources().getString(R.string.wrong_selection), Toast.LENGTH_SHORT).show();
	                	            		
	                	            		dialog.dismiss();
	                	            	}
	                	            }
	                	        }).create().show();
	                  }
	              })
	         .setNegativeButton(R.string.no, null)
	         .show(); 
	      }
	      else if (menuItemIndex == 2) { // Set default user 
	    	  
	    	try {
	    		dbAdapter.openDataBase();
	    		
	    		// Set default matches the row by name rather than id, which works because doSave
	    		// rejects a name that already exists.
	    		String[] selectedArg = {selectedItem};
	    		
	    		// clear old
	    		ContentValues initialValues = new ContentValues();
		  		initialValues.put("is_default", 0);
		  		// Clears the flag on every current default first, so only the chosen user ends
		  		// with is_default 1.
		  		dbAdapter.updateRecordInDB("user", initialValues, "is_default = ?", new String[]{"1"});
		  		
	    		// update new
	    		ContentValues values = new ContentValues();
				values.put("is_default", 1);
	    		      
				boolean n = dbAdapter.updateRecordInDB("user", values, "name = ?", selectedArg);    
				if (n) {
					// Reads back the row with the highest is_default, the user just marked, and
					// makes it the application's current user.
					String temp = "SELECT name, id FROM user ORDER BY is_default DESC LIMIT 1";
            		HashMap<String, Object> acc = dbAdapter.getRecord(temp, null);
            		
            		appState.setCurrentUserId(Utils.toInteger(acc.get("id")));
            		appState.setCurrentUser(Utils.toString(acc.get("name")));
            		
					repopulateList();
					Toast.makeText(UserActivity.this, getResources().getString(R.string.update_success), Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(UserActivity.this, getResources().getString(R.string.update_failed), Toast.LENGTH_SHORT).show();
				}
	    	}
	    	catch (Exception e) {
	    		Toast.makeText(UserActivity.this, getResources().getString(R.string.update_failed), Toast.LENGTH_SHORT).show();
	    	}
	    	finally {
	    		dbAdapter.close();
	    	}
	      }
	      
	      return true;
	}
    
    public void onClick_btnAdd(View view) {
	 	// Whitespace-only names count as empty and only raise an alert.
	 	if (txtName.getText() == null || Utils.toString(txtName.getText()).trim().equals("")) {
		    Utils.alert(this, getResources().getString(R.string.required_user_name));
		}
		else {
			// Unlicensed installs may hold at most two users: with two or more already stored, the
			// upgrade prompt shows and nothing is saved.
			if (appState.noLicensed()) {
				int n = countUser();
				if (n >= 2) {
					String message = String.format(getResources().getString(R.string.ask_upgrade_user), 2);
					
					LicenseUtil.askUpgrade(ACTIVITY, message);
				} 
				else {
					doSave();
				}
			}
			else {
				doSave();
			}
		}
    }
    
    /**
     * Counts every row in the user table through a fresh adapter lookup, opening and closing the
     * database around the query.
     */
    protected int countUser() {
    	DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(ACTIVITY);

    	dbAdapter.openDataBase();
        	
    	String query = "select count(*) as total from user";
    	int n = Utils.toInteger((dbAdapter.getRecord(query, null)).get("total"));
        dbAdapter.close();
        
        return n;
	}

	private void doSave() {
    	try {
			dbAdapter.openDataBase();
			    			
			String where = "select count(name) from user where name = ?";
			// Counts existing users with exactly the trimmed name; any match blocks the insert.
			Double count = dbAdapter.queryForDouble(where, new String[]{Utils.toString(txtName.getText()).trim()});
			
			dbAdapter.close();

			if (count > 0) {
				Utils.alert(this, getResources().getString(R.string.already_exists_name));
			}
			else {
				ContentValues initialValues = new ContentValues();
		    	initialValues.put("name", Utils.toString(txtName.getText()).trim());
		    	// order_no 9999 puts the new user after the existing ones until a drop and onPause
		    	// rewrite the order as 1..n.
		    	initialValues.put("order_no", 9999);
		    	
		    	dbAdapter.openDataBase();
				// n holds the new user's row id, which the cash account below uses as user_id.
				long n = dbAdapter.insertRecordsInDB("user", null, initialValues);
				dbAdapter.close();
				
				// Create cash account for the new user
	        	// Get default currency code
	        	String defaultCurrencyCode = DBService.getDefaultCurrency(dbAdapter);
	        	
	    		ContentValues initialValuesAcc = new ContentValues();
	    		initialValuesAcc.put("name", getResources().getString(R.string.cash));
	    		initialValuesAcc.put("user_id", n);
	    		initialValuesAcc.put("order_no", 1);
	    		initialValuesAcc.put("image", "ic_account_money");
	    		initialValuesAcc.put("currency", defaultCurrencyCode);
	    		
	    		dbAdapter.openDataBase();
	    		n = dbAdapter.insertRecordsInDB("account", null, initialValuesAcc);
	    		dbAdapter.close();
	    		
				// n now holds the account insert's result, so only that insert decides which
				// message is shown.
				if (n != -1) {
					Toast.makeText(this, getResources().getText(R.string.saved_success), Toast.LENGTH_SHORT).show();
					repopulateList();
				}
				else {
					Toast.makeText(this, getResources().getText(R.string.saved_failed), Toast.LENGTH_SHORT).show();
				}
				
			}
    	}
    	catch (Exception e) {
    	   e.printStackTrace();
    	   Toast.makeText(this, getResources().getText(R.string.saved_failed), Toast.LENGTH_SHORT).show();
    	}
    	finally {
    		// Closes once more after the branches' own closes, so the database is also closed when
    		// an exception stops the steps midway.
    		dbAdapter.close();
    	}
	}
    
    public void onClick_btnDone(View view) {
    	
    	if (listMode == 0) {
	 	   // Checked positions pick matching entries from idArray and titleArray by index, giving
	 	   // two parallel arrays for the caller.
	 	   String[] checkedIds = Utils.getSelectedItems(idArray, Utils.getSeletedItemIds(listView));
	 	   String[] checkedValues = Utils.getSelectedItems(titleArray, Utils.getSeletedItemIds(listView));
	 	   
	 	   Intent intent = new Intent();
	 	   Bundle extras = new Bundle();
	 	   
	 	   extras.putStringArray("param_checked_id", checkedIds);
	 	   extras.putStringArray("param_checked_item", checkedValues);
	 	   
	 	   intent.putExtras(extras);
	 	   
	 	   setResult(RESULT_OK, intent);
    	}

        // In modes other than 0 no result is set, so the activity just hides the keyboard and
        // closes.
        Utils.hideSoftKeyboard(this);
        finish();
   }
    
    /**
     * Joins the checked rows' maps from listContent with a comma and a space, then cuts the two
     * trailing characters; no checked rows gives an empty string.
     */
    private String getCheckedItem() {
		String str = "";
		long[] checkedId =  Utils.getSeletedItemIds(listView);
		
		if (checkedId.length != 0) {
			for ( int i = 0; i < checkedId.length; i++) {
				str += listContent.get((int)checkedId[i]) + ", ";
			}
			
			str = str.substring(0, str.length() - 2);
		}
		
		return str;
	}
    
    /**
     * Closes without setting any result, after hiding the soft keyboard.
     */
    public void onClick_btnCancel(View view) {
    	Utils.hideSoftKeyboard(this);
        finish();
    }
}
