/*
 * Opens the manual link from string resources in the WebView, adding "#" and the "bookmark" extra
 * when that extra is not blank, so the page opens at that anchor.
 */
package com.t2.t2expense;

import android.os.Bundle;
import android.webkit.WebView;

import com.t2.t2expense.common.Utils;

/**
 * Shows the on-line user manual, at the "bookmark" anchor when one is given.
 */
public class HelpActivity extends LockableActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		((MyApplication) getApplicationContext()).applyLocale();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		setTitle(R.string.help);
		String url = getResources().getString(R.string.user_manual_link);
		String bookmark = getIntent().getStringExtra("bookmark");
		if (Utils.isNotBlank(bookmark)) {
			url = url + "#" + bookmark;
		}
		((WebView) findViewById(R.id.webView1)).loadUrl(url);
	}
}
