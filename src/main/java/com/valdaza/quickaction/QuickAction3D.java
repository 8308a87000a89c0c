/*
 * Collects ActionItems. On show() it builds one inflated row per item inside a scrolling vertical
 * layout, makes that the PopupWindow's content and drops it below the anchor. Clicks on enabled
 * rows report the item's index and id to the listener, and they close the popup unless the item is
 * sticky. Each show rebuilds every row, so items added between shows appear.
 */
package com.valdaza.quickaction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valdaza.apps.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup menu anchored to a view, listing its action items one per row.
 */
public class QuickAction3D {

	public interface OnActionItemClickListener {
		/** pos is the item's index in add order, actionId its id. */
		void onItemClick(QuickAction3D source, int pos, int actionId);
	}

	private final Context mContext;
	private final List<ActionItem> mItems = new ArrayList<ActionItem>();
	private final PopupWindow mWindow;
	private OnActionItemClickListener mListener;
	private int mImageWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
	private int mImageHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	private int mTextSize;

	public QuickAction3D(Context context) {
		mContext = context;
		mWindow = new PopupWindow(context);
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background is set so that, with outside touch on, a touch outside the popup closes it.
		mWindow.setBackgroundDrawable(new ColorDrawable(0xF0202020));
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
	}

	public void setImageSize(float width, float height) {
		// Sizes are truncated to whole pixels (48.7 becomes 48) and apply only to rows that have
		// an icon.
		mImageWidth = (int) width;
		mImageHeight = (int) height;
	}

	public void setTextSize(int size) {
		// 0 keeps the layout's own size; an item's non-zero size overrides this one.
		mTextSize = size;
	}

	public void addActionItem(ActionItem item) {
		mItems.add(item);
	}

	public ActionItem getActionItem(int index) {
		// An index outside the items added so far throws.
		return mItems.get(index);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		LinearLayout rows = new LinearLayout(mContext);
		rows.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < mItems.size(); i++) {
			final ActionItem item = mItems.get(i);
			// pos is copied into a final variable so each row's listener reports its own index.
			final int pos = i;
			View row = inflater.inflate(R.layout.quickaction_item, rows, false);
			ImageView icon = (ImageView) row.findViewById(R.id.iv_icon);
			TextView title = (TextView) row.findViewById(R.id.tv_title);
			if (item.getIcon() != null) {
				icon.setImageDrawable(item.getIcon());
				icon.setLayoutParams(new LinearLayout.LayoutParams(mImageWidth, mImageHeight));
			} else {
				icon.setVisibility(View.GONE);
			}
			title.setText(item.getTitle());
			title.setTextColor(item.getTextColor());
			title.setGravity(item.getTextGravity());
			// The item's size is used first, then the popup's, then the layout's: an item size of
			// 0 with a popup size of 14 gives 14.
			int textSize = item.getTextSize() > 0 ? item.getTextSize() : mTextSize;
			if (textSize > 0) {
				title.setTextSize(textSize);
			}
			// Disabled rows get no click listener, so tapping them does nothing and the popup
			// stays open.
			if (item.isEnabled()) {
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mListener != null) {
							// The listener runs before the dismiss, while the popup is still
							// showing.
							mListener.onItemClick(QuickAction3D.this, pos, item.getActionId());
						}
						if (!item.isSticky()) {
							mWindow.dismiss();
						}
					}
				});
			}
			item.setView(row);
			rows.addView(row);
		}
		ScrollView scroller = new ScrollView(mContext);
		scroller.addView(rows);
		mWindow.setContentView(scroller);
		mWindow.showAsDropDown(anchor);
	}
}
