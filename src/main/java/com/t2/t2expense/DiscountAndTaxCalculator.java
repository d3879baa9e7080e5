/*
 * Works out what an item costs after up to three stacked percentage discounts plus a tax, and
 * shows the price after each discount, the tax, the amount to pay and the saving. Every input
 * change calls doCalculate: editing the amount or tax text, the tax plus and minus buttons, reset,
 * any of the three seek bars, or the tax toggle. doCalculate reads all inputs again from the
 * widgets and rewrites every result label. The total it leaves in finalPrice is what the use-total
 * button sends to AddTransactionActivity as a new expense amount. The currency symbol is looked up
 * once in onCreate from the default currency and used for all formatting.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.db.DBService;

public class DiscountAndTaxCalculator extends Activity {

	private EditText txtAmount;
	private ImageButton btnReset;
	private EditText txtTax;
	private SeekBar sbDiscount1;
	private SeekBar sbDiscount2;
	private SeekBar sbDiscount3;
	private TextView txtDiscount1;
	private TextView txtDiscount2;
	private TextView txtDiscount3;
	private TextView txtTotalTax;
	private TextView txtTotalPay;
	private TextView txtTotalSaving;
	private Button btnUseTotalPay;
	private MyApplication appState;
	private ToggleButton tgTaxApplying;
	
	/**
	 * Holds the discounted price plus tax after doCalculate finishes, and the use-total button
	 * reads it from here. During the calculation it also holds the running discounted price, so
	 * each discount label can show the price after that stage.
	 */
	private double finalPrice;
	private double totalTax;
	private double totalSaving;
	
	private String currencySymbol;
	
	private SharedPreferences preferences;
	
	/**
	 * Lets the anonymous listeners below refer to the activity, since inside them "this" means the
	 * listener.
	 */
	private final Context ACTIVITY = this;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Locale and theme are applied before super.onCreate and before the layout is set, so they
		// take effect on the inflated views.
		appState = ((MyApplication)getApplicationContext());
		appState.applyLocale();
		Utils.applyTheme(this,0);
		super.onCreate(savedInstanceState);
		
		setTitle(this.getResources().getString(R.string.discount_and_tax_calculator));

		setContentView(R.layout.discount_and_tax_calculator);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Utils.setWallpaper(this);
		
		DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(this);
		currencySymbol = Utils.getCurrencySymbol(this,DBService.getDefaultCurrency(dbAdapter));
		
		txtAmount = (EditText) findViewById(R.id.txtAmount);
		btnReset = (ImageButton) findViewById(R.id.btnReset);
		txtTax = (EditText) findViewById(R.id.txtTax);
		sbDiscount1 = (SeekBar) findViewById(R.id.sbDiscount1);
		sbDiscount2 = (SeekBar) findViewById(R.id.sbDiscount2);
		sbDiscount3 = (SeekBar) findViewById(R.id.sbDiscount3);
		txtDiscount1 = (TextView) findViewById(R.id.txtDiscount1);
		txtDiscount2 = (TextView) findViewById(R.id.txtDiscount2);
		txtDiscount3 = (TextView) findViewById(R.id.txtDiscount3);
		txtTotalTax = (TextView) findViewById(R.id.txtTotalTax);
		txtTotalPay = (TextView) findViewById(R.id.txtTotalPay);
		txtTotalSaving  = (TextView) findViewById(R.id.txtTotalSaving);
		btnUseTotalPay = (Button) findViewById(R.id.btnUseTotalPay);
		
		Button btnTaxMinus = (Button) findViewById(R.id.btnTaxMinus);
		Button btnTaxPlus = (Button) findViewById(R.id.btnTaxPlus);
		tgTaxApplying = (ToggleButton) findViewById(R.id.tgTaxApplying);
		
		btnTaxMinus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tax text watcher also reacts to this edit, so the explicit doCalculate keeps
				// the result current even when the text does not change.
				Utils.decrease(txtTax, 0);
				doCalculate();
				
			}
		});
		
		btnTaxPlus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.increase(txtTax);
				doCalculate();
			}
		});
		
		btnReset.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each setText fires its text watcher, so recalculation also happens there; the
				// discount bars keep their positions.
				txtAmount.setText("0");
				txtTax.setText("0");
				doCalculate();
			}
		});
		
		// Recalculates after every edit, so the results follow typing character by character.
		txtAmount.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				doCalculate();
			}
		});
		
		txtTax.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
		
			@Override
			public void afterTextChanged(Editable s) {
				doCalculate();
			}
		});
		
		// The bar's progress is the discount percentage, and changes made by the user or by code
		// both recalculate.
		sbDiscount1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				updateDiscountValue();
				
			}
		});
		
		sbDiscount2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				updateDiscountValue();
				
			}
		});
		
		sbDiscount3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				updateDiscountValue();
				
			}
		});
		
		btnUseTotalPay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the add-transaction screen as an expense prefilled with finalPrice, then
				// finishes so that Back does not return here.
				Intent intent = new Intent(ACTIVITY,
						AddTransactionActivity.class);// New activity
				Bundle bundle = new Bundle();
				bundle.putString("param_transaction",
								   "expense");
				bundle.putString("param_init_data",Utils.toString(finalPrice));
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		});
		
		// The toggle picks the tax base in doCalculate: the discounted price when checked, the
		// original amount otherwise.
		tgTaxApplying.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				doCalculate();
			}
			
		});
		
		// Progress is set after the listeners are attached, so a change from the layout's value
		// runs the first calculation; the first discount starts at 10%.
		sbDiscount1.setProgress(10);
		sbDiscount2.setProgress(0);
		sbDiscount3.setProgress(0);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Utils.showAds(this);
		
	}
	
	/**
	 * Any seek bar move ends in a full recalculation, because each discount stage depends on the
	 * one before it.
	 */
	protected void updateDiscountValue() {
		doCalculate();
	}
	
/**
 * Discounts compound rather than add. For example, take amount 200, discounts 10, 20 and 0, and
 * tax 10. The price goes 200 to 180 to 144 and stays 144. With the toggle checked, tax is 14.4,
 * the total is 158.4 and the saving is 41.6. Unchecked, tax is 20 on the original amount, the
 * total is 164 and the saving is 36. Together, 10% and 20% take 28% off, not 30%.
 */
protected void doCalculate() {
		
		double originPrice = Utils.toDouble(txtAmount.getText());
		double taxAmount = Utils.toDouble(txtTax.getText());
		
		double discount1 = sbDiscount1.getProgress();
		double discount2 = sbDiscount2.getProgress();
		double discount3 = sbDiscount3.getProgress();
		
		// A zero discount skips the multiplication, which gives the same result as multiplying by
		// 1.
		double tempDiscountPrice = originPrice; 
		if(discount1 >0){
			tempDiscountPrice = ((100-discount1)/100)*tempDiscountPrice;
		}
		
		finalPrice = tempDiscountPrice;
		
		txtDiscount1.setText(Utils.formatDouble(discount1)+"%"+" ("+Utils.toDoubleWithCurrency(finalPrice,currencySymbol)+")");
		
		if(discount2 >0){
			tempDiscountPrice = ((100-discount2)/100)*tempDiscountPrice;
		}
		
		finalPrice = tempDiscountPrice;
		txtDiscount2.setText(Utils.formatDouble(discount2)+"%"+" ("+Utils.toDoubleWithCurrency(finalPrice,currencySymbol)+")");
		
		if(discount3 >0){
			tempDiscountPrice = ((100-discount3)/100)*tempDiscountPrice;
		}
		finalPrice = tempDiscountPrice;
		txtDiscount3.setText(Utils.formatDouble(discount3)+"%"+" ("+Utils.toDoubleWithCurrency(finalPrice,currencySymbol)+")");
			
		// Checked means tax is charged on the price after all three discounts; otherwise it is
		// charged on the original amount.
		if(tgTaxApplying.isChecked()){
			totalTax = finalPrice * (taxAmount /100);
		}
		else{
			totalTax = originPrice * (taxAmount /100);
		}
		
		
		
		finalPrice = finalPrice + totalTax;
		// The saving is negative when the tax is larger than the discount. For example, 100 with
		// no discount and 10% tax gives a total of 110 and a saving of -10.
		totalSaving = originPrice - finalPrice;
		txtTotalTax.setText(Utils.toDoubleWithCurrency(totalTax,currencySymbol));
		txtTotalPay.setText(Utils.toDoubleWithCurrency(finalPrice,currencySymbol));
		txtTotalSaving.setText(Utils.toDoubleWithCurrency(totalSaving,currencySymbol));
	}
}
