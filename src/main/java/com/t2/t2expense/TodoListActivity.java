package com.t2.t2expense;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class TodoListActivity extends LockableListActivity{
	private ArrayList<String> titleArray;
	private DBAdapter dbAdapter;
	private ImageButton btnAdd;
    private final Context ACTIVITY = this;
	private ListView listView;
	private int paramListMode;
	private MyApplication appState;
	private ArrayList<String> idArray = new ArrayList<String>();
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on resume shows rows added or edited in the add and edit screens once the user
		// comes back.
		repopulateList();
		Utils.showAds(this);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState){
		appState = (MyApplication) getApplicationContext();
		appState.applyLocale();
		Utils.applyTheme(this, 0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.todo_list);
		initializeUI();
	}

	private void initializeUI() {
		Utils.setWallpaper(this);
	    dbAdapter = DBAdapter.getDBAdapterInstance(this);
		listView = (ListView) findViewById(android.R.id.list); 
		btnAdd = (ImageButton) findViewById(R.id.btnAdd);
		paramListMode = android.R.layout.simple_list_item_1;
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	        	editTodo(position);
	        }
	    });

		btnAdd.setOnClickListener(new View.OnClickListener(){
		    public void onClick(View view){
				Intent addIntent = new Intent(ACTIVITY, AddTodoActivity.class);
				startActivity(addIntent);
			}
		});
	}

	/**
	 * The query result is already a list of maps, so the database can be closed before the ids and
	 * the adapter are built from it.
	 */
	private void repopulateList() {
    	dbAdapter.openDataBase();
		String query = "SELECT * FROM todo ORDER BY date DESC";  
		ArrayList<HashMap<String, Object>> result = dbAdapter.getMapList(query, null);
		dbAdapter.close();
		// The ids are cleared and refilled in query order, which keeps them aligned with the new
		// adapter's positions.
		idArray.clear();
		titleArray = new ArrayList<String>();
		for(HashMap<String, Object> record : result){
			titleArray.add(Utils.toString(record.get("title")));
			idArray.add(Utils.toString(record.get("id")));
		}
		NotesListAdapter adapter = new NotesListAdapter(this, result);
		setListAdapter(adapter);
	}

	protected void editTodo(int position) {
		Intent editIntent = new Intent(ACTIVITY, EditTodoActivity.class);
		Bundle bun = new Bundle();
		// The id goes to the edit screen as a string extra named "param_id".
		String selectedItemId = idArray.get(position);
		bun.putString("param_id", selectedItemId);
		editIntent.putExtras(bun);
		startActivity(editIntent);
	}
}
