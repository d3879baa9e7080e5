/*
 * Builds a detailed transaction report as an HTML table in Excel's HTML format, grouped by
 * category, with a subtotal per category and a grand total. The constructor copies the filter
 * values out of the params map. generate() builds a parameterised SQL query from those filters,
 * reads the rows through DBAdapter, and walks them once in category order, writing header, item
 * and subtotal rows into one StringBuffer. That buffer is first filled by getBeginOfReport and
 * last by getEndOfReport. The order in which filter values are added to the argument list must
 * match the order of the IN-list fragments in the query.
 */
package com.t2.t2expense.reports;

import android.content.Context;
import android.util.Log;

import com.t2.t2expense.R;
import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.db.DBService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DetailedReport {
	/**
	 * Used for string resources, the stylesheet and to obtain the database adapter.
	 */
	Context context;
	private HashMap<String, Object> params;
	/**
	 * Number of decimal places handed to Utils.formatDouble for every amount, subtotal and total.
	 */
	int decimal = 0;
	String currency = "$";
	
  /**
   * Filter arrays: a null or empty array adds no SQL condition and binds no argument.
   */
  private String[] paramAccount;
  private String[] paramCategories;
  private String[] paramPaymentStatus;
  private String transactionType;
  
  private static final String LOG_TAG = "com.t2.t2expense.reports.DetailedReport";
	
	/**
	 * All filter values are read once here, so later changes to the params map affect only the
	 * keys still read from it in generate and getTagsQuery. The String[] casts throw
	 * ClassCastException if a key holds another type.
	 */
	public DetailedReport(Context context, 
			HashMap<String, Object> params) {
		super();
		this.context = context;
		this.params = params;
		
		decimal = Utils.toInteger(params.get("param_decimal"));
		currency = Utils.toString(params.get("param_currency_symbol"));
    paramAccount = (String[]) params.get("param_accounts");
    paramCategories = (String[])  params.get("param_categories");
    paramPaymentStatus = (String[])  params.get("param_payment_status");
    // Bound to the b.type placeholder and also passed to DBService.getTransferFilterQuery.
    transactionType = Utils.toString(params.get("param_types"));
	}

  /**
   * Produces one ? per selected account, for example " AND b.account IN (?,?) " for two accounts.
   * The values are bound later by addValues in generate.
   */
  private String getAccountQuery() {
    String accounts = "";

    if (paramAccount != null && paramAccount.length > 0) {
      accounts = " AND b.account IN (" + getPlaceholders(paramAccount.length) + ") ";
    }

    return accounts;
  }

  /**
   * Same pattern as the account filter, applied to b.payment_status.
   */
  private String getPaymentStatusQuery() {
    String payment_status = "";

    if (paramPaymentStatus != null && paramPaymentStatus.length > 0) {
      payment_status = " AND b.payment_status IN (" + getPlaceholders(paramPaymentStatus.length) + ") ";
    }

    return payment_status;
  }

  /**
   * Same pattern as the account filter, applied to b.category. It comes last in the query, and its
   * values are added last to the argument list.
   */
  private String getCategoryQuery() {
    String categories = "";

    if (paramCategories != null && paramCategories.length > 0) {
      categories = " AND b.category IN (" + getPlaceholders(paramCategories.length) + ") ";
    }

    return categories;
  }

  /**
   * Joins count question marks with commas: 3 gives "?,?,?", and 0 gives an empty string.
   */
  private static String getPlaceholders(int count) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < count; i++) {
      sb.append(i == 0 ? "?" : ",?");
    }
    return sb.toString();
  }

  /**
   * Appends the values in array order and skips null or empty arrays, mirroring the fragment
   * builders so the placeholder count and the argument count stay equal.
   */
  private static void addValues(ArrayList<String> args, String[] values) {
    if (values != null && values.length > 0) {
      for (String value : values) {
        args.add(value);
      }
    }
  }

  /**
   * Tags are matched as substrings with LIKE, OR-ed together and written into the SQL text rather
   * than bound, so they add no entries to the argument list.
   */
  private String getTagsQuery() {
    String[] tags = (String[]) params.get("param_tags");
    StringBuffer query = new StringBuffer();
    boolean bExists = false;

    // The first pass checks that at least one tag is non-blank; without it, an all-blank array
    // would produce the invalid fragment " AND ( )".
    if (tags != null && tags.length > 0) {
      for (String tag : tags) {
        if (Utils.isNotBlank(tag)) {
          bExists = true;
          break;
        }
      }
    }

    if (bExists) {
      query.append(" AND ( ");
      for (int i = 0; i < tags.length; i++) {
        if (Utils.isNotBlank(tags[i])) {
          // quotes are doubled so a tag cannot end the SQL string literal
          query.append(" b.tags LIKE '%" + tags[i].replace("'", "''") + "%' OR");
        }
      }
      // Removes the trailing "OR" of the last term. For tags {"food", "", "bus"}: " AND (  b.tags
      // LIKE '%food%' OR b.tags LIKE '%bus%' OR" loses "OR" and then gets ")". The blank tag is
      // skipped.
      query.delete(query.length() - 2, query.length());
      query.append(")");

      return query.toString();
    }

    return "";
  }

	/**
	 * Opens the database, runs one query, closes the adapter, then builds the whole report in
	 * memory and returns the buffer.
	 */
	public StringBuffer generate() {
    DBAdapter dba = DBAdapter.getDBAdapterInstance(context);
    dba.openDataBase();
    // Unboxing cast: the params map must hold a Boolean under param_future_trans, or this line
    // throws.
    boolean futureTrans = (Boolean) params.get("param_future_trans");
    
    // The INNER joins drop transactions whose category, account or user has no matching row. The
    // LEFT joins keep transactions without a payment status, transfer or linked loan. The b2
    // self-join picks up the reason and contact of the loan transaction linked by loans_id, but
    // only when that row has status 1. The amount column is later read under the key "amount".
    String query = "SELECT b.category, c.name as category_name, " +
      " b.contact as contact, b.is_loans as is_loans, " +
      " c.id as category_id, b.amount as \"amount[double]\", " +
      " b.date, b.time, b.account, b.payment_status, " +
      " b.type, b.reason, b.description, a.name as account_name, " +
      " ps.name as payment_status_name, u.name as user_name," +
      " b.transfer_id as transfer_id, fromUser.name as fromUser," +
      " toUser.name as toUser, fromAccount.name as fromAccount," +
      " toAccount.name as toAccount," +
      " b2.reason as returnReason, b2.contact as returnContact, b.loans_id as loans_id" +
      " FROM transactions b " +
      " inner join category c on b.category = c.id" +
      " INNER JOIN account a on a.id = b.account" +
      " LEFT JOIN payment_status ps on ps.id = b.payment_status" +
      " INNER JOIN user u on u.id = b.user " +
      " left outer join transfer tf on b.transfer_id = tf.id " +
      " left outer join user fromUser on tf.from_user = fromUser.id " +
      " left outer join user toUser on tf.to_user = toUser.id " +
      " left outer join account fromAccount on tf.from_account = fromAccount.id " +
      " left outer join account toAccount on tf.to_account = toAccount.id " +
      " left outer join transactions b2 on b2.id = b.loans_id and b2.status = 1 "
      + " WHERE b.type = ? "
      + " AND b.date BETWEEN ? and ? "

      + DBService.getTransferFilterQuery(transactionType, paramAccount, 0, null)
      + getAccountQuery()
      + getPaymentStatusQuery()
      + DBService.getEnabledTransactionQuery()
      + getTagsQuery()
      + getCategoryQuery();

    // Without future transactions, dates after today in local time are excluded.
    if (!futureTrans) {
      query += " AND b.date <= date('now','localtime') ";
    }

    // The grouping loop relies on this order: each category's rows must be contiguous to get a
    // single header and subtotal.
    query += " ORDER BY b.category, b.date";

    // Bind order: type, start date, end date, then account, payment status and category values,
    // matching the order of the placeholders in the query.
    ArrayList<String> argList = new ArrayList<String>();
    argList.add(transactionType);
    argList.add(Utils.formatDateToSQLStyle(Utils.toString(params.get("param_start_date"))));
    argList.add(Utils.formatDateToSQLStyle(Utils.toString(params.get("param_end_date"))));
    addValues(argList, paramAccount);
    addValues(argList, paramPaymentStatus);
    addValues(argList, paramCategories);
    String[] args = argList.toArray(new String[argList.size()]);
    // Logs the SQL with its placeholders; the bound values are not part of this string.
    Log.i(LOG_TAG, query);

    ArrayList<HashMap<String, Object>> rows = dba.getMapList(query, args);
    // The adapter is closed before any HTML is built; only the in-memory row list is used
    // afterwards.
    dba.close();

		
		StringBuffer output = new StringBuffer();
		// Appends the HTML head, column layout and the title, date range and report date rows
		// directly into output.
		getBeginOfReport(output, params);
		
		// The sentinel makes the first row open a group, as long as no category has id -99.
		int lastCategory = -99;
		double categoryTotalAmount = 0;
		double totalAmount = 0;
		// True while a category header has been written and its subtotal row has not.
		boolean bCategoryNotClose = false;
		int categoryItemIndex = 0;
		
		for (int i = 0; i < rows.size(); i++) {
			HashMap<String, Object> row = rows.get(i);
			
			int category_id = Utils.toInteger(row.get("category"));
			String categoryName = Utils.toString(row.get("category_name"));
			
			// Category id 0 is shown with the localized no_category label instead of the joined
			// name.
			if (category_id == 0) {
				categoryName = context.getResources().getString(R.string.no_category);
			}
			
			double amount = Utils.toDouble(row.get("amount"));
			String amount_str = Utils.formatDouble(amount, decimal);
			// Added before any header or subtotal decision. Because the sum is reset after each
			// subtotal, it holds only the current group.
			categoryTotalAmount += amount;
			
			// The stored date is parsed as yyyy-MM-dd and shown in the application's date pattern.
			String display_date = Utils.formatDate(Utils.toDate(Utils.toString(row.get("date")), "yyyy-MM-dd"), Constant.APPLICATION_DATE_PATTERN);
			
			// Opening a group writes a blank spacer row, then a header row: the category name in
			// upper case followed by the localized column labels, with the currency symbol on the
			// amount label.
			if (!bCategoryNotClose && lastCategory != category_id) {
				categoryItemIndex = 0;
				
				output.append("<tr height=20 style='height:15.0pt'>");
		    output.append("  <td height=20 class=xl66 style='height:15.0pt'></td>");
		    output.append("  <td class=xl66></td>");
		    output.append("  <td class=xl66></td>");
		    output.append("  <td class=xl66></td>");
		    output.append("  <td class=xl66></td>");
		    output.append("  <td class=xl66></td>");
		    output.append("  <td class=xl66></td>");
		    output.append("  <td class=xl66></td>");
		    output.append(" </tr>");
				
				
		    output.append("<tr height=20 style='height:15.0pt'>");
		    output.append("  <td height=20 class=xl81 style='height:15.0pt'>#</td>");
		    output.append("  <td class=xl82 style='border-left:none'>" + categoryName.toUpperCase() + "</td>");
		    output.append("  <td class=xl81 style='border-left:none'>" + context.getResources().getString(R.string.amount) +" (" + currency + ")" + "</td>");
		    output.append("  <td class=xl81 style='border-left:none'>" + context.getResources().getString(R.string.account) + "</td>");
		    output.append("  <td class=xl81 style='border-left:none'>" + context.getResources().getString(R.string.status) + "</td>");
		    output.append("  <td class=xl81 style='border-left:none'>" + context.getResources().getString(R.string.date) + "</td>");
		    output.append("  <td class=xl81 style='border-left:none'>" + context.getResources().getString(R.string.user) + "</td>");
		    output.append("  <td class=xl81 style='border-left:none'>" + context.getResources().getString(R.string.description) + "</td>");
		    output.append(" </tr>");
				
		    lastCategory = category_id;
		    bCategoryNotClose = true;
			}
			
			
	    output.append("<tr height=20 style='height:15.0pt'>");
	    // Pre-increment numbers items from 1 within each group; the counter is zeroed when a group
	    // opens and when it closes.
	    output.append("  <td height=20 class=xl70 align=right style='height:15.0pt;border-top:none'>" + (++categoryItemIndex) + "</td>");
			
			String contentReason = "";

			// For a transfer, the income side names the sending user and account, and the other
			// side names the receiving ones. Each format string receives user, account and reason
			// in that order.
			if (Utils.toInteger(row.get("transfer_id")) > 0) {
				if ("income".equalsIgnoreCase(Utils.toString(row.get("type")))) {
					contentReason = String.format(context.getResources().getString(com.t2.t2expense.R.string.receiver_title),
							row.get("fromUser"), row.get("fromAccount"), row.get("reason"));
				} else {
					contentReason = String.format(context.getResources().getString(com.t2.t2expense.R.string.sender_title),
							row.get("toUser"), row.get("toAccount"), row.get("reason"));
				}
			} else {
        // Rows linked to a loan take their text from the linked transaction's contact and reason
        // via Utils.getReturnReason. Otherwise a blank reason falls back to the no_title label.
        if (Utils.toInteger(row.get("loans_id")) > 0) {
          contentReason = Utils.getReturnReason(context, Utils.toString(row.get("returnContact")),
            Utils.toString(row.get("type")),
            Utils.toString(row.get("returnReason")));
        } else if (Utils.isBlank(row.get("reason"))) {
          contentReason = context.getResources().getString(R.string.no_title);
        } else {
          contentReason = Utils.toString(row.get("reason"));
        }
        // Loan rows get their contact appended in parentheses, or the no_contact label when the
        // contact is blank.
        if (Utils.toInteger(row.get("is_loans")) == 1) {
          contentReason += Utils.isBlank(row.get("contact")) ? context.getResources().getString(R.string.no_contact) : " (" + Utils.toString(row.get("contact") + ")");
        }
      }

	    output.append("  <td class=xl70 style='border-top:none;border-left:none'>" + contentReason + "</td>");
	    output.append("  <td class=xl70 align=right style='border-top:none;border-left:none'>" + amount_str + "</td>");
	    output.append("  <td class=xl79 style='border-top:none;border-left:none'>" + Utils.toString(row.get("account_name")) + "</td>");
	    output.append("  <td class=xl79 style='border-top:none;border-left:none'>" + Utils.toString(row.get("payment_status_name")) + "</td>");
	    output.append("  <td class=xl80 align=right style='border-top:none;border-left:none'>" + display_date + "</td>");
	    output.append("  <td class=xl85 style='border-top:none;border-left:none'>" + Utils.toString(row.get("user_name")) + "</td>");
	    output.append("  <td class=xl70 style='border-top:none;border-left:none'>" + Utils.toString(row.get("description")) + "</td>");
	    output.append(" </tr>");
		    
			boolean bCloseTag = false;
			
			// Looks ahead one row; the last row always closes its group. For categories 3, 3, 5:
			// row 0 stays open, row 1 sees 5 and writes the subtotal for category 3, and row 2
			// writes the subtotal for category 5.
			if (i < rows.size() - 1) {
				int next_category_id = Utils.toInteger(rows.get(i + 1).get("category"));
				bCloseTag = lastCategory != next_category_id;
			} else {
				bCloseTag = true;
			}
			
			if (bCategoryNotClose && bCloseTag) {
				// The localized sub_total pattern is filled with the display name, so category 0
				// shows the no_category label here too.
				String subTotalName = String.format(context.getResources().getString(R.string.sub_total), categoryName);
				output.append("<tr height=20 style='height:15.0pt'>");
				output.append("  <td height=20 class=xl83 style='height:15.0pt;border-top:none'>&nbsp;</td>");
				output.append("  <td class=xl84 style='border-top:none'>" + subTotalName + "</td>");
				output.append("  <td class=xl73 align=right style='border-top:none;border-left:none'>" + Utils.formatDouble(categoryTotalAmount, decimal) + "</td>");
				output.append("  <td class=xl73 style='border-top:none;border-left:none'>&nbsp;</td>");
				output.append("  <td class=xl73 style='border-top:none;border-left:none'>&nbsp;</td>");
				output.append("  <td class=xl73 style='border-top:none;border-left:none'>&nbsp;</td>");
				output.append("  <td class=xl73 style='border-top:none;border-left:none'>&nbsp;</td>");
				output.append("  <td class=xl73 style='border-top:none;border-left:none'>&nbsp;</td>");
				output.append(" </tr>");
				
				
				bCategoryNotClose = false;
				categoryItemIndex = 0;
				// The grand total grows only when a group closes, so it always equals the sum of
				// the printed subtotals.
				totalAmount += categoryTotalAmount;
				categoryTotalAmount = 0;
			}
			
		}
		
		// A blank spacer row followed by the grand total row. With no rows the loop is skipped and
		// only these rows appear, with the formatted total of 0.
		output.append("<tr height=20 style='height:15.0pt'>");
    output.append("  <td height=20 style='height:15.0pt'></td>");
    output.append("  <td></td>");
    output.append("  <td></td>");
    output.append("  <td></td>");
    output.append("  <td></td>");
    output.append("  <td></td>");
    output.append("  <td></td>");
    output.append("  <td></td>");
    output.append(" </tr>");
				
    output.append(" <tr height=20 style='height:15.0pt'>");
	  output.append("  <td height=20 class=xl90 style='height:15.0pt'>&nbsp;</td>");
	  output.append("  <td class=xl90 style='border-left:none'>" + context.getResources().getString(R.string.total).toUpperCase() + "</td>");
	  output.append("  <td class=xl90 align=right style='border-left:none'>" + Utils.formatDouble(totalAmount, decimal) + "</td>");
	  output.append("  <td class=xl90 style='border-left:none'>&nbsp;</td>");
	  output.append("  <td class=xl90 style='border-left:none'>&nbsp;</td>");
	  output.append("  <td class=xl90 style='border-left:none'>&nbsp;</td>");
	  output.append("  <td class=xl90 style='border-left:none'>&nbsp;</td>");
	  output.append("  <td class=xl90 style='border-left:none'>&nbsp;</td>");
	  output.append(" </tr>");
		
		// Appends the footer rows and closes the table, body and html elements.
		getEndOfReport(output, params);
		
		return output;
  }
  
  /**
   * Writes into the given buffer; the returned String is a copy of the whole buffer so far. The
   * date range shows the raw start and end parameters without reformatting them, while the report
   * date is today in the application pattern.
   */
  private String getBeginOfReport(StringBuffer content, HashMap<String, Object> params) {
  	String title = Utils.toString(params.get("param_title"));
  	
  	String date_range = String.format(context.getResources().getString(R.string.date_range_title), Utils.toString(params.get("param_start_date")), Utils.toString(params.get("param_end_date")));
  	String today = String.format(context.getResources().getString(R.string.report_date), Utils.formatDate(new Date(System.currentTimeMillis()), Constant.APPLICATION_DATE_PATTERN));
  	
  	// The Office namespaces and the ProgId meta mark the page as an Excel sheet, so spreadsheet
  	// software can open the HTML as a worksheet.
  	content.append("<html xmlns:v='urn:schemas-microsoft-com:vml'");
  	content.append("xmlns:o='urn:schemas-microsoft-com:office:office'");
  	content.append("xmlns:x='urn:schemas-microsoft-com:office:excel'");
  	content.append("xmlns='http://www.w3.org/TR/REC-html40'>");
    content.append("");
    content.append("<head>");
    content.append("<meta http-equiv=Content-Type content='text/html; charset=utf-8'>");
    content.append("<meta name=ProgId content=Excel.Sheet>");
    content.append("<meta name=Generator content='Microsoft Excel 14'>");
    content.append("<style>");
    
    // Supplies the xl class definitions that every cell in the report refers to.
    StringBuffer sbStyleSheet = Utils.getReportStyleSheet(context, Constant.REPORT_DETAILED);
    content.append(sbStyleSheet);
    content.append("</style>");
    content.append("");
    content.append("</head>");
    content.append("");
    content.append("<body link=blue vlink=purple>");
    // Eight columns to match the eight cells of each row; the col with span=2 sets both the
    // account and status columns to 115 pixels.
    content.append("<table border=0 cellpadding=0 cellspacing=0 width=1035 style='border-collapse:");
    content.append(" collapse;table-layout:fixed;width:777pt'>");
    content.append(" <col width=30 style='mso-width-source:userset;mso-width-alt:1097;width:23pt'>");
    content.append(" <col width=240 style='mso-width-source:userset;mso-width-alt:8777;width:180pt'>");
    content.append(" <col width=129 style='mso-width-source:userset;mso-width-alt:4717;width:97pt'>");
    content.append(" <col width=115 span=2 style='mso-width-source:userset;mso-width-alt:4205;");
    content.append(" width:86pt'>");
    content.append(" <col width=89 style='mso-width-source:userset;mso-width-alt:3254;width:67pt'>");
    content.append(" <col width=115 style='mso-width-source:userset;mso-width-alt:4205;width:86pt'>");
    content.append(" <col width=202 style='mso-width-source:userset;mso-width-alt:7387;width:152pt'>");
    content.append(" <tr height=35 style='height:26.25pt'>");
    // The title, date range and report date rows each span all eight columns.
    content.append("  <td colspan=8 height=35 class=xl87 width=1035 style='height:26.25pt;");
    content.append("  width:777pt'>" + title + "</td>");
    content.append(" </tr>");
    content.append(" <tr height=24 style='height:18.0pt'>");
    content.append("  <td colspan=8 height=24 class=xl88 style='height:18.0pt'>" + date_range + "</td>");
    content.append(" </tr>");
    content.append(" <tr height=20 style='height:15.0pt'>");
    content.append("  <td colspan=8 height=20 class=xl89 style='height:15.0pt'>" + today + "</td>");
    content.append(" </tr>");

  	return content.toString();
  }
  
  /**
   * Writes a spacer row, two localized footer lines, a blank row and a hidden sizing row, then
   * closes the document. It must be the last call on the buffer.
   */
  private String getEndOfReport(StringBuffer content, HashMap<String, Object> params) {
  	// footer
  	content.append(" <tr height=20 style='height:15.0pt'>");
    content.append("  <td height=20 style='height:15.0pt'></td>");
    content.append("  <td></td>");
    content.append("  <td></td>");
    content.append("  <td></td>");
    content.append("  <td></td>");
    content.append("  <td></td>");
    content.append("  <td></td>");
    content.append("  <td></td>");
    content.append(" </tr>");
    content.append(" <tr height=20 style='height:15.0pt'>");
    content.append("  <td height=20 class=xl86 colspan=3 style='height:15.0pt;mso-ignore:colspan'>" + context.getResources().getString(R.string.report_footer_1) + "</td>");
    content.append("  <td></td>");
    content.append("  <td></td>");
    content.append("  <td></td>");
    content.append("  <td></td>");
    content.append("  <td></td>");
    content.append(" </tr>");
    content.append(" <tr height=20 style='height:15.0pt'>");
    content.append("  <td height=20 class=xl86 colspan=2 style='height:15.0pt;mso-ignore:colspan'>" + context.getResources().getString(R.string.report_footer_2) + "</td>");
    content.append("  <td></td>");
    content.append("  <td></td>");
    content.append("  <td></td>");
    content.append("  <td></td>");
    content.append("  <td></td>");
    content.append("  <td></td>");
    content.append(" </tr>");
    content.append(" <tr height=20 style='height:15.0pt'>");
    content.append("  <td height=20 class=xl86 colspan=2 style='height:15.0pt;mso-ignore:colspan'></td>");
    content.append("  <td></td>");
    content.append("  <td></td>");
    content.append("  <td></td>");
    content.append("  <td></td>");
    content.append("  <td></td>");
    content.append("  <td></td>");
    content.append(" </tr>");
    // A zero-height hidden row repeats the eight column widths from the col definitions inside an
    // Excel conditional block; the widths must be kept in step with those definitions.
    content.append(" <![if supportMisalignedColumns]>");
    content.append(" <tr height=0 style='display:none'>");
    content.append("  <td width=30 style='width:23pt'></td>");
    content.append("  <td width=240 style='width:180pt'></td>");
    content.append("  <td width=129 style='width:97pt'></td>");
    content.append("  <td width=115 style='width:86pt'></td>");
    content.append("  <td width=115 style='width:86pt'></td>");
    content.append("  <td width=89 style='width:67pt'></td>");
    content.append("  <td width=115 style='width:86pt'></td>");
    content.append("  <td width=202 style='width:152pt'></td>");
    content.append(" </tr>");
    content.append(" <![endif]>");
    content.append("</table>");
    content.append("");
    content.append("</body>");
    content.append("");
    content.append("</html>");
    
    return content.toString();
  }
}
