/*
 * A tip-and-split calculator that reads a bill amount, a tip percentage and a head count from
 * three fields. doCalculate recomputes the tip, the total and the share per person into three
 * labels after every edit, every plus or minus press and a reset. The last results stay in fields,
 * so the three "use" buttons can open AddTransactionActivity as an expense prefilled with one of
 * them, then close this screen.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.t2.t2expense.common.Utils;

public class TipCalculatorActivity extends Activity {
	private EditText txtAmount;
	private ImageButton btnReset;
	private Button btnCalculate;
	private Button btnUseTotalTip;
	private Button btnUseTotalPay;
	private Button btnUseTotalPax;
	private TextView txtTotalTip;
	private TextView txtTotalPay;
	private TextView txtTotalPax;
	private EditText txtTip;
	private EditText txtPax;
	private SharedPreferences preferences;
	private MyApplication appState;
	/**
	 * The last values computed by doCalculate. The "use" buttons read them instead of recomputing.
	 */
	private double totalTip;
	private double totalPay;
	private double totalPax;

	@Override
	public void onResume() { 
		super.onResume(); 
		Utils.showAds(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		appState = (MyApplication) getApplicationContext();
		appState.applyLocale();
		Utils.applyTheme(this, 0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tip_calculator);
		setTitle(getResources().getString(R.string.tip_calculator));
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Utils.setWallpaper(this);
		txtAmount = (EditText) findViewById(R.id.txtAmount);
		btnReset = (ImageButton) findViewById(R.id.btnReset);
		txtTip = (EditText) findViewById(R.id.txtTip);
		txtPax = (EditText) findViewById(R.id.txtPax);
		txtTotalTip = (TextView) findViewById(R.id.txtTotalTip);
		txtTotalPay = (TextView) findViewById(R.id.txtTotalPay);
		txtTotalPax = (TextView) findViewById(R.id.txtTotalPax);
		btnCalculate = (Button) findViewById(R.id.btnCalculate);
		btnUseTotalTip = (Button) findViewById(R.id.btnUseTotalTip);
		btnUseTotalPay = (Button) findViewById(R.id.btnUseTotalPay);
		btnUseTotalPax = (Button) findViewById(R.id.btnUseTotalPax);
		Button btnPersonMinus = (Button) findViewById(R.id.btnPersonMinus);
		Button btnPersonPlus = (Button) findViewById(R.id.btnPersonPlus);
		Button btnTipMinus = (Button) findViewById(R.id.btnTipMinus);
		Button btnTipPlus = (Button) findViewById(R.id.btnTipPlus);
		
		btnPersonMinus.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Utils.decrease(txtPax, 1);
				doCalculate();
			}
		});
		
		btnPersonPlus.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Utils.increase(txtPax);
				doCalculate();
			}
		});
		
		btnTipMinus.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Utils.decrease(txtTip, 0);
				doCalculate();
			}
		});
		
		btnTipPlus.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Utils.increase(txtTip);
				doCalculate();
			}
		});
		
		btnReset.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Resets the amount to 0, the head count to 2 and the tip to 0. Each setText fires
				// that field's watcher, so doCalculate runs on each change and once more after.
				txtAmount.setText("0");
				txtPax.setText("2");
				txtTip.setText("0");
				doCalculate();
			}
		});
		// The three watchers recompute in afterTextChanged, so the labels follow typing one
		// keystroke at a time.
		txtAmount.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				doCalculate();
			}
		});
		
		txtTip.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				doCalculate();
			}
		});
		
		txtPax.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				doCalculate();
			}
		});
		
		btnUseTotalTip.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The chosen amount travels as a string in "param_init_data", with
				// "param_transaction" set to "expense". finish() takes the calculator off the back
				// stack, so Back from the new screen does not return here.
				Intent actIntent = new Intent(TipCalculatorActivity.this, AddTransactionActivity.class);
				Bundle bun = new Bundle();
				bun.putString("param_transaction", "expense");
				bun.putString("param_init_data", Utils.toString(totalTip));
				actIntent.putExtras(bun);
				startActivity(actIntent);
				finish();
			}
		});
		
		btnUseTotalPay.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent actIntent = new Intent(TipCalculatorActivity.this, AddTransactionActivity.class);
				Bundle bun = new Bundle();
				bun.putString("param_transaction", "expense");
				bun.putString("param_init_data", Utils.toString(totalPay));
				actIntent.putExtras(bun);
				startActivity(actIntent);
				finish();
			}
		});
		
		btnUseTotalPax.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent actIntent = new Intent(TipCalculatorActivity.this, AddTransactionActivity.class);
				Bundle bun = new Bundle();
				bun.putString("param_transaction", "expense");
				bun.putString("param_init_data", Utils.toString(totalPax));
				actIntent.putExtras(bun);
				startActivity(actIntent);
				finish();
			}
		});
		
		// Runs once at creation so the labels are filled before any input.
		doCalculate();
	}


	/**
	 * Worked example: amount 50, tip 15 and 2 people give tip 7.5, total 57.5 and 28.75 each. A
	 * head count of zero or less is taken as 1 and written back to txtPax. That setText fires the
	 * txtPax watcher, which runs this method again, now with 1.
	 */
	protected void doCalculate() {
		Double amount = Utils.toDouble(txtAmount.getText());
		Integer iTip = Utils.toInteger(txtTip.getText());
		Integer pax = Utils.toInteger(txtPax.getText());
		if (pax <= 0) {
			pax = 1;
			txtPax.setText("1");
		}
		// A tip of zero or a negative tip yields no tip rather than a reduction.
		totalTip = iTip>0 ? amount * iTip / 100.0 : 0.0;
		totalPay = totalTip + amount;
		totalPax = totalPay / pax;
		// All three labels use Utils.formatDouble with the decimal setting from
		// MyApplication.getDecimal().
		txtTotalTip.setText(Utils.formatDouble(totalTip, MyApplication.getDecimal()));
		txtTotalPay.setText(Utils.formatDouble(totalPay, MyApplication.getDecimal()));
		txtTotalPax.setText(Utils.formatDouble(totalPax, MyApplication.getDecimal()));
	}
}
