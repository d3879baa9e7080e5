/*
 * Reformats an amount field as the user types. afterTextChanged discards every non-digit, treats
 * the digits as an integer count of the smallest unit, divides by ten to the power of the decimal
 * setting, and writes back the text produced by Utils.formatDouble. An optional listener is
 * notified after each call.
 */
package com.t2.t2expense.common;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public class CurrencyTextWatcher implements TextWatcher {

	/**
	 * Guard that is true while this watcher edits the text itself, so the nested afterTextChanged
	 * call set off by replace or clear skips reformatting instead of recursing.
	 */
	boolean mEditing;

	int decimal = NO_DECIMAL;

	public static final int NO_DECIMAL = 0;

	public static final int TWO_DECIMAL = 2;

	public static final int THREE_DECIMAL = 3;

	private OnCurrencyFormatCompleteListener currencyFormatCompleteListener;
	
	private View view;
	
	public static final int FOUR_DECIMAL = 4;
	
	public static final int ONE_DECIMAL = 1;

	/**
	 * Currency format text watcher for managing the display format of an
	 * EditText with currency
	 * 
	 * @param decimal
	 *            number of decimal digits need to display
	 */
	public CurrencyTextWatcher(View view, int decimal) {
		this.view = view;
		mEditing = false;
		this.decimal = decimal;
	}

	public synchronized void afterTextChanged(Editable s) {
		if (!mEditing) {
			mEditing = true;
			// With TWO_DECIMAL, typing "1,234.5" leaves "12345", and 12345 / 100 gives 123.45. A
			// decimal point the user types is discarded and the digits are read again under the
			// configured scale.
			String digits = s.toString().replaceAll("\\D", "");
			try {
				String formated = null;
				if (decimal == NO_DECIMAL) {
					Double amount = Double.parseDouble(digits);
					formated = Utils.formatDouble(amount, NO_DECIMAL);
				} else if (decimal == TWO_DECIMAL) {
					Double amount = Double.parseDouble(digits) / 100;
					formated = Utils.formatDouble(amount, TWO_DECIMAL);
				} else if (decimal == THREE_DECIMAL) {
					Double amount = Double.parseDouble(digits) / 1000;
					formated = Utils.formatDouble(amount, THREE_DECIMAL);
				}
				else if (decimal == FOUR_DECIMAL) {
					Double amount = Double.parseDouble(digits) / 10000;
					formated = Utils.formatDouble(amount, FOUR_DECIMAL);
				}
				else if (decimal == ONE_DECIMAL) {
					Double amount = Double.parseDouble(digits) / 10;
					formated = Utils.formatDouble(amount, ONE_DECIMAL);
				}

				// Replacing the whole text triggers a nested afterTextChanged call, which returns
				// early because mEditing is set.
				s.replace(0, s.length(), formated);

			} catch (NumberFormatException nfe) {
				// Reached when no digits remain, since parsing an empty string throws, so the
				// field is emptied.
				s.clear();
			}
			mEditing = false;
		}
		
		// Runs even when the guard skipped formatting, so the nested call made by replace or clear
		// also notifies the listener.
		if(currencyFormatCompleteListener != null){
			currencyFormatCompleteListener.onCurrencyFormatComplete(view);			
		}

	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void setCurrencyFormatCompleteListener(OnCurrencyFormatCompleteListener listenner){
		this.currencyFormatCompleteListener = listenner;
	}
}
