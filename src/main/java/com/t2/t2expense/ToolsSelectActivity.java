/*
 * Shows a menu of tools and opens the one the user taps. Each of the six row layouts gets its own
 * click listener, which starts that tool's activity and then finishes this one. Only the
 * calculator is started with extras.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class ToolsSelectActivity extends Activity {

	private MyApplication appState;
	
	/**
	 * Holds the activity as a Context because inside the anonymous listeners below, this names the
	 * listener, not the activity.
	 */
	protected final Context ACTIVITY = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		appState = (MyApplication)getApplicationContext();
		
		// Runs before setContentView and the title lookup, so the layout and the title string are
		// only read after the locale call has been made.
		appState.applyLocale();
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tools_selector);
		setTitle(this.getResources().getString(R.string.tools_upcase));

		LinearLayout layoutCurrencyConverter = (LinearLayout) findViewById(R.id.layoutCurrencyConverter);
		LinearLayout layoutCalculator = (LinearLayout) findViewById(R.id.layoutCalculator);
		LinearLayout layoutTipCalculator = (LinearLayout) findViewById(R.id.layoutTipCalculator);
		LinearLayout layoutInterest = (LinearLayout) findViewById(R.id.layoutInterest);
		LinearLayout layoutTodo = (LinearLayout) findViewById(R.id.layoutTodo);
		LinearLayout layoutDiscountAndTaxCalculator = (LinearLayout) findViewById(R.id.layoutDiscountAndTaxCalculator);
		
		layoutCurrencyConverter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ACTIVITY, CurrencyConverterActivity.class);
				startActivity(intent);
				// Each listener finishes this activity after starting its tool, so the selector
				// leaves the back stack and Back from a tool does not come back here.
				finish();
			}

		});

		layoutCalculator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ACTIVITY, CalculatorActivity.class);
				// Both extras are put as strings ("0" and "1"), so they come back through
				// getString; a getInt lookup would not find them.
				Bundle extras = new Bundle();
				extras.putString("amount", "0");
				extras.putString("param_widget", "1");
				i.putExtras(extras);
				startActivity(i);
				finish();
			}
		});
		
		layoutTipCalculator.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ACTIVITY, TipCalculatorActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		layoutInterest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ACTIVITY, InterestCalculatorActivity.class);
				startActivity(i);
				finish();
			}
		});
		
		layoutTodo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ACTIVITY, TodoListActivity.class);
				startActivity(intent);
				finish();
			}

		});
		
		layoutDiscountAndTaxCalculator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ACTIVITY, DiscountAndTaxCalculator.class);
				startActivity(intent);
				finish();
			}

		});
	}

}
