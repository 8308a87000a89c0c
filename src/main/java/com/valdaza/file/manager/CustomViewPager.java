/*
 * Stops a page swipe from starting when the drag begins over one of the listed views, by answering
 * canScroll with true for them. ViewPager then leaves the drag to that child.
 */
package com.valdaza.file.manager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager that leaves horizontal drags to the given scroll views (the toolbars and the
 * navigation bar of each page) instead of turning the page.
 */
public class CustomViewPager extends ViewPager {

	private int[] mScrollViewIds = new int[0];

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The array is stored as given and must not be null; each entry is compared with a view's
	 * getId().
	 */
	public void setScrollViewIds(int[] ids) {
		mScrollViewIds = ids;
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// super recurses into the children under the touch point, so a listed view nested deep
		// inside a page still matches.
		for (int id : mScrollViewIds) {
			if (v.getId() == id) {
				return true;
			}
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}
