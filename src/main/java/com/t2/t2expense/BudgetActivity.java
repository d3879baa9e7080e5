/*
 * Lists the user's budgets filtered by period, and from a tapped row offers editing, deleting, or
 * opening the matching expense transactions. onCreate wires the buttons, the list and the quick
 * action menu, and sets the display mode to 5 (all). onResume then fills the list and title, so
 * data changed in the add or edit screens appears on return. The display-mode dialog changes
 * paramDisplayMode and rebuilds both. A list tap stores mSelectedRow, which the quick action
 * listener later reads to fetch that row's map from the adapter.
 */
package com.t2.t2expense;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.db.DBService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class BudgetActivity extends LockableActivity {
	
	/**
	 * Kept as a Context so the anonymous listeners below can build intents and dialogs without
	 * naming the outer class.
	 */
	private Context ACTIVITY = this;
	
	private ListView list;	
	private TextView txtTitle;
	
	private DBAdapter dbAdapter; 
	
    /** The selected row. */
    protected int mSelectedRow;
 
    /** QuickAction instances. */
    private QuickAction mQuickAction;
    
    //User array
    private String[] userArray;
    private int[] userIdArray;
    
    //0 = Daily
  	//1 = Weekly
  	//2 = Monthly
  	//3 = Quarterly
  	//4 = Yearly
  	//5 = All
  	private int paramDisplayMode = 2;

    //overriding onCreate method in LockableActivity
   	public void onCreate(Bundle savedInstanceState) {
   		
   		// Locale and theme are applied before super.onCreate and setContentView, so both are in
   		// place when the layout is inflated.
   		appState = ((MyApplication) this.getApplicationContext());    		
   		appState.applyLocale(); 
   		
   		Utils.applyTheme(BudgetActivity.this, 0); 
   		
   		//set title
		super.setTitle(getResources().getString(R.string.budget));
  					
        super.onCreate(savedInstanceState);
        setContentView(R.layout.budget_list);  
        
        ImageView imgLogo     = (ImageView) findViewById(R.id.imgLogo);
        // A gold license swaps the header logo for the pro image; otherwise the layout's own image
        // stays.
        if( appState.isLicensedGold() )
        {
          imgLogo.setImageResource(R.drawable.logo_text_pro);   
        }
        
        
        Utils.setWallpaper(BudgetActivity.this);        
        
      	//Create DBAdapter
      	dbAdapter = DBAdapter.getDBAdapterInstance(ACTIVITY); 
  		
  		
        Button btnCreateNew   = (Button) findViewById(R.id.btnCreateNew);  
        Button btnCancel      = (Button) findViewById(R.id.btnCancel);  
        txtTitle  = (TextView) findViewById(R.id.txtTitle); 
        
        //find list view
  	    list = (ListView) findViewById(R.id.list);   
  	  				    
        //Create quick action
        createQuickAction();       
        
        //Set onClick listener for myCancelButton
        btnCancel.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {   			
    			   				
    			//Finish now
    			finish();
    		}
    	}); 
        
        
        //Set onClick listener for myButton
        btnCreateNew.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {   			
    			   				
    			// Only launches AddBudgetActivity; the new budget appears through populateList in
    			// onResume when this screen comes back.
    			Intent intent = new Intent(ACTIVITY, AddBudgetActivity.class);  			
    			startActivity(intent);  			
    		}
    	});     
        
        
        //handle click on the list view
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

  			
  			@Override
  			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
  				
				//show menu
				mQuickAction.show(view);						
				// The quick action listener reads this index when an action is picked, so it must
				// hold the tapped row's position.
				mSelectedRow = position;						
  				
 			}

  		});
        
        
        //show all budgets by default
        paramDisplayMode = 5;
      
    } 
    
    
    /**
     * Update list title
     */
    private void updateListTitle()
    {
    	String[] budgetPeriodArray = getResources().
				getStringArray(R.array.budgetPeriodArray);
    	
    	// paramDisplayMode indexes budgetPeriodArray directly, so that array needs an entry at
    	// index 5 for the default all-budgets mode.
    	txtTitle.setText(budgetPeriodArray[paramDisplayMode].toUpperCase());
    }
    
    

	/**
	 * On resume
	 */
	@Override
	public void onResume() {
        
		//show ad 
        Utils.showAds(BudgetActivity.this);
        
  
        // Reloading here rather than in onCreate refreshes the list after every return from the
        // add, edit or transactions screens.
        populateList();
        
    	//update list title
    	updateListTitle();  
        
		super.onResume();
	}


    
    /**
     * Display Mode button
     * @param view
     */
    public void onClick_btnDisplayMode(View view){
   					
   		String[] items   =  getResources().
   					getStringArray(R.array.budgetDisplayModeArray);    
   		
   		final int[] values   =  getResources().
					getIntArray(R.array.budgetDisplayModeValue); 
   		
   		// Stays -1 if no value matches the current mode, which leaves no choice checked in the
   		// dialog.
   		int selectedItem = -1;
   		
   		// The dialog shows labels from budgetDisplayModeArray while values holds the matching
   		// modes, so the two arrays must line up by index.
   		for( int i = 0; i < values.length; i++)
   		{
   			if( values[i] == paramDisplayMode )
   			{
   				selectedItem = i;	
   			}
   		}
   		
   		
   		AlertDialog.Builder builder = new AlertDialog.Builder(this);
       	
       	builder.setTitle(getResources().getString(R.string.display_mode));
       	
       	builder.setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
       	    public void onClick(DialogInterface dialog, int item) {
       	        
       	    	// Picking the mode that is already active skips the reload but still closes the
       	    	// dialog.
       	    	if( paramDisplayMode != values[item] )
       	    	{
       	    		paramDisplayMode = values[item];
       	    		
       	    		//rebuild list
       	    		populateList();
       	    		
       	    		//update list title
       	    		updateListTitle();    		
       	    		
       	    		
       	    	}
       	    	
       	    	dialog.dismiss();
       	       
       	    }
       	});
       	
       	AlertDialog alert = builder.create();

       	alert.show();       	
       	
    }
    
    
    /**
     * Populate list 
     */
    protected void populateList() {  
    	
    	
   
    	ArrayList<HashMap<String, Object>> rows = null;
    	
    	// Modes 0 to 4 load the budgets of one period and mode 5 loads all of them; any other
    	// value leaves rows null.
    	switch( paramDisplayMode )
    	{
    		case 0:
    			rows = DBService.getDailyBudgetList(BudgetActivity.this);
    			break;	
    		
    		case 1:
    			rows = DBService.getWeeklyBudgetList(BudgetActivity.this);
    			break;	
    			
    		case 2:
    			rows = DBService.getMonthlyBudgetList(BudgetActivity.this);
    			break;	
    			
    		case 3:
    			rows = DBService.getQuarterlyBudgetList(BudgetActivity.this);
    			break;	
    			
    		case 4:
    			rows = DBService.getYearlyBudgetList(BudgetActivity.this);
    			break;	
    			
    		case 5:
    			rows = DBService.getAllBudgetList(BudgetActivity.this);
    			break;	

    	}
    	
   

    	BudgetListAdapter adapter = new BudgetListAdapter(BudgetActivity.this, R.layout.budget_list_row, rows); 
    	
		//initiate adapter
		list.setAdapter(adapter);
		// A zero cache color hint makes the scrolling cache transparent, so the wallpaper set in
		// onCreate stays visible while the list scrolls.
		list.setCacheColorHint(0);
 
    }
    
    
 
	/**
     * Create QuickAction Menu
     */
    private void createQuickAction() {
	 
		ActionItem editItem = new ActionItem();
		editItem.setTitle(getResources().getString(R.string.edit));
		editItem.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_edit));
       
		ActionItem deleteItem = new ActionItem();
		deleteItem.setTitle(getResources().getString(R.string.delete));
		deleteItem.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_delete));
      
		ActionItem listItemsItem = new ActionItem();
		listItemsItem.setTitle(getResources().getString(R.string.view_series));
		listItemsItem.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_link));    
      
		//create QuickAction
		mQuickAction = new QuickAction(this);        
       
		// The positions passed to the listener follow this add order: 0 is edit, 1 is delete and 2
		// is view series.
		mQuickAction.addActionItem(editItem);
		mQuickAction.addActionItem(deleteItem);
		mQuickAction.addActionItem(listItemsItem);
     
		//Set listener for quick action menu
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(int pos) {
          
				if (pos == 0) { //Edit item selected
					
					//get selected row data  
					Intent intent = new Intent(ACTIVITY, EditBudgetActivity.class);  
	                @SuppressWarnings("unchecked")
					HashMap<String, Object> item = 
		            		(HashMap<String, Object>)list.getAdapter().getItem(mSelectedRow);
	  
	                // EditBudgetActivity receives only the budget id and loads the rest itself.
	                intent.putExtra("param_id",  Utils.toInteger(item.get("id")) );  
	                
	                startActivity(intent);             
					
							
				} else if (pos == 1) { //Delete item selected
		        
					//Confirm delete
					new AlertDialog.Builder(BudgetActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.delete)
					.setMessage(R.string.really_delete)
	                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
	                {
	                	public void onClick(DialogInterface dialog, int which)
	                    {
	                    	
	                		try
	                		{
	                			// The database is opened for this delete only and closed in
	                			// finally, whether the delete succeeds, affects no row or throws.
	                			dbAdapter.openDataBase();
	                			
	                			//get selected row data  
	                			@SuppressWarnings("unchecked")
								HashMap<String, Object> item = 
	    		            		(HashMap<String, Object>)list.getAdapter().getItem(mSelectedRow);
	                			
	                			//primary key of budget
	                			String id = Utils.toString(item.get("id"));
	                			
	                			//delete row
	                			String tableName = "budget";
	                			String whereClause = "id = ?";
	                			String[] whereArgs = new String[]{ id };
	                			
	                			// Deletes by primary key, so at most one budget row is removed; a
	                			// count of zero is reported as a failed delete.
	                			long affected = dbAdapter.deleteRecordInDB(tableName, whereClause, whereArgs);
	                			
	                    	
	                			if( affected > 0 )
	                			{
	                				//rebuild list
	                				populateList();	
	                				
	                				Toast.makeText(BudgetActivity.this, 
	                						getResources().getString(R.string.deleted_success), 
					  						Toast.LENGTH_SHORT).show();
	                			}
	                			else
	                			{
	                				Toast.makeText(BudgetActivity.this, 
	                						getResources().getString(R.string.delete_failed), 
					  						Toast.LENGTH_SHORT).show();
	                			}
	                			
	                        
	                		}catch(Exception e)
	                		{
	                			// Any exception from opening the database or deleting is reported
	                			// with the same failure toast.
	                			Toast.makeText(BudgetActivity.this, 
                						getResources().getString(R.string.delete_failed), 
				  						Toast.LENGTH_SHORT).show();
	                		}finally
		                    {
		                     	
		                    	dbAdapter.close();
		                    					                    			 	                        		                        		                        	 
		                    }
	                		
	                    	return;
	                    }
	                })
	                .setNegativeButton(R.string.no, null)
	                .show();
					
	                
	                
	                
				} else if (pos == 2) { //List item selected
	                
					//get selected row data  
					@SuppressWarnings("unchecked")
					HashMap<String, Object> item = 
		            		(HashMap<String, Object>)list.getAdapter().getItem(mSelectedRow);
					
					// The budget is re-read from the database by id, so the transactions view uses
					// the stored account, category and period values.
					int id = Utils.toInteger(item.get("id"));
		        
		        	//Query to get the record        
		            String sql = "SELECT * FROM budget WHERE id = ?";
		            
		        
		            //params
		            String[] params = new String[] 
		            							{            		 		 				
		            							 	Utils.toString(id)
		            		 		 		 		          
		            							};
		            
		            //run query to get data and store as an array        
		            dbAdapter.openDataBase();
		        	HashMap<String, Object> row = dbAdapter.getRecord(sql, params);      
		        	dbAdapter.close();	
		            
		            // The row can be missing if the budget no longer exists in the table; the user
		            // then sees a not-exists alert and nothing is launched.
		            if( row == null )
		            {
		            	//display message
		            	Utils.alert(ACTIVITY, getResources().getString(R.string.data_not_exists));
		            }
		            else
		            {
		            	String account = Utils.toString(row.get("account"));	
		            	String[] _account = Utils.explode(account, ",");		
		            	// explode gives null for an empty stored list (all accounts), and a single
		            	// blank element is passed as null too.
		            	if( _account != null && _account.length == 1 && Utils.isBlank(_account[0]) )
		            	{
		            		_account = null;
		            	}
		            	
		            	// Categories follow the same rule as accounts: a single blank entry
		            	// becomes null.
		            	String category = Utils.toString(row.get("category"));	
		            	String[] _category = Utils.explode(category, ",");		
		            	if( _category != null && _category.length == 1 && Utils.isBlank(_category[0]) )
		            	{
		            		_category = null;
		            	}
		                
		            	Calendar c = Calendar.getInstance();	            	
		            	// The start-of-week, start-of-month and start-of-year settings decide
		            	// where each period's range begins.
		            	int firstDayOfMonth = Utils.getFirstDayOfMonth(ACTIVITY);
		        		int firstDayOfWeek  = Utils.getFirstDayOfWeek(ACTIVITY);        		
		        		int firstMonthOfYear = Utils.getFirstMonthOfYear(ACTIVITY);
		        		
		        			
		        		
		        		//0 = Daily
		        		//1 = Weekly
		        		//2 = Monthly
		        		//3 = Quarterly
		        		//4 = Yearly
		        		int period = Utils.toInteger(row.get("period"));	
		        		
		        		// fromDate defaults to today, which period 0 (daily) keeps; toDate is
		        		// today for every period, so the list covers the current period up to now.
		        		String fromDate = Utils.formatDate(c.getTime(), "yyyy-MM-dd");
		        		String toDate   = Utils.formatDate(new Date(System.currentTimeMillis()), "yyyy-MM-dd");
		        		
		                switch( period)
		                {
		                		
		                	case 1:
		                		// Only the start of the returned range is used; the end is
		                		// replaced by today through toDate.
		                		Date[] weekly  = Utils.getWeeklyDateRange(firstDayOfWeek, c.getTime()); 
		                		fromDate = Utils.formatDate(weekly[0], "yyyy-MM-dd");
		                		break;
		                		
		                	case 2:
		                		Date[] monthly = Utils.getMonthlyDateRange(firstDayOfMonth, c.getTime());    
		                		fromDate = Utils.formatDate(monthly[0], "yyyy-MM-dd");
		                		break;
		                		
		                	case 3:
		                		// The quarterly helper returns a map rather than an array, so its
		                		// start is read under the "fromDate" key.
		                		HashMap<String, Object> quarterly = Utils.getQuarterDateRange(ACTIVITY, c.getTime());    
		                		fromDate = Utils.formatDate((Date)quarterly.get("fromDate"), "yyyy-MM-dd");	  
		                		break;
		                	
		                	case 4:
		                		Date[] yearly   = Utils.getYearlyDateRange(firstMonthOfYear, firstDayOfMonth, c.getTime());        	
		                		fromDate = Utils.formatDate(yearly[0], "yyyy-MM-dd");	  
		                		break;
		                    		
		                }
		                
		                
		                Intent i = new Intent(ACTIVITY, TransactionListActivity.class);          
		                
		                //put the report parameters into a bundle to pass them to the other activity
		                Bundle param = new Bundle();
			            // Report mode 5 is combined with only "expense" in param_transaction; null
			            // account or category arrays carry the all-accounts and all-categories
			            // case through.
			            param.putInt("param_report_mode", 5);  
			        	param.putString( "param_username", appState.getCurrentUser());			    	
			        	param.putStringArray( "param_accounts", _account);
			        	param.putStringArray( "param_categories", _category);
			        	param.putString( "param_report_fromdate", fromDate);
			        	param.putString( "param_report_todate", toDate);			        	
			    		param.putStringArray( "param_transaction", new String[]{"expense"});//income,expense,transfer			        		        			        	
		                
			            i.putExtras(param);
			            startActivity(i);		            	 
		                
		            }
		            
			            
		            
				}
								
			}
		});
     
    }    
    
    
    //About button 
   	public void onClick_imgLogo(View view){
  		
  		// Tapping the logo opens AboutActivity.
  		Intent i = new Intent(ACTIVITY, AboutActivity.class);          
	         
	  	startActivity(i);    		  		  			
   	
    }
  	

}
