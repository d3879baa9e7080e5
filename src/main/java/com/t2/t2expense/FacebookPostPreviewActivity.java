/*
 * Read-only preview screen that shows the "content" text extra and, when a "photo" file name is
 * given, that image decoded from the app's photo directory. A decode failure only prints the stack
 * trace and leaves the image view empty.
 */
package com.t2.t2expense;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.t2.t2expense.common.Utils;

import java.io.File;
import java.io.IOException;

public class FacebookPostPreviewActivity extends LockableActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		appState = (MyApplication)this.getApplicationContext();
		appState.applyLocale();
		Utils.applyTheme(this, 1);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_post_preview);
		setTitle(R.string.facebook_post_preview);

		TextView txtContent = (TextView) findViewById(R.id.txtContent);
		ImageView imgReceipt = (ImageView) findViewById(R.id.imgReceipt);
		
		txtContent.setText(getIntent().getStringExtra("content"));
		String photo = getIntent().getStringExtra("photo");
		// A blank or absent photo name skips the image entirely.
		if (Utils.isNotBlank(photo)) {
			File file = new File(Utils.getPhotoDir(), photo);
	        Bitmap bitmap;
			try {
				bitmap = Utils.decodeUri(Uri.fromFile(file), this);
				imgReceipt.setImageBitmap(bitmap);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
