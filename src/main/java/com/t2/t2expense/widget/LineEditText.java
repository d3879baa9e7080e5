package com.t2.t2expense.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that draws a ruled line under every text line, like a note pad.
 */
public class LineEditText extends EditText {

	private Paint mPaint;

	public LineEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(0x800000FF);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Rules fill the whole view, also below the last line of text.
		int lineHeight = getLineHeight();
		int count = Math.max(getLineCount(), getHeight() / lineHeight);
		int baseline = getLineBounds(0, null);
		int right = getWidth() - getPaddingRight();
		for (int i = 0; i < count; i++) {
			canvas.drawLine(getPaddingLeft(), baseline + 1, right, baseline + 1, mPaint);
			baseline += lineHeight;
		}
		super.onDraw(canvas);
	}
}
