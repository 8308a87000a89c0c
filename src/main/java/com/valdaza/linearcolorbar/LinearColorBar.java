/*
 * Draws three filled rectangles side by side, each as wide as its ratio times the view's width and
 * painted in the COLORS entry with the same index.
 */
package com.valdaza.linearcolorbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar of three segments whose widths follow the given ratios: storage used by
 * others, used by the files shown, and free.
 */
public class LinearColorBar extends View {

	private static final int[] COLORS = { 0xFFCC3333, 0xFFE5B800, 0xFF33AA33 };

	private final float[] mRatios = new float[3];
	private final Paint mPaint = new Paint();

	public LinearColorBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRatios(float red, float yellow, float green) {
		mRatios[0] = red;
		mRatios[1] = yellow;
		mRatios[2] = green;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		float left = 0;
		for (int i = 0; i < 3; i++) {
			// Right edges are clamped to the width: at width 200, ratios 0.6, 0.6 and 0.2 give
			// 0–120, 120–200 and an empty third segment.
			float right = Math.min(width, left + mRatios[i] * width);
			mPaint.setColor(COLORS[i]);
			canvas.drawRect(left, 0, right, getHeight(), mPaint);
			left = right;
		}
	}
}
