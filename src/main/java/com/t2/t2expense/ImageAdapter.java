package com.t2.t2expense;

import android.content.Context;
import android.widget.ImageView;

import com.t2.t2expense.common.Utils;

/**
 * One image per drawable name; the item is the name itself.
 */
public class ImageAdapter extends ReceiptImageAdapter {

	public ImageAdapter(Context c, String[] images) {
		super(c, images);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	protected void showImage(ImageView imageView, String image) {
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setImageResource(Utils.getResourceId(image));
	}
}
