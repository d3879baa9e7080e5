/*
 * Interest calculator: once deposit, rate and maturity are filled in, calculate steps one period
 * at a time. It adds each period's interest to a running total and writes a per-period table into
 * the description field. The totals stay in the totalInterest and totalAmount fields. The two Use
 * buttons pass those fields as param_init_data to AddTransactionActivity as an expense. So the
 * buttons send whatever the last calculation produced, or 0.0 before any calculation.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.t2.t2expense.common.Utils;

public class InterestCalculatorActivity extends Activity {
	
	private MyApplication appState;
	private EditText txtAmount;
	private EditText txtRate;
	private EditText txtMaturity;
	private Spinner spnPeriod;
	private CheckBox chkCompound;
	private EditText txtInterest;	
	private EditText txtTotal;
	private EditText txtDescription;
	
	/**
	 * Shared with the button listeners, so these must stay fields rather than locals of calculate.
	 */
	Double interest = 0.0;
	Double totalAmount = 0.0;
	Double totalInterest = 0.0;

	@Override
	public void onResume() {
		super.onResume();
		Utils.showAds(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		appState = (MyApplication) this.getApplicationContext();
		appState.applyLocale();
		Utils.applyTheme(this, 0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interest_calculator);
		setTitle(R.string.interest_calculator);

		PreferenceManager.getDefaultSharedPreferences(this);
		Utils.setWallpaper(this);

		txtAmount = (EditText) findViewById(R.id.txtAmount);
		txtRate = (EditText) findViewById(R.id.txtRate);
		txtMaturity = (EditText) findViewById(R.id.txtMaturity);
		spnPeriod = (Spinner) findViewById(R.id.spnPeriod);
		chkCompound = (CheckBox) findViewById(R.id.chkCompound);
		txtInterest = (EditText) findViewById(R.id.txtInterest);
		txtTotal = (EditText) findViewById(R.id.txtTotal);
		txtDescription = (EditText) findViewById(R.id.txtDescription);

		Button btnCalculate = (Button) findViewById(R.id.btnCalculate);
		Button btnUse1 = (Button) findViewById(R.id.btnUse1);
		Button btnUse2 = (Button) findViewById(R.id.btnUse2);

		btnUse1.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(InterestCalculatorActivity.this, AddTransactionActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("param_transaction", "expense");
				bundle.putString("param_init_data", Utils.toString(totalInterest)); // pass interest value
				intent.putExtras(bundle);
				startActivity(intent); 
			}
		});

		btnUse2.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(InterestCalculatorActivity.this, AddTransactionActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("param_transaction", "expense");
				bundle.putString("param_init_data", Utils.toString(totalAmount)); // pass total value
				intent.putExtras(bundle);
				startActivity(intent); 
			}
		});

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.maturityModeArray,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnPeriod.setAdapter(adapter);
		// Position 1 is the monthly branch in calculate, so monthly is the default period.
		spnPeriod.setSelection(1);
		
		btnCalculate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Checks run in field order and only the first blank field is reported; calculate
				// runs only when all three are filled.
				if (Utils.isBlank(txtAmount.getText())) {
					String msg = String.format(getResources().getString(R.string.required), 
							getResources().getString(R.string.initial_deposit));
					Utils.alert(InterestCalculatorActivity.this, msg);
				} else if (Utils.isBlank(txtRate.getText())) {
					String msg = String.format(getResources().getString(R.string.required), 
							getResources().getString(R.string.interest_rate));
					Utils.alert(InterestCalculatorActivity.this, msg);
				} else if (Utils.isBlank(txtMaturity.getText())) {
					String msg = String.format(getResources().getString(R.string.required), 
							getResources().getString(R.string.maturity));
					Utils.alert(InterestCalculatorActivity.this, msg);
				} else {
					calculate();
					Utils.hideSoftKeyboard(InterestCalculatorActivity.this);
				}
			}
		});
	}
	
	private void calculate() {
		Double amount = Utils.toDouble(txtAmount.getText());
		Double rate = Utils.toDouble(txtRate.getText());
		Double maturity = Utils.toDouble(txtMaturity.getText());

		// A zero or negative deposit clears the two result fields but leaves the description and
		// the stored totals untouched.
		if (amount > 0) {
			// Reset on each run so a repeat press does not add onto the previous results.
			totalInterest = 0.0;
			totalAmount = 0.0;
			StringBuffer sb = new StringBuffer();
			sb.append("[" + getResources().getString(R.string.maturity) + "] ");
			sb.append("[" + getResources().getString(R.string.starting_balance) + "] ");
			sb.append("[" + getResources().getString(R.string.interest) + "] ");
			sb.append("[" + getResources().getString(R.string.ending_balance) + "]\n");
			
			// Maturity is a double, so a fractional value rounds the period count up: 2.5 runs
			// periods 1, 2 and 3, and 0 leaves only the header row.
			for (int i = 0; i < maturity; i++) {
				interest = 0.0;
				
				// The annual rate is split per period: position 0 divides it by 360 (12 x 30),
				// position 1 by 12, and position 2 uses it whole. Any other position leaves
				// interest at 0.
				if (spnPeriod.getSelectedItemPosition() == 0) {
					interest = amount * rate / 100 / 12 / 30;
				} else if (spnPeriod.getSelectedItemPosition() == 1) {
					interest = amount * rate / 100 / 12;
				} else if (spnPeriod.getSelectedItemPosition() == 2) {
					interest = amount * rate / 100;
				}
				
				totalInterest += interest;
				
				sb.append('[');
				sb.append(i + 1); // period index
				sb.append("]  [");
				sb.append(Utils.formatDouble(amount, MyApplication.getDecimal()));
				sb.append("]  [");
				sb.append(Utils.formatDouble(interest, MyApplication.getDecimal()));
				sb.append("]  [");
				// Compounding adds each period's interest to the principal: 1000 at 12% monthly
				// for 3 periods gives 10, 10.1 and 10.201, ending at 1030.301. Simple interest
				// keeps the principal fixed, giving 10 each period and ending at 1030.
				if (chkCompound.isChecked()) {
					amount += interest;
					totalAmount = amount;
				} else {
					totalAmount = amount + totalInterest;	
				}
				sb.append(Utils.formatDouble(totalAmount, MyApplication.getDecimal()));
				sb.append("]\n");
			}
			
			// Totals use the application's decimal setting, matching the table cells.
			txtInterest.setText(Utils.formatDouble(totalInterest, MyApplication.getDecimal()));
			txtTotal.setText(Utils.formatDouble(totalAmount, MyApplication.getDecimal()));
			txtDescription.setText(sb.toString());
		} else {
			txtInterest.setText("");
			txtTotal.setText("");
		}
	}
}
