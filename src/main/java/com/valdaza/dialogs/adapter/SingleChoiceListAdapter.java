/*
 * Feeds a ListView rows that each pair a compound button with a text label, read from maps keyed
 * by KEY_CHECKED and KEY_TEXT. Like the iconic adapter, it keeps the caller's list as given,
 * inflates a row only when no recycled view is passed in, and caches the row's views in a
 * ViewHolder tag. The protected constructor lets the row layout and the button id change, while
 * the label is always looked up under R.id.title.
 */
package com.valdaza.dialogs.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valdaza.apps.R;

import java.util.HashMap;
import java.util.List;

public class SingleChoiceListAdapter extends BaseAdapter {
	
	public static final String KEY_CHECKED = "checked";
	
	public static final String KEY_TEXT = "text";
	
	private List<HashMap<String, Object>> mItems;
	
	private LayoutInflater mInflater;
	
	private final int mRowLayout, mButtonId;
	
	public SingleChoiceListAdapter(Context context) {
		// Uses the radio-button row layout together with its radio_button id.
		this(context, R.layout.dialog_list_item_with_radio_btn, R.id.radio_button);
	}
	
	/**
	 * For subclasses whose row holds another kind of compound button.
	 */
	protected SingleChoiceListAdapter(Context context, int rowLayout, int buttonId) {
		mInflater = LayoutInflater.from(context);
		mRowLayout = rowLayout;
		mButtonId = buttonId;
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
		// As with the iconic adapter, the id is the position, so it changes when rows move.
		return position;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		if (view == null) {
			view = mInflater.inflate(mRowLayout, null);
			final ViewHolder holder = new ViewHolder();
			holder.mButton = (CompoundButton) view.findViewById(mButtonId);
			holder.mText = (TextView) view.findViewById(R.id.title);
			view.setTag(holder);
		}
		
		final ViewHolder holder = (ViewHolder) view.getTag();
		
		// A position past the end of the list logs an entry and returns a null view rather than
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
		private CompoundButton mButton;
		
		private TextView mText;
		
		private void setItem(HashMap<String, Object> item) {
			Object checked = item.get(KEY_CHECKED);
			Object text = item.get(KEY_TEXT);
			
			// A missing or non-Boolean flag hides the button entirely rather than showing it
			// unchecked.
			if (checked != null && (checked instanceof Boolean)) {
				mButton.setChecked((Boolean) checked);
				mButton.setVisibility(View.VISIBLE);
			} else {
				mButton.setVisibility(View.GONE);
			}
			
			// Only a String label is shown; there is no resource-id form, so an Integer here hides
			// the label.
			if (text != null && (text instanceof String)) {
				mText.setText((String) text);
				mText.setVisibility(View.VISIBLE);
			} else {
				mText.setVisibility(View.GONE);
			}
		}
	}
}
