/*
 * Binds each transaction map in the list to one row view, showing the date with its weekday name,
 * the amount with a currency symbol, user, account, payment status, category, reason, a category
 * color swatch, a repeat icon and an income or expense amount color. getView inflates a row only
 * when no recycled view is passed in, then hands the row and its map to processDetailList. That
 * method looks up every child view and sets each one on each call, so a recycled row never keeps
 * text, color or icon from an earlier item.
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

public class RepeatTransactionListSeriesAdapter extends ArrayAdapter<HashMap<String, Object>> {

	private Context context;
	private ArrayList<HashMap<String,Object>> items;
	private int textViewResourceId;

	/**
	 * The same list instance goes to the superclass and to the field, so getView reads exactly the
	 * items the adapter reports through getCount and getItem.
	 */
	public RepeatTransactionListSeriesAdapter(Context cxt, int textViewResourceId, ArrayList<HashMap<String,Object>> items) {
		super(cxt, textViewResourceId, items);
		this.textViewResourceId = textViewResourceId;
		this.context = cxt;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The row layout is always this one, whatever resource id the constructor received; it
			// is inflated with no parent and reused afterwards through convertView.
			v = vi.inflate(R.layout.recurr_transaction_list_row_series, null);
		}
		HashMap<String,Object> categoryHash = items.get(position);
		Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		String[] dateArray = context.getResources().getStringArray(R.array.dateSortArray);

		// A null map leaves the row showing whatever the inflated or recycled view already held.
		if (categoryHash != null) {
			processDetailList(v,categoryHash);
		}
		return v;
	}

	private void processDetailList(View v, HashMap<String,Object> categoryHash) {

		Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		String[] dateArray = context.getResources().getStringArray(R.array.dateSortArray);
		LinearLayout mainLayout = (LinearLayout) v.findViewById(R.id.mainLayout);
		TextView txtDate = (TextView) v.findViewById(R.id.txtDate);
		TextView txtAmount = (TextView) v.findViewById(R.id.txtAmount);
		TextView txtUser = (TextView) v.findViewById(R.id.txtUser);
		TextView txtAccount = (TextView) v.findViewById(R.id.txtAccount);
		TextView txtPaymentStatus = (TextView) v.findViewById(R.id.txtPaymentStatus);
		TextView txtCategory = (TextView) v.findViewById(R.id.txtCategory);
		TextView txtReason = (TextView) v.findViewById(R.id.txtReason);
		ImageView imgRepeat = (ImageView) v.findViewById(R.id.imgRepeat);
		TextView categoryColor = (TextView) v.findViewById(R.id.categoryColor);

		// Rows alternate backgrounds by the parity of the map's own "position" value, not the
		// adapter position: 4 gives custom_list_item and 5 gives custom_list_item_alter.
		if (Utils.toInteger(categoryHash.get("position")) % 2 == 0) {
			mainLayout.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.custom_list_item));
		} else {
			mainLayout.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.custom_list_item_alter));
		}
		// The stored date must be a yyyy-MM-dd string for this parse to give the row's date.
		Date date = Utils.toDate(Utils.toString(categoryHash.get("date")),"yyyy-MM-dd");
		cal.setTime(date);
    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday whatever the first day of week, so a
    // Monday gives 2 and picks dateSortArray[1].
    txtDate.setText(Utils.formatDate(date, Constant.APPLICATION_DATE_PATTERN) + " (" + dateArray[cal.get(Calendar.DAY_OF_WEEK)-1] + ")");
		String currencyCode = Utils.toString(categoryHash.get("currency"));
		txtAmount.setText(Utils.toDoubleWithCurrency(categoryHash.get("amount"), Utils.getCurrencySymbol(this.context, currencyCode)));
		txtUser.setText(Utils.toString(categoryHash.get("user_name")));
		txtAccount.setText(Utils.toString(categoryHash.get("account")));
		txtPaymentStatus.setText(":" + Utils.toString(categoryHash.get("payment_status")));
		// A category id of 0 shows the localized no_category text in place of a category name.
		txtCategory.setText(Utils.toInteger(categoryHash.get("category_id")) == 0 ? context.getResources().getString(R.string.no_category) : Utils.toString(categoryHash.get("category")));
		txtReason.setText(Utils.isNotBlank(categoryHash.get("reason")) ? ":" + Utils.toString(categoryHash.get("reason")) : "");
		int color = Utils.toInteger(categoryHash.get("color"));
		// A zero color value is replaced by white so the swatch still gets a set background.
		if (color == 0) {
			color = Color.WHITE;
		}
		categoryColor.setBackgroundColor(color);
		if (Utils.toInteger(categoryHash.get("is_repeat")) == 1) {
			imgRepeat.setImageResource(R.drawable.ic_listbar_repeat);
		} else {
			// Clearing the image is needed because a recycled row may still show the repeat icon
			// of a previous item.
			imgRepeat.setImageBitmap(null);
		}

		// Only a type equal to "income", ignoring case, gets the income color; any other type,
		// including a missing one, is colored as an expense.
		if ("income".equalsIgnoreCase(Utils.toString(categoryHash.get("type")))) {
			txtAmount.setTextColor(context.getResources().getColor(R.color.income));
		} else {
			txtAmount.setTextColor(context.getResources().getColor(R.color.expense));
		}
	}
}
