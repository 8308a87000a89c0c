/*
 * Decodes a GIF file into a Movie and measures itself to the GIF's size. Each draw picks the frame
 * from the elapsed time, and once play() is called it keeps redrawing.
 */
package com.valdaza.file.manager.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

/**
 * Plays an animated GIF with android.graphics.Movie, sized to the GIF.
 */
public class GifView extends View {

	private Movie mMovie;
	/**
	 * 0 means not started; the first draw after play() records the start time.
	 */
	private long mStart;
	private boolean mPlaying;

	public GifView(Context context) {
		super(context);
		// Movie draws through a software canvas only.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
	}

	public void setGif(String filePath) {
		mMovie = Movie.decodeFile(filePath);
		// The measured size depends on the GIF, so a new layout pass is requested.
		requestLayout();
	}

	public void play() {
		mPlaying = true;
		mStart = 0;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMovie == null) {
			// When no GIF was decoded (decodeFile gave null), normal measuring applies.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			setMeasuredDimension(mMovie.width(), mMovie.height());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMovie == null) return;
		long now = SystemClock.uptimeMillis();
		if (mStart == 0) mStart = now;
		int duration = mMovie.duration();
		// Elapsed time wraps around the duration: with a duration of 1000 ms and 2500 ms elapsed,
		// the frame time is 500. A duration of 0 stays on time 0.
		mMovie.setTime(duration > 0 ? (int) ((now - mStart) % duration) : 0);
		mMovie.draw(canvas, 0, 0);
		if (mPlaying) invalidate();
	}
}
