/*
 * Builds SQLite query text for transactions, accounts, budgets, users and exchange rates, runs it
 * through a DBAdapter, and returns totals, balances, single rows or lists of column maps. Most
 * public methods follow one pattern: open the adapter, build a base SELECT, append small filter
 * fragments from the get...Query helpers, run the query, then close the adapter. Each fragment
 * begins with a space and " AND", so fragments can follow any WHERE clause in any order. Balances
 * are income totals minus expense totals, plus summed account initial balances where the method
 * adds them. The budget methods load active budgets for one period, sum the matching expenses, and
 * hand each result to updateBudgetAmountChanges, which stores changed amounts and may post a
 * notification.
 */
package com.t2.t2expense.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.t2.t2expense.BudgetActivity;
import com.t2.t2expense.R;
import com.t2.t2expense.common.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds only static members and no instance state. Every database method opens the adapter it is
 * given, or one obtained from the Context, and closes it again on its normal path.
 */
public class DBService {

	/**
	 * The fully qualified class name; getTotalAmount logs its finished SQL under this tag.
	 */
	private final static String LOG_TAG = DBService.class.getName();
	/**
	 * Base SELECT for ordinary rows. The loans and transfer variants below are joined to it with
	 * UNION, so all three must keep the same number and order of result columns. That is why
	 * columns only another variant fills (return_amount, fromUser, toAccount, toCurrency and so
	 * on) appear here as empty strings. The self-join b2 on b.loans_id supplies the contact of the
	 * row this one repays. There is no WHERE here: the caller adds one before appending
	 * POST_SQL_TRANSACTION_LIST.
	 */
	public static final String PRE_SQL_TRANSACTION_LIST = "SELECT b.id as id, b.date as date, b.time as time, b.return_date as return_date, "
			+ "b.created_date as created_date, b.last_update as last_update, b.contact as contact, b.user AS user, b2.contact as return_contact, b.amount as \"amount[double]\", '' as return_amount, "
			+ "c.id as category_id, c.name as category, c.return_type as return_type, b.type as type, p.name as account, ps.name as payment_status, a.name as user_name, "
			+ "p.currency as currency, b.reason as reason, b.is_repeat as is_repeat, b.is_loans as is_loans, b.loans_id as loans_id, "
			+ "b.repeat_id as repeat_id, b.ref as ref, b.description as description, b.receipt_img as receipt_img, c.color as color, b.tags as tags, "
			+ "b.transfer_id as transfer_id, '' as fromUser, '' toUser, "
			+ "''  as fromAccount, '' as toAccount, b.status as status, '' as returnContact, b.status AS returnStatus, '' as toCurrency, '' as fromCurrency "
			+ "FROM transactions b LEFT JOIN transactions b2 ON b2.id = b.loans_id INNER JOIN user a ON b.user = a.id LEFT OUTER JOIN category c ON b.category = c.id INNER JOIN account p ON b.account = p.id "
			+ "LEFT OUTER JOIN payment_status ps ON b.payment_status = ps.id ";

	/**
	 * Loans branch; it starts with " UNION" so it can be appended right after the first branch's
	 * filters. return_amount sums the amounts of status-1 rows whose loans_id points at this row.
	 * The b2 join, limited to status-1 rows, fills returnContact and returnStatus from a repayment
	 * row.
	 */
	public static final String PRE_SQL_TRANSACTION_LIST_LOANS = " UNION SELECT b.id as id, b.date as date, b.time as time, b.return_date as return_date, "
			+ "b.created_date as created_date, b.last_update as last_update, b.contact as contact, b.user AS user, '' as return_contact, b.amount as \"amount[double]\", "
			+ "(SELECT total(amount) FROM transactions WHERE loans_id = b.id "
			+ "and status = 1) as return_amount, c.id as category_id, "
			+ "c.name as category, c.return_type as return_type, b.type as type, p.name as account, ps.name as payment_status, a.name as user_name, p.currency as currency, "
			+ "b.reason as reason, b.is_repeat as is_repeat, b.is_loans as is_loans, b.loans_id as loans_id, b.repeat_id as repeat_id, b.ref as ref, "
			+ "b.description as description, b.receipt_img as receipt_img, c.color as color, b.tags as tags, b.transfer_id as transfer_id, '' as fromUser, '' toUser, "
			+ "''  as fromAccount, '' as toAccount, b.status as status, b2.contact as returnContact, b2.status AS returnStatus, '' as toCurrency, '' as fromCurrency "
			+ "FROM transactions b INNER JOIN user a ON b.user = a.id "
			+ "LEFT OUTER JOIN category c ON b.category = c.id INNER JOIN account p ON b.account = p.id "
			+ "LEFT JOIN transactions b2 ON b2.loans_id = b.id and b2.status = 1 LEFT OUTER JOIN payment_status ps ON b.payment_status = ps.id ";

	/**
	 * Transfer branch. It joins the transfer row tf, resolves the from/to user and account names,
	 * and takes both account currencies so a transfer can be shown with both sides in one row.
	 */
	public static final String PRE_SQL_TRANSACTION_LIST_TRANSFER = " UNION SELECT b.id as id, b.date as date, b.time as time, b.return_date as return_date, "
			+ "b.created_date as created_date, b.last_update as last_update, b.contact as contact, b.user AS user, b2.contact as return_contact, b.amount as \"amount[double]\", '' as return_amount, "
			+ "c.id as category_id, c.name as category, c.return_type as return_type, b.type as type, p.name as account, ps.name as payment_status, a.name as user_name, "
			+ "p.currency as currency, b.reason as reason, b.is_repeat as is_repeat, b.is_loans as is_loans, b.loans_id as loans_id, "
			+ "b.repeat_id as repeat_id, b.ref as ref, b.description as description, b.receipt_img as receipt_img, c.color as color, b.tags as tags, "
			+ "b.transfer_id as transfer_id, fromUser.name as fromUser, toUser.name as toUser, "
			+ "fromAccount.name as fromAccount, toAccount.name as toAccount, b.status as status, '' as returnContact, '' AS returnStatus, "
			+ "toAccount.currency as toCurrency, fromAccount.currency as fromCurrency FROM transactions b LEFT JOIN transactions b2 ON b2.id = b.loans_id "
			+ "INNER JOIN user a ON b.user = a.id "
			+ "LEFT OUTER JOIN category c ON b.category = c.id "
			+ "INNER JOIN account p ON b.account = p.id "
			+ "LEFT OUTER JOIN payment_status ps ON b.payment_status = ps.id "
			+ "LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id "
			+ "LEFT OUTER JOIN USER fromUser ON tf.from_user = fromUser.id "
			+ "LEFT OUTER JOIN USER toUser ON tf.to_user = toUser.id "
			+ "LEFT OUTER JOIN account fromAccount ON tf.from_account = fromAccount.id "
			+ "LEFT OUTER JOIN account toAccount ON tf.to_account = toAccount.id ";

	/**
	 * The three POST filters split rows between the UNION branches: this one takes rows that are
	 * not loans and not transfers. In SQL a NULL is_loans fails both "!= 1" and "= 1", so such a
	 * row lands in neither of the first two branches.
	 */
	public static final String POST_SQL_TRANSACTION_LIST = " AND b.is_loans != 1 AND b.transfer_id is null ";
	/**
	 * Loans branch filter: loan rows that are not part of a transfer.
	 */
	public static final String POST_SQL_TRANSACTION_LIST_LOANS = " AND b.is_loans = 1 AND b.transfer_id is null ";
	/**
	 * Rows sharing a transfer_id are collapsed by the GROUP BY into one result row per transfer.
	 * This must stay last, because a GROUP BY cannot be followed by further AND conditions.
	 */
	public static final String POST_SQL_TRANSACTION_LIST_TRANSFER = " AND b.transfer_id > 0 GROUP BY b.transfer_id ";

	/**
	 * Doubles each single quote so the value can sit inside a '...' SQL literal; for example
	 * O'Neil becomes O''Neil. A null input is returned as null, and string concatenation then
	 * writes the four letters null between the quotes.
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Utils.toInteger receives the Integer, so null and 0 both fall through to an empty fragment,
	 * which means all users; 3 yields " AND b.user = 3 ".
	 */
	public static String getUserQuery(Integer selectedUserId) {
		String s = "";
		if (Utils.toInteger(selectedUserId) > 0) {
			s += " AND b.user = " + selectedUserId + " ";
		}
		return s;
	}

	/**
	 * Returns one parenthesised OR group. Its first alternative always keeps non-transfer rows;
	 * the later alternatives say which transfer rows count for the filter. The group references
	 * tf, so the caller's FROM clause must join transfer as tf. With no positive user and no
	 * accounts, the result is just " AND (b.transfer_id is null )", which drops every transfer
	 * row.
	 */
	public static String getTransferFilterQuery(String transactionType,String[] selectedAccounts, Integer userId, String currency) {
		String s = " AND (b.transfer_id is null ";
		// For a positive user, transfers between two different users always count, since the money
		// crosses the user's boundary.
		if (userId != null && userId > 0) {

			// With no account selection, a transfer inside one user's accounts counts only when a
			// currency is given and the other side's account uses a different currency. The income
			// row is checked against the source account and the expense row against the
			// destination. A same-currency transfer within one user is therefore left out, because
			// it does not change that user's total in that currency.
			if (selectedAccounts == null ) {
				s += " OR (b.transfer_id > 0 AND tf.from_user <> tf.to_user) ";
				if(Utils.isNotBlank(currency)){
					s +=  " OR ( b.transfer_id > 0 AND tf.from_user == tf.to_user AND b.type = 'income' AND (SELECT currency FROM account WHERE id = tf.from_account) <> '"+escapeLiteral(currency)+"') ";
					s +=  " OR ( b.transfer_id > 0 AND tf.from_user == tf.to_user AND b.type = 'expense' AND (SELECT currency FROM account WHERE id = tf.to_account) <> '"+escapeLiteral(currency)+"') ";
				}
			} else {
				// With selected accounts, an expense counts when its transfer leaves the
				// selection, and an income counts when its transfer enters it from outside. For
				// example, with accounts 1 and 2 selected, a transfer from 1 to 2 is internal and
				// dropped, while a transfer from 1 to 5 is kept as an expense.
				String selectedAccountIds = Utils.joinArray(selectedAccounts, ",");
				if ("expense".equals(transactionType)) {
					s += " OR (b.transfer_id > 0 AND tf.from_user <> tf.to_user) OR (b.transfer_id > 0 AND tf.from_user = tf.from_user AND tf.from_account IN (" + selectedAccountIds + ") AND tf.to_account NOT IN (" + selectedAccountIds + "))";
				}else{
					s += " OR (b.transfer_id > 0 AND tf.from_user <> tf.to_user) OR (b.transfer_id > 0 AND tf.from_user = tf.to_user AND tf.to_account IN (" + selectedAccountIds + ") AND tf.from_account NOT IN (" + selectedAccountIds + "))";
				}
			}
		} else if (selectedAccounts !=null && selectedAccounts.length > 0) {
			String selectedAccountIds = Utils.joinArray(selectedAccounts, ",");
			if ("expense".equals(transactionType)) {
				s += " OR (b.transfer_id > 0 AND tf.from_user <> tf.to_user) OR (b.transfer_id > 0 AND tf.from_user = tf.from_user AND tf.from_account IN (" + selectedAccountIds + ") AND tf.to_account NOT IN (" + selectedAccountIds + "))";
			}else{
				s += " OR (b.transfer_id > 0 AND tf.from_user <> tf.to_user) OR (b.transfer_id > 0 AND tf.from_user = tf.to_user AND tf.to_account IN (" + selectedAccountIds + ") AND tf.from_account NOT IN (" + selectedAccountIds + "))";
			}
		}
		// Closes the parenthesis opened on the first line, so the OR alternatives cannot escape
		// the surrounding AND chain.
		s += ")";
		return s;
	}

	/**
	 * When future rows are excluded, a row is kept if it is dated before today or dated today with
	 * a time at or before the current local time. A null Boolean argument throws a
	 * NullPointerException when it is unboxed here.
	 */
	public static String getFutureTransactionFilterQuery(Boolean includeFutureTransactions) {
		String s = "";
		if (!includeFutureTransactions) {
			s += " AND (b.date < date('now', 'localtime') "
					+ " or (b.date = date('now', 'localtime') AND time(b.time) <= time('now', 'localtime')) ) ";
		}
		return s;
	}

	/**
	 * Ids are joined into the IN list exactly as given, without quotes, so each entry must be
	 * valid SQL value text. A null or empty array adds no condition.
	 */
	public static String getCategoriesQuery(String[] paramCategories) {
		String s = "";
		if (paramCategories != null && paramCategories.length > 0) {
			String categoryId = Utils.joinArray(paramCategories, ",");
			s += " AND b.category IN ("+categoryId+") ";
		}
		return s;
	}

	/**
	 * Builds one OR group from the requested types. "loan" and "borrow" are expense and income
	 * rows flagged is_loans = 1, "transfer" is any row with a transfer_id, and any other word is
	 * matched against b.type literally. For example, {"expense","loan"} gives " AND ( (b.type =
	 * 'expense')  OR  (b.type = 'expense' AND b.is_loans = 1) )". A plain "expense" does not check
	 * is_loans, so it also matches loan rows.
	 */
	public static String getTransactionTypeQuery(String[] paramTransactionType) {
		String s = "";
		if (paramTransactionType != null && paramTransactionType.length > 0) {
			s += " AND (";
			for (int i = 0; i< paramTransactionType.length; i++) {
				if (paramTransactionType[i].equals("loan")) {
					s += " (b.type = 'expense' AND b.is_loans  = 1) ";
				} else if (paramTransactionType[i].equals("borrow")) {
					s += " (b.type = 'income' AND b.is_loans  = 1) ";
				} else if (paramTransactionType[i].equals("transfer")) {
					s += " (b.transfer_id is not null) ";
				} else {
					s += " (b.type = '"+escapeLiteral(paramTransactionType[i])+"') ";
				}
				// The separator is written only between items, so the group never ends with a
				// dangling OR.
				if (i<paramTransactionType.length-1) {
					s+= " OR ";
				}
			}
			s += ")";
		}
		return s;
	}

	/**
	 * Same IN-list construction as the category filter, applied to b.payment_status.
	 */
	public static String getPaymentStatusQuery(String[] paramPaymentStatus) {
		String s = "";
		if (paramPaymentStatus != null && paramPaymentStatus.length > 0) {
			String paymentStatusId = Utils.joinArray(paramPaymentStatus, ",");
			s += " AND b.payment_status IN ("+paymentStatusId+") ";
		}
		return s;
	}

	/**
	 * IN-list filter on b.account; the int overload further down matches a single account instead.
	 */
	public static String getAccountQuery(String[] paramAccount) {
		String s = "";
		if (paramAccount != null && paramAccount.length > 0) {
			String accountId = Utils.joinArray(paramAccount, ",");
			s += " AND b.account IN ("+accountId+") ";
		}
		return s;
	}

	/**
	 * Mode 0 keeps only status-0 rows and mode 1 only status-1 rows. Any other value, for example
	 * 2, adds nothing, so rows of both statuses pass.
	 */
	public static String getTransactionStatus(int statusMode) {
		String s = "";
		if (0 == statusMode) {
			s += " AND b.status = 0 ";
		} else if (1 == statusMode) {
			s += " AND b.status = 1 ";
		}
		return s;
	}

	/**
	 * Every non-blank tag adds its own LIKE condition, and the conditions are ANDed, so a row must
	 * contain all the tags. The match is on a substring, so "car" also matches a tags value
	 * holding "carpet".
	 */
	public static String getTagsQuery(String[] paramTags) {
        StringBuffer sb = new StringBuffer();
		if (paramTags != null && paramTags.length > 0) {
			for (int i=0; i<paramTags.length; i++) {
				if (Utils.isNotBlank(paramTags[i])) {
					// escape quotes so the tag stays inside the SQL literal
					sb.append(" AND b.tags LIKE '%"+ paramTags[i].replace("'", "''") + "%' ");
				}
			}
            // Blank entries were skipped, so an array holding only blanks returns an empty string
            // here.
            return sb.toString();
		}
		return "";
	}

	/**
	 * Rows with status 1 are the ones every balance, total and budget sum counts. Several callers
	 * append this fragment twice; a repeated AND condition has no further effect.
	 */
	public static String getEnabledTransactionQuery() {
		return " AND b.status = 1 ";
	}

	/**
	 * Unlike the other helpers this fragment has no trailing space. That works because every
	 * fragment appended after it starts with a space.
	 */
	public static String getAccountQuery(int id) {
		return " AND b.account = "+id;
	}

	/**
	 * A non-blank sortBy is inserted verbatim as the ORDER BY text. Otherwise the
	 * "param_default_order" preference is used, defaulting to "b.date, b.time ASC", so preferences
	 * must be non-null whenever sortBy is blank.
	 */
	public static String getOrderQuery(String paramSortBy, SharedPreferences preferences) {
		String s = "";
		if (Utils.isNotBlank(paramSortBy)) {
			s += " ORDER BY " + paramSortBy;
		} else {
			String defaultOrder = preferences.getString("param_default_order", "b.date, b.time ASC");
			s += " ORDER BY " + defaultOrder;
		}
		return s;
	}

	/**
	 * Sorting first by b.type keeps each type's rows together, with 'expense' before 'income' in
	 * text order. Without an explicit sort, the largest amounts come first within each type.
	 */
	public static String getOrderQueryGroupByCategory(String paramSortBy) {
		String s = "";
		if (Utils.isNotBlank(paramSortBy)) {
			s += " ORDER BY b.type, " + paramSortBy;
		} else {
			s += " ORDER BY b.type, b.amount DESC";
		}
		return s;
	}

	/**
	 * Any exception is printed and null is returned; the finally block closes the adapter on every
	 * path.
	 */
	public static ArrayList<HashMap<String, Object>> getAllUser(DBAdapter dbAdapter) {
		ArrayList<HashMap<String, Object>> datalist = null;
		try {
			dbAdapter.openDataBase();
			String query = "SELECT * FROM user";
			datalist = dbAdapter.getMapList(query, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbAdapter.close();
		}
		return datalist;
	}

	/**
	 * full_name is built as "name (currency)" with SQLite's || operator; if currency is NULL, the
	 * whole full_name becomes NULL. A null or non-positive userId lists every account.
	 */
	public static ArrayList<HashMap<String, Object>> getAllAccount(DBAdapter dbAdapter, Integer userId) {
		ArrayList<HashMap<String, Object>> mapList = null;
		try {

			dbAdapter.openDataBase();

			String query = "SELECT id, user_id, name, (name || ' (' || currency || ')') as full_name, image, description, order_no, is_default, initial_balance, currency, account_no, pin, security_code, holder, expiration, payment_limit_online, payment_limit_shop " +
					"FROM account ";
			if (userId != null && userId > 0) {
				query += "WHERE user_id = " + userId;
			}

			mapList = dbAdapter.getMapList(query, null);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbAdapter.close();
		}
		return mapList;
	}

	/**
	 * One query text is run twice, with the type bound to the single ? placeholder: first
	 * "expense", then "income". No transfer filter is added, so transfer rows booked on this
	 * account count like any other row. SQLite's total() returns 0.0 when no rows match, so an
	 * account with no activity returns exactly initialBalance. Example: income 500, expense 120
	 * and initial balance 100 give 480.
	 */
	public static Double getAccountBalance(DBAdapter dbAdapter, int accountId, int selectedUserId, double initialBalance,  boolean showFutureTransaction) {

		dbAdapter.openDataBase();
		String query = "SELECT total(b.amount) as \"total[double]\" FROM transactions b LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id WHERE type = ?"
				+ " AND date <= date('now','localtime') AND b.status = 1 "
				+ getFutureTransactionFilterQuery(showFutureTransaction)
				+ getUserQuery(selectedUserId)
				+ getEnabledTransactionQuery()
				+ getAccountQuery(accountId);

		Double expense = dbAdapter.queryForDouble(query, new String[] { "expense" });
		Double income = dbAdapter.queryForDouble(query, new String[] { "income" });
		dbAdapter.close();
		return income - expense + initialBalance;
	}

	/**
	 * Counts today's enabled rows for the user and currency, keeping only the transfer rows
	 * getTransferFilterQuery accepts. The count is read from the "total" key of the single
	 * returned record.
	 */
	public static int getTodayTransactionCount(DBAdapter dbAdapter, int selectedUserId, String currency, boolean showFutureTransaction) {
		dbAdapter.openDataBase();
		String query = "SELECT count(*) as total FROM transactions b LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id WHERE date=date('now','localtime') "
				+ getTransferFilterQuery(null, null, selectedUserId, currency)
				+ getFutureTransactionFilterQuery(showFutureTransaction)
				+ getEnabledTransactionQuery()
				+ getUserQuery(selectedUserId)
				+ getAccountCurrencyFilterQuery(currency)
				+ getEnabledTransactionQuery();

		int total = Utils.toInteger(dbAdapter.getRecord(query, null).get("total"));
		dbAdapter.close();
		return total;
	}

	/**
	 * Restricts rows to accounts whose currency equals the given code; a blank code returns an
	 * empty fragment, so all currencies pass.
	 */
	public static String getAccountCurrencyFilterQuery(String currency) {
		String s = "";
		if (Utils.isBlank(currency)) {
			return s;
		}

		s += " AND b.account IN (select id from account where currency = '"+escapeLiteral(currency)+"')";
		return s;
	}

	/**
	 * Sum of one transaction type dated today, with the type bound to the ? placeholder and the
	 * same user, currency and transfer rules as getTodayTransactionCount.
	 */
	public static Double getTotalAmountToday(DBAdapter dbAdapter, String type, int selectedUserId, String currency,boolean showFutureTransaction) {
		dbAdapter.openDataBase();

		String query = "SELECT total(b.amount) as \"total[double]\" FROM transactions b LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id WHERE b.date = date('now','localtime') AND b.type = ? "
				+ getTransferFilterQuery(null, null, selectedUserId, currency)
				+ getFutureTransactionFilterQuery(showFutureTransaction)
				+ getUserQuery(selectedUserId)
				+ getAccountCurrencyFilterQuery(currency)
				+ getEnabledTransactionQuery();

		Double total = dbAdapter.queryForDouble(query, new String[] { type });

		dbAdapter.close();
		return total;
	}

	/**
	 * Sums one transaction type over a date range under the full report filter set.
	 * transactionType is used twice: it is bound to the final "type = ?" and it picks which
	 * direction of account-leaving transfer counts. accountId feeds both the plain account IN list
	 * and that transfer rule.
	 */
	public static Double getTotalAmount(DBAdapter dbAdapter, String transactionType, int userId,
                                        String[] accountId,
                                        String[] categoryId,
                                        String[] paymentMethodId,
                                        String[] transactionTypes,
                                        String[] tags,
                                        int statusMode,
                                        String fromDate,
                                        String toDate,
                                        String currency,
                                        boolean displayFutureTransaction) {

		dbAdapter.openDataBase();
		String query = "SELECT total(b.amount) as \"total[double]\" FROM transactions b LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id WHERE ";
		// A null toDate, or one equal to fromDate, gives a single-day equality; otherwise SQL
		// BETWEEN includes both end dates. fromDate must be non-null, because equals is called on
		// it.
		if (toDate != null && !fromDate.equals(toDate)) {
			query += " date between '" + escapeLiteral(fromDate) + "' AND '" + escapeLiteral(toDate) + "' ";
		} else {
			query += " date = '" + escapeLiteral(fromDate) + "'";
		}
		query += getAccountQuery(accountId)
				+ getCategoriesQuery(categoryId)
				+ getPaymentStatusQuery(paymentMethodId)
				+ getTransactionTypeQuery(transactionTypes)
				+ getTagsQuery(tags)
				+ getTransactionStatus(statusMode)
				+ getTransferFilterQuery(transactionType, accountId, userId, currency)
				+ getFutureTransactionFilterQuery(displayFutureTransaction)
				+ getAccountCurrencyFilterQuery(currency)
				+ getUserQuery(userId)
				+ " AND type = ?" ;

		Double total = dbAdapter.queryForDouble(query, new String[]{transactionType});
		// The SQL is logged after the query has run, under LOG_TAG.
		Log.i(LOG_TAG, "getTotalAmount: " + query);
		dbAdapter.close();
		return total;
	}

	/**
	 * Same sum without a date range: every date passes, limited only by the future-row filter, the
	 * user, the currency and the enabled flag.
	 */
	public static Double getTotalAmount(DBAdapter dbAdapter, String type, int selectedUserId, String currency,boolean showFutureTransaction) {
		dbAdapter.openDataBase();
		String query = "SELECT total(b.amount) as \"total[double]\" FROM transactions b LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id WHERE type = ? "
				+ getTransferFilterQuery(null, null, selectedUserId, currency)
				+ getFutureTransactionFilterQuery(showFutureTransaction)
				+ getUserQuery(selectedUserId)
				+ getEnabledTransactionQuery()
				+ getAccountCurrencyFilterQuery(currency)
				+ getEnabledTransactionQuery();

		Double total = dbAdapter.queryForDouble(query, new String[] { type });
		dbAdapter.close();
		return total;
	}

	/**
	 * "where 1=1" lets each optional condition be appended as "AND ...". A null or non-positive
	 * userId, a blank currency and a null or empty accountId each leave that column unfiltered.
	 * The result is the sum of initial_balance over the matching accounts.
	 */
	public static double getTotalInitialBalance(Integer userId, String[] accountId, String currency, DBAdapter dbAdapter) {
		dbAdapter.openDataBase();
		String query = "select total(initial_balance) as \"total[double]\" from account where 1=1 ";
		if (Utils.toInteger(userId)>0) {
			query += " AND user_id = " + userId;
		}

		if (Utils.isNotBlank(currency)) {
			query += " AND currency = '" + escapeLiteral(currency) + "'";
		}

		if (accountId != null && accountId.length > 0) {
			query += " AND id IN (" + Utils.joinArray(accountId, ",") + ")";
		}

		double totalInitialBalance = dbAdapter.queryForDouble(query, null);
		dbAdapter.close();
		return totalInitialBalance;
	}

	/**
	 * Balance just before the given date: income minus expense over rows dated strictly before it,
	 * plus the initial balances of the matching accounts. Both queries bind the same date array,
	 * and each picks the transfer direction that matches its type. The adapter is closed before
	 * getTotalInitialBalance, which opens and closes it again itself. Example: income 900, expense
	 * 300 and initial balances 250 give 850.
	 */
	public static Double getBeginningBalance(Context context, String date, Integer userId, String[] selectedAccounts, String currency, Boolean includeFutureTransaction) {

		DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
		dbAdapter.openDataBase();
		String[] selectionArgs = new String[] { date };
		String query = "SELECT total(b.amount) as \"total[double]\" FROM transactions b LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id WHERE type = 'expense' AND date < ? "
				+ getTransferFilterQuery("expense", selectedAccounts, userId, currency)
                + getFutureTransactionFilterQuery(includeFutureTransaction)
                + getEnabledTransactionQuery()
                + getAccountQuery(selectedAccounts)
                + getAccountCurrencyFilterQuery(currency)
                + getUserQuery(userId);
		Double expense = dbAdapter.queryForDouble(query, selectionArgs);

		query = "SELECT total(b.amount) as \"total[double]\" FROM transactions b LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id WHERE type = 'income' AND date < ? "
				+ getTransferFilterQuery("income", selectedAccounts, userId, currency)
				+ getFutureTransactionFilterQuery(includeFutureTransaction)
				+ getEnabledTransactionQuery()
				+ getAccountQuery(selectedAccounts)
				+ getAccountCurrencyFilterQuery(currency)
				+ getUserQuery(userId);
		Double income = dbAdapter.queryForDouble(query, selectionArgs);
		dbAdapter.close();
		double totalInitialBalance = getTotalInitialBalance(userId, selectedAccounts, currency, dbAdapter);
		return income - expense + totalInitialBalance;
	}

	/**
	 * The Date is formatted as yyyy-MM-dd so it compares as text with the stored dates, in the
	 * same format that SQLite's date() produces. User 0 and a null currency mean the transfer rule
	 * is driven by the accounts alone and no currency filter applies. Any exception is printed and
	 * null is returned.
	 */
	public static Double getBeginningBalance(Context context, Date date, String[] selectedAccounts, Boolean includeFutureTransaction) {

		DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
		dbAdapter.openDataBase();
		try {
			String strDate = Utils.formatDate(date, "yyyy-MM-dd");
			String[] selectionArgs = new String[] { strDate };
			String query = "SELECT total(b.amount) as \"total[double]\" FROM transactions b LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id WHERE type = 'expense' AND date < ? "
					+ getTransferFilterQuery("expense", selectedAccounts, 0, null)
					+ getFutureTransactionFilterQuery(includeFutureTransaction)
					+ getEnabledTransactionQuery()
					+ getAccountQuery(selectedAccounts);

			Double expense = dbAdapter.queryForDouble(query, selectionArgs);

			query = "SELECT total(b.amount) as \"total[double]\" FROM transactions b LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id WHERE type = 'income' AND date < ? "
					+ getTransferFilterQuery("income", selectedAccounts, 0, null)
					+ getFutureTransactionFilterQuery(includeFutureTransaction)
					+ getEnabledTransactionQuery()
					+ getAccountQuery(selectedAccounts);

			Double income = dbAdapter.queryForDouble(query, selectionArgs);
			// Called while this method's adapter is still open; getTotalInitialBalance opens and
			// closes the adapter itself, and the finally block closes it again.
			double totalInitialBalance = getTotalInitialBalance(null, selectedAccounts, null, dbAdapter);
			return income - expense + totalInitialBalance;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbAdapter.close();
		}
		return null;
	}


	/**
	 * Returns income minus expense up to and including a cut-off date. Unlike the
	 * beginning-balance methods, it does not add initial balances. Modes 0 and 1 use the given
	 * date itself; mode 4 uses the last day of the year before it. The user, future-row, enabled
	 * and account filters are appended after the switch to whichever base query was built.
	 */
	public static Double getEndingBalance(int mode, Context context, Date date, Integer userId, String[] selectedAccounts, Boolean includeFutureTransaction) {

		DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
		dbAdapter.openDataBase();
		String expenseSql = "";
		String incomeSql = "";
		Calendar c = Calendar.getInstance();
		switch (mode) {
			case 0:
				// The date is written into the SQL as a literal here rather than bound, so both
				// queries run with null selection arguments.
				expenseSql = "SELECT total(b.amount) as \"total[double]\" FROM transactions b  LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id where type = 'expense' AND date <= '" + Utils.formatDate(date, "yyyy-MM-dd") + "' "
						+ getTransferFilterQuery("expense", selectedAccounts, userId, null);
				incomeSql = "SELECT total(b.amount) as \"total[double]\" FROM transactions b LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id where type = 'income' AND date <= '" + Utils.formatDate(date, "yyyy-MM-dd") + "' "
						+ getTransferFilterQuery("income", selectedAccounts, userId, null);
				break;
			case 1:
				String toDate = Utils.formatDate(date, "yyyy-MM-dd");
				expenseSql = "SELECT total(b.amount) as \"total[double]\" FROM transactions b LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id WHERE type = 'expense' AND date <= '" + toDate + "' "
						+ getTransferFilterQuery("expense", selectedAccounts, userId, null);
				incomeSql = "SELECT total(b.amount) as \"total[double]\" FROM transactions b LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id WHERE type = 'income' AND date <= '" + toDate + "' "
						+ getTransferFilterQuery("income", selectedAccounts, userId, null);
				break;
			case 4:
				c.setTime(date);
				// The month must be set to the year's maximum before DAY_OF_MONTH's maximum is
				// read, so the day count is December's. A date in year N therefore gives December
				// 31 of N-1.
				c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 1);
				c.set(Calendar.MONTH, c.getActualMaximum(Calendar.MONTH));
				c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
				toDate = Utils.formatDateToSQLStyle(c.getTime());

				expenseSql = "SELECT total(b.amount) as \"total[double]\" FROM transactions b LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id WHERE type = 'expense' AND date <= '" + toDate + "' "
						+ getTransferFilterQuery("expense", selectedAccounts, userId, null);

				incomeSql = "SELECT total(b.amount) as \"total[double]\" FROM transactions b LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id WHERE type = 'income' AND date <= '" + toDate + "' "
						+ getTransferFilterQuery("income", selectedAccounts, userId, null);
				break;
			default:
				break;
		}

		// The filters shared by all modes are added only now, after the mode-specific base clause.
		expenseSql += getUserQuery(userId)
				+ getFutureTransactionFilterQuery(includeFutureTransaction)
				+ getEnabledTransactionQuery()
				+ getAccountQuery(selectedAccounts);

		double expense = dbAdapter.queryForDouble(expenseSql, null);

		incomeSql += getUserQuery(userId)
				+ getFutureTransactionFilterQuery(includeFutureTransaction)
				+ getEnabledTransactionQuery()
				+ getAccountQuery(selectedAccounts);

		double income = dbAdapter.queryForDouble(incomeSql, null);
		dbAdapter.close();
		return income - expense;
	}

	/**
	 * Today's opening balance for the user and currency: income minus expense before today, plus
	 * the initial balances of the user's accounts in that currency. getTotalInitialBalance closes
	 * the adapter when it finishes, and the close below runs on it once more.
	 */
	public static double getTodayBeginningBalance(DBAdapter dbAdapter, int selectedUserId, String currency,boolean showFutureTransaction) {
		dbAdapter.openDataBase();
		String query = "SELECT total(b.amount) as \"total[double]\" FROM transactions b LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id "
				+ "WHERE type = 'expense' AND date < date('now','localtime') "
				+ getTransferFilterQuery(null, null, selectedUserId, currency)
				+ getFutureTransactionFilterQuery(showFutureTransaction)
				+ getEnabledTransactionQuery()
				+ getAccountCurrencyFilterQuery(currency)
				+ getUserQuery(selectedUserId);

		Double expense = dbAdapter.queryForDouble(query, null);
		query = "SELECT total(b.amount) as \"total[double]\" FROM transactions b LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id "
				+ "WHERE type = 'income' AND date < date('now','localtime') "
				+ getTransferFilterQuery(null, null, selectedUserId, currency)
				+ getFutureTransactionFilterQuery(showFutureTransaction)
				+ getEnabledTransactionQuery()
				+ getAccountCurrencyFilterQuery(currency)
				+ getUserQuery(selectedUserId);

		Double income = dbAdapter.queryForDouble(query, null);
		double totalInitialBalance = getTotalInitialBalance(selectedUserId, null, currency, dbAdapter);
		double balance = income - expense + totalInitialBalance;
		dbAdapter.close();
		return balance;
	}

	/**
	 * Same as getTodayBeginningBalance except that the date bound is <= today, so today's rows are
	 * included.
	 */
	public static double getTodayEndingBalance(DBAdapter dbAdapter, int selectedUserId, String currency,boolean showFutureTransaction) {
		dbAdapter.openDataBase();
		String query = "SELECT total(b.amount) as \"total[double]\" FROM transactions b LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id "
				+ "WHERE type = 'expense' AND date <= date('now','localtime') "
				+ getTransferFilterQuery(null, null, selectedUserId, currency)
				+ getFutureTransactionFilterQuery(showFutureTransaction)
				+ getEnabledTransactionQuery()
				+ getAccountCurrencyFilterQuery(currency)
				+ getUserQuery(selectedUserId);

		Double expense = dbAdapter.queryForDouble(query, null);
		query = "SELECT total(b.amount) as \"total[double]\" FROM transactions b LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id "
				+ "WHERE type = 'income' AND date <= date('now','localtime') "
				+ getTransferFilterQuery(null, null, selectedUserId, currency)
				+ getFutureTransactionFilterQuery(showFutureTransaction)
				+ getEnabledTransactionQuery()
				+ getAccountCurrencyFilterQuery(currency)
				+ getUserQuery(selectedUserId);

		Double income = dbAdapter.queryForDouble(query, null);
		double totalInitialBalance = getTotalInitialBalance(selectedUserId, null, currency, dbAdapter);
		double balance = income - expense + totalInitialBalance;
		dbAdapter.close();
		return balance;
	}

	/**
	 * Lists accounts with their owner's name, ordered by user id and then by each account's
	 * order_no. A selectedUserId of 0 or less lists every user's accounts.
	 */
	public static ArrayList<HashMap<String, Object>> getAccountList(DBAdapter dbAdapter, int selectedUserId) {
		dbAdapter.openDataBase();
		String query = 	"SELECT a.id as account_id, a.name as account_name, u.name as user_name, initial_balance as \"initial_balance[double]\", currency  "
				+ "FROM account a INNER JOIN user u ON a.user_id = u.id " + ((selectedUserId > 0) ? "WHERE u.id = " + selectedUserId : "")
				+ " ORDER BY u.id, a.order_no";

		ArrayList<HashMap<String, Object>> result = dbAdapter.getMapList(query, null);
		dbAdapter.close();
		return result;
	}

	/**
	 * The currency condition is always applied here; a null currency is written as the text null
	 * inside the quotes. The rows also carry user_id and image, which the overload above leaves
	 * out.
	 */
	public static ArrayList<HashMap<String, Object>> getAccountList(DBAdapter dbAdapter, int selectedUserId, String currency) {
		dbAdapter.openDataBase();
		String query = 	"SELECT a.id as account_id, a.name as account_name, u.id as user_id, u.name as user_name, initial_balance as \"initial_balance[double]\", currency, image "
				+ "FROM account a INNER JOIN user u ON a.user_id = u.id WHERE 1=1 ";

		if (selectedUserId > 0) {
			query += " AND u.id = " + selectedUserId;
		}
		query += " AND a.currency = '" + escapeLiteral(currency) + "' ORDER BY u.id, a.order_no";
		ArrayList<HashMap<String, Object>> result = dbAdapter.getMapList(query, null);
		dbAdapter.close();
		return result;
	}

	/**
	 * Returns each currency once. The default user's accounts are ordered first, then accounts by
	 * order_no. Each value passes through Utils.toString before it is added to the list.
	 */
	public static ArrayList<String> getAccountCurrencies(DBAdapter dbAdapter, int userId) {
		dbAdapter.openDataBase();
		String query = 	"SELECT DISTINCT currency FROM account a inner join user u on u.id = a.user_id WHERE 1=1 ";
		if (userId>0) {
			query += " AND user_id = " + userId;
		}
		query += " ORDER BY u.is_default DESC, a.order_no ASC";
		ArrayList<HashMap<String, Object>> result = dbAdapter.getMapList(query, null);
		ArrayList<String> list = new ArrayList<String>();
		for (HashMap<String, Object> map : result) {
			list.add(Utils.toString(map.get("currency")));
		}

		dbAdapter.close();
		return list;
	}

	/**
	 * Two UNION branches. The first takes non-loan expenses dated later than now, including
	 * today's rows whose time has not yet passed. The second takes loan rows whose return_date is
	 * after today and whose amount is still above the sum of all rows pointing at them through
	 * loans_id, whatever the status of those rows. For example, a loan of 100 with repayments of
	 * 60 stays listed, and one with 100 repaid drops out. upcomingExpenses caps the total number
	 * of rows returned.
	 */
	public static ArrayList<HashMap<String, Object>> getUpcomingExpense(DBAdapter dbAdapter, int selectedUserId, int upcomingExpenses) {
		dbAdapter.openDataBase();

		String query = "SELECT b.id as id, b.type as type, b.amount as \"amount[double]\", '' as return_amount, b.reason as reason, '' as return_date, b.date as date, b.time as time, b.is_loans as is_loans, "
				+ "b.contact as contact, a.currency as currency FROM transactions b INNER JOIN account a ON a.id = b.account "
				+ "WHERE type='expense' AND b.is_loans = 0 "
				+ "AND (b.date > date('now', 'localtime') OR (b.date = date('now', 'localtime') AND time(b.time) >= time('now', 'localtime'))) "
				+ getUserQuery(selectedUserId)
				+ getEnabledTransactionQuery()

				+ " UNION SELECT b.id as id, b.type as type, b.amount as \"amount[double]\", (SELECT total(amount) FROM transactions WHERE loans_id = b.id) as \"return_amount[double]\", b.reason as reason, b.return_date as return_date, "
				+ "b.date as date, b.time as time, b.is_loans as is_loans, b.contact as contact, a.currency as currency "
				+ "FROM transactions b INNER JOIN account a ON a.id = b.account WHERE b.is_loans = 1 AND b.return_date > date('now', 'localtime') "

				+ getUserQuery(selectedUserId)
				+ getEnabledTransactionQuery()

				+ " AND (b.amount > (SELECT total(amount) FROM transactions WHERE loans_id = b.id))"

				+ " ORDER BY b.return_date, b.date, b.time LIMIT " + upcomingExpenses;

		String[] selectionArgs = null;
		ArrayList<HashMap<String, Object>> list = dbAdapter.getMapList(query, selectionArgs);
		dbAdapter.close();
		return list;
	}

	/**
	 * Identical to getUpcomingExpense except that the first branch has no type condition, so
	 * future incomes are listed alongside expenses.
	 */
	public static ArrayList<HashMap<String, Object>> getUpcomingTransactions(DBAdapter dbAdapter, int selectedUserId, int upcomingExpenses) {
		dbAdapter.openDataBase();

		String query = "SELECT b.id as id, b.type as type, b.amount as \"amount[double]\", '' as return_amount, b.reason as reason, '' as return_date, b.date as date, b.time as time, b.is_loans as is_loans, "
				+ "b.contact as contact, a.currency as currency FROM transactions b INNER JOIN account a ON a.id = b.account "
				+ "WHERE b.is_loans = 0 "
				+ "AND (b.date > date('now', 'localtime') OR (b.date = date('now', 'localtime') AND time(b.time) >= time('now', 'localtime'))) "
				+ getUserQuery(selectedUserId)
				+ getEnabledTransactionQuery()
				+ " UNION SELECT b.id as id, b.type as type, b.amount as \"amount[double]\", (SELECT total(amount) FROM transactions WHERE loans_id = b.id) as \"return_amount[double]\", b.reason as reason, b.return_date as return_date, "
				+ "b.date as date, b.time as time, b.is_loans as is_loans, b.contact as contact, a.currency as currency "
				+ "FROM transactions b INNER JOIN account a ON a.id = b.account WHERE b.is_loans = 1 AND b.return_date > date('now', 'localtime') "

				+ getUserQuery(selectedUserId)
				+ getEnabledTransactionQuery()
				+ " AND (b.amount > (SELECT total(amount) FROM transactions WHERE loans_id = b.id))"
				+ " ORDER BY b.return_date, b.date, b.time LIMIT " + upcomingExpenses;

		String[] selectionArgs = null;
		ArrayList<HashMap<String, Object>> list = dbAdapter.getMapList(query, selectionArgs);
		dbAdapter.close();
		return list;
	}

	/**
	 * All five period lists are fetched before any addAll runs, so an exception in any fetch
	 * leaves the returned list empty rather than partly filled. Each fetch also refreshes the
	 * stored budget amounts and may post notifications as a side effect.
	 */
	public static ArrayList<HashMap<String, Object>> getAllBudgetList(Context context) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
		try {
			ArrayList<HashMap<String, Object>> daily = getDailyBudgetList(context);
			ArrayList<HashMap<String, Object>> weekly = getWeeklyBudgetList(context);
			ArrayList<HashMap<String, Object>> monthly = getMonthlyBudgetList(context);
			ArrayList<HashMap<String, Object>> quarterly = getQuarterlyBudgetList(context);
			ArrayList<HashMap<String, Object>> yearly = getYearlyBudgetList(context);

			if (daily!=null) { list.addAll(daily); }
			if (weekly!=null) { list.addAll(weekly); }
			if (monthly!=null) { list.addAll(monthly); }
			if (quarterly!=null) { list.addAll(quarterly); }
			if (yearly!=null) { list.addAll(yearly); }

		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Period 0 budgets are summed over today's expenses up to the current time. The budget's
	 * category and account columns are inserted into IN lists as stored. The account text is also
	 * split into an array for the transfer rule, so transfers leaving those accounts count as
	 * spending. The currency column is a bare column beside an aggregate, so SQLite takes it from
	 * one of the summed rows, or returns NULL when none match.
	 */
	public static ArrayList<HashMap<String, Object>> getDailyBudgetList(Context context) {
		DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
		dbAdapter.openDataBase();
		ArrayList<HashMap<String, Object>> dailyBudgetList;
		Calendar calendar = Calendar.getInstance();

		String[] selectionArgs = new String[] { };
		String month = String.format("%02d", calendar.get(Calendar.MONTH));
		String query = "SELECT * FROM budget WHERE period = 0 AND status = 1";
		dailyBudgetList = dbAdapter.getMapList(query, selectionArgs);
		dbAdapter.close();
		for (HashMap<String, Object> dailyBudget : dailyBudgetList) {
			String[] selectedAccounts = Utils.explode(Utils.toString(dailyBudget.get("account")), ",");
			query = "SELECT total(b.amount) as \"current_amount[double]\", a.currency as daily_currency FROM transactions b INNER JOIN account a on b.account = a.id " +
					"LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id where b.date = date('now','localtime') AND b.type='expense' "
					+ ((Utils.toString(dailyBudget.get("category")).length() > 0) ? "and b.category in (" + dailyBudget.get("category") + ") " : "")
					+ ((Utils.toString(dailyBudget.get("account")).length() > 0) ? "and b.account in (" + dailyBudget.get("account") + ") " : "")
					+ getEnabledTransactionQuery()
					+ getTransferFilterQuery("expense", selectedAccounts, null, null)
					+ getFutureTransactionFilterQuery(false);

			dbAdapter.openDataBase();
			HashMap<String, Object> dailyBudgetCal = dbAdapter.getRecord(query, null);
			dbAdapter.close();

			// The computed current_amount and currency keys are merged into the budget map before
			// the update call, which reads the new current_amount from that map.
			if (dailyBudgetCal != null ) {
				dailyBudget.putAll(dailyBudgetCal);
				updateBudgetAmountChanges(context, dailyBudget);
			}
		}
		dbAdapter.close();
		return dailyBudgetList;
	}

	/**
	 * Period 1 budgets are summed over the week computed from the first-day-of-week setting;
	 * BETWEEN includes both end dates.
	 */
	public static ArrayList<HashMap<String, Object>> getWeeklyBudgetList(Context context) {
		DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
		dbAdapter.openDataBase();
		ArrayList<HashMap<String, Object>> weeklyBudgetList;
		Date[] dates = Utils.getWeeklyDateRange(Utils.getFirstDayOfWeek(context), null);

		String fromDateWeekly = Utils.formatDateToSQLStyle(dates[0]);
		String toDateWeekly = Utils.formatDateToSQLStyle(dates[1]);

		String[] selectionArgs = new String[] { };
		String query = "SELECT * FROM budget WHERE period = 1 AND status = 1";
		weeklyBudgetList = dbAdapter.getMapList(query, selectionArgs);
		dbAdapter.close();

		for (HashMap<String, Object> weeklyBudget : weeklyBudgetList) {
			String[] selectedAccounts = Utils.explode(Utils.toString(weeklyBudget.get("account")), ",");
			query = "SELECT total(b.amount) as \"current_amount[double]\", a.currency as weekly_currency FROM transactions b INNER JOIN account a on b.account = a.id "
					+ "LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id where b.date between '"
					+ fromDateWeekly
					+ "' AND '"
					+ toDateWeekly
					+ "' AND b.type='expense' "
					+ ((Utils.toString(weeklyBudget.get("category")).length() > 0) ? "and b.category in (" + weeklyBudget.get("category") + ") " : "")
					+ ((Utils.toString(weeklyBudget.get("account")).length() > 0) ? "and b.account in (" + weeklyBudget.get("account") + ") " : "")
					+ getEnabledTransactionQuery()
					+ getTransferFilterQuery("expense", selectedAccounts, null, null)
					+ getFutureTransactionFilterQuery(false);

			Log.i("DBService.", query);
			dbAdapter.openDataBase();
			HashMap<String, Object> weeklyBudgetCal = dbAdapter.getRecord(query, null);
			dbAdapter.close();
			if (weeklyBudgetCal != null ) {
				weeklyBudget.putAll(weeklyBudgetCal);
				updateBudgetAmountChanges(context, weeklyBudget);
			}
		}
		dbAdapter.close();
		return weeklyBudgetList;
	}

	/**
	 * Period 2 budgets use the month range that starts on the configured first day of the month.
	 * This method and the yearly one do not call close after the loop, but each loop pass closes
	 * its own query.
	 */
	public static ArrayList<HashMap<String, Object>> getMonthlyBudgetList(Context context) {
		DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
		dbAdapter.openDataBase();
		ArrayList<HashMap<String, Object>> monthlyBudgetList;

		String[] selectionArgs = new String[] { };
		Date[] dates = Utils.getMonthlyDateRange(Utils.getFirstDayOfMonth(context), null);
		String fromDate = Utils.formatDateToSQLStyle(dates[0]);
		String toDate = Utils.formatDateToSQLStyle(dates[1]);

		String query = "SELECT * FROM budget WHERE period = 2 AND status = 1";
		monthlyBudgetList = dbAdapter.getMapList(query, selectionArgs);
		dbAdapter.close();

		for (HashMap<String, Object> monthlyBudget : monthlyBudgetList) {
			String[] selectedAccounts = Utils.explode(Utils.toString(monthlyBudget.get("account")), ",");
			query = "SELECT total(b.amount) as \"current_amount[double]\", a.currency as monthly_currency FROM transactions b INNER JOIN account a on b.account = a.id "
					+ "LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id WHERE b.date between '"
					+ fromDate
					+ "' AND '"
					+ toDate
					+ "' "
					+ "AND type='expense' "
					+ ((Utils.toString(monthlyBudget.get("category")).length() > 0) ? "and category in (" + monthlyBudget.get("category") + ") " : "")
					+ ((Utils.toString(monthlyBudget.get("account")).length() > 0) ? "and account in (" + monthlyBudget.get("account") + ") " : "")
					+ getEnabledTransactionQuery()
					+ getTransferFilterQuery("expense", selectedAccounts, null, null)
					+ getFutureTransactionFilterQuery(false);

			Log.i("DBService.getMonthlyBudgetList", query);
			dbAdapter.openDataBase();
			HashMap<String, Object> monthlyBudgetCal = dbAdapter.getRecord(query, null);
			dbAdapter.close();
			if (monthlyBudgetCal != null ) {
				monthlyBudget.putAll(monthlyBudgetCal);
				updateBudgetAmountChanges(context, monthlyBudget);
			}
		}
		return monthlyBudgetList;
	}

	/**
	 * Compares the freshly computed current_amount with the value stored for this budget id. Only
	 * when they differ does it save the new amount, move the old one into last_amount and consider
	 * a notification. An unchanged amount writes nothing and notifies nothing, so repeated
	 * refreshes do not re-alert. Example: a budget of 200 with new spending 150 is 75 percent; a
	 * threshold of 80 stays silent, while 50 notifies. The "pref_budget_notify" preference
	 * defaults to "0", so any positive spending notifies. A budget amount of 0 gives an infinite
	 * percent, which exceeds every threshold.
	 */
	private static void updateBudgetAmountChanges(Context context,
			HashMap<String, Object> budget) {
		DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
		dbAdapter.openDataBase();
		String query = "SELECT current_amount FROM budget WHERE id = ?";

		String[] selectionArgs = new String[] { Utils.toString(budget.get("id")) };
		Double currentAmount = dbAdapter.queryForDouble(query, selectionArgs);
		Double newAmount = Utils.toDouble(budget.get("current_amount"));
		if (!newAmount.equals(currentAmount)) {
			ContentValues initialValues = new ContentValues();
			initialValues.put("current_amount", newAmount);
			initialValues.put("last_amount", currentAmount);
			dbAdapter.updateRecordInDB("budget", initialValues, "id = ?", selectionArgs);

			String title  = Utils.toString(budget.get("name"));
			double percent = (newAmount/Utils.toDouble(budget.get("amount"))) * 100;

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			int budgetNotifyPercent = Utils.toInteger(preferences.getString("pref_budget_notify", "0"));

			if (budgetNotifyPercent < percent) {
				// The budget id is used as the notification id, so a later alert for the same
				// budget uses the same id.
				Utils.showNotificationMessage(context, Utils.toInteger(budget.get("id")), title, (Utils.formatDouble(percent, 2) + "% " + context.getResources().getString(R.string.exceeded)), BudgetActivity.class, false, true, R.drawable.ic_statusbar_icon);
			}
		}
		dbAdapter.close();
	}

	/**
	 * Period 4 budgets use the year range built from the configured first month and first day of
	 * the month.
	 */
	public static ArrayList<HashMap<String, Object>> getYearlyBudgetList(Context context) {
		DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
		dbAdapter.openDataBase();
		ArrayList<HashMap<String, Object>> yearlyBudgetList;
		Calendar calendar = Calendar.getInstance();

		String[] selectionArgs = new String[] { };

		int firstDay = Utils.getFirstDayOfMonth(context);
		int firstMonth = Utils.getFirstMonthOfYear(context);
		Date[] dates = Utils.getYearlyDateRange(firstMonth, firstDay, null);

		String fromDate = Utils.formatDateToSQLStyle(dates[0]);
		String toDate = Utils.formatDateToSQLStyle(dates[1]);

		String query = "SELECT * FROM budget WHERE period = 4 AND status = 1";
		yearlyBudgetList = dbAdapter.getMapList(query, selectionArgs);
		dbAdapter.close();

		for (HashMap<String, Object> yearlyBudget : yearlyBudgetList) {
			String[] selectedAccounts = Utils.explode(Utils.toString(yearlyBudget.get("account")), ",");
			query = "SELECT total(b.amount) as \"current_amount[double]\", a.currency as yearly_currency FROM transactions b INNER JOIN account a on b.account = a.id "
					+ "LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id where b.date between '"
					+ fromDate
					+ "' AND '"
					+ toDate
					+ "' AND type='expense' "
					+ ((Utils.toString(yearlyBudget.get("category")).length() > 0) ? "and category in (" + yearlyBudget.get("category") + ") " : "")
					+ ((Utils.toString(yearlyBudget.get("account")).length() > 0) ? "and account in (" + yearlyBudget.get("account") + ") " : "")
					+ getEnabledTransactionQuery()
					+ getTransferFilterQuery("expense", selectedAccounts, null, null)
					+ getFutureTransactionFilterQuery(false);

			Log.i("DBService.getYearlyBudgetList", query);
			dbAdapter.openDataBase();
			HashMap<String, Object> yearlyBudgetCal = dbAdapter.getRecord(query, null);
			dbAdapter.close();
			if (yearlyBudgetCal != null) {
				yearlyBudget.putAll(yearlyBudgetCal);
				updateBudgetAmountChanges(context, yearlyBudget);
			}
		}
		return yearlyBudgetList;
	}

	/**
	 * Period 3 budgets use the quarter range that Utils.getQuarterDateRange returns as a map of
	 * fromDate and toDate Date values. Those values are formatted here with a local yyyy-MM-dd
	 * SimpleDateFormat.
	 */
	public static ArrayList<HashMap<String, Object>> getQuarterlyBudgetList(Context context) {
		DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
		dbAdapter.openDataBase();
		ArrayList<HashMap<String, Object>> quarterlyBudgetList;

		HashMap<String, Object> quaterlyInfo = Utils.getQuarterDateRange(context, null);

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String fromDate = df.format((Date) quaterlyInfo.get("fromDate"));
		String toDate = df.format((Date) quaterlyInfo.get("toDate"));

		String[] selectionArgs = new String[] { };
		String query = "SELECT * FROM budget WHERE period = 3 AND status = 1";
		quarterlyBudgetList = dbAdapter.getMapList(query, selectionArgs);
		dbAdapter.close();

		for (HashMap<String, Object> quarterlyBudget : quarterlyBudgetList) {
			String[] selectedAccounts = Utils.explode(Utils.toString(quarterlyBudget.get("account")), ",");
			query = "SELECT total(b.amount) as \"current_amount[double]\", a.currency as quarterly_currency FROM transactions b INNER JOIN account a on b.account = a.id "
					+ "LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id where b.date between '"
					+ fromDate
					+ "' AND '"
					+ toDate
					+ "' AND b.type='expense' "
					+ ((Utils.toString(quarterlyBudget.get("category")).length() > 0) ? "and b.category in (" + quarterlyBudget.get("category") + ") " : "")
					+ ((Utils.toString(quarterlyBudget.get("account")).length() > 0) ? "and b.account in (" + quarterlyBudget.get("account") + ") " : "")
					+ getEnabledTransactionQuery()
					+ getTransferFilterQuery("expense", selectedAccounts, null, null)
					+ getFutureTransactionFilterQuery(false);

			Log.i("DBService.getQuarterlyBudgetList", query);

			dbAdapter.openDataBase();
			HashMap<String, Object> quarterlyBudgetCal = dbAdapter.getRecord(query, null);
			dbAdapter.close();
			if (quarterlyBudgetCal != null) {
				quarterlyBudget.putAll(quarterlyBudgetCal);
				updateBudgetAmountChanges(context, quarterlyBudget);
			}
		}
		return quarterlyBudgetList;
	}

	/**
	 * Counts only enabled rows of the account; any exception makes it return null instead of a
	 * count.
	 */
	public static Integer totalTransactionsOfAccount(DBAdapter dbAdapter, int accountId) {
		try {
			dbAdapter.openDataBase();
			String query = "SELECT count(*) as total FROM transactions b "
					+ " WHERE account = " + accountId
					+ getEnabledTransactionQuery();

			return Utils.toInteger(dbAdapter.getRecord(query, null).get("total"));
		} catch (Exception e) {
			return null;
		} finally {
			dbAdapter.close();
		}
	}

	/**
	 * The linked event id is read through queryForDouble and narrowed to long. A null result
	 * becomes 0, which deleteCalendarEvent treats as having no linked event.
	 */
	public static long getCalendarEventId(Context context, int transactionId) {
		DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
		dbAdapter.openDataBase();
		String query = "SELECT event_id FROM calendar_event WHERE transaction_id = ?";
		Double eventId = dbAdapter.queryForDouble(query, new String[] { Utils.toString(transactionId) });
		dbAdapter.close();
		return (eventId == null)?0:eventId.longValue();
	}

	/**
	 * Queries the calendar provider's instances/when URI, binding eventId to the "Calendars._id=?"
	 * selection. The loop returns true on the first row, so it acts as an existence test. The
	 * cursor is closed in finally, even on that early return. Without a calendar app it returns
	 * false.
	 */
	public static boolean checkCalendarEventId(Context cxt, String eventId) {
		HashMap<String,  Object> cal = Utils.getCalendarApp(cxt);

		if (cal != null) {
			ContentResolver cr = (ContentResolver) cal.get("ContentResolver");

			Uri.Builder builder = Uri.parse(Utils.getCalendarUriBase() + "/instances/when").buildUpon();

			Cursor eventCursor = cr.query(builder.build(), new String[] { "event_id" }, "Calendars._id=?", new String[] { eventId }, "startDay ASC, startMinute ASC");
			try {
				while (eventCursor.moveToNext()) {
					return true;
				}
			} finally {
				eventCursor.close();
			}
		}
		return false;
	}

	/**
	 * Nothing happens when no event id is stored. Otherwise the provider event is deleted first
	 * and then the local calendar_event link row, matched on both ids. If no calendar app is
	 * found, the link row is kept.
	 */
	public static void deleteCalendarEvent(Context context, int transactionId) {
		long eventId = getCalendarEventId(context, transactionId);
		if (eventId != 0) {
			HashMap<String,  Object> cal = Utils.getCalendarApp(context);

			if (cal != null) {
				ContentResolver cr = (ContentResolver) cal.get("ContentResolver");

				Uri eventsUri = Uri.parse(Utils.getCalendarUriBase() + "/events");
				cr.delete(ContentUris.withAppendedId(eventsUri, eventId), null, null);

				String[] whereArgs = {Utils.toString(transactionId), Utils.toString(eventId)};
				DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
				dbAdapter.openDataBase();
				dbAdapter.deleteRecordInDB("calendar_event", "transaction_id = ? AND event_id = ?",   whereArgs);
				dbAdapter.close();
			}
		}
	}

	/**
	 * The event body lists amount, category and account on separate lines, followed by the
	 * description. A positive event id is recorded in calendar_event, keyed to the transaction, so
	 * deleteCalendarEvent can find it later; otherwise a toast reports that no calendar was found.
	 */
	public static void addToCalendar(Context context, long transactionId, String reason, String amount, String category, String account, String description, long dtstart, long dtend) {
		StringBuffer data = new StringBuffer();
		data.append(context.getResources().getString(R.string.amount)).append(": ").append(amount).append("\n");
		data.append(context.getResources().getString(R.string.category)).append(": ").append(category).append("\n");
		data.append(context.getResources().getString(R.string.account)).append(": ").append(account).append("\n");
		data.append(description);

		long eventId = Utils.makeCalendarEvent(context, reason, data.toString(), dtstart, dtend);
		if (eventId > 0) {
			ContentValues initialValues = new ContentValues();
			initialValues.put("event_id", Utils.toString(eventId));
			initialValues.put("transaction_id", Utils.toString(transactionId));

			DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
			dbAdapter.openDataBase();
			dbAdapter.insertRecordsInDB("calendar_event", null, initialValues);
			dbAdapter.close();

		} else {
			Toast.makeText(context, context.getResources().getString(R.string.event_not_created_due_to_no_calendar_found), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Takes a comma-separated id list, for example "4,9", and removes each transaction's event
	 * separately through deleteCalendarEvent.
	 */
	public static void deleteCalendarEvents(Context cxt, String transactionId) {
		String[] idArray = transactionId.split(",");
		for (String id : idArray) {
			deleteCalendarEvent(cxt, Utils.toInteger(id));
		}
	}

	/**
	 * Sorting by is_default DESC with LIMIT 1 returns the user's default account if one is
	 * flagged, otherwise some other account of that user.
	 */
	public static HashMap<String, Object> getDefaultAccount(DBAdapter dbAdapter, Integer userId) {
		dbAdapter.openDataBase();
		String query = "SELECT * FROM account WHERE user_id = ? ORDER BY is_default DESC LIMIT 1";
		HashMap<String, Object> d = dbAdapter.getRecord(query, new String[] { Utils.toString(userId) });
		dbAdapter.close();
		return d;
	}

	/** The default account of the user picked by UserActivity ("key", "value"), as AccountActivity's picker returns an account; null when the user has none. */
	public static Intent getDefaultAccountPick(DBAdapter dbAdapter, Bundle userPick) {
		HashMap<String, Object> account = getDefaultAccount(dbAdapter, Utils.toInteger(userPick.get("key")));
		if (account == null) {
			return null;
		}
		// key and value carry the account id and name, the same pair the user pick uses for the
		// user. userName is copied from the pick, and userId is read back from the account row.
		return new Intent().putExtra("key", Utils.toInteger(account.get("id"))).putExtra("value", Utils.toString(account.get("name")))
				.putExtra("currency", Utils.toString(account.get("currency"))).putExtra("userName", Utils.toString(userPick.get("value")))
				.putExtra("userId", Utils.toInteger(account.get("user_id")));
	}

	/**
	 * Prefers the user flagged is_default; if none is flagged, LIMIT 1 still returns some user
	 * row.
	 */
	public static HashMap<String, Object> getDefaultUser(DBAdapter dbAdapter) {
		dbAdapter.openDataBase();
		String query = "SELECT * FROM user ORDER BY is_default DESC LIMIT 1";
		HashMap<String, Object> user = dbAdapter.getRecord(query, null);
		dbAdapter.close();
		return user;
	}

	public static HashMap<String, Object> getUser(DBAdapter dbAdapter, Integer selectedUserId) {
		dbAdapter.openDataBase();
		String query = "SELECT * FROM user WHERE id = ?";
		HashMap<String, Object> user = dbAdapter.getRecord(query, new String[] { Utils.toString(selectedUserId) });
		dbAdapter.close();
		return user;
	}

	public static HashMap<String, Object> getAccount(DBAdapter dbAdapter, Integer selectedAccountId) {
		dbAdapter.openDataBase();
		String query = "SELECT * FROM account WHERE id = ?";
		HashMap<String, Object> accountDetails = dbAdapter.getRecord(query, new String[] { Utils.toString(selectedAccountId) });
		dbAdapter.close();
		return accountDetails;
	}

	/**
	 * Looks up one account together with its owner's name and id, binding the account id as a
	 * query parameter.
	 */
	public static HashMap<String, Object> getUserAccount(DBAdapter dbAdapter, Integer selectedAccountId){
		dbAdapter.openDataBase();
		String query = "SELECT u.name as username, u.id as user_id, a.name as account_name, a.id as account_id, a.currency as currency FROM user u INNER JOIN account a ON a.user_id = u.id WHERE a.id = ?";
		HashMap<String, Object> accountDetails = dbAdapter.getRecord(query, new String[] { Utils.toString(selectedAccountId) });
		dbAdapter.close();
		return accountDetails;
	}

	/**
	 * Same join for several accounts, with the ids placed unquoted in an IN list. Any exception
	 * leaves the result null.
	 */
	public static ArrayList<HashMap<String, Object>> getUserAccounts(DBAdapter dbAdapter, String[] selectedAccountId){
		ArrayList<HashMap<String, Object>> result = null;
		try {
			dbAdapter.openDataBase();
			String query = "SELECT u.name as username, u.id as user_id, a.name as account_name, a.id as account_id, a.currency as currency FROM user u INNER JOIN account a ON a.user_id = u.id WHERE a.id IN (" + Utils.joinArray(selectedAccountId, ",") + ")";
			result = dbAdapter.getMapList(query, null);
		} catch (Exception e) {
			// on failure the result stays null
		} finally {
			dbAdapter.close();
		}
		return  result;
	}

	/**
	 * Picks the payment status flagged as default, otherwise the first row SQLite returns.
	 */
	public static HashMap<String, Object> getDefaultPaymentStatus(DBAdapter dbAdapter) {
		dbAdapter.openDataBase();
		String query = "SELECT name, id FROM payment_status ORDER BY is_default DESC LIMIT 1";
		HashMap<String, Object> paymentStatusDetails = dbAdapter.getRecord(query, null);
		dbAdapter.close();
		return paymentStatusDetails;
	}

	/**
	 * Returns the first category row whose return_type is 12.
	 */
	public static HashMap<String, Object> getDefaultCategoryForLoans(DBAdapter dbAdapter) {
		dbAdapter.openDataBase();
		String query = "SELECT * FROM category WHERE return_type = 12";
		HashMap<String, Object> output = dbAdapter.getRecord(query, null);
		dbAdapter.close();
		return output;
	}

	/**
	 * Returns the first category row whose return_type is 11.
	 */
	public static HashMap<String, Object> getDefaultCategoryForBorrow(DBAdapter dbAdapter) {
		dbAdapter.openDataBase();
		String query = "SELECT * FROM category WHERE return_type = 11";
		HashMap<String, Object> output = dbAdapter.getRecord(query, null);
		dbAdapter.close();
		return output;
	}

	/**
	 * Accepts the two codes used above: type 11 looks up return_type 22, and type 12 looks up
	 * return_type 21. Any other type queries return_type 0.
	 */
	public static HashMap<String, Object> getDefaultCategoryForMoneyReturn(DBAdapter dbAdapter, int type) {
		dbAdapter.openDataBase();
		int returnType = 0;
		if (type == 11) {
			returnType = 22;
		} else if (type == 12) {
			returnType = 21;
		}

		String query = "SELECT * FROM category WHERE return_type = " + returnType;
		HashMap<String, Object> cat = dbAdapter.getRecord(query, null);
		dbAdapter.close();
		return cat;
	}

	/**
	 * Selects rows whose tags text has a space beside a comma, two commas in a row, or a comma at
	 * either end. Each such row is rewritten through Utils.formatTags with one update by id. Rows
	 * that match none of the patterns are never touched.
	 */
	public static void formatTags(DBAdapter dbAdapter) {
		dbAdapter.openDataBase();
		String sql = "select * from transactions where tags like '% ,%' or tags like '%, %' or tags like '%,,%' or tags like ',%' or tags like '%,'";
		ArrayList<HashMap<String, Object>> tagList = dbAdapter.getMapList(sql, null);

		for (HashMap<String, Object> item : tagList) {
			String tag = Utils.toString(item.get("tags"));
			String id = Utils.toString(item.get("id"));

			tag = Utils.formatTags(tag);

			ContentValues initialValues = new ContentValues();
			initialValues.put("tags", tag);
			String whereClause = "id=?";
			String[] whereArgs = {id};
			dbAdapter.updateRecordInDB("transactions", initialValues, whereClause, whereArgs);
		}
		dbAdapter.close();
	}

	/**
	 * The rate is rate(to) divided by rate(from) from the exchange table; for example, to = 1.5
	 * and from = 0.5 give 3. A missing currency makes its subquery NULL, and SQLite's division by
	 * zero gives NULL, so both cases yield a NULL rate.
	 */
	public static Double getExchangeRate(DBAdapter dbAdapter, String from, String to) {
		String query = "select (((SELECT rate FROM exchange where currency = '" + escapeLiteral(to) + "' ) / (SELECT rate FROM exchange where currency = '" + escapeLiteral(from) + "'))) as rate";
		dbAdapter.openDataBase();
		Double rate = dbAdapter.queryForDouble(query, null);
		dbAdapter.close();
		return rate;
	}

	/**
	 * Ids of accounts in the given currency; a userId of 0 or less searches every user's accounts.
	 */
	public static  String[] getAccountIdByCurrencyCode(DBAdapter dbAdapter, int userId, String currencyCode) {
		String query = "select id from account where currency = '" + escapeLiteral(currencyCode) + "' ";
		if (userId > 0) {
			query += " AND user_id = " + userId;
		}
		dbAdapter.openDataBase();
		String[] result = dbAdapter.getStringArray(query, null);
		dbAdapter.close();
		return result;
	}

	/**
	 * Counts the distinct currencies among the selected accounts; accounts in USD, USD and EUR
	 * give 2.
	 */
	public static int getCountCurrenciesByAccount(DBAdapter dbAdapter, String[] selectedId) {
		dbAdapter.openDataBase();
		String query = "select currency from account where id in (" + Utils.joinArray(selectedId, ",") + ") group by currency";
		int n = dbAdapter.count(query, null);
		dbAdapter.close();
		return n;
	}

	/**
	 * Same grouping as the count above, returned as the list of distinct currency codes.
	 */
	public static ArrayList<String> getCurrenciesByAccountId(DBAdapter dbAdapter, String[] selectedId) {
		dbAdapter.openDataBase();
		String query = "select currency from account where id in (" + Utils.joinArray(selectedId, ",") + ") group by currency";
		ArrayList<String> result =  dbAdapter.getList(query, null);
		dbAdapter.close();
		return result;
	}

	/**
	 * Takes the default account's currency, breaking ties by the lowest id, so some account's
	 * currency is returned even when none is flagged.
	 */
	public static String getDefaultCurrency(DBAdapter dbAdapter) {
		dbAdapter.openDataBase();
		String query = "SELECT currency FROM account ORDER BY is_default DESC, id ASC LIMIT 1";
		HashMap<String, Object> rec = dbAdapter.getRecord(query, null);
		dbAdapter.close();
		return Utils.toString(rec.get("currency"));
	}

	public static ArrayList<HashMap<String, Object>> getAccounts(DBAdapter dbAdapter, String[] selectedAccountId) {
		ArrayList<HashMap<String, Object>> list = null;
		try {
			dbAdapter.openDataBase();
			String query =	"SELECT * FROM account WHERE id IN (" + Utils.joinArray(selectedAccountId, ",") + ")";
			list = dbAdapter.getMapList(query, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbAdapter.close();
		}
		return list;
	}


	/**
	 * Returns null when no account has that id.
	 */
	public static  String getCurrencieCodeByAccountId(DBAdapter dbAdapter, int accountId) {
		dbAdapter.openDataBase();
		String query = "select currency from account where id = " + accountId;
		HashMap<String, Object> result = dbAdapter.getRecord(query, null);
		dbAdapter.close();
		return result!=null?Utils.toString(result.get("currency")):null;
	}

	/**
	 * The count is read with queryForInt and boxed into the Integer result.
	 */
	public static  Integer getCountAccounts(DBAdapter dbAdapter) {
		dbAdapter.openDataBase();
		String query = "SELECT count(*) FROM account";
		int n = dbAdapter.queryForInt(query, null);
		dbAdapter.close();
		return n;
	}

	/**
	 * Without a WHERE clause the update applies to every account, so a null or empty id array
	 * changes the currency of all accounts.
	 */
	public static void updateCurrencyCode(DBAdapter dbAdapter, String currencyCode, int[] accountId) {
		dbAdapter.openDataBase();
		String sql = "UPDATE account SET currency = '" + escapeLiteral(currencyCode) + "' ";
		if (accountId != null && accountId.length > 0) {
			sql += "WHERE id IN (" + Utils.joinArray(accountId, ",") + ")";
		}
		dbAdapter.execute(sql);
		dbAdapter.close();
	}

	/**
	 * Both values are bound as parameters; the method is true when at least one of the user's
	 * accounts uses that currency.
	 */
	public static  boolean checkUserHasCurrency(DBAdapter dbAdapter, Integer selectedUserId, String currencyCode) {

		String query = "select * from account where currency = ? and user_id = ? ";
		dbAdapter.openDataBase();
		String[] selectionArgs = new String[] { currencyCode,  Utils.toString(selectedUserId)};
		int n = dbAdapter.count(query, selectionArgs);
		dbAdapter.close();
		return (n>0);
	}

	/**
	 * Keeps rows whose last_update falls on today's local date, comparing both sides as yyyy-MM-dd
	 * text produced by strftime.
	 */
	public static String getTodayAccessFilterQuery(boolean paramTodayAccess) {
		if (paramTodayAccess) {
			return " AND strftime('%Y-%m-%d', date('now', 'localtime')) = strftime('%Y-%m-%d', b.last_update) ";
		}
		return "";
	}


}
