/*
 * Plain holder of one popup row's settings. QuickAction3D reads them when it builds the rows and
 * stores each built row back through the package-private setView.
 */
package com.valdaza.quickaction;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

/**
 * One entry of a QuickAction3D popup: an icon and a title.
 */
public class ActionItem {

	/**
	 * -1 until set; passed to the click listener as actionId.
	 */
	private int mActionId = -1;
	private String mTitle;
	private Drawable mIcon;
	private boolean mSticky;
	private boolean mEnabled = true;
	private int mTextColor = Color.WHITE;
	private int mTextGravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
	private int mTextSize;
	private View mView;

	/**
	 * Leaves the id at -1 and the title and icon null, for the setters to fill in.
	 */
	public ActionItem() {
	}

	/**
	 * Color, gravity and size keep their defaults: white text, left-aligned and centered
	 * vertically, in the popup's size.
	 */
	public ActionItem(int actionId, String title, Drawable icon) {
		mActionId = actionId;
		mTitle = title;
		mIcon = icon;
	}

	public int getActionId() { return mActionId; }
	public void setActionId(int actionId) { mActionId = actionId; }

	public String getTitle() { return mTitle; }
	public void setTitle(String title) { mTitle = title; }

	public Drawable getIcon() { return mIcon; }
	public void setIcon(Drawable icon) { mIcon = icon; }

	/** A sticky item leaves the popup open when clicked. */
	public boolean isSticky() { return mSticky; }
	public void setSticky(boolean sticky) { mSticky = sticky; }

	/** A disabled item is shown but not clickable, e.g. a header. */
	public boolean isEnabled() { return mEnabled; }
	public void setEnabled(boolean enabled) { mEnabled = enabled; }

	public int getTextColor() { return mTextColor; }
	public void setTextColor(int textColor) { mTextColor = textColor; }

	public int getTextGravity() { return mTextGravity; }
	public void setTextGravity(int textGravity) { mTextGravity = textGravity; }

	/** 0 keeps the popup's text size. */
	public int getTextSize() { return mTextSize; }
	public void setTextSize(int textSize) { mTextSize = textSize; }

	/** The row QuickAction3D.show() built for this item; null before it is shown. */
	public View getView() { return mView; }
	/**
	 * Package-private, so only code in this package (QuickAction3D.show) sets it; each show()
	 * replaces it.
	 */
	void setView(View view) { mView = view; }
}
