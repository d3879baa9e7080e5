/*
 * Shows one stored transaction read-only, looked up by the id passed in the launching intent's
 * "param_id" extra. onCreate binds the views, checks that the id exists, and then calls loadData.
 * loadData runs a three-part UNION query that covers plain, loan and transfer rows, fills the
 * labels, and hides the rows that do not apply to that kind. For loans it also builds a list of
 * repayments with running totals. The edit and delete handlers depend on the id, type and
 * transferId fields that loadData sets, so they only behave correctly after it has run.
 */
package com.t2.t2expense;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.db.DBService;
import com.t2.t2expense.widget.ExpandableHeightGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ViewTransactionActivity extends LockableActivity {

	/**
	 * Detail labels filled by loadData; several stay empty when the matching column is blank, so
	 * the layout's default text shows instead.
	 */
	private TextView txtFormTitle, txtAmount, txtContact, txtReason, txtDate,
			txtCategory, txtAccount, txtPaymentStatus, txtDescription,
			txtRef, txtStatus, txtTags, txtReturnDate, txtCreatedDate, txtModifiedDate;
	private ExpandableHeightGridView imageGridView;
	/**
	 * Row containers whose visibility loadData switches, depending on whether the record is a
	 * plain entry, a loan or a transfer.
	 */
	private LinearLayout layoutReceipt, layoutCategory, layoutContact, layoutReturnDate,
			layoutPaymentStatus, layoutRemark, layoutTags, layoutReturnHistoryWrapper, layoutStatus;
	/**
	 * Container that the loan branch of loadData fills with dynamically built repayment rows.
	 */
	private ViewGroup layoutReturnHistory;
	private Button btnGo;

	/**
	 * Transaction id as a string, kept for query binding, editing and deletion.
	 */
	private String id;
	/**
	 * Receipt file names split from the comma-separated receipt_img column; loadReceiptPhoto
	 * rewrites them in place to full paths.
	 */
	private String[] imageArray;
	private DBAdapter dbAdapter;
	/**
	 * transfer_id of the loaded row, as an integer; 0 marks a non-transfer, and any value above 0
	 * switches edit and delete to transfer behaviour.
	 */
	private int transferId;
	/**
	 * Raw type column ("income" or "expense"), forwarded to the edit screen.
	 */
	private String type;
    SharedPreferences preferences;
	
	/**
	 * Holds the activity itself so the anonymous listeners below can pass it as a Context.
	 */
	protected final Context ACTIVITY = this;
	
	@Override
    public void onResume() {
		// Ads are requested again on every resume, not only at creation.
		super.onResume();
        Utils.showAds(this);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Locale and theme are applied before super.onCreate and setContentView so the inflated
		// layout picks them up; requestWindowFeature must also come before setContentView, or
		// Android rejects it.
		appState = ((MyApplication) getApplicationContext());
		appState.applyLocale();
		Utils.applyTheme(this, 1);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_transaction);
		dbAdapter = DBAdapter.getDBAdapterInstance(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

		txtFormTitle = (TextView) findViewById(R.id.txtFormTitle);
		txtAmount = (TextView) findViewById(R.id.txtAmount);
		txtContact = (TextView) findViewById(R.id.txtContact);
		txtReason = (TextView) findViewById(R.id.txtReason);
		txtDate = (TextView) findViewById(R.id.txtDate);
		txtReturnDate = (TextView) findViewById(R.id.txtReturnDate);
		txtCategory = (TextView) findViewById(R.id.txtCategory);
		txtAccount = (TextView) findViewById(R.id.txtAccount);
		txtPaymentStatus = (TextView) findViewById(R.id.txtPaymentStatus);
		txtDescription = (TextView) findViewById(R.id.txtDescription);
		txtRef = (TextView) findViewById(R.id.txtRef);
		txtStatus = (TextView) findViewById(R.id.txtStatus);
		imageGridView = (ExpandableHeightGridView) findViewById(R.id.imageGridView);
		layoutReceipt = (LinearLayout) findViewById(R.id.layoutReceipt);
		layoutCategory = (LinearLayout) findViewById(R.id.layoutCategory);
		layoutContact = (LinearLayout) findViewById(R.id.layoutContact);
		layoutReturnDate = (LinearLayout) findViewById(R.id.layoutReturnDate);
		layoutPaymentStatus = (LinearLayout) findViewById(R.id.layoutPaymentStatus);
		layoutReturnHistoryWrapper = (LinearLayout) findViewById(R.id.layoutReturnHistoryWrapper);
		layoutRemark = (LinearLayout) findViewById(R.id.layoutRemark);
		layoutTags = (LinearLayout) findViewById(R.id.layoutTags);
		layoutStatus = (LinearLayout) findViewById(R.id.layoutStatus);
		txtTags = (TextView) findViewById(R.id.txtTags);
		btnGo = (Button) findViewById(R.id.btnGo);
		txtCreatedDate = (TextView) findViewById(R.id.txtCreatedDate);
		txtModifiedDate = (TextView) findViewById(R.id.txtModifiedDate);
		layoutReturnHistory = (ViewGroup) findViewById(R.id.layoutReturnHistory);
		
		imageGridView.setExpanded(true);
		imageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The adapter returns file path strings, which the cast to String relies on.
				String fileName = (String) ((Adapter) parent.getAdapter()).getItem(position);
				Intent intent = new Intent();
			    intent.setAction(android.content.Intent.ACTION_VIEW);
			    intent.setDataAndType(Uri.parse("file://"+fileName), "image/*");
			    startActivity(intent); 
			}
		});

		Bundle extras = getIntent().getExtras();

		// The id arrives as a string extra and is used as-is for the lookups below.
		id = Utils.toString(extras.getString("param_id"));

		// The database is opened only for this existence query and closed right after; loadData
		// reopens it for its own queries.
		dbAdapter.openDataBase();

		// Check if id is exist in the Transactions then load the Transactions
		// data, otherwise display not found alert.
		String sql = "select id from transactions where id = ?";
		String[] selectionArgs = { id };
		HashMap<String, Object> trans = dbAdapter.getRecord(sql, selectionArgs);

		dbAdapter.close();

		// A missing row or an id that converts to 0 counts as not found: a toast is shown and the
		// activity is asked to finish.
		if (trans == null
				|| Utils.toInteger(trans.get("id")) == 0) {
			String notFoundTransaction = getResources().getString(
					R.string.transaction_not_found);

			Toast.makeText(this, notFoundTransaction, Toast.LENGTH_LONG)
					.show();

			finish();
		}

		// Fills every view from the database; the edit and delete handlers rely on the fields it
		// sets.
		loadData();
	}

	/**
	 * Turns bare receipt file names into absolute paths under the photo directory and hands them
	 * to the grid adapter. For example, "a.jpg" becomes the photo dir, then the separator, then
	 * "a.jpg". It mutates imageArray, so it must run only once per split.
	 */
	private void loadReceiptPhoto() {
        // Loop for updating the full path
        for (int i = 0; i < imageArray.length; i++) {
            // Set Full file path
            imageArray[i] = Utils.getPhotoDir() + File.separator + imageArray[i];
        }

        // A new adapter replaces any previous one, so the grid shows exactly the current array.
        imageGridView.setAdapter(new ReceiptImageAdapter(this, imageArray));
	}

	/**
	 * Loads the transaction with a UNION of three SELECTs that share one column list. The first
	 * covers ordinary rows (is_loans != 1, no transfer). The second covers loans (is_loans = 1, no
	 * transfer) and adds the returned total and the repayment contact and status. The third covers
	 * transfers (transfer_id > 0) and adds the sender and receiver users, accounts and currencies
	 * through the transfer table. Because the WHERE clauses are mutually exclusive, a given id
	 * matches at most one part.
	 */
	private void loadData() {
		// Opened here and closed at the end of the method, after the loan history query has also
		// run.
		dbAdapter.openDataBase();
		String query = 
			"SELECT b.id as id, b.date as date, b.time as time, b.return_date as return_date, " +
			"b.created_date as created_date, b.last_update as last_update, " +
			"b.contact as contact, b.user AS user, b2.contact as return_contact, b.amount as \"amount[double]\", '' as return_amount, " +
			"c.id as category_id, c.name as category, c.return_type as return_type, " +
			"b.type as type, p.name as account, ps.name as payment_status, " +
			"a.name as user_name, p.currency as currency, b.reason as reason, b.is_repeat as is_repeat, b.is_loans as is_loans, " +
			"b.loans_id as loans_id, b.repeat_id as repeat_id, b.ref as ref, b.description as description, " +
			"b.receipt_img as receipt_img, c.color as color, b.tags as tags, b.transfer_id as transfer_id, " +
			"'' as fromUser, '' toUser, ''  as fromAccount, '' as toAccount, b.status as status, '' as returnContact, b.status AS returnStatus, " +
			"'' as toCurrency, '' as fromCurrency " +
			"FROM transactions b " +
			"LEFT JOIN transactions b2 ON b2.id = b.loans_id " +
			"INNER JOIN user a ON b.user = a.id " +
			"LEFT OUTER JOIN category c ON b.category = c.id " +
			"INNER JOIN account p ON b.account = p.id " +
			"LEFT OUTER JOIN payment_status ps ON b.payment_status = ps.id WHERE b.id = ? AND b.is_loans != 1 AND b.transfer_id is null " +
			" UNION " +
			// loans
			"SELECT b.id as id, b.date as date, b.time as time, b.return_date as return_date, " +
			"b.created_date as created_date, b.last_update as last_update, " +
			"b.contact as contact, b.user AS user, '' as return_contact, b.amount as \"amount[double]\", " +
			"(SELECT total(amount) FROM transactions WHERE loans_id = b.id and status = 1) as return_amount, " +
			"c.id as category_id, c.name as category, c.return_type as return_type, " +
			"b.type as type, p.name as account, ps.name as payment_status, " +
			"a.name as user_name, p.currency as currency, b.reason as reason, b.is_repeat as is_repeat, b.is_loans as is_loans, " +
			"b.loans_id as loans_id, b.repeat_id as repeat_id, b.ref as ref, b.description as description, " +
			"b.receipt_img as receipt_img, c.color as color, b.tags as tags, b.transfer_id as transfer_id, " +
			"'' as fromUser, '' toUser, ''  as fromAccount, '' as toAccount, b.status as status, b2.contact as returnContact, b2.status AS returnStatus, " +
			"'' as toCurrency, '' as fromCurrency " +
			"FROM transactions b " +
			"INNER JOIN user a ON b.user = a.id " +
			"LEFT OUTER JOIN category c ON b.category = c.id " +
			"INNER JOIN account p ON b.account = p.id " +
			"LEFT JOIN transactions b2 ON b2.loans_id = b.id and b2.status = 1 " +
			"LEFT OUTER JOIN payment_status ps ON b.payment_status = ps.id WHERE b.id = ? AND b.is_loans = 1 AND b.transfer_id is null" +
			" UNION " +
			// Transfer
			"SELECT b.id as id, b.date as date, b.time as time, b.return_date as return_date, " +
			"b.created_date as created_date, b.last_update as last_update, " +
			"b.contact as contact, b.user AS user, b2.contact as return_contact, b.amount as \"amount[double]\", '' as return_amount, " +
			"c.id as category_id, c.name as category, c.return_type as return_type, " +
			"b.type as type, p.name as account, ps.name as payment_status, " +
			"a.name as user_name, p.currency as currency, b.reason as reason, b.is_repeat as is_repeat, b.is_loans as is_loans, " +
			"b.loans_id as loans_id, b.repeat_id as repeat_id, b.ref as ref, b.description as description, " +
			"b.receipt_img as receipt_img, c.color as color, b.tags as tags, b.transfer_id as transfer_id, " +
			"fromUser.name as fromUser, toUser.name as toUser, fromAccount.name as fromAccount, toAccount.name as toAccount, b.status as status, '' as returnContact, '' AS returnStatus, " +
			"toAccount.currency as toCurrency, fromAccount.currency as fromCurrency " +
			"FROM transactions b " +
			"LEFT JOIN transactions b2 ON b2.id = b.loans_id " +
			"INNER JOIN user a ON b.user = a.id " +
			"LEFT OUTER JOIN category c ON b.category = c.id " +
			"INNER JOIN account p ON b.account = p.id " +
			"LEFT OUTER JOIN payment_status ps ON b.payment_status = ps.id " +
			"LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id " +
			"LEFT OUTER JOIN USER fromUser ON tf.from_user = fromUser.id " +
			"LEFT OUTER JOIN USER toUser ON tf.to_user = toUser.id " +
			"LEFT OUTER JOIN account fromAccount ON tf.from_account = fromAccount.id " +
			"LEFT OUTER JOIN account toAccount ON tf.to_account = toAccount.id " +
			"WHERE b.id = ? AND b.transfer_id > 0 " +
			"GROUP BY b.transfer_id ";

		// The id is bound once for each part of the union
		String[] queryArgs = { id, id, id };
		// getRecord yields a single row map, or null; a null result leaves every view untouched.
		HashMap<String, Object> result = dbAdapter.getRecord(query, queryArgs);

		if (result != null) {
			// Non-transfer parts select a null transfer_id, which the branch below treats as 0.
			transferId = Utils.toInteger(result.get("transfer_id"));
			
			txtContact.setText(Utils.toString(result.get("contact")));
			txtAmount.setText(Utils.toDoubleWithCurrency(
					Utils.toString(result.get("amount")),
					Utils.getCurrencySymbol(ACTIVITY, 
							Utils.toString(result.get("currency")))));
			// Account is shown as "user:account", for example "Alice:Cash".
			txtAccount.setText(Utils.toString(result.get("user_name"))
					+ ":" + Utils.toString(result.get("account")));

			txtDate.setText(Utils.formatDateFromSQLStyle(Utils.toString(result
					.get("date"))) + " " 
					+ Utils.formatTime(Utils.toString(result
							.get("time"))));

			txtReturnDate.setText(Utils.formatDateFromSQLStyle(Utils
					.toString(result.get("return_date"))));

			// Ordinary and loan entries show their full detail set; transfers take the else branch
			// and show only amount, account, date and a composed reason.
			if (transferId == 0) {

				// Optional text fields are set only when non-blank, so empty columns do not
				// overwrite the layout's default text.
				if(Utils.isNotBlank(result.get("reason"))) {
					txtReason.setText(Utils.toString(result.get("reason")));
				}

				// A category_id of 0 (no category join) shows the localized "no category" text
				// instead of an empty name.
				txtCategory
					.setText(Utils.toInteger(result.get("category_id")) == 0 
						? getResources().getString(R.string.no_category) 
						: Utils.toString(result.get("category")));
				txtPaymentStatus.setText(Utils.toString(result
						.get("payment_status")));

				if(Utils.isNotBlank(result.get("description"))) {
					txtDescription.setText(Utils.toString(result.get("description")));
				}

				if(Utils.isNotBlank(result.get("ref"))) {
					txtRef.setText(Utils.toString(result.get("ref")));
				}

				if(Utils.isNotBlank(result.get("tags"))) {
					txtTags.setText(Utils.toString(result.get("tags")));
				}

				// A status of 1 is shown as enabled; every other value is shown as disabled.
				if (Utils.toInteger(result.get("status")) == 1) {
					txtStatus.setText(getResources().getString(R.string.enable));
				} else {
					txtStatus.setText(getResources().getString(R.string.disable));
				}

				// Load Photo from directory
				if(Utils.isNotBlank(result.get("receipt_img"))) {
					imageArray = Utils.explode(Utils.toString(result.get("receipt_img")), ",");
					loadReceiptPhoto();
				}

				// if transaction is not a loan then hide the contact and return date
				if (Utils.toInteger(result.get("is_loans")) == 0) {
					layoutContact.setVisibility(View.GONE);
					layoutReturnDate.setVisibility(View.GONE);
				}
			} else {
				// When transfer display different fields only
				String reason = Utils.toString(result.get("reason")); 
				
				// The income side of a transfer names where the money came from
				// (fromUser/fromAccount), and the expense side names where it went
				// (toUser/toAccount). The format string receives the reason as a third argument,
				// and the plain reason is appended again after a colon.
				if ("income".equalsIgnoreCase(
						Utils.toString(result.get("type")))) {
					String newReason = String.format(
							getResources().getString(R.string.receiver_title),
							result.get("fromUser"),
							result.get("fromAccount"), 
							result.get("reason"));
					txtReason.setText(newReason + ":" + reason);
				} else if ("expense".equalsIgnoreCase(
						Utils.toString(result.get("type")))) {
					String newReason = String.format(
							getResources().getString(R.string.sender_title),
							result.get("toUser"),
							result.get("toAccount"),
							result.get("reason"));
					txtReason.setText(newReason + ":" + reason);
				}

				// Transfers have no receipts, category, contact, return date, payment status,
				// remark, tags or status, so those rows are hidden.
				layoutReceipt.setVisibility(View.GONE);
				layoutCategory.setVisibility(View.GONE);
				layoutContact.setVisibility(View.GONE);
				layoutReturnDate.setVisibility(View.GONE);
				layoutPaymentStatus.setVisibility(View.GONE);
				layoutRemark.setVisibility(View.GONE);
				layoutTags.setVisibility(View.GONE);
				layoutStatus.setVisibility(View.GONE);
			} 

			type = Utils.toString(result.get("type"));
			int isLoans = Utils.toInteger(result.get("is_loans"));

			String title = null;
			// Set the type label
			if ("expense".equalsIgnoreCase(type) && isLoans == 0) {
				title = getResources().getString(R.string.detail_expense_upcase);
			} else if ("income".equalsIgnoreCase(type) && isLoans == 0) {
				title = getResources().getString(R.string.detail_income_upcase);
			} else if ("expense".equalsIgnoreCase(type) && isLoans == 1) {
				title = getResources().getString(R.string.detail_loans_upcase);
			} else if ("income".equalsIgnoreCase(type) && isLoans == 1) {
				title = getResources().getString(R.string.detail_borrow_upcase);
			}

			txtFormTitle.setText(title);

			Animation slideRightIn = AnimationUtils.loadAnimation(this,
					R.anim.slide_right_in);
			txtFormTitle.setAnimation(slideRightIn);

			// One colour, chosen by transaction type, is applied to all detail values so income
			// and expense read differently.
			int color = getResources().getColor(Utils.getTransactionTextColor(type));
			
			txtAmount.setTextColor(color);
			txtReason.setTextColor(color);
			txtCategory.setTextColor(color);
			txtContact.setTextColor(color);
			txtAccount.setTextColor(color);
			txtPaymentStatus.setTextColor(color);
			txtTags.setTextColor(color);
			txtDate.setTextColor(color);
			txtReturnDate.setTextColor(color);
			txtRef.setTextColor(color);
			txtDescription.setTextColor(color);
			txtStatus.setTextColor(color);

			// Both timestamps are stored as "yyyy-MM-dd HH:mm:ss" and reformatted into the app's
			// display pattern.
			String createdDate = Utils.formatDate(Utils.toDate(Utils.toString(result
					.get("created_date")), "yyyy-MM-dd HH:mm:ss"),
					Constant.APPLICATION_DATE_TIME_PATTERN);
			String modifiedDate = Utils.formatDate(Utils.toDate(Utils.toString(result
					.get("last_update")), "yyyy-MM-dd HH:mm:ss"),
					Constant.APPLICATION_DATE_TIME_PATTERN);

			txtCreatedDate.setText(createdDate);
			txtModifiedDate.setText(modifiedDate);
			
			txtCreatedDate.setTextColor(color);
			txtModifiedDate.setTextColor(color);

			// Loop and show the return amount and date if have any transaction related to transaction.
			if (isLoans > 0) {
				layoutReturnHistoryWrapper.setVisibility(View.VISIBLE);
				layoutReturnDate.setVisibility(View.VISIBLE);

				// The loan's own id is concatenated into the SQL rather than bound, so getMapList
				// receives null arguments.
				query = ""
					+ "SELECT * FROM transactions WHERE "
					+ "status = 1 AND loans_id = " + result.get("id") + " "
					+ "ORDER BY date, time ASC ";

				ArrayList<HashMap<String, Object>> loansList = 
						dbAdapter.getMapList(query, null);

				int i = 1;

				// Summed from the same status = 1 rows that are listed, so the total always
				// matches the visible history.
				Double totalReturned = 0d;
				
				// Looping for history of return amount and date.
				for (HashMap<String, Object> loans : loansList) {
					// Create the new linear layout to hold the return history rows
					LinearLayout layout = new LinearLayout(this);
					layout.setOrientation(LinearLayout.HORIZONTAL);
					// The number column wraps its content with weight 0, while the date and amount
					// columns below use width 0 and weight 1, so they split the remaining width
					// equally.
					android.view.ViewGroup.LayoutParams layoutParams = 
							new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.MATCH_PARENT, 0);

					// Create new TextView for hold the return number
					TextView txtNo = new TextView(this);
					Utils.setTextAppearance(this, txtNo, getApplicationContext(), 1);
					txtNo.setTextColor(getResources().getColor(R.color.black));
					// Numbers rows 1., 2., and so on, in listing order.
					txtNo.setText(i++ + ".");
					txtNo.setGravity(Gravity.RIGHT);
					txtNo.setPadding(6, 6, 6, 6);
					txtNo.setLayoutParams(layoutParams);
					layout.addView(txtNo);

					android.view.ViewGroup.LayoutParams layoutParams1 = 
							new LinearLayout.LayoutParams(
									0,
									ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

					// Create new TextView for hold the return date
					TextView txtDate = new TextView(this);
					Utils.setTextAppearance(this, txtDate, getApplicationContext(), 1);
					txtDate.setTextColor(getResources().getColor(R.color.black));
					txtDate.setText(Utils.formatDateFromSQLStyle(loans.get("date").toString()));
					txtDate.setPadding(6, 6, 6, 6);
					txtDate.setLayoutParams(layoutParams1);
					layout.addView(txtDate);

					// Example: repayments of 30 and 20 leave totalReturned at 50.
					totalReturned += Utils.toDouble(loans.get("amount"));

					// Create new TextView for hold the return amount
					TextView txtAmount = new TextView(this);
					Utils.setTextAppearance(this, txtAmount, getApplicationContext(), 1);
					txtAmount.setTextColor(getResources().getColor(R.color.black));
					txtAmount.setText(Utils.toDoubleWithCurrency(loans.get("amount"),
							Utils.getCurrencySymbol(ACTIVITY, 
									Utils.toString(result.get("currency")))));
					txtAmount.setGravity(Gravity.RIGHT);
					txtAmount.setPadding(6, 6, 6, 6);
					txtAmount.setLayoutParams(layoutParams1);
					layout.addView(txtAmount);

					layoutReturnHistory.addView(layout);

					// Thin divider between repayment rows, drawn with the light list background
					// colour.
					View line = new View(this);
					android.view.ViewGroup.LayoutParams lineParams = 
							new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									1);

					line.setLayoutParams(lineParams);
					line.setBackgroundResource(R.color.list_background_light);
					layoutReturnHistory.addView(line);
				}

				// Create the new linear layout to hold the return history rows
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				// Both summary rows reuse these weight-1 params, so each label and value take half
				// of the row width.
				android.view.ViewGroup.LayoutParams layoutParams = 
						new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.MATCH_PARENT, 1f);

				// Create new TextView for total returned money title
				TextView txtTotalLabel = new TextView(this);
				Utils.setTextAppearance(this, txtTotalLabel, getApplicationContext(), 1);
				txtTotalLabel.setTextColor(getResources().getColor(R.color.black));
				txtTotalLabel.setText(getResources().getString(R.string.returned_money));
				txtTotalLabel.setPadding(6, 6, 6, 6);
				txtTotalLabel.setLayoutParams(layoutParams);
				layout.addView(txtTotalLabel);

				// Create new TextView for total returned money
				TextView txtTotal = new TextView(this);
				Utils.setTextAppearance(this, txtTotal, getApplicationContext(), 1);
				txtTotal.setTextColor(getResources().getColor(R.color.black));
				txtTotal.setText(Utils.toDoubleWithCurrency(totalReturned, 
						Utils.getCurrencySymbol(ACTIVITY, 
								Utils.toString(result.get("currency")))));
				txtTotal.setGravity(Gravity.RIGHT);
				txtTotal.setPadding(6, 6, 6, 6);
				txtTotal.setLayoutParams(layoutParams);
				layout.addView(txtTotal);

				layoutReturnHistory.addView(layout);

				// Create the new linear layout to hold the return history rows
				LinearLayout layout1 = new LinearLayout(this);
				layout1.setOrientation(LinearLayout.HORIZONTAL);

				// Create new TextView for total remaining amount
				TextView txtRemainLabel = new TextView(this);
				Utils.setTextAppearance(this, txtRemainLabel, getApplicationContext(), 1);
				txtRemainLabel.setTextColor(getResources().getColor(R.color.black));
				txtRemainLabel.setText(getResources().getString(R.string.remaining_amount));
				txtRemainLabel.setPadding(6, 6, 6, 6);
				txtRemainLabel.setLayoutParams(layoutParams);
				layout1.addView(txtRemainLabel);

				// Create new TextView for total remaining amount
				TextView txtRemain = new TextView(this);
				Utils.setTextAppearance(this, txtRemain, getApplicationContext(), 1);
				txtRemain.setTextColor(getResources().getColor(R.color.black));
				// Remaining equals the loan amount minus the repayments; for a 100 loan with 50
				// returned it shows 50. Over-repayment gives a negative value.
				Double remain = Utils.toDouble(result.get("amount")) - totalReturned;
				txtRemain.setText(Utils.toDoubleWithCurrency(remain, 
						Utils.getCurrencySymbol(ACTIVITY, 
								Utils.toString(result.get("currency")))));
				txtRemain.setGravity(Gravity.RIGHT);
				txtRemain.setPadding(6, 6, 6, 6);
				txtRemain.setLayoutParams(layoutParams);
				layout1.addView(txtRemain);

				layoutReturnHistory.addView(layout1);
			} else {
				layoutReturnHistoryWrapper.setVisibility(View.GONE);
				// Non-loans show neither the history nor the return date.
				layoutReturnDate.setVisibility(View.GONE);
			}

			// Opens the transaction list for this transaction's date (report mode 0, both income
			// and expense) and closes the detail screen. The listener is only attached when a row
			// was found.
			btnGo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(ACTIVITY, TransactionListActivity.class);
					Bundle extras = new Bundle();
					extras.putInt("param_report_mode", 0);
					extras.putString("param_report_date", 
							Utils.toString(result.get("date")));
					extras.putString("param_transaction", "both");
					i.putExtras(extras);
					startActivity(i);
					finish();
				}
			});
		}
		dbAdapter.close();
	}

	/**
	 * Transfers cannot be edited because they consist of linked rows. Any other transaction opens
	 * the edit screen with its type and id, and this screen closes so it is not left showing stale
	 * data.
	 */
	public void onClick_btnEdit(View v) {
		// Transfer transactions can not be edited
		if (transferId > 0) {
			Utils.alert(ACTIVITY, 
					getResources().getString(
							R.string.can_not_edit_transfer));
		} else {
			Intent i = new Intent(this, EditTransactionActivity.class);
			Bundle extras = new Bundle();
			extras.putString("param_transaction", type);
			extras.putString("param_id", id);
			i.putExtras(extras);
			startActivity(i);
			finish();
		}
	}

	/**
	 * Asks for confirmation before deleting. A transfer removes its transfer record and every
	 * transaction sharing that transfer_id; anything else removes the single row by id.
	 */
	public void onClick_btnDelete(View v) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ACTIVITY);
		dialog.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.delete)
			.setMessage(R.string.really_delete)
			.setPositiveButton(R.string.yes, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int w) {
					try {
						dbAdapter.openDataBase();
						
						// Only deleted transaction rows are counted; removing the transfer record
						// alone does not count toward success.
						int deletedCount = 0;
						
						if (transferId > 0) {
							String[] selectionArgs = { 
								Utils.toString(transferId) 
							};
							// Delete transfer transaction
							dbAdapter.deleteRecordInDB(
									"transfer",
									"id = ?", selectionArgs);
							
							deletedCount += dbAdapter.deleteRecordInDB(
									"transactions",
									"transfer_id = ?", selectionArgs);
						} else {
							String[] selectionArgs = { id };
							deletedCount = dbAdapter.deleteRecordInDB(
									"transactions",
									"id = ?", selectionArgs);
						}

						// Follow-up work runs only when at least one transaction row was removed:
						// widgets are refreshed, and the calendar event is removed if calendar
						// sync is enabled (default off).
						if (deletedCount > 0) {
							// broadcast widget update
							Utils.broadcastWidgetUpdate(getApplicationContext());

                            boolean calEnabled = preferences.getBoolean("pref_calendar_sync", false);

                            if (calEnabled) {
                                // Delete the calendar event
                                DBService.deleteCalendarEvent(ACTIVITY,
                                    Utils.toInteger(id));
                            }

							Toast.makeText(
									ACTIVITY,
									getResources()
											.getString(R.string.deleted_success),
									Toast.LENGTH_SHORT).show();

							finish();
						} else {
							Toast.makeText(
									ACTIVITY,
									getResources().getString(R.string.delete_failed),
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception ex) {
						Toast.makeText(
								ACTIVITY,
								getResources().getString(R.string.delete_failed),
								Toast.LENGTH_SHORT).show();
					} finally {
						// Runs on both success and failure, so the connection opened at the top of
						// the handler is always closed.
						dbAdapter.close();
					}
				}
			}).setNegativeButton(R.string.no, null).show();
	}

	/**
	 * Leaves the screen without changes.
	 */
	public void onClick_btnCancel(View v) {
		finish();
	}
}
