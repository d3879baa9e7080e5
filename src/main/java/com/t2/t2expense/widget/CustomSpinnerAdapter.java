/*
 * Inflates rowLayout rows that show a title from the adapter's list and an image looked up by the
 * name at the same position in images. The same view is used for both the closed spinner and its
 * dropdown.
 */
package com.t2.t2expense.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.t2.t2expense.R;
import com.t2.t2expense.common.Utils;

/**
 * Rows of a title with the drawable named at the same position in images, for spinners and
 * dialog lists.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> {

	private int mRowLayout;
	/**
	 * Runs parallel to the titles and needs an entry for every position shown, or getView throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String[] mImages;

	public CustomSpinnerAdapter(Context context, int rowLayout, String[] titles, String[] images) {
		super(context, rowLayout, titles);
		mRowLayout = rowLayout;
		mImages = images;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and only its text and image are replaced.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(mRowLayout, parent, false);
		}
		((TextView) convertView.findViewById(R.id.title)).setText(getItem(position));
		((ImageView) convertView.findViewById(R.id.image)).setImageResource(Utils.getResourceId(mImages[position]));
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}
}
