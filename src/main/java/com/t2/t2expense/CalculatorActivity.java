/*
 * Runs a four-operation keypad over one StringBuilder expression that every key handler edits and
 * onClick then copies to the display. Operators are stored as the display symbols in OPERATORS,
 * while an ASCII '-' only ever begins a number, so currentNumber can split off the number being
 * keyed by scanning back to the last operator. The resultShown flag makes the next digit or point
 * replace a shown result, while operators and the sign key keep extending it. Equals and Enter
 * total both go through evaluate, and format turns the double back into plain text for the display
 * or the caller.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;

import java.math.BigDecimal;

/**
 * A keypad calculator. Started for a result it returns the total as Uri data (a plain number with
 * a '.' decimal point); started standalone (param_widget = "1") it opens a new expense with it.
 */
public class CalculatorActivity extends Activity implements View.OnClickListener {

	/** Binary operators as shown on the display; the ASCII '-' is only a number's sign. */
	private static final String OPERATORS = "+\u2212\u00D7\u00F7";

	/**
	 * Every id here gets this activity as click listener; ids that none of onClick's named
	 * branches catch fall to its last branch, where the button's own text is appended as digits.
	 */
	private static final int[] BUTTONS = { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
			R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.zero2, R.id.zero3, R.id.point, R.id.addition,
			R.id.subtract, R.id.multiply, R.id.division, R.id.equals, R.id.all_clear, R.id.back, R.id.negative,
			R.id.enter_total };

	private TextView display;

	private StringBuilder expression;

	/** Set while the display holds a result, so the next digit starts a new number. */
	private boolean resultShown;

	private boolean widgetMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MyApplication appState = ((MyApplication) getApplicationContext());
		appState.applyLocale();
		Utils.applyTheme(this, 2);
		super.onCreate(savedInstanceState);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.calculator_dialog_landscape);
		} else {
			setContentView(R.layout.calculator_dialog_portrait);
		}
		display = (TextView) findViewById(R.id.calc_dialog_display);
		for (int id : BUTTONS) {
			findViewById(id).setOnClickListener(this);
		}
		Bundle extras = getIntent().getExtras();
		// Widget mode needs the extra to equal the string "1"; missing extras or any other value
		// mean result mode.
		widgetMode = extras != null && "1".equals(extras.getString(Constant.PARAM_WIDGET));
		// A restored expression is used as it was; otherwise the passed "amount" is formatted and
		// marked as a result, so the first digit replaces it.
		if (savedInstanceState != null) {
			expression = new StringBuilder(savedInstanceState.getString("expression"));
		} else {
			expression = new StringBuilder(format(Utils.toDouble(extras == null ? null : extras.getString("amount"))));
			resultShown = true;
		}
		display.setText(expression);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("expression", expression.toString());
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.enter_total) {
			enterTotal();
			return;
		}
		if (id == R.id.equals) {
			Double result = evaluate();
			if (result == null) {
				return;
			}
			// For example "0.1+0.2" evaluates to 0.30000000000000004, which format shows as "0.3".
			expression = new StringBuilder(format(result));
			resultShown = true;
		} else if (id == R.id.all_clear) {
			expression = new StringBuilder("0");
			resultShown = true;
		} else if (id == R.id.back) {
			// Back on a lone "7" empties the builder, so "0" is put back and the display never
			// goes blank this way.
			expression.setLength(Math.max(0, expression.length() - 1));
			if (expression.length() == 0) {
				expression.append("0");
			}
			resultShown = false;
		} else if (id == R.id.point) {
			pressPoint();
		} else if (id == R.id.negative) {
			resultShown = false;
			// start is taken before the edit: on "5+3" it is 2, the insert gives "5+-3", and a
			// second press finds the '-' and deletes it.
			int start = expression.length() - currentNumber().length();
			if (currentNumber().startsWith("-")) {
				expression.deleteCharAt(start);
			} else {
				expression.insert(start, '-');
			}
		} else if (id == R.id.addition || id == R.id.subtract || id == R.id.multiply || id == R.id.division) {
			// Maps the key to index 0 to 3 of OPERATORS, so the display symbol is stored and never
			// the ASCII '-'.
			pressOperator(OPERATORS.charAt(id == R.id.addition ? 0 : id == R.id.subtract ? 1 : id == R.id.multiply ? 2 : 3));
		} else {
			pressDigits(((TextView) v).getText().toString());
		}
		display.setText(expression);
	}

	/** The number being keyed: everything after the last operator, sign included. */
	private String currentNumber() {
		int i = expression.length() - 1;
		while (i >= 0 && OPERATORS.indexOf(expression.charAt(i)) < 0) {
			i--;
		}
		return expression.substring(i + 1);
	}

	private void pressDigits(String digits) {
		if (resultShown) {
			expression.setLength(0);
			resultShown = false;
		}
		String number = currentNumber();
		// For example "-0" followed by 7: the last char is dropped, leaving "-", and appending
		// gives "-7".
		if (number.equals("0") || number.equals("-0")) {
			// A lone zero is replaced, and more zeros after it are ignored.
			if (digits.startsWith("0")) {
				return;
			}
			expression.setLength(expression.length() - 1);
		} else if ((number.length() == 0 || number.equals("-")) && digits.startsWith("0")) {
			digits = "0";
		}
		expression.append(digits);
	}

	private void pressPoint() {
		if (resultShown) {
			expression.setLength(0);
			resultShown = false;
		}
		String number = currentNumber();
		if (number.indexOf('.') >= 0) {
			return;
		}
		// On an empty number or a lone sign the point gets a leading zero, so "5+" then point
		// gives "5+0.".
		expression.append(number.length() == 0 || number.equals("-") ? "0." : ".");
	}

	private void pressOperator(char operator) {
		resultShown = false;
		// A lone sign left by the sign key is dropped first, so "5+-" followed by × becomes "5+"
		// and then "5×".
		if (currentNumber().equals("-")) {
			expression.setLength(expression.length() - 1);
		}
		int last = expression.length() - 1;
		// Two operators in a row: the second replaces the first. On an empty expression no
		// operator is added.
		if (last >= 0 && OPERATORS.indexOf(expression.charAt(last)) >= 0) {
			expression.setCharAt(last, operator);
		} else if (last >= 0) {
			expression.append(operator);
		}
	}

	/**
	 * Works out the expression, multiplication and division before addition and subtraction. A
	 * trailing operator is ignored. Returns null, after a message, when the result is not a number
	 * (division by zero).
	 */
	private Double evaluate() {
		String text = expression.toString();
		// Trailing operators are cut, so "5×" evaluates as just "5".
		while (text.length() > 0 && OPERATORS.indexOf(text.charAt(text.length() - 1)) >= 0) {
			text = text.substring(0, text.length() - 1);
		}
		double sum = 0;
		double term = 0;
		char operator = '+';
		int start = 0;
		// The loop runs one past the end so the last number is handled too. '+' and '−' move the
		// pending term into sum and start a new one, '×' and '÷' fold into the term: for "2+3×4"
		// term goes 2, then 3 with sum 2, then 12, and the result is 14.
		for (int i = 0; i <= text.length(); i++) {
			if (i < text.length() && OPERATORS.indexOf(text.charAt(i)) < 0) {
				continue;
			}
			double number = Utils.toDouble(text.substring(start, i));
			switch (OPERATORS.indexOf(operator)) {
			case 0:
				sum += term;
				term = number;
				break;
			case 1:
				sum += term;
				term = -number;
				break;
			case 2:
				term *= number;
				break;
			default:
				term /= number;
			}
			if (i < text.length()) {
				operator = text.charAt(i);
			}
			start = i + 1;
		}
		double result = sum + term;
		// For example "5÷0" gives Infinity and "0÷0" gives NaN, both refused here.
		if (Double.isNaN(result) || Double.isInfinite(result)) {
			Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
			return null;
		}
		return result;
	}

	/** Plain number: '.' decimal point, no grouping, at most 10 decimals. */
	private static String format(double value) {
		// Rounds at 10 decimals, then strips zeros: 2.50 becomes "2.5", and toPlainString keeps
		// 100 as "100" instead of "1E+2".
		return BigDecimal.valueOf(value).setScale(10, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
	}

	private void enterTotal() {
		Double result = evaluate();
		if (result == null) {
			return;
		}
		String amount = format(result);
		// In widget mode the amount opens a new expense form; otherwise it goes back to the caller
		// as Uri data with RESULT_OK. Either way the calculator then finishes.
		if (widgetMode) {
			Intent intent = new Intent(this, AddTransactionActivity.class);
			Bundle extras = new Bundle();
			extras.putString("param_transaction", "expense");
			extras.putString("param_init_data", amount);
			intent.putExtras(extras);
			startActivity(intent);
		} else {
			Intent intent = new Intent();
			intent.setData(Uri.parse(amount));
			setResult(RESULT_OK, intent);
		}
		finish();
	}
}
