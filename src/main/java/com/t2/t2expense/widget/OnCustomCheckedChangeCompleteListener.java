/*
 * Callback that RadioGroup calls after a button becomes checked.
 */
package com.t2.t2expense.widget;

public interface OnCustomCheckedChangeCompleteListener {
    /**
     * Receives the last three characters of the newly checked button's label.
     */
    void onCustomCheckedChangeCompleteComplete(String selectedCurrency);
}
