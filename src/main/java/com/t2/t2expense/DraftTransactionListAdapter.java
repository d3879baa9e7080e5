/*
 * An adapter that binds each draft transaction map to a list row. Each row shows the date with its
 * weekday name, the amount with a currency symbol and a colour for income or expense, the user,
 * account, payment status, category, category colour, reason and a repeat icon. Rows are reused
 * through convertView, and each bound field is set on every call, so values from a recycled row
 * are overwritten. The currency symbol is resolved from the first row bound and cached for all
 * later rows.
 */
package com.t2.t2expense;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class DraftTransactionListAdapter extends ArrayAdapter<HashMap<String, Object>> {

	private Context context;
	private ArrayList<HashMap<String, Object>> items;
	/**
	 * Stays null until the first row is bound, then is reused for every row.
	 */
	private String currencySymbol;

	public DraftTransactionListAdapter(final Context cxt, final int textViewResourceId,
			final ArrayList<HashMap<String, Object>> items) {
		super(cxt, textViewResourceId, items);
		this.context = cxt;
		this.items = items;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View v = convertView;

		// A new row is inflated only when there is no recycled view to reuse.
		if (v == null) {
			final LayoutInflater vi = (LayoutInflater)context.getSystemService(
				      Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.draft_transaction_list_row, null);
		}
		final HashMap<String, Object> item = items.get(position);
		// A null item leaves the recycled view's contents unchanged.
		if (item != null) {
			processDetailList(v, item);
			
		}
		return v;

	}

	private void processDetailList(final View v, final HashMap<String, Object> item) {
		Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		final String[] dateArray = context.getResources().getStringArray(R.array.dateSortArray);
		final LinearLayout mainLayout = (LinearLayout) v.findViewById(R.id.mainLayout);
		final TextView txtDate = (TextView) v.findViewById(R.id.txtDate);
		final TextView txtAmount = (TextView) v.findViewById(R.id.txtAmount);
		final TextView txtUser = (TextView) v.findViewById(R.id.txtUser);
		final TextView txtAccount = (TextView) v.findViewById(R.id.txtAccount);
		final TextView txtPaymentStatus = (TextView) v.findViewById(R.id.txtPaymentStatus);
		final TextView txtCategory = (TextView) v.findViewById(R.id.txtCategory);
		final TextView txtReason = (TextView) v.findViewById(R.id.txtReason);
		final ImageView imgRepeat = (ImageView) v.findViewById(R.id.imgRepeat);
		final TextView categoryColor = (TextView) v.findViewById(R.id.categoryColor);

		// Alternates backgrounds by the row map's "position" value: even values get
		// custom_list_item, odd values get custom_list_item_alter.
		if (Utils.toInteger(item.get("position")) % 2 == 0) {
			mainLayout.setBackgroundDrawable(v.getResources().getDrawable(
					R.drawable.custom_list_item));
		} else {
			mainLayout.setBackgroundDrawable(v.getResources().getDrawable(
					R.drawable.custom_list_item_alter));
		}
		

		// The stored date is parsed as text in yyyy-MM-dd form before being formatted for display.
		final Date date = Utils.toDate(Utils.toString(item.get("date")), "yyyy-MM-dd");
		cal.setTime(date);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday whatever the first day of the week,
		// so subtracting 1 gives an array index from 0; for example, a Monday gives 2, which is
		// index 1.
		txtDate.setText(new StringBuilder(String.valueOf(Utils.formatDate(date,
				Constant.APPLICATION_DATE_PATTERN))).append(" (").append(dateArray[cal.get(Calendar.DAY_OF_WEEK) - 1]).append(")")
				.toString());
		
		// Only the first bound row's "currency" value decides the symbol used for every row.
		if(currencySymbol == null){
			currencySymbol = Utils.getCurrencySymbol(context, Utils.toString(item.get("currency")));
		}
		
		txtAmount.setText(Utils.toDoubleWithCurrency(item.get("amount"),currencySymbol));
		txtUser.setText(Utils.toString(item.get("user_name")));
		txtAccount.setText(Utils.toString(item.get("account")));
		txtPaymentStatus.setText(":"+Utils.toString(item.get("payment_status")));
		// A category id of 0 shows the no-category text instead of a name.
		txtCategory.setText(Utils.toInteger(item.get("category_id")) == 0?context.getResources().getString(R.string.no_category):Utils.toString(item.get("category")));
		// The colon prefix is added only when there is a reason to show; otherwise the field is
		// cleared.
		txtReason.setText( Utils.isNotBlank(item.get("reason"))?":"+Utils.toString(item.get("reason")):"");
		int color = Utils.toInteger(item.get("color"));
		// A colour int of 0 would be fully transparent, so white is used instead.
		if(color == 0){
			color = Color.WHITE;
		}
		categoryColor.setBackgroundColor(color);
		
		if(Utils.toInteger(item.get("is_repeat")) == 1){
			imgRepeat.setImageResource(R.drawable.ic_listbar_repeat);
		}
		else{
			// Clearing the image stops a recycled row from keeping an earlier row's repeat icon.
			imgRepeat.setImageBitmap(null);
		}
		
		
		// Any type other than "income", compared without regard to case, gets the expense colour.
		if("income".equalsIgnoreCase(Utils.toString(item.get("type")))){
			txtAmount.setTextColor(context.getResources().getColor(R.color.income));
		}else{//expense
			txtAmount.setTextColor(context.getResources().getColor(R.color.expense));
		}

	}
	
}
