/*
 * Shows the device serial and, on every resume, picks one of two panels from the stored license
 * level. At gold level the purchase panel is hidden. At any other level the welcome panel is
 * hidden and the purchase buttons are wired to open help text, web pages, the store or an
 * activation dialog. A key entered in that dialog is checked through LicenseUtil. A silver or gold
 * result is saved, set on the application and followed by a restart of the first activity, while
 * an empty or lower result only shows a failure alert.
 */
package com.t2.t2expense;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.t2.t2expense.common.LicenseUtil;
import com.t2.t2expense.common.Utils;

public class LicenseActivity extends LockableActivity {
	/**
	 * License level read in onResume and compared against LicenseUtil's gold level to choose the
	 * panel.
	 */
	private int licensed;
	private String activeKey;
	private String serial;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Custom application class name
		appState = ((MyApplication)this.getApplicationContext());
		// The locale is applied before the layout is inflated, so the strings in it come out in
		// the chosen language.
		appState.applyLocale();
		
		// The theme has to be set before super.onCreate and setContentView to affect the views
		// created below.
		Utils.applyTheme(this, 0);
        //Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Must come after requestWindowFeature, which Android rejects once content has been added.
		setContentView(R.layout.license);
		Utils.setWallpaper(this);
		
		EditText txtSerial = (EditText)findViewById(R.id.txtSerial);
		serial = LicenseUtil.getSerialNumber(this);
		txtSerial.setText(serial);
	}

	/** Handle About click on About */
	public void onClick_imgLogo(View view) {
		Intent i = new Intent(this, AboutActivity.class);

		// Show the About screen.
		startActivity(i);
	}
	
	@Override
	public void onResume(){
		// Re-read on every resume, so returning from the browser, store or About screen reflects a
		// new level; listeners attached again by processPurcharse replace the earlier ones.
		licensed = LicenseUtil.getLicense(this);
		if(licensed == LicenseUtil.LICENSE_GOLD){
			processWelcome();
		} else{
			processPurcharse();
		}
		
		super.onResume();
	}
	
	/**
	 * Gold only: hides the purchase panel and leaves the welcome panel visible.
	 */
	private void processWelcome(){
		LinearLayout layout =(LinearLayout) findViewById(R.id.layoutPurchase);
		layout.setVisibility(View.GONE);
	}
	
	/**
	 * Any level below gold: hides the welcome panel and attaches click handlers to the five
	 * purchase buttons.
	 */
	private void processPurcharse(){
		final MyApplication appState = (MyApplication)getApplicationContext();
		
		LinearLayout layout =(LinearLayout) findViewById(R.id.layoutWelcome);
		layout.setVisibility(View.GONE);
		
		Button btnMarket = (Button)findViewById(R.id.btnMarket);
		Button btnProFeatures = (Button)findViewById(R.id.btnProFeatures);
		Button btnTermCondition = (Button)findViewById(R.id.btnTermCondition);
		Button btnThanhToanNoiDia  = (Button)findViewById(R.id.btnThanhToanNoiDia);
		Button btnActive = (Button)findViewById(R.id.btnActive);
		
		btnTermCondition.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.info(LicenseActivity.this, getResources().getString(R.string.term_condition_content));
			}
		});
		
		btnProFeatures.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String url = "http://vendor.example/features_";
				// A Vietnamese locale gets the Vietnamese features page; every other locale gets
				// the English one.
				if(MyApplication.LOCALE_VIETNAM.equalsIgnoreCase(appState.getLocale().toString()))
					url += "vi.html";
				else
					url += "en.html";
				Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, 
						Uri.parse(url));
				startActivity(myIntent);
			}
		});
		
		btnThanhToanNoiDia.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String url = "http://vendor.example/active.html";
				Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, 
						Uri.parse(url));
				startActivity(myIntent);
			}
		});
		
		btnActive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// set up dialog
				final EditText input = new EditText(LicenseActivity.this);
				// Caps the typed key at 10 characters.
				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(10);
				input.setFilters(FilterArray);
				new AlertDialog.Builder(LicenseActivity.this).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(getResources().getString(R.string.input_key))
				.setView(input)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Empty input is rejected here without calling validateKey.
						if(Utils.toString(input.getText()).length() > 0){
							activeKey = Utils.toString(input.getText());
							// This local result, not the field, is what gets saved and applied;
							// silver and gold both pass, anything lower fails.
							int licensed = LicenseUtil.validateKey(LicenseActivity.this, activeKey);
							if(licensed >= LicenseUtil.LICENSE_SILVER){
								// save 
								Utils.saveKeyFile(LicenseActivity.this, activeKey);
								final MyApplication appState = (MyApplication)getApplicationContext();
								appState.setLicensed(licensed);
								
								if(licensed == LicenseUtil.LICENSE_SILVER){
									Utils.message(LicenseActivity.this, getResources().getString(R.string.active_success_silver), getResources().getString(R.string.active));
								} else{
									Utils.message(LicenseActivity.this, getResources().getString(R.string.active_success), getResources().getString(R.string.active));
								}
								
								// Runs right after the message call, so the activity stack is
								// rebuilt under the new level.
								Utils.restartFirstActivity(LicenseActivity.this);
							} else{
								Utils.alert(LicenseActivity.this, getResources().getString(R.string.active_failed));
							}
						} else{
							Utils.alert(LicenseActivity.this, getResources().getString(R.string.active_failed));
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create().show();
			}
		});
		
		btnMarket.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Opens the store details page through a market: URI, which needs an installed app
				// that handles that scheme.
				intent.setData(Uri.parse("market://details?id=key.t2.t2expense"));
				startActivity(intent);
			}
		});
	}
}
