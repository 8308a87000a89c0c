/*
 * Feeds a ListView rows built from maps, each holding an optional icon, title and summary under
 * the KEY_ constants. setListItems() stores the caller's list itself, and getCount() and getView()
 * read it directly, so the list must be set before the adapter is used. getView() inflates a row
 * only when no recycled view is given, caches the row's child views in a ViewHolder kept as the
 * view's tag, and has the holder fill them from the map at that position.
 */
package com.valdaza.dialogs.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdaza.apps.R;

import java.util.HashMap;
import java.util.List;

public class IconicListAdapter extends BaseAdapter {
	
	public static final String KEY_ICON = "icon";
	
	public static final String KEY_TITLE = "title";
	
	public static final String KEY_SUMMARY = "summary";
	
	private List<HashMap<String, Object>> mItems;
	
	private Context mContext;
	
	private LayoutInflater mInflater;
	
	public IconicListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}
	
	@Override
	public HashMap<String, Object> getItem(int position) {
		return mItems.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift when items are inserted or removed.
		return position;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		if (view == null) {
			view = mInflater.inflate(R.layout.dialog_iconic_list_item, null);
			final ViewHolder holder = new ViewHolder();
			holder.mIcon = (ImageView) view.findViewById(R.id.list_item_icon);
			holder.mTitle = (TextView) view.findViewById(R.id.list_item_title);
			holder.mSummary = (TextView) view.findViewById(R.id.list_item_summary);
			view.setTag(holder);
		}
		
		final ViewHolder holder = (ViewHolder) view.getTag();
		
		// A position past the end of the list logs a wtf entry and returns a null view instead of
		// throwing.
		if (position >= mItems.size()) {
			Log.wtf("IconicListAdapter", "position out of range in adapter");
			view = null;
		} else {
			holder.setItem(mItems.get(position));
		}
		
		return view;
	}
	
	public List<HashMap<String, Object>> getListItems() {
		return this.mItems;
	}
	
	public void setListItems(List<HashMap<String, Object>> items) {
		this.mItems = items;
	}
	
	public class ViewHolder {
		private ImageView mIcon;
		
		private TextView mTitle;
		
		private TextView mSummary;
		
		/**
		 * Each field accepts two types: the icon takes a Drawable or an Integer drawable resource,
		 * and the title and summary take a String or an Integer string resource. A missing key or
		 * any other type sets that view to GONE, so a row with only a title shows no empty icon or
		 * summary.
		 */
		private void setItem(HashMap<String, Object> item) {
			Object icon = item.get(KEY_ICON);
			Object title = item.get(KEY_TITLE);
			Object summary = item.get(KEY_SUMMARY);
			
			if (icon != null && (icon instanceof Drawable)) {
				mIcon.setImageDrawable((Drawable) icon);
				mIcon.setVisibility(View.VISIBLE);
			} else if (icon != null && (icon instanceof Integer)) {
				mIcon.setImageResource((Integer) icon);
				mIcon.setVisibility(View.VISIBLE);
			} else {
				mIcon.setVisibility(View.GONE);
			}
			
			if (title != null && (title instanceof String)) {
				mTitle.setText((String) title);
				mTitle.setVisibility(View.VISIBLE);
			} else if (title != null && title instanceof Integer) {
				mTitle.setText(mContext.getString((Integer) title));
				mTitle.setVisibility(View.VISIBLE);
			} else {
				mTitle.setVisibility(View.GONE);
			}
			
			if (summary != null && (summary instanceof String)) {
				mSummary.setText((String) summary);
				mSummary.setVisibility(View.VISIBLE);
			} else if (summary != null && summary instanceof Integer) {
				mSummary.setText(mContext.getString((Integer) summary));
				mSummary.setVisibility(View.VISIBLE);
			} else {
				mSummary.setVisibility(View.GONE);
			}
		}
	}
}
