/*
 * Converts an amount between two currencies using rates stored in a local exchange table, and lets
 * the user edit either amount or the rate to recompute the other side. onCreate restores the last
 * chosen currency pair from preferences and wires the watchers and buttons. When online, it
 * refreshes rates on a background thread if none were ever fetched or the stored date is at least
 * a day old, then runs a first calculation. The isFormReady flag is shared by the text watchers
 * and doCalculate, so the fields doCalculate fills do not set off another calculation. The chosen
 * pair is saved again on pause.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;

import java.util.Calendar;
import java.util.HashMap;

public class CurrencyConverterActivity extends Activity {

	private static final String LOG_TAG = "com.t2.t2expense.CurrencyConverterActivity";

	private MyApplication appState;

	private DBAdapter dbAdapter;

	private EditText txtRate;

	private TextView txtAmount1, txtAmount2;

	private Button btnSelect1, btnSelect2, btnUpdate, btnSwap;

	private String[] exchangeCurrenciesCode, exchangeCurrenciesName;

	protected String selectedCode1, selectedCode2;

	private TextView txtLastUpdate, txtCurrency1, txtCurrency2;

	private SharedPreferences preferences;

	private String lastUpdate;

	ProgressDialog dialog;

	protected boolean isFormReady;

	/**
	 * Maps each currency code to its display name by pairing the code and name resource arrays
	 * index by index, so both arrays must list currencies in the same order.
	 */
	private HashMap<String, String> currencyMap;
	/**
	 * Holds the widget id extra, or INVALID_APPWIDGET_ID when the intent has none, and is passed
	 * on as "param_user" when an expense is started.
	 */
	private int selectedUserIDFromWidget = 0;
	public static CurrencyConverterActivity ACTIVITY;
	@Override
	public void onResume() {
		super.onResume();
		Utils.showAds(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		appState = ((MyApplication) getApplicationContext());
		appState.applyLocale();
		Utils.applyTheme(this, 0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.currency_converter);
		setTitle(getResources().getString(R.string.currency_converter));
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Utils.setWallpaper(this);
		lastUpdate = preferences.getString("pref_exchange_last_update", null);
		txtAmount1 = (TextView) findViewById(R.id.txtAmount1);
		txtAmount2 = (TextView) findViewById(R.id.txtAmount2);
		btnSelect1 = (Button) findViewById(R.id.btnSelect1);
		btnSelect2 = (Button) findViewById(R.id.btnSelect2);
		btnUpdate = (Button) findViewById(R.id.btnUpdate);
		btnSwap = (Button) findViewById(R.id.btnSwap);
		txtLastUpdate = (TextView) findViewById(R.id.txtLastUpdate);
		txtCurrency1 = (TextView) findViewById(R.id.txtCurrency1);
		txtCurrency2 = (TextView) findViewById(R.id.txtCurrency2);
		txtRate = (EditText) findViewById(R.id.txtRate);

		Bundle param = this.getIntent().getExtras();

		// An "amount" extra marks a launch that expects a result back; both select buttons test
		// the same extra to decide whether to return the value or open a new expense.
		if (param != null && param.getString("amount") != null)
			txtAmount1.setText(Utils.formatDoubleNoGroup(param.getString("amount"),MyApplication.getDecimal()));
		else
			txtAmount1.setText("0");
		selectedUserIDFromWidget = getIntent().getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		// Falls back to converting USD to EUR when no pair has been saved yet.
		selectedCode1 = preferences.getString("key_currency_from", "USD");
		selectedCode2 = preferences.getString("key_currency_to", "EUR");

		dbAdapter = DBAdapter.getDBAdapterInstance(this);

		exchangeCurrenciesCode = Utils.getCurrencyCodeResource(this);
		exchangeCurrenciesName = Utils.getCurrencyNameResource(this);
		currencyMap = new HashMap<String, String>();
		int i = 0;
		for (String c : exchangeCurrenciesCode) {
			currencyMap.put(c, exchangeCurrenciesName[i]);
			i++;
		}
		btnUpdate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				updateRates();
			}
		});

		txtAmount1.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// isFormReady is false during onCreate and while doCalculate runs, and doCalculate
				// itself writes txtAmount2, so this guard keeps that write from starting another
				// calculation.
				if (isFormReady) {
					doCalculate(false, false);
				}
			}
		});

		txtAmount2.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (isFormReady) {
					// Editing the second amount runs the conversion backwards, dividing by the
					// rate to refill the first amount.
					doCalculate(true, false);
				}
			}
		});

		btnSelect1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.i(LOG_TAG, "selectedUserIDFromWidget = "+selectedUserIDFromWidget);
				// With a caller-supplied amount, the first amount is returned as the result
				// intent's data. Otherwise an expense is opened, pre-filled with the amount.
				if (!Utils.isBlank(getIntent().getStringExtra("amount"))) {
					Intent intent = new Intent();
					intent.setData(Uri.parse(txtAmount1.getText().toString()));
					setResult(RESULT_OK, intent);
					finish();
				} else {
					Log.i(LOG_TAG, "requestedFromWidget");
					Intent intent = new Intent(CurrencyConverterActivity.this,
							AddTransactionActivity.class);
					Bundle extras = new Bundle();
					extras.putString("param_transaction", "expense");
					extras.putString("param_init_data", txtAmount1.getText()
							.toString());
					extras.putInt("param_user", selectedUserIDFromWidget);
					intent.putExtras(extras);
					CurrencyConverterActivity.this.startActivity(intent);
					CurrencyConverterActivity.this.finish();
				}
			}
		});

		btnSelect2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!Utils.isBlank(getIntent().getStringExtra("amount"))) {
					Intent intent = new Intent();
					intent.setData(Uri.parse(txtAmount2.getText().toString()));
					setResult(RESULT_OK, intent);
					finish();
				} else {
					Intent intent = new Intent(CurrencyConverterActivity.this,
							AddTransactionActivity.class);
					Bundle extras = new Bundle();
					extras.putString("param_transaction", "expense");
					extras.putString("param_init_data", txtAmount2.getText()
							.toString());
					extras.putInt("param_user", selectedUserIDFromWidget);
					intent.putExtras(extras);
					CurrencyConverterActivity.this.startActivity(intent);
					CurrencyConverterActivity.this.finish();
				}
			}
		});

		txtRate.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (isFormReady) {
					// A hand-typed rate is used as entered instead of the database rate, and the
					// second amount is recomputed from the first.
					doCalculate(false, false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});

		btnSwap.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				String temp = selectedCode1;
				selectedCode1 = selectedCode2;
				selectedCode2 = temp;
				txtCurrency1.setText(Html.fromHtml(formatCurrencyCode(selectedCode1)
						+ currencyMap.get(selectedCode1)));
				txtCurrency2.setText(Html.fromHtml(formatCurrencyCode(selectedCode2)
						+ currencyMap.get(selectedCode2)));
				// After swapping, the rate is read again from the database for the new direction
				// instead of reusing the typed value.
				doCalculate(false, true);
			}
		});
		txtCurrency1.setText(Html.fromHtml(formatCurrencyCode(selectedCode1)
				+ currencyMap.get(selectedCode1)));
		txtCurrency2.setText(Html.fromHtml(formatCurrencyCode(selectedCode2)
				+ currencyMap.get(selectedCode2)));
		updateDateLabel();
		if (Utils.isOnline(this)) {
			if (lastUpdate == null) {
				updateRates();
			} else {
				try {
					Calendar c = Calendar.getInstance();
					c.setTime(Utils.toDate(lastUpdate,
							Constant.APPLICATION_DATE_PATTERN));
					Calendar today = Calendar.getInstance();
					long days = Utils.dayDiff(today, c);
					// Rates are refreshed once the stored date is a full day or more old. If the
					// date cannot be parsed, the exception is swallowed and the stored rates are
					// kept.
					if (days >= 1) {
						updateRates();
					}
				} catch (Exception e) {
				}
			}
		}
		// This first calculation takes the database rate and also fills txtRate with it.
		doCalculate(false, true);
		isFormReady = true;
	}

	/**
	 * Wraps the code in bold green HTML for Html.fromHtml. The trailing space separates it from
	 * the currency name appended by callers.
	 */
	protected String formatCurrencyCode(String code) {
		return "<b><font color=#13BD0F>" + code + "</font></b> ";
	}

	@Override
	public void onPause() {
		// Saving here lets the next onCreate restore the same pair.
		Utils.updatePrefrence(preferences, "key_currency_from", selectedCode1);
		Utils.updatePrefrence(preferences, "key_currency_to", selectedCode2);
		super.onPause();
	}

	public void onClick_txtCurrency1(View view) {
		AlertDialog dialog;
		dialog = new AlertDialog.Builder(this)
				.setItems(exchangeCurrenciesName,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								selectedCode1 = exchangeCurrenciesCode[item];
								txtCurrency1.setText(Html
										.fromHtml(formatCurrencyCode(selectedCode1)
												+ currencyMap.get(selectedCode1)));
								// Changing the first currency keeps the second amount and
								// recomputes the first, through the reverted path.
								doCalculate(true, true);
							}
						}).create();
		dialog.show();
	}

	public void onClick_txtCurrency2(View view) {
		AlertDialog dialog;
		dialog = new AlertDialog.Builder(this)
				.setItems(exchangeCurrenciesName,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								selectedCode2 = exchangeCurrenciesCode[item];
								txtCurrency2.setText(Html
										.fromHtml(formatCurrencyCode(selectedCode2)
												+ currencyMap.get(selectedCode2)));
								// Changing the second currency keeps the first amount and
								// recomputes the second.
								doCalculate(false, true);
							}
						}).create();
		dialog.show();
	}

	/**
	 * revert picks the source field: false reads txtAmount1 and writes txtAmount2, while true
	 * reads txtAmount2 and writes txtAmount1 using the inverse rate. Commas are stripped before
	 * parsing so grouped numbers convert. Example: with a rate of 0.9 and revert true, 45 in the
	 * second field gives 45 × (1/0.9) = 50 in the first.
	 */
	private void doCalculate(boolean revert, boolean getRateFromDB) {
		double rate, result;
		Double amount;
		// Cleared so the setText calls below do not re-enter through the text watchers. It is set
		// back to true at the end.
		isFormReady = false;

		if (revert)
			amount = Utils.toDouble(txtAmount2.getText().toString().replaceAll(
					",", ""));

		else
			amount = Utils.toDouble(txtAmount1.getText().toString().replaceAll(
					",", ""));

		if (getRateFromDB) {
			rate = getRate(revert);
			this.txtRate.setText(Utils.formatDouble(rate));
			// the shown rate converts from the first to the second currency
			if (revert) {
				rate = 1 / rate;
			}
		} else {
			rate = Utils.toDouble(txtRate.getText().toString().replaceAll(
					",", ""));
			if (revert) {
				rate = 1 / rate;
			}
		}

		result = amount * rate;
		if (revert)
			txtAmount1.setText(Utils.formatDoubleNoGroup(result,MyApplication.getDecimal()));
		else
			txtAmount2.setText(Utils.formatDoubleNoGroup(result,MyApplication.getDecimal()));

		isFormReady = true;

	}

	/**
	 * Rates in the exchange table are read as relative to USD. From USD, the target's rate is used
	 * directly. Otherwise the rate is target divided by source. Example: EUR 0.9 and GBP 0.8 give
	 * a GBP-to-EUR rate of 0.9 / 0.8 = 1.125. It returns 0.0 when no record comes back, and opens
	 * and closes the database on each call.
	 */
	private double getRate(boolean revert) {
		String from = selectedCode1;
		String to = selectedCode2;

		dbAdapter.openDataBase();
		String query;
		if (from.equalsIgnoreCase("USD"))
			query = "select (((SELECT rate FROM exchange where currency = '" + to
					+ "' ))) as rate";
		else
			query = "select (((SELECT rate FROM exchange where currency = '"
					+ to + "' ) / (SELECT rate FROM exchange where currency = '"
					+ from + "'))) as rate";

		Double rate = 0.0;
		HashMap<String, Object> record = dbAdapter.getRecord(query, null);
		if (record != null)
			rate = Utils.toDouble(record.get("rate"));

		dbAdapter.close();
		return rate;
	}

	/**
	 * Runs on the UI thread and receives the updater thread's result in arg1. The progress dialog
	 * is dismissed for any value. -1 shows a failure alert, and 0 refreshes the date label and
	 * recalculates from the newly stored rates.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			int action = msg.arg1;
			dialog.dismiss();
			if (action == -1) { // error
				Utils.alert(CurrencyConverterActivity.this, getResources()
						.getString(R.string.update_failed));
			} else if (action == 0) {
				updateDateLabel();
				doCalculate(false, true);
			}
		}
	};

	/**
	 * The progress dialog is kept in a field because the handler, not this method, dismisses it
	 * when the thread reports back.
	 */
	private void updateRates() {
		if (!Utils.isOnline(this)) {
			Utils.alert(this, getResources().getString(R.string.no_connection));
		} else {
			dialog = ProgressDialog.show(this, "",
					getResources().getString(R.string.updating_exchange_rate),
					true, true);
			ExchangeUpdateThread exchangeUpdater = new ExchangeUpdateThread(
					handler, this, exchangeCurrenciesCode);
			exchangeUpdater.start();
		}
	}

	/**
	 * Reads the date from preferences rather than the cached field, because it is also called
	 * after a refresh finishes.
	 */
	protected void updateDateLabel() {
		lastUpdate = preferences.getString("pref_exchange_last_update", null);
		if (Utils.isNotBlank(lastUpdate)) {
			txtLastUpdate.setText(getResources().getString(
					R.string.exchange_last_update)
					+ " " + lastUpdate);
		} else {
			txtLastUpdate.setText(getResources().getString(
					R.string.exchange_last_update)
					+ " "
					+ getResources().getString(R.string.not_yet));
		}
	}
}
