/*
 * Draws one row per budget map: the period label, the date span of the current period, amounts in
 * that period's currency, and how much of the budget is used, as both a percentage and a progress
 * bar. getView reuses or inflates the row layout and hands the map to processList. processList
 * reads the "period" index to choose both the date-range helper and the currency column. The
 * currencySymbol field is shared by all rows and is rewritten for each row before its amounts are
 * formatted.
 */
package com.t2.t2expense;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class BudgetListAdapter extends ArrayAdapter<HashMap<String, Object>>{

	private Context context; 
	private int textViewResourceId;  
	/**
	 * The same list object is given to the superclass; getView reads rows from it by position.
	 */
	private ArrayList<HashMap<String, Object>> items; 	 
	private boolean editMode;
	
	//hold user preferences
	private Object preferences;
	
	//user selected format
	private Object decimal; 		
	
	private double totalIncome;
	private double totalExpense;	
	
	private String[] budgetPeriodArray;	
	
	//Transaction currency
	private String currencySymbol;

			
	public BudgetListAdapter(Context ctx,
					          int textViewResourceId, 
					    	  ArrayList<HashMap<String, Object>> items 					   
					    	 ) 
	{
		super(ctx,textViewResourceId, items);
		this.textViewResourceId =  textViewResourceId;  
		this.context = ctx;
		this.items  = items;						
		this.totalExpense = 0;
		
		// Loaded once here; each row's integer "period" column indexes into it.
		budgetPeriodArray = context.getResources().
				getStringArray(R.array.budgetPeriodArray);
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		
       
		if (v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the list does not supply layout params to the row's
            // root view.
            v = vi.inflate(textViewResourceId, null);
        }    
        
        
        //get row data
        HashMap<String, Object> item = items.get(position);
        // Each map is tagged with its current list position, which changes the caller's row data.
        item.put("position", position);
        
         
        
        if (item != null) {  
        	
        	
        	processList(v,item);
           
        }
        
        
        return v;
        
 
	}
	
	
	
	
	private void processList(View v,final HashMap<String, Object> item) {
		
		TextView txtPeriod      = (TextView) v.findViewById(R.id.txtPeriod);
		TextView txtDateRange   = (TextView) v.findViewById(R.id.txtDateRange);
		TextView txtName        = (TextView) v.findViewById(R.id.txtName);	
		TextView txtAmount      = (TextView) v.findViewById(R.id.txtAmount);			 
		TextView txtPercentage  = (TextView) v.findViewById(R.id.txtPercentage);
			
			
		//get budget period
		int periodIndex = Utils.toInteger(item.get("period"));	
	
		// The period value indexes the array directly, so every row's period must lie within its
		// bounds.
		String budgetPeriod = budgetPeriodArray[periodIndex];	
		
		//set budget period, ex. DAILY, WEEKLY, etc.
		txtPeriod.setText( budgetPeriod.toUpperCase() );	
		
		
		
		Date[] dateRange;
		
    	int firstDayOfMonth = Utils.getFirstDayOfMonth(context);		
		
		
		//Get date range that correspond to periodIndex
		switch(periodIndex)
    	{
    	
    		case 0:
    			Calendar cal = Calendar.getInstance();    			
    			// Daily budgets show only today's date instead of a range.
    			txtDateRange.setText( Utils.formatDate(cal.getTime(), Constant.APPLICATION_DATE_PATTERN));    			
    			// Each period has its own currency column; for example, period 2 reads
    			// "monthly_currency".
    			currencySymbol = Utils.getCurrencySymbol(context, Utils.toString(item.get("daily_currency")));
    			break;
    		
    		case 1:
    			
    			int firstDayOfWeek = Utils.getFirstDayOfWeek(context);    			
    			// The range helpers get null instead of a date, and the returned start and end are
    			// joined as "start-end".
    			dateRange  = Utils.getWeeklyDateRange(firstDayOfWeek, null); 
    			txtDateRange.setText( 
    					new StringBuilder(Utils.formatDate(dateRange[0], Constant.APPLICATION_DATE_PATTERN)).append("-")
		    			.append(Utils.formatDate(dateRange[1], Constant.APPLICATION_DATE_PATTERN))
		    			.toString()     
				);		    			
    			currencySymbol = Utils.getCurrencySymbol(context, Utils.toString(item.get("weekly_currency")));
    			break;
    			
    		case 2:
    			dateRange = Utils.getMonthlyDateRange(firstDayOfMonth, null);  
    			txtDateRange.setText( 
    					new StringBuilder(Utils.formatDate(dateRange[0], Constant.APPLICATION_DATE_PATTERN)).append("-")
		    			.append(Utils.formatDate(dateRange[1], Constant.APPLICATION_DATE_PATTERN))
		    			.toString()     
				);		    			
    			currencySymbol = Utils.getCurrencySymbol(context, Utils.toString(item.get("monthly_currency")));
    			break;
    			
    		case 3:
    			HashMap<String, Object> quarterly = Utils.getQuarterDateRange(context, null);    
    			txtDateRange.setText( 
    					new StringBuilder(Utils.formatDate((Date)quarterly.get("fromDate"), Constant.APPLICATION_DATE_PATTERN)).append("-")
		    			.append(Utils.formatDate((Date)quarterly.get("toDate"), Constant.APPLICATION_DATE_PATTERN))
		    			.toString()     
				);		 
    			currencySymbol = Utils.getCurrencySymbol(context, Utils.toString(item.get("quarterly_currency")));
    			break;
    			
    		case 4:
    			int firstMonthOfYear = Utils.getFirstMonthOfYear(context);    			    			
    			dateRange = Utils.getYearlyDateRange(firstMonthOfYear, firstDayOfMonth, null); 
    			txtDateRange.setText( 
    					new StringBuilder(Utils.formatDate(dateRange[0], Constant.APPLICATION_DATE_PATTERN)).append("-")
		    			.append(Utils.formatDate(dateRange[1], Constant.APPLICATION_DATE_PATTERN))
		    			.toString()     
				);		    			
    			currencySymbol = Utils.getCurrencySymbol(context, Utils.toString(item.get("yearly_currency")));
    			break;
    			
    	} 
		
	       
        ProgressBar progressBar1 = (ProgressBar) v.findViewById(R.id.progressBar1);
        
		txtName.setText( Utils.toString(item.get("name")) );	
  	  
  	    //calculate percentage
  	    Double percentage = (Utils.toDouble(item.get("current_amount")) / Utils.toDouble(item.get("amount"))) * 100;
  	    
  	    // intValue truncates, so 99.9 percent shows as 99 on the bar.
  	    progressBar1.setProgress( percentage.intValue() );			
  	    
  	  	txtAmount.setText( 
  	  			new StringBuilder(Utils.toDoubleWithCurrency(item.get("current_amount"), currencySymbol)).append(" / ")
            	.append(Utils.toDoubleWithCurrency(item.get("amount"), currencySymbol)).toString());
	  	  
  	  	txtPercentage.setText( 
  						 new StringBuilder(Utils.formatDouble(percentage, 2)).append("%").toString() );
   	  	
        
   	  	//change color based on percentage
   	  	if( percentage > 100 )
   	  	{
   	  		// Anything above 100 percent uses the expense color; exactly 100 or below uses the
   	  		// income color.
   	  		txtPercentage.setTextColor(context.getResources().getColor(R.color.expense));
   	  	}
   	  	else
	  	{
   	  		txtPercentage.setTextColor(context.getResources().getColor(R.color.income));
   	  	}

	}


}
