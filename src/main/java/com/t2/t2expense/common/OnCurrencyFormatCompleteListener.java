/*
 * Callback with one method that receives the View whose currency formatting has completed.
 */
package com.t2.t2expense.common;

import android.view.View;

public interface OnCurrencyFormatCompleteListener {
	public void onCurrencyFormatComplete(View view);
}
