/*
 * Builds a cashbook report as a single HTML document with spreadsheet styling. It holds a header
 * with the starting balance, one row per transaction in the date range with a running balance, a
 * totals row and the ending balance. generate builds the SQL from the filter fragments, reads
 * every matching row and closes the database. It then writes markup through getBeginOfReport, the
 * row loop and getEndOfReport, in that order. The fields carry state between those steps, and each
 * call to generate overwrites them.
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

public class CashbookReport {
	private static final String LOG_TAG = "com.t2.t2expense.reports.CashbookReport";
	Context context;
	private HashMap<String, Object> params;
	/**
	 * Filled by getAccountQuery while the query is built, then passed to the starting-balance
	 * lookup so that balance covers the same accounts as the rows.
	 */
	private String[] paramAccount;
	/**
	 * Set in generate from param_future_trans; it controls the date cut-off in the query and is
	 * also passed to the starting-balance lookup.
	 */
	private Boolean paramFutureTrans;
	/**
	 * Number of decimals given to every Utils.formatDouble call, read from param_decimal.
	 */
	int decimal = 0;
	/**
	 * startingBalance is set by getBeginOfReport; endingBalance starts from it, is updated after
	 * each row, and is printed in the ending-balance row.
	 */
	double startingBalance = 0;
	double endingBalance = 0;

	public CashbookReport(Context context, HashMap<String, Object> params) {
		this.context = context;
		this.params = params;
		this.decimal = Utils.toInteger(params.get("param_decimal"));
	}

	/**
	 * Get account query
	 */
	private String getAccountQuery() {
		// No accounts selected means no filter. Otherwise the ids are joined with "," into an IN
		// list, so {"1","4"} gives " AND b.account IN (1,4) ". Storing the array in paramAccount
		// is a side effect that the starting balance relies on.
		String accountQuery = "";
		paramAccount = (String[]) params.get("param_accounts");

		if (paramAccount != null && paramAccount.length > 0) {
			String ids = Utils.joinArray(paramAccount, ",");
			accountQuery = " AND b.account IN (" + ids + ") ";
		}
		return accountQuery;
	}

	/**
	 * Get payment status query
	 */
	private String getPaymentStatusQuery() {
		// Same pattern as the account filter, applied to payment_status; a null or empty array
		// adds no condition.
		String query = "";
		String[] paymentStatusArray = (String[]) params
				.get("param_payment_status");

		if (paymentStatusArray != null && paymentStatusArray.length > 0) {
			String ids = Utils.joinArray(paymentStatusArray, ",");
			query = " AND b.payment_status IN (" + ids + ") ";
		}

		return query;
	}

	/**
	 * Get category query
	 */
	private String getCategoryQuery() {
		// Same pattern applied to category ids; a null or empty array adds no condition.
		String categoryQuery = "";
		String[] paramCategory = (String[]) params.get("param_categories");

		if (paramCategory != null && paramCategory.length > 0) {
			String ids = Utils.joinArray(paramCategory, ",");
			categoryQuery = " AND b.category IN (" + ids + ") ";
		}
		return categoryQuery;
	}

	/**
	 * Get tags query
	 */
	private String getTagsQuery() {
		String[] tagsArray = (String[]) params.get("param_tags");

		StringBuffer tagQuery = new StringBuffer();
		// The OR group is emitted only if at least one tag is non-blank, so an array of blank
		// strings adds nothing instead of an empty " AND ( )".
		boolean isAnyTagSelected = false;

		if (tagsArray != null && tagsArray.length > 0) {
			for (String tag : tagsArray) {
				if (Utils.isNotBlank(tag)) {
					isAnyTagSelected = true;
					break;
				}
			}
		}

		if (isAnyTagSelected) {
			tagQuery.append(" AND ( ");

			// Each non-blank tag becomes a substring LIKE test, so tag "foo" also matches rows
			// tagged "food"; blank entries are skipped.
			for (int i = 0; i < tagsArray.length; i++) {
				if (Utils.isNotBlank(tagsArray[i])) {
					/* Escape quotes for the SQL literal */
					tagQuery.append(" b.tags LIKE '%" + tagsArray[i].replace("'", "''") + "%' OR");
				}
			}
			// Drops the "OR" left after the last term. For example, {"food", "", "o'k"} ends as "
			// AND (  b.tags LIKE '%food%' OR b.tags LIKE '%o''k%' )".
			tagQuery.delete(tagQuery.length() - 2, tagQuery.length());

			tagQuery.append(")");
			return tagQuery.toString();
		}

		return "";
	}

	public StringBuffer generate() {

		String query;
		DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);

		// The database is open only until getMapList returns, so every row is held in memory
		// before any markup is written.
		dbAdapter.openDataBase();

		paramFutureTrans = (Boolean) params.get("param_future_trans");

		// Left joins keep transactions that have no payment status or transfer, and supply the
		// from/to names used for transfer titles. Inner joins drop rows whose category, account or
		// user has no match.
		query = "SELECT b.tags, b.category, c.name as category_name, b.contact as contact, b.is_loans as is_loans, b.loans_id as loans_id, c.id as category_id, "
				+ "b.amount as \"amount[double]\", b.date, b.time"
				+ ", b.account, b.payment_status, b.type, b.reason, b.description, a.name as account_name, ps.name as payment_status_name, u.name as user_name, transfer_id, "
				+ "fromUser.name as fromUser, toUser.name as toUser, fromAccount.name as fromAccount, toAccount.name as toAccount "
				+ "FROM transactions b "
				+ "inner join category c on b.category = c.id "
				+ "INNER JOIN account a on a.id = b.account "
				+ "LEFT JOIN payment_status ps on ps.id = b.payment_status "
				+ "INNER JOIN user u on u.id = b.user "
				+ "left outer join transfer tf on b.transfer_id = tf.id "
				+ "left outer join user fromUser on tf.from_user = fromUser.id "
				+ "left outer join user toUser on tf.to_user = toUser.id "
				+ "left outer join account fromAccount on tf.from_account = fromAccount.id "
				+ "left outer join account toAccount on tf.to_account = toAccount.id "
				+ "WHERE b.date BETWEEN ? and ? "
				+ getAccountQuery()
				+ getPaymentStatusQuery()
				+ DBService.getEnabledTransactionQuery()
				+ getTagsQuery()
				+ getCategoryQuery();

		/* Check future transactions */
		if (paramFutureTrans == false) {
			// When future transactions are excluded, rows dated after today's local date are
			// dropped.
			query += " AND b.date <= date('now','localtime') ";
		}

		// Ordering by date alone lets the running balance accumulate chronologically, though rows
		// on the same date have no fixed order.
		query += " ORDER BY b.date";

		// Binds the two BETWEEN placeholders, which include both end dates. The parameters are
		// converted from the application date pattern to SQL style.
		String[] selectionArgs = new String[] {
				Utils.formatDateToSQLStyle(Utils.toString(params
						.get("param_start_date"))),
				Utils.formatDateToSQLStyle(Utils.toString(params
						.get("param_end_date"))) };

		Log.i(LOG_TAG, query);
		ArrayList<HashMap<String, Object>> transactions = dbAdapter.getMapList(
				query, selectionArgs);

		dbAdapter.close();

		StringBuffer excel = new StringBuffer();

		// Must run before the loop because it writes the header and sets startingBalance, which
		// seeds endingBalance. With no rows, the ending balance equals the starting balance.
		getBeginOfReport(excel, params);
		endingBalance = startingBalance;

		double totalExpense = 0;
		double totalIncome = 0;

		for (int i = 0; i < transactions.size(); i++) {
			HashMap<String, Object> transaction = transactions.get(i);

			double amount = Utils.toDouble(transaction.get("amount"));

			// Any type other than "income" adds to totalExpense, but the expense column prints the
			// amount only for "expense". A third type would count in the total yet show 0 in its
			// row.
			if ("income".equals(transaction.get("type"))) {
				totalIncome = totalIncome + amount;
			} else {
				totalExpense = totalExpense + amount;
			}

			int categoryId = Utils.toInteger(transaction.get("category"));
			int transferID = Utils.toInteger(transaction.get("transfer_id"));
			String categoryName = Utils.toString(transaction
					.get("category_name"));

			// Rows without a category are labelled as uncategorised, or as a transfer when they
			// have one. For example, transfer id 12 gives the transfer string followed by " 12".
			if (categoryId == 0 && transferID == 0) {
				categoryName = context.getResources().getString(
						R.string.no_category);
			} else if (categoryId == 0 && transferID > 0) {
				categoryName = context.getResources()
						.getString(R.string.transfer)
						+ " "
						+ transferID;
			}

			String reason = Utils.toString(transaction.get("reason"));

			// Ordinary rows keep the stored reason unless tied to a loan; transfer rows get text
			// built from both sides instead.
			if (Utils.toInteger(transaction.get("transfer_id")) == 0) {

				/* Loans */
				if (Utils.toInteger(transaction.get("loans_id")) > 0) {
					String loansContact = "";
					if (Utils.isNotBlank(transaction.get("contact"))) {
						loansContact = Utils.toString(transaction.get("contact"));
					} else {
						loansContact = context.getResources().getString(
								R.string.no_contact);
					}

					if ("expense".equalsIgnoreCase(Utils.toString(transaction
							.get("type")))) {
						reason = Utils.toString(transaction.get("user_name"))
								+ "→" + loansContact;
					} else {
						reason = Utils.toString(transaction.get("user_name"))
								+ "←" + loansContact;
					}
				}

				if (Utils.toInteger(transaction.get("is_loans")) == 1) {
					String assetsContact = "";
					if (Utils.isNotBlank(transaction.get("contact"))) {
						assetsContact = Utils.toString(transaction.get("contact"));
					} else {
						assetsContact = context.getResources().getString(
								R.string.no_contact);
					}

					if ("expense".equalsIgnoreCase(Utils.toString(transaction
							.get("type")))) {
						reason = Utils.toString(transaction.get("user_name"))
								+ "→" + assetsContact;
					} else {
						reason = Utils.toString(transaction.get("user_name"))
								+ "←" + assetsContact;
					}
				}

			} else {

				reason = Utils.buildTransferText(
						Utils.toString(transaction.get("fromUser")),
						Utils.toString(transaction.get("fromAccount")),
						Utils.toString(transaction.get("toUser")),
						Utils.toString(transaction.get("toAccount")));

			}

			// Running balance after this row: starting 100 with income 50 and expense 30 so far
			// gives 120.
			this.endingBalance = totalIncome - totalExpense + startingBalance;
			String transactionDate = Utils.formatDateFromSQLStyle(Utils
					.toString(transaction.get("date")));

			// Rows alternate colour, with white at index 0, and the first cell numbers rows from
			// 1.
			String rowColor = "#e9e9e9";
			if (i % 2 == 0) {
				rowColor = "#ffffff";
			}

			excel.append(" <tr >");
			excel.append("  <td class=xl67 align=right style='background: "
					+ rowColor + "; border-top:none;width:34pt'>" + (i + 1)
					+ "</td>");
			excel.append("  <td class=xl68 align=right style='background: "
					+ rowColor + "; border-top:none;border-left:none;'>"
					+ transactionDate + "</td>");
			excel.append("  <td class=xl67 align=left  style='background: "
					+ rowColor + "; border-top:none;border-left:none;'>"
					+ Utils.toString(transaction.get("user_name")) + ":"
					+ Utils.toString(transaction.get("account_name"))
					+ "</td>");
			excel.append("  <td class=xl67 align=left  style='background: "
					+ rowColor + "; border-top:none;border-left:none;'>"
					+ categoryName + "</td>");
			excel.append("  <td class=xl67 align=left  style='background: "
					+ rowColor + "; border-top:none;border-left:none;'>"
					+ reason + "</td>");
			excel.append("  <td class=xl67 align=left  style='background: "
					+ rowColor + "; border-top:none;border-left:none;'>"
					+ Utils.toString(transaction.get("description")) + "</td>");
			// Income and expense cells show the formatted amount only for their matching type and
			// a plain 0 otherwise.
			excel.append("  <td class=xl67 align=right style='background: "
					+ rowColor + "; border-top:none;border-left:none;'>"
					+ (("income".equals(transaction.get("type"))) ? Utils
							.formatDouble(amount, decimal) : 0) + "</td>");
			excel.append("  <td class=xl67 align=right style='background: "
					+ rowColor + "; border-top:none;border-left:none;'>"
					+ (("expense".equals(transaction.get("type"))) ? Utils
							.formatDouble(amount, decimal) : 0) + "</td>");
			excel.append("  <td class=xl67 align=right style='background: "
					+ rowColor + "; border-top:none;border-left:none;'>"
					+ Utils.formatDouble(endingBalance, decimal) + "</td>");

			excel.append(" </tr>");
		}

		// Totals row: the label spans the first six columns, followed by total income and total
		// expense, with the balance cell left blank.
		excel.append(" <tr height=20 style='height:15.0pt'>");
		excel.append("  <td colspan=6 height=20 class=xl72 style='height:15.0pt'>"
				+ context.getResources().getString(R.string.total) + "</td>");
		excel.append("  <td class=xl67 align=right style='border-top:none;border-left:none'>"
				+ Utils.formatDouble(totalIncome, decimal) + "</td>");
		excel.append("  <td class=xl67 align=right style='border-top:none;border-left:none'>"
				+ Utils.formatDouble(totalExpense, decimal) + "</td>");
		excel.append("  <td class=xl67 style='border-top:none;border-left:none'>&nbsp;</td>");
		excel.append(" </tr>");

		// Appends the ending-balance row, taken from the last running balance, then the footer,
		// and closes the document.
		getEndOfReport(excel, params);

		return excel;
	}

	private String getBeginOfReport(StringBuffer excel,
			HashMap<String, Object> params) {

		String reportTitle = Utils.toString(params.get("param_title"));
		// The date range shows the start and end parameters as given, not the SQL-formatted values
		// used in the query.
		String dateRange = String.format(
				context.getResources().getString(R.string.date_range_title),
				Utils.toString(params.get("param_start_date")),
				Utils.toString(params.get("param_end_date")));

		String.format(context.getResources().getString(
				R.string.report_date), Utils.formatDate(new Date(System.currentTimeMillis()),
				Constant.APPLICATION_DATE_PATTERN));

		// The namespace attributes and the ProgId meta tag mark this HTML as a spreadsheet
		// document.
		excel.append("<html xmlns:v='urn:schemas-microsoft-com:vml'");
		excel.append("xmlns:o='urn:schemas-microsoft-com:office:office'");
		excel.append("xmlns:x='urn:schemas-microsoft-com:office:excel'");
		excel.append("xmlns='http://www.w3.org/TR/REC-html40'>");

		excel.append("");
		excel.append("<head>");
		excel.append("<meta http-equiv=Content-Type content='text/html; charset=utf-8'>");
		excel.append("<meta name=ProgId content=Excel.Sheet>");
		excel.append("<meta name=Generator content='Microsoft Excel 14'>");

		excel.append("<style>");

		// Styles come from Utils.getReportStyleSheet for the cashbook report type and supply the
		// xl-prefixed classes used by the cells.
		StringBuffer stylesheet = Utils.getReportStyleSheet(context, Constant.REPORT_CASHBOOK);
		excel.append(stylesheet);

		excel.append("</style>");
		excel.append("</head>");

		excel.append("");
		excel.append("<body link=blue vlink=purple>");
		excel.append("");
		// Nine columns are declared, with the span attributes counting as 2 and 3, matching the
		// colspan=9 of full-width rows.
		excel.append("<table border=0 cellpadding=0 cellspacing=0 width=817 style='border-collapse: collapse;table-layout:fixed;width:614pt'>");
		excel.append(" <col width=40 style='mso-width-source:userset;mso-width-alt:1170;width:40px'>");
		excel.append(" <col width=90 style='mso-width-source:userset;mso-width-alt:3108;width:90px'>");
		excel.append(" <col width=200 style='mso-width-source:userset;mso-width-alt:3657;width:200px'>");
		excel.append(" <col width=200 style='mso-width-source:userset;mso-width-alt:3657;width:200px'>");
		excel.append(" <col width=200 span=2 style='mso-width-source:userset;mso-width-alt:5485; width:200px'>");
		excel.append(" <col width=120 span=3 style='mso-width-source:userset;mso-width-alt:3657; width:120px'>");
		excel.append(" <tr height=35 style='height:26.25pt'>");
		excel.append("  <td colspan=9 height=35 class=xl70 width=817 style='height:26.25pt;  width:614pt'>"
				+ reportTitle + "</td>");
		excel.append(" </tr>");
		excel.append(" <tr height=20 style='height:15.0pt'>");
		excel.append("  <td colspan=9 height=20 class=xl71 style='height:15.0pt'>"
				+ dateRange + "</td>");
		excel.append(" </tr>");
		excel.append(" <tr height=20 style='height:15.0pt'>");
		excel.append("  <td height=20 colspan=9 style='height:15.0pt;mso-ignore:colspan'></td>");
		excel.append(" </tr>");

		// Computed after paramAccount and paramFutureTrans are set, so the opening balance uses
		// the same account and future-date filters as the rows. The start date is parsed with the
		// application date pattern.
		startingBalance = DBService.getBeginningBalance(
				context,
				Utils.toDate(Utils.toString(params.get("param_start_date")),
						Constant.APPLICATION_DATE_PATTERN), paramAccount,
				paramFutureTrans);

		excel.append(" <tr height=20 style='height:15.0pt'>");
		excel.append("  <td colspan=8 height=20 class=xl69 style='height:15.0pt'>"
				+ context.getResources()
						.getString(R.string.starting_balance) + "</td>");
		excel.append("  <td class=xl66 align=right>"
				+ Utils.formatDouble(startingBalance, decimal) + "</td>");
		excel.append(" </tr>");
		excel.append(" <tr height=20 style='height:15.0pt'>");
		excel.append("  <td height=20 colspan=9 style='height:15.0pt;mso-ignore:colspan'></td>");
		excel.append(" </tr>");

		// Header labels appear in the same nine-column order that the row loop writes.
		excel.append(" <tr height=20 style='height:15.0pt'>");
		excel.append("  <td height=20 class=xl65 style='height:15.0pt'>#</td>");
		excel.append("  <td class=xl65 style='border-left:none'>"
				+ context.getResources().getString(R.string.date) + "</td>");
		excel.append("  <td class=xl65 style='border-left:none'>"
				+ context.getResources().getString(R.string.user_account) + "</td>");
		excel.append("  <td class=xl65 style='border-left:none'>"
				+ context.getResources().getString(R.string.category) + "</td>");
		excel.append("  <td class=xl65 style='border-left:none'>"
				+ context.getResources().getString(R.string.title) + "</td>");
		excel.append("  <td class=xl65 style='border-left:none'>"
				+ context.getResources().getString(R.string.description) + "</td>");
		excel.append("  <td class=xl65 style='border-left:none'>"
				+ context.getResources().getString(R.string.income) + "</td>");
		excel.append("  <td class=xl65 style='border-left:none'>"
				+ context.getResources().getString(R.string.expense) + "</td>");
		excel.append("  <td class=xl65 style='border-left:none'>"
				+ context.getResources().getString(R.string.balance) + "</td>");
		excel.append(" </tr>");

		return excel.toString();
	}

	private String getEndOfReport(StringBuffer excel,
			HashMap<String, Object> params) {

		// A blank spacer row, then the ending balance in the last column beside a label spanning
		// eight columns.
		excel.append(" <tr height=20 style='height:15.0pt'>");
		excel.append("  <td height=20 colspan=9 style='height:15.0pt;mso-ignore:colspan'></td>");
		excel.append(" </tr>");

		excel.append(" <tr height=20 style='height:15.0pt'>");
		excel.append("  <td colspan=8 height=20 class=xl69 style='height:15.0pt'>"
				+ context.getResources().getString(R.string.ending_balance)
				+ "</td>");
		excel.append("  <td class=xl66 align=right>"
				+ Utils.formatDouble(endingBalance, decimal) + "</td>");
		excel.append(" </tr>");

		excel.append(" </tr>");
		// Two full-width footer lines end the table before the body and html tags close.
		excel.append(" <tr height=20 style='height:15.0pt'>");
		excel.append("  <td height=20 colspan=9 class=xl73 style='height:15.0pt;mso-ignore:colspan'>"
				+ context.getResources().getString(R.string.report_footer_1)
				+ "</td>");
		excel.append(" </tr>");
		excel.append(" <tr height=20 style='height:15.0pt'>");
		excel.append("  <td height=20 colspan=9 class=xl73 style='height:15.0pt;mso-ignore:colspan'>"
				+ context.getResources().getString(R.string.report_footer_2)
				+ "</td>");
		excel.append(" </tr>");
		excel.append("</table>");
		excel.append("</body>");
		excel.append("</html>");

		return excel.toString();
	}
}
