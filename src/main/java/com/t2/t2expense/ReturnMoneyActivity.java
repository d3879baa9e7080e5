/*
 * Loads the loan row with its account's currency and its category's return_type, and subtracts the
 * total of earlier active returns (status 1 with loans_id equal to it) to get the remaining
 * amount, offered as the default. On save the amount is checked against that remaining figure, a
 * transaction of the opposite type is inserted, and a full return cancels the loan's reminder. The
 * database is opened only around each read or write and closed right after.
 */
package com.t2.t2expense;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.db.DBService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Records a repayment of a loan or borrow (param_id, the String id of the is_loans row): a new
 * transaction of the opposite type, pointing at the loan through loans_id.
 */
public class ReturnMoneyActivity extends LockableActivity {

	private DBAdapter dbAdapter;

	private String paramId;

	private HashMap<String, Object> loan;

	private double remaining;

	private ArrayList<HashMap<String, Object>> accountList;

	private TextView txtRemainingAmount;

	private EditText txtAmount;

	private Spinner spnAccount;

	private Button btnDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		appState = ((MyApplication) getApplicationContext());
		appState.applyLocale();
		Utils.applyTheme(this, 2);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.return_money_form);
		setTitle(getResources().getString(R.string.return_money));
		txtRemainingAmount = (TextView) findViewById(R.id.txtRemainingAmount);
		txtAmount = (EditText) findViewById(R.id.txtAmount);
		spnAccount = (Spinner) findViewById(R.id.spnAccount);
		btnDate = (Button) findViewById(R.id.btnDate);

		paramId = getIntent().getExtras().getString("param_id");
		dbAdapter = DBAdapter.getDBAdapterInstance(this);
		dbAdapter.openDataBase();
		// The LEFT JOIN keeps the loan even without a matching category row, leaving return_type
		// null; the INNER JOIN needs the account row to exist.
		loan = dbAdapter.getRecord("SELECT b.*, a.currency AS currency, c.return_type AS return_type FROM transactions b "
				+ "INNER JOIN account a ON b.account = a.id LEFT JOIN category c ON b.category = c.id WHERE b.id = ?",
				new String[] { paramId });
		// SQLite's total() gives 0.0 rather than NULL when no return exists yet. For example a
		// loan of 100 with 30 returned leaves 70.
		Double returned = dbAdapter.queryForDouble("SELECT total(amount) FROM transactions WHERE loans_id = ? AND status = 1",
				new String[] { paramId });
		dbAdapter.close();
		remaining = Utils.toDouble(loan.get("amount")) - returned;

		String currency = Utils.toString(loan.get("currency"));
		txtRemainingAmount.setText(Utils.toDoubleWithCurrency(remaining, Utils.getCurrencySymbol(this, currency)));
		txtAmount.setText(Utils.formatDouble(remaining));

		// Only the loan user's accounts in the loan's currency, so the returns add up.
		accountList = DBService.getAccountList(dbAdapter, Utils.toInteger(loan.get("user")), currency);
		ArrayList<String> names = new ArrayList<String>();
		// Preselects the loan's own account when it is in the list; otherwise the first entry
		// stays selected.
		int selected = 0;
		for (HashMap<String, Object> account : accountList) {
			if (Utils.toString(account.get("account_id")).equals(Utils.toString(loan.get("account")))) {
				selected = names.size();
			}
			names.add(Utils.toString(account.get("account_name")));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnAccount.setAdapter(adapter);
		spnAccount.setSelection(selected);

		// Defaults to today in the app's display pattern, which onClick_btnDate and
		// onClick_btnSave parse back.
		btnDate.setText(Utils.formatDate(new Date(), Constant.APPLICATION_DATE_PATTERN));
	}

	public void onClick_btnDate(View view) {
		Calendar c = Calendar.getInstance();
		c.setTime(Utils.toDate(Utils.toString(btnDate.getText()), Constant.APPLICATION_DATE_PATTERN));
		DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// DatePicker months count from 0, hence the +1.
				btnDate.setText(Utils.formatDateFromSQLStyle(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth));
			}
		};
		new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DATE)).show();
	}

	public void onClick_btnSave(View view) {
		double amount = Utils.toDouble(Utils.toString(txtAmount.getText()).trim());
		if (amount <= 0) {
			Utils.alert(this, getResources().getString(R.string.required_amount));
			return;
		}
		// A small margin so that keying the shown remaining amount is never refused by rounding.
		if (amount > remaining + 0.0000001) {
			Utils.alert(this, getResources().getString(R.string.remaining_amount) + ": "
					+ Utils.toString(txtRemainingAmount.getText()));
			return;
		}
		// The category comes from the loan category's return_type; when none is found the return
		// is saved with category 0.
		HashMap<String, Object> category = DBService.getDefaultCategoryForMoneyReturn(dbAdapter,
				Utils.toInteger(loan.get("return_type")));

		ContentValues initialValues = new ContentValues();
		initialValues.put("amount", amount);
		// A loan (expense) comes back as income, a borrow (income) is paid back as expense.
		initialValues.put("type", "expense".equals(loan.get("type")) ? "income" : "expense");
		initialValues.put("category", category == null ? 0 : Utils.toInteger(category.get("id")));
		// The spinner position indexes accountList directly because names was built from it in the
		// same order.
		initialValues.put("account", Utils.toInteger(accountList.get(spnAccount.getSelectedItemPosition()).get("account_id")));
		initialValues.put("payment_status", Utils.toInteger(loan.get("payment_status")));
		initialValues.put("user", Utils.toInteger(loan.get("user")));
		initialValues.put("date", Utils.formatDateToSQLStyle(Utils.toDate(Utils.toString(btnDate.getText()),
				Constant.APPLICATION_DATE_PATTERN)));
		initialValues.put("time", Utils.formatTime(Utils.formatDate(new Date(), "HH:mm")));
		initialValues.put("last_update", Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
		// status 1 makes this row count in the returned total next time, and is_loans 0 marks it
		// as a return rather than a new loan.
		initialValues.put("status", 1);
		initialValues.put("is_loans", 0);
		initialValues.put("loans_id", Utils.toInteger(paramId));

		dbAdapter.openDataBase();
		long id = dbAdapter.insertRecordsInDB("transactions", null, initialValues);
		dbAdapter.close();
		// A failed insert keeps the form open with its values.
		if (id <= 0) {
			Utils.alert(this, getResources().getString(R.string.saved_failed));
			return;
		}
		// Fully returned: no more reminders for this loan.
		if (amount >= remaining - 0.0000001) {
			Utils.cancelLoansReminder(getApplicationContext(), Utils.toInteger(paramId));
		}
		Utils.notifyBudget(this);
		Utils.broadcastWidgetUpdate(getApplicationContext());
		Toast.makeText(this, getResources().getText(R.string.saved_success), Toast.LENGTH_LONG).show();
		finish();
	}

	public void onClick_btnCancel(View view) {
		finish();
	}
}
