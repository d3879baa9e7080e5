package com.t2.t2expense;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup row of action items shown above or below the view it is anchored to.
 */
public class QuickAction {

	/** Gets the index of the clicked item in the order the items were added, hidden ones counted. */
	public interface OnActionItemClickListener {
		void onItemClick(int pos);
	}

	private Context mContext;

	private LayoutInflater mInflater;

	private PopupWindow mWindow;

	private View mRootView;

	private ViewGroup mTrack;

	private ImageView mArrowUp, mArrowDown;

	private OnActionItemClickListener mListener;

	public QuickAction(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRootView = mInflater.inflate(R.layout.quickaction, null);
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
		mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
		mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);
		mRootView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mWindow = new PopupWindow(context);
		mWindow.setContentView(mRootView);
		// A background drawable is what lets a touch outside the popup dismiss it.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem action) {
		final int pos = mTrack.getChildCount();
		View container = mInflater.inflate(R.layout.action_item, mTrack, false);
		ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
		TextView text = (TextView) container.findViewById(R.id.tv_title);
		if (action.getIcon() != null) {
			img.setImageDrawable(action.getIcon());
		} else {
			img.setVisibility(View.GONE);
		}
		if (action.getTitle() != null) {
			text.setText(action.getTitle());
		} else {
			text.setVisibility(View.GONE);
		}
		container.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mWindow.dismiss();
				if (mListener != null) {
					mListener.onItemClick(pos);
				}
			}
		});
		mTrack.addView(container);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	/** Shows or hides the item at the given add-order index; the other indexes stay the same. */
	public void setItemVisible(int index, boolean visible) {
		mTrack.getChildAt(index).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** Shows the popup centred on the anchor, below it when there is more room there, else above. */
	public void show(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		int anchorTop = location[1];
		int anchorBottom = location[1] + anchor.getHeight();
		boolean onTop = anchorTop > screenHeight - anchorBottom;
		mArrowUp.setVisibility(onTop ? View.GONE : View.VISIBLE);
		mArrowDown.setVisibility(onTop ? View.VISIBLE : View.GONE);

		// The width is capped at the screen; the item row scrolls when it is wider.
		mRootView.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int rootWidth = mRootView.getMeasuredWidth();
		int rootHeight = mRootView.getMeasuredHeight();
		mWindow.setWidth(rootWidth);
		mWindow.setHeight(rootHeight);

		int x = location[0] + (anchor.getWidth() - rootWidth) / 2;
		x = Math.max(0, Math.min(x, screenWidth - rootWidth));
		int y = onTop ? anchorTop - rootHeight : anchorBottom;
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}
}
