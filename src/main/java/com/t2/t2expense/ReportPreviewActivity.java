/*
 * Shows a report file, given by its path in the intent, inside a WebView with built-in zoom
 * controls. In preview mode the file is loaded and marked for deletion when the VM exits;
 * otherwise it is loaded only if external storage is mounted, and a toast is shown when it is not.
 */
package com.t2.t2expense;

import android.os.Bundle;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.Toast;

import com.t2.t2expense.common.Utils;

import java.io.File;

public class ReportPreviewActivity extends LockableActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
		this.appState = ((MyApplication) this.getApplicationContext());
		appState.applyLocale();
		Utils.applyTheme(this, 0);
    super.onCreate(savedInstanceState);
		setContentView(R.layout.report_preview);
    setTitle(getResources().getString(R.string.report));
    WebView webview = (WebView) findViewById(R.id.webView1);
		String fileName = getIntent().getStringExtra("param_filename");
		// Preview mode is the default when the intent has no "preview" extra.
		boolean preview = Utils.toBoolean(getIntent().getBooleanExtra("preview", true));
		if (Utils.isNotBlank(fileName)) {
			if (preview) {
				try {
					webview.loadUrl("file://" + fileName);
					// The file is loaded before being marked, so the page appears now and the file
					// is removed only at VM exit.
					new File(fileName).deleteOnExit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				String state = Environment.getExternalStorageState();
				if (!state.equals(Environment.MEDIA_MOUNTED)) {
					Toast.makeText(this, "No CD Card", Toast.LENGTH_LONG).show();
				} else {
					webview.loadUrl("file://" + fileName);
				}
			}
		}
    webview.getSettings().setBuiltInZoomControls(true);
  }
}
