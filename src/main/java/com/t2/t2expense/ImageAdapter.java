package com.t2.t2expense;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.t2.t2expense.common.Utils;

/**
 * One image per drawable name; the item is the name itself.
 */
public class ImageAdapter extends BaseAdapter {
	private Context mContext;
	private String[] mImages;

	public ImageAdapter(Context c, String[] images) {
		mContext = c;
		mImages = images;
	}

	public int getCount() {
		return mImages.length;
	}

	public Object getItem(int position) {
		return mImages[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			int padding = (int) mContext.getResources().getDimension(R.dimen.padding_small);
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams((int) mContext.getResources().getDimension(R.dimen.thumb_image_width),
					(int) mContext.getResources().getDimension(R.dimen.thumb_image_height)));
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setPadding(padding, padding, padding, padding);
		} else {
			imageView = (ImageView) convertView;
		}
		imageView.setImageResource(Utils.getResourceId(mImages[position]));
		return imageView;
	}
}
