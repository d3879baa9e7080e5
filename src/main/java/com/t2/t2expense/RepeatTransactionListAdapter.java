/*
 * Turns each recurring-rule row map produced by the list activity's query into a list row showing
 * its repeat type, date range, amount with its account's currency symbol, category and reason. The
 * amount text is coloured by the row's type, and transfer rows show a transfer label in place of a
 * category.
 */
package com.t2.t2expense;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.t2.t2expense.common.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class RepeatTransactionListAdapter extends ArrayAdapter<HashMap<String, Object>> {

    private ArrayList<HashMap<String, Object>> items;
    private Context context;
    private String currencySymbol;

	public RepeatTransactionListAdapter(Context cxt, int textViewResourceId, ArrayList<HashMap<String, Object>> items) {
		super(cxt, textViewResourceId, items);
    	this.context = cxt;
        this.items = items;            
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused when the list supplies one; a new row is inflated only
        // when none is given.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.recurr_transaction_list_row, null);
        }
        
        final HashMap<String, Object> item = items.get(position);
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        String[] dateSortArray = context.getResources().getStringArray(R.array.dateSortArray);
        if (item != null) {
            TextView txtRepeatType = (TextView) v.findViewById(R.id.txtRepeatType);
            TextView txtDate = (TextView) v.findViewById(R.id.txtDate);
            TextView txtAmount = (TextView) v.findViewById(R.id.txtAmount);
            TextView txtCategory = (TextView) v.findViewById(R.id.txtCategory);
            TextView txtReason = (TextView) v.findViewById(R.id.txtReason);
            String[] repeatTransactionTypeArray = context.getResources().getStringArray(R.array.repeatTransactionTypeArray);
            // repeating_type is used as an index into repeatTransactionTypeArray, so its stored
            // value must lie within that array's bounds; for example 0 selects the first entry,
            // shown in upper case.
            txtRepeatType.setText(repeatTransactionTypeArray[Utils.toInteger(item.get("repeating_type"))].toUpperCase());
            // Start and end dates are shown as "start ~ end" after conversion from the stored
            // SQL-style form.
            String dateStr = Utils.formatDateFromSQLStyle(Utils.toString(item.get("start_date"))) + " ~ " + Utils.formatDateFromSQLStyle(Utils.toString(item.get("end_date")));
            txtDate.setText(dateStr);
            // Each row shows the symbol of its own account's currency.
            this.currencySymbol = Utils.getCurrencySymbol(context, Utils.toString(item.get("currency")));	
        	txtAmount.setText(Utils.toDoubleWithCurrency(item.get("amount"), this.currencySymbol));

            if ("transfer".equalsIgnoreCase(Utils.toString(item.get("type")))) {
            	txtCategory.setText(context.getResources().getString(R.string.transfer));
            } else {
            	// A category_id of 0 shows the "no category" label in place of the category name.
            	txtCategory.setText(Utils.toInteger(item.get("category_id")) == 0 ? context.getResources().getString(R.string.no_category) : Utils.toString(item.get("category")));
            }
            
            txtReason.setText(Utils.toString(item.get("reason")));

            
            // A type that matches none of income, expense or transfer keeps whatever text colour
            // the row view already had, which may come from a recycled row.
            if ("income".equalsIgnoreCase(Utils.toString(item.get("type")))) {
            	txtAmount.setTextColor(context.getResources().getColor(R.color.income));
            } else if ("expense".equalsIgnoreCase(Utils.toString(item.get("type")))) {
            	txtAmount.setTextColor(context.getResources().getColor(R.color.expense));
            } else if ("transfer".equalsIgnoreCase(Utils.toString(item.get("type")))) {
            	txtAmount.setTextColor(context.getResources().getColor(R.color.transfer));
            }           
        }
        
        return v;
    }
}
