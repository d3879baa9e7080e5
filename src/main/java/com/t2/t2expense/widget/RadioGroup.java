package com.t2.t2expense.widget;

import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.ArrayList;

/**
 * Keeps at most one registered button checked and reports the newly checked one's currency code.
 */
public class RadioGroup implements CompoundButton.OnCheckedChangeListener {
    private ArrayList<RadioButton> radioList = new ArrayList<RadioButton>();
    private CompoundButton checkedButton = null;
    private OnCustomCheckedChangeCompleteListener customCheckedChangeCompleteListener;

    /*
    Listener that receives the currency code of the newly checked button
     */
    public void setCustomCheckedChangeCompleteListener(
            OnCustomCheckedChangeCompleteListener customCheckedChangeCompleteListener) {

        this.customCheckedChangeCompleteListener = customCheckedChangeCompleteListener;
    }

    public RadioButton getRadioButton(int index) {
        return radioList.get(index);
    }

    public void addRadioButton(RadioButton rb) {
        radioList.add(rb);
        rb.setOnCheckedChangeListener(this);
        // The first added button counts as checked even if it is not, until a checked button is
        // added, so the handler never sees a null checkedButton.
        if (checkedButton == null || rb.isChecked()) {
            checkedButton = rb;
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Unchecking the old button re-enters this handler with isChecked false, which is
            // ignored.
            if (!checkedButton.equals(buttonView))
                checkedButton.setChecked(false);
            checkedButton = buttonView;
            if (customCheckedChangeCompleteListener != null) {

                //the last three characters of the button label are the currency code
                String title = checkedButton.getText().toString();
                // Labels need at least three characters or substring throws; "Euro EUR" gives
                // "EUR".
                String currencyCode = title.substring(title.length() - 3);

                this.customCheckedChangeCompleteListener.onCustomCheckedChangeCompleteComplete(currencyCode);
            }
        }
    }
    public CompoundButton getCheckedRadioButton() {
        return checkedButton;
    }
}
