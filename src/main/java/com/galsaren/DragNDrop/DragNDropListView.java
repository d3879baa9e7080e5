package com.galsaren.DragNDrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.t2.t2expense.R;

/**
 * A ListView whose rows can be dragged to a new place by their grip (R.id.ImageView01).
 * While a row is dragged the list draws a copy of it under the finger. The list never
 * reorders the data itself: it tells the DropListener, or the RemoveListener when the row
 * is dropped above or below the list.
 */
public class DragNDropListView extends ListView {

	private boolean mDragEnable = true;
	private int mStartPosition;
	private View mDragView;
	private Bitmap mDragBitmap;
	private int mDragLeft;
	private int mDragOffset;
	private int mDragY;
	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private DragListener mDragListener;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	public void setDragEnable(boolean enable) {
		mDragEnable = enable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mDragEnable && ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragView == null) {
			return super.onTouchEvent(ev);
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mDragY = y;
			if (mDragListener != null) {
				mDragListener.onDrag(x, y, this);
			}
			// Holding the row near the top or bottom edge scrolls the list.
			if (y < getHeight() / 6) {
				smoothScrollBy(-getHeight() / 10, 0);
			} else if (y > getHeight() * 5 / 6) {
				smoothScrollBy(getHeight() / 10, 0);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			stopDrag(ev.getAction() == MotionEvent.ACTION_UP, y);
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, mDragLeft, mDragY - mDragOffset, null);
		}
	}

	/**
	 * Starts a drag when (x, y) is on the grip of a row. The copy is drawn before the
	 * DragListener hides the row.
	 */
	private boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		View grip = row.findViewById(R.id.ImageView01);
		if (grip == null || grip.getVisibility() != View.VISIBLE) {
			return false;
		}
		int left = row.getLeft();
		for (View v = grip; v != row; v = (View) v.getParent()) {
			left += v.getLeft();
		}
		if (x < left || x >= left + grip.getWidth()) {
			return false;
		}
		mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mDragBitmap));
		mStartPosition = position;
		mDragView = row;
		mDragLeft = row.getLeft();
		mDragOffset = y - row.getTop();
		mDragY = y;
		if (mDragListener != null) {
			mDragListener.onStartDrag(row);
		}
		invalidate();
		return true;
	}

	private void stopDrag(boolean drop, int y) {
		View view = mDragView;
		mDragView = null;
		mDragBitmap = null;
		if (mDragListener != null) {
			mDragListener.onStopDrag(view);
		}
		if (drop) {
			if (y < 0 || y > getHeight()) {
				if (mRemoveListener != null) {
					mRemoveListener.onRemove(mStartPosition);
				}
			} else {
				int to = positionAt(y);
				if (to != mStartPosition && mDropListener != null) {
					mDropListener.onDrop(mStartPosition, to);
				}
			}
		}
		invalidate();
	}

	/**
	 * The row under y; below the last row gives the last visible row.
	 */
	private int positionAt(int y) {
		int i = 0;
		while (i < getChildCount() - 1 && y >= getChildAt(i).getBottom()) {
			i++;
		}
		return getFirstVisiblePosition() + i;
	}
}
