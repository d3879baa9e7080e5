/*
 * Feeds an array of receipt image file paths to an AdapterView as fixed-size image thumbnails.
 * getView reuses a recycled ImageView when one is given, or builds and sizes a new one, and then
 * asks showImage to load the file at that position.
 */
package com.t2.t2expense;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.t2.t2expense.common.Utils;

import java.io.File;
import java.io.IOException;

public class ReceiptImageAdapter extends BaseAdapter {
	private Context mContext;
	private String[] mImages;

	public ReceiptImageAdapter(Context c, String[] images) {
		mContext = c;
		mImages = images;
	}

	public int getCount() {
		// The count comes from the array passed to the constructor, which is held by reference.
		return mImages.length;
	}

	public Object getItem(int position) {
		return mImages[position];
	}

	/**
	 * Every item has id 0, so items cannot be told apart by id.
	 */
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// Only new views get the size, scale type and padding from the dimension resources;
		// recycled views keep the settings they already have.
		if (convertView == null) { // if it's not recycled, initialize some
			// attributes
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams((int) mContext.getResources().getDimension(R.dimen.thumb_image_width),
					(int) mContext.getResources().getDimension(R.dimen.thumb_image_height)));
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setPadding((int) mContext.getResources().getDimension(R.dimen.padding_small),
					(int) mContext.getResources().getDimension(R.dimen.padding_small),
					(int) mContext.getResources().getDimension(R.dimen.padding_small),
					(int) mContext.getResources().getDimension(R.dimen.padding_small));
		} else {
			imageView = (ImageView) convertView;
		}
		// Runs for both new and recycled views, so a recycled view drops its old image and shows
		// this position's image.
		showImage(imageView, mImages[position]);

		return imageView;
	}

	/** Shows the item's image in the view. */
	protected void showImage(ImageView imageView, String image) {
		// The image is decoded again on every call. If decoding fails, the view is cleared.
		try {
			Bitmap bitmap = Utils.decodeUri(Uri.fromFile(new File(image)), mContext);
			imageView.setImageBitmap(bitmap);
		} catch (IOException e) {
			e.printStackTrace();
			imageView.setImageDrawable(null);
		}
	}
}
