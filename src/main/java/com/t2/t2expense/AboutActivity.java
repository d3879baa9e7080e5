/*
 * Shows the about screen by applying the app's locale and theme, then filling in the version name,
 * the stored serial number and the about text. A license message is chosen from the application
 * object's license state. A button opens LicenseActivity; a gold license hides that button and
 * swaps in another icon, while silver and free states keep it.
 */
package com.t2.t2expense;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.t2.t2expense.common.LicenseUtil;
import com.t2.t2expense.common.Utils;

public class AboutActivity extends LockableActivity {
	
	private static final String LOG_TAG = "com.t2.t2expense.AboutActivity";
	private MyApplication appState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Locale and theme are applied before super.onCreate and setContentView so the views
		// inflated afterwards use them.
		appState = ((MyApplication)getApplicationContext());
		appState.applyLocale();

		Utils.applyTheme(this, 0);
		
 		// Android requires window features to be requested before content is added, so this must
 		// stay ahead of setContentView.
 		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		PreferenceManager.getDefaultSharedPreferences(this);
		Utils.setWallpaper(this);
	
		String app_ver = Utils.getVersionName(this);
		TextView lblVersion = (TextView) findViewById(R.id.lblVersion);
		lblVersion.setText(app_ver);
		
		final Button btnBuyApp = (Button) findViewById(R.id.btnBuyApp);

		btnBuyApp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AboutActivity.this, LicenseActivity.class);
				startActivity(intent);
				return;
			}
		});
		
		//Show current serial number
		EditText txtSerial = (EditText) findViewById(R.id.txtSerial);
		String serial = LicenseUtil.getSerialNumber(this);
		txtSerial.setText(serial);
		
		TextView lblMain = (TextView) findViewById(R.id.lblMain);
		lblMain.setText(getResources().getString(R.string.about_content));
		
		TextView txtLicenseInfo = (TextView) findViewById(R.id.txtLicenseInfo);
	
		// Gold is tested first, so a state that reports both gold and silver gets the gold
		// message, hidden buy button and icon.
		if (appState.isLicensedGold()) {
			txtLicenseInfo.setText(getResources().getString(R.string.paid_thanks_message));
			btnBuyApp.setVisibility(View.GONE);
			ImageView imageView = (ImageView) findViewById(R.id.imageView1);
			imageView.setImageResource(R.drawable.icon_pro);
		} else if (appState.isLicensedSilver()) {
			txtLicenseInfo.setText(getResources().getString(R.string.silver_key_note));			
		} else {
			txtLicenseInfo.setText(getResources().getString(R.string.free_app_with_ads));
		}
		
		TextView txtEmail = (TextView) findViewById(R.id.txtEmail);		
		txtEmail.setText(Html.fromHtml("<a href=http://www.vendor.example>http://vendor.example</a>"));
		// Html.fromHtml only renders the anchor; the link movement method is what makes a tap on
		// it follow the link.
		txtEmail.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
