/*
 * Draws a list of transaction rows, each a map from string keys to values, into one of three row
 * layouts picked by the resource id given to the constructor. The constructor sums the amounts of
 * "expense" and "income" rows. processCategoriedList later divides by those totals to get each
 * row's percentage. getView reuses or inflates the row view, writes the row's position into its
 * map and hands off to the renderer for that layout. The detail renderer also writes into each row
 * map: it stores the row's checkbox view and a "checked" flag. The row maps therefore double as
 * shared selection state for code holding the same list. editMode and isAllUserMode are read on
 * every draw, so a change affects only rows drawn after it.
 */
package com.t2.t2expense;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class TransactionListAdapter extends ArrayAdapter<HashMap<String, Object>> {
	private int textViewResourceId;
	private Context context;
	private ArrayList<HashMap<String, Object>> items;
	/**
	 * Sums over the rows passed to the constructor; rows added to the list later are not counted.
	 */
	private double totalExpense, totalIncome;
	/**
	 * Read once from the default preferences in the constructor, so changing the preference
	 * affects only adapters created afterwards.
	 */
	private boolean editMode, showLunarDate = false;
	private boolean isAllUserMode = false;
	private MyApplication appState;

	public TransactionListAdapter(Context cxt, int textViewResourceId, ArrayList<HashMap<String, Object>> rows) {
		super(cxt, textViewResourceId, rows);
		this.textViewResourceId = textViewResourceId;
		this.context = cxt;
		this.items = rows;

		totalExpense = 0;

		appState = (MyApplication)context.getApplicationContext();

		if (items != null) {
			// A row counts toward a total only if its "type" is exactly "expense" or "income"; the
			// check is case-sensitive, unlike the equalsIgnoreCase checks in the renderers.
			for (HashMap<String, Object> row : items) {
				if ("expense".equals(row.get("type"))) {
					totalExpense += Utils.toDouble(row.get("amount"));
				}
			}

			totalIncome = 0;
			for (HashMap<String, Object> row : items) {
				if ("income".equals(row.get("type"))) {
					totalIncome += Utils.toDouble(row.get("amount"));
				}
			}

		}

		// A missing preference reads as false, so lunar dates stay hidden by default.
		showLunarDate = PreferenceManager.getDefaultSharedPreferences(cxt).getBoolean("pref_show_lunar_date", false);

	}

	public boolean isAllUserMode() {
		return isAllUserMode;
	}

	public void setAllUserMode(boolean isAllUserMode) {
		this.isAllUserMode = isAllUserMode;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Only a null convertView is inflated; a recycled view keeps whatever text and
			// visibility a previous row left, so each renderer resets what it changes.
			v = vi.inflate(textViewResourceId, null);
		}

		HashMap<String, Object> r = items.get(position);
		// The position is stored in the row map because processDetailList reads it from there to
		// alternate backgrounds.
		r.put("position", position);

		if (r != null) {
			// Any layout id other than these three leaves the view as inflated or recycled, with
			// no data bound.
			if (textViewResourceId == R.layout.transaction_list_row) {
				processDetailList(v, r, showLunarDate);
			} else if (textViewResourceId == R.layout.report_summary_list_row) {
				processSummarizedList(v, r);
			} else if (textViewResourceId == R.layout.report_category_list_row) {
				processCategoriedList(v, r);
			}

		}

		return v;
	}

	private void processSummarizedList(View v, HashMap<String, Object> r) {
		TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
		TextView txtSumExpense = (TextView) v.findViewById(R.id.txtSumExpense);
		TextView txtSumIncome = (TextView) v.findViewById(R.id.txtSumIncome);
		TextView txtSumBalance = (TextView) v.findViewById(R.id.txtSumBalance);
		TextView txtBeginningBalance = (TextView) v.findViewById(R.id.txtBeginningBalance);

		String currencyCode = Utils.toString(r.get("currency"));
		String title = Utils.toString(r.get("title"));
		// All four amounts use the symbol for the row's own "currency" code, so rows in different
		// currencies each show their own symbol.
		String expense = Utils.toDoubleWithCurrency(r.get("expense"), Utils.getCurrencySymbol(context, currencyCode));
		String income = Utils.toDoubleWithCurrency(r.get("income"), Utils.getCurrencySymbol(context, currencyCode));
		String endingBalance = Utils.toDoubleWithCurrency(r.get("balance"), Utils.getCurrencySymbol(context, currencyCode));
		String beginningBalance = Utils.toDoubleWithCurrency(r.get("starting_balance"), Utils.getCurrencySymbol(context, currencyCode));

		txtTitle.setText(title);
		txtSumExpense.setText(expense);
		txtSumIncome.setText(income);
		txtSumBalance.setText(endingBalance);
		txtBeginningBalance.setText(beginningBalance);
	}

	@SuppressWarnings("deprecation")
	private void processDetailList(View v, HashMap<String, Object> r, boolean showLunarDate) {
		Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		String[] dateArray = this.context.getResources().getStringArray(R.array.dateSortArray);

		LinearLayout mainLayout = (LinearLayout) v.findViewById(R.id.mainLayout);
		TextView txtDate = (TextView) v.findViewById(R.id.txtDate);
		TextView txtDateLunar = (TextView) v.findViewById(R.id.txtDateLunar);
		TextView txtAmount = (TextView) v.findViewById(R.id.txtAmount);
		TextView txtReturnAmount = (TextView) v.findViewById(R.id.txtReturnAmount);
		TextView txtText1 = (TextView) v.findViewById(R.id.txtText1);
		TextView txtText2 = (TextView) v.findViewById(R.id.txtText2);
		TextView txtText3 = (TextView) v.findViewById(R.id.txtText3);
		TextView txtText4 = (TextView) v.findViewById(R.id.txtText4);
		TextView txtText5 = (TextView) v.findViewById(R.id.txtText5);
		LinearLayout layoutTags = (LinearLayout) v.findViewById(R.id.layoutTags);
		ImageView imgRepeat = (ImageView) v.findViewById(R.id.imgRepeat);
		ImageView imgReturn = (ImageView) v.findViewById(R.id.imgReturn);
		ImageView imgAttachment = (ImageView) v.findViewById(R.id.imgAttachment);
		ImageView imgTransfer = (ImageView) v.findViewById(R.id.imgTransfer);
		ImageView imgLoans = (ImageView) v.findViewById(R.id.imgLoans);
		ImageView chkSelect = (ImageView) v.findViewById(R.id.chkSelect);
		TextView categoryColor = (TextView) v.findViewById(R.id.categoryColor);

		// Only status 1 gets the striped backgrounds: even positions use custom_list_item and odd
		// ones the alternate, so position 3 gets custom_list_item_alter. Every other status gets
		// the disabled background whatever its position.
		if (Utils.toInteger(r.get("status")) == 1) {
			if ((Utils.toInteger(r.get("position")) % 2) == 0) {
				mainLayout.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.custom_list_item));
			} else {
				mainLayout.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.custom_list_item_alter));
			}
		} else {
			mainLayout.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.custom_list_item_disabled));
		}

		if (this.isEditMode()) {
			chkSelect.setVisibility(View.VISIBLE);
		} else {
			chkSelect.setVisibility(View.GONE);
		}

		// The checkbox view is stored in the row so code holding the list can reach it. "checked"
		// is only set when absent, so a selection survives redraws.
		r.put("checkbox", chkSelect);
		if (!r.containsKey("checked")) {
			r.put("checked", false);
		}

		// Resets the return amount and the lunar date view first, because a recycled view may
		// still show them from a loan row or a row drawn with lunar dates.
		txtReturnAmount.setVisibility(View.GONE);
		txtDateLunar.setVisibility(View.GONE);
		// The row's "date" must be in yyyy-MM-dd form, since it is parsed with that pattern before
		// being put into the calendar.
		Date date = Utils.toDate(Utils.toString(r.get("date")), "yyyy-MM-dd");
		cal.setTime(date);
		if (showLunarDate) {
			int[] lunar = VietCalendar.convertSolar2Lunar(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR), 7.0);
			// The lunar numbers go into the app's date pattern as they are: a lunar day 30 is no
			// Gregorian date.
			txtDateLunar.setText(Constant.APPLICATION_DATE_PATTERN.replace("dd", String.format("%02d", lunar[0]))
					.replace("MM", String.format("%02d", lunar[1])).replace("yyyy", String.valueOf(lunar[2])));
			txtDateLunar.setVisibility(View.VISIBLE);
		}
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes
		// dateSortArray from Sunday. For example, a Monday gives 2 and takes entry 1.
		txtDate.setText(Utils.formatDate(date, Constant.APPLICATION_DATE_PATTERN) + " (" + dateArray[cal.get(Calendar.DAY_OF_WEEK) - 1] + ")");
		// Clears a strike-through and a returned amount left by a recycled loan row.
		txtAmount.setPaintFlags(txtAmount.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
		txtReturnAmount.setText("");

		String currencyCode = Utils.toString(r.get("currency"));
		// A transfer_id of 0 marks an ordinary income or expense; any other value takes the
		// transfer branch below.
		if (Utils.toInteger(r.get("transfer_id")) == 0) {
			txtText1.setText(Utils.toString(r.get("user_name")));
			// When getCurrentUserId() is nonzero the user name is hidden. The loan branches below
			// may show text1 again.
			if (this.appState.getCurrentUserId() != 0) {
				txtText1.setVisibility(View.GONE);
			}
			
			String text2 = Utils.toString(r.get("account"));
			// A non-blank payment status is appended after a colon, e.g. account "Cash" and status
			// "paid" show "Cash:paid".
			if (Utils.isNotBlank(r.get("payment_status"))) {
				text2 += ":" + Utils.toString(r.get("payment_status"));
			}
			txtText2.setText(text2);
			txtText3.setText(Utils.toInteger(r.get("category_id")) == 0 ? this.context.getResources().getString(R.string.no_category)
					: Utils.toString(r.get("category")));

			String reason = Utils.toString(r.get("reason"));
			if (Utils.isNotBlank(reason)) {
				txtText4.setText(reason);
				txtText4.setVisibility(View.VISIBLE);
			} else {
				txtText4.setVisibility(View.GONE);
			}

			// A positive loans_id shows user and contact joined by an arrow: → for an expense and
			// ← otherwise. The no_contact string stands in for a blank contact.
			if (Utils.toInteger(r.get("loans_id")) > 0) {
				String returnContact;
				if (Utils.isNotBlank(r.get("return_contact"))) {
					returnContact = Utils.toString(r.get("return_contact"));
				} else {
					returnContact = this.context.getResources().getString(R.string.no_contact);
				}

				if ("expense".equalsIgnoreCase(Utils.toString(r.get("type")))) {
					txtText1.setText(Utils.toString(r.get("user_name")) + "\u2192" + returnContact);
				} else {
					txtText1.setText(Utils.toString(r.get("user_name")) + "\u2190" + returnContact);
				}

				txtText1.setVisibility(View.VISIBLE);
			}

			// If a row has both loans_id and is_loans set, this branch runs last, so its text1
			// replaces the one set just above.
			if (Utils.toInteger(r.get("is_loans")) == 1) {
				String contact;
				if (Utils.isNotBlank(r.get("contact"))) {
					contact = Utils.toString(r.get("contact"));
				} else {
					contact = this.context.getResources().getString(R.string.no_contact);
				}

				if ("expense".equalsIgnoreCase(Utils.toString(r.get("type")))) {
					txtText1.setText(Utils.toString(r.get("user_name")) + "\u2192" + contact);
				} else {
					txtText1.setText(Utils.toString(r.get("user_name")) + "\u2190" + contact);
				}

				txtText1.setVisibility(View.VISIBLE);
				double returnAmount = Utils.toDouble(r.get("return_amount"));
				double amount = Utils.toDouble(r.get("amount"));

				txtReturnAmount.setVisibility(View.VISIBLE);
				// Take amount 100. A return of 40 shows "40/100" and an amount of 60. A return of
				// 0 hides the return text and shows 100. A return of exactly 100 shows 100 struck
				// through. A return of 120 shows 120 beside a struck-through 100.
				if (returnAmount < amount) {
					if (returnAmount == 0) {
						txtReturnAmount.setVisibility(View.GONE);
					} else {
						txtReturnAmount.setText(Utils.toDoubleWithCurrency(returnAmount, Utils.getCurrencySymbol(context, currencyCode)) + "/"
								+ Utils.toDoubleWithCurrency(amount, Utils.getCurrencySymbol(context, currencyCode)));
					}

					txtAmount.setText(Utils.toDoubleWithCurrency(amount - returnAmount, Utils.getCurrencySymbol(context, currencyCode)));
				} else if (returnAmount == amount) {
					txtReturnAmount.setVisibility(View.GONE);
					txtAmount.setText(Utils.toDoubleWithCurrency(amount, Utils.getCurrencySymbol(context, currencyCode)));
					txtAmount.setPaintFlags(txtAmount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					txtReturnAmount.setText(Utils.toDoubleWithCurrency(returnAmount, Utils.getCurrencySymbol(context, currencyCode)));
					txtAmount.setText(Utils.toDoubleWithCurrency(amount, Utils.getCurrencySymbol(context, currencyCode)));
					txtAmount.setPaintFlags(txtAmount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				}

				// The returned amount takes the opposite colour of the row: income colour on an
				// expense, expense colour otherwise.
				if ("expense".equalsIgnoreCase(Utils.toString(r.get("type")))) {
					txtReturnAmount.setTextColor(this.context.getResources().getColor(R.color.income));
				} else {
					txtReturnAmount.setTextColor(this.context.getResources().getColor(R.color.expense));
				}
			} else {
				txtAmount.setText(Utils.toDoubleWithCurrency(r.get("amount"), Utils.getCurrencySymbol(context, currencyCode)));
			}
		} else {
			String text2 = Utils.toString(r.get("account"));
			if (Utils.isNotBlank(r.get("payment_status"))) {
				text2 += ":" + Utils.toString(r.get("payment_status"));
			}
			txtText2.setText(text2);
			txtText3.setText(this.context.getResources().getString(R.string.transfer));
			txtText1.setVisibility(View.VISIBLE);
			// text1 is set only for "income" or "expense"; any other type keeps text1's earlier
			// text.
			if ("income".equalsIgnoreCase(Utils.toString(r.get("type")))) {
				txtText1.setText(Utils.buildTransferTextForRowItemIncome(appState.getCurrentUser(), Utils.toString(r.get("fromUser")),
						Utils.toString(r.get("fromAccount")), Utils.toString(r.get("toUser")), Utils.toString(r.get("toAccount"))));
			} else if ("expense".equalsIgnoreCase(Utils.toString(r.get("type")))) {
				txtText1.setText(Utils.buildTransferTextForRowItemExpense(appState.getCurrentUser(), Utils.toString(r.get("fromUser")),
						Utils.toString(r.get("fromAccount")), Utils.toString(r.get("toUser")), Utils.toString(r.get("toAccount"))));
			}
			txtAmount.setText(Utils.toDoubleWithCurrency(r.get("amount"), Utils.getCurrencySymbol(context, currencyCode)));
			txtText4.setText(Utils.toString(r.get("reason")));
			txtText4.setVisibility(View.VISIBLE);
		}

		int color = Utils.toInteger(r.get("color"));
		// A color of 0 means no category colour was given and is drawn as white.
		if (color == 0) {
			color = Color.WHITE;
		}
		categoryColor.setBackgroundColor(color);

		int status = R.drawable.ic_toolbar_checkbox_off;
		if (Utils.toBoolean(r.get("checked"))) {
			status = R.drawable.ic_toolbar_checkbox_on;
		}
		chkSelect.setImageResource(status);

		int transferId = Utils.toInteger(r.get("transfer_id"));
		// In all-user mode every transfer gets the transfer colour and no sign.
		if (this.isAllUserMode) {
			if (transferId == 0) {
				if ("income".equalsIgnoreCase(Utils.toString(r.get("type")))) {
					txtAmount.setTextColor(this.context.getResources().getColor(R.color.income));
					categoryColor.setText("+");
				} else {
					txtAmount.setTextColor(this.context.getResources().getColor(R.color.expense));
					categoryColor.setText("-");
				}
			} else {
				txtAmount.setTextColor(this.context.getResources().getColor(R.color.transfer));
				categoryColor.setText("");
			}
		} else {
			if (transferId != 0) {
				// Outside all-user mode, a transfer with a positive id between two different users
				// is drawn as plain income or expense with a sign. For example, fromUser "A" to
				// toUser "B" on an income row shows "+". Same-user or non-positive-id transfers
				// get the transfer colour.
				if ((transferId > 0) && !(Utils.toString(r.get("fromUser")).equals(Utils.toString(r.get("toUser"))))) {
					if ("income".equalsIgnoreCase(Utils.toString(r.get("type")))) {
						txtAmount.setTextColor(this.context.getResources().getColor(R.color.income));
						categoryColor.setText("+");
					} else {
						txtAmount.setTextColor(this.context.getResources().getColor(R.color.expense));
						categoryColor.setText("-");
					}
				} else {
					txtAmount.setTextColor(this.context.getResources().getColor(R.color.transfer));
					categoryColor.setText("");
				}
			} else {
				if ("income".equalsIgnoreCase(Utils.toString(r.get("type")))) {
					txtAmount.setTextColor(this.context.getResources().getColor(R.color.income));
					categoryColor.setText("+");
				} else {
					txtAmount.setTextColor(this.context.getResources().getColor(R.color.expense));
					categoryColor.setText("-");
				}
			}
		}

		if (Utils.toInteger(r.get("is_repeat")) != 1) {
			imgRepeat.setVisibility(View.GONE);
		} else {
			imgRepeat.setVisibility(View.VISIBLE);
		}

		if (Utils.isBlank(r.get("receipt_img"))) {
			imgAttachment.setVisibility(View.GONE);
		} else {
			imgAttachment.setVisibility(View.VISIBLE);
		}

		if (Utils.toInteger(r.get("is_loans")) != 1) {
			imgLoans.setVisibility(View.GONE);
		} else {
			imgLoans.setVisibility(View.VISIBLE);
		}

		if (Utils.toInteger(r.get("transfer_id")) == 0) {
			imgTransfer.setVisibility(View.GONE);
		} else {
			imgTransfer.setVisibility(View.VISIBLE);
		}

		// The return icon shows only for return_type 21 or 22.
		if ((Utils.toInteger(r.get("return_type")) != 22) && (Utils.toInteger(r.get("return_type")) != 21)) {
			imgReturn.setVisibility(View.GONE);
		} else {
			imgReturn.setVisibility(View.VISIBLE);
		}

		if (Utils.isNotBlank(r.get("tags"))) {
			layoutTags.setVisibility(View.VISIBLE);
			txtText5.setText(Utils.toString(r.get("tags")));
		} else {
			layoutTags.setVisibility(View.GONE);
		}
	}

	@SuppressLint("DefaultLocale")
	private void processCategoriedList(View v, HashMap<String, Object> r) {
		TextView txtCategory = (TextView) v.findViewById(R.id.txtCategory);
		TextView txtAmount = (TextView) v.findViewById(R.id.txtAmount);
		TextView txtPercent = (TextView) v.findViewById(R.id.txtPercent);
		TextView txtBar = (TextView) v.findViewById(R.id.txtBar);

		String currencyCode = Utils.toString(r.get("currency"));
		String category = Utils.toString(r.get("category"));
		int category_id = Utils.toInteger(r.get("category_id"));
		// A category_id of 0 replaces whatever category name the row carries with the no_category
		// string.
		if (category_id == 0) {
			category = this.context.getResources().getString(R.string.no_category);
		}

		String type = Utils.toString(r.get("type"));
		double amount = Utils.toDouble(r.get("amount"));
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth(); // deprecated
		int bgColor = Utils.toInteger(r.get("color"));
		if (bgColor == 0) {
			bgColor = Color.WHITE;
		}

		txtBar.setBackgroundColor(bgColor);
		double percent;
		if ("income".equalsIgnoreCase(type)) {
			// A transfer with a positive id is labelled as a received transfer on income rows and
			// a sent transfer otherwise, in place of the category name.
			if (Utils.toInteger(r.get("transfer_id")) > 0) {
				category = this.context.getResources().getString(R.string.received_transfer);
			}
			txtAmount.setTextColor(this.context.getResources().getColor(R.color.income));
			// Percentages use the constructor's totals for the row's own type. For example, an
			// income of 50 against a total income of 200 gives 25.
			percent = amount / totalIncome * 100;
		} else {
			if (Utils.toInteger(r.get("transfer_id")) > 0) {
				category = this.context.getResources().getString(R.string.sent_transfer);
			}
			txtAmount.setTextColor(this.context.getResources().getColor(R.color.expense));
			percent = amount / totalExpense * 100;
		}

		txtCategory.setText(category);
		txtAmount.setText(Utils.toDoubleWithCurrency(amount, Utils.getCurrencySymbol(context, currencyCode)));

		// "%,10.2f" groups thousands and pads to ten characters, and trim drops the padding. 12.5
		// becomes "12.50", while 25 becomes "25.00" and then "25" once the separator plus "00" is
		// cut. Both the format and the separator come from the default locale, so a comma
		// separator is matched too.
		String str = String.format("%,10.2f", percent).trim();
		if (str.endsWith(DecimalFormatSymbols.getInstance().getDecimalSeparator() + "00")) {
			str = str.substring(0, str.length() - 3);
		}

		txtPercent.setText(str + "%");

		// Right padding on the bar is the row's share of the display width. On a 1080-pixel-wide
		// display a 12.5% row gets 135 pixels; the cast truncates any fraction.
		int percentOfScreen = (int) (width * percent / 100);
		txtBar.setPadding(0, 0, percentOfScreen, 0);

	}
}
