/*
 * Adapts a list of string maps to grid cells that each show a title and an icon loaded from the
 * map's "icon" URL by the shared Universal Image Loader, with memory and disc caching. Cells are
 * recycled through a ViewHolder kept in each view's tag. When an icon finishes loading, the panel
 * behind it is shown and painted with the image's top-left pixel color. While an icon is loading
 * or after it fails, that panel is hidden. setListItems must be called before the adapter is used,
 * since the count is read from that list.
 */
package com.valdaza.boot.logos.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.HashMap;
import java.util.List;

public class IconGridAdapter extends BaseAdapter {

	/**
	 * The process-wide ImageLoader singleton, shared with any other user of the library.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private List<HashMap<String,String>> mListItems;

	private LayoutInflater mInflater;
	/**
	 * Built once per adapter and reused for every image request.
	 */
	private DisplayImageOptions options;

	private static final String TAG = "IconGridAdapter";

	public IconGridAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		// Configures the shared loader with default settings each time an adapter is built.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		options = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.cacheOnDisc()
		.build();
	}
	
	public void setListItems(List<HashMap<String,String>> listItems) {
		mListItems = listItems;
	}

	public List<HashMap<String,String>> getListItems() {
		return mListItems;
	}
	
	@Override
	public int getCount() {
		// Reads the list directly, so the list must already be set when the grid asks for its
		// size.
		return mListItems.size();
	}

	@Override
	public HashMap<String,String> getItem(int position) {
		// An out-of-range position gives null, for example getItem(3) with three items.
		try {
			return mListItems.get(position);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as the id, so ids follow positions rather than items.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		// A new cell is inflated and its views cached only when the grid has no view to recycle.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.bl_icon_grid, null);
			holder = new ViewHolder();
			holder.mIconBackground = ((LinearLayout) convertView.findViewById(R.id.icon_background));
			holder.mIcon = (ImageView) convertView.findViewById(com.valdaza.dxd2.logo.replacer.R.id.icon);
			holder.mTitle = (TextView) convertView.findViewById(com.valdaza.dxd2.logo.replacer.R.id.name);
			convertView.setTag(holder);
		} else {
			// A recycled cell reuses its holder, and setItem below overwrites its title and icon.
			holder = (ViewHolder) convertView.getTag();
		}

		if (position >= mListItems.size()) {
			Log.i(TAG, "WTF: position out of range in adapter");
			convertView = null;
		} else {
			holder.setItem(getItem(position));
		}

		return convertView;
	}	

	/**
	 * Inner class, so its callbacks can reach the adapter's imageLoader and options.
	 */
	class ViewHolder {
		private ImageView mIcon;
		private TextView mTitle;
		private LinearLayout mIconBackground;

		public void setItem(HashMap<String,String> item) {
			// Expects "icon" and "title" keys; the title text is used without a null check.
			String iconURL = item.get("icon");
			String title = item.get("title");
			mTitle.setText(title);
			// For example, a 12-character title marks the view selected, while an 11-character one
			// leaves its selected state unchanged.
			if (title.length() >= 12) mTitle.setSelected(true);

			imageLoader.displayImage(iconURL, mIcon, options, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// Hides the background while the icon loads, so a recycled cell does not show
					// the previous icon's color.
					mIconBackground.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					mIconBackground.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					mIconBackground.setVisibility(View.VISIBLE);
					// For example, an icon whose corner pixel is opaque white gives a white panel,
					// so the icon blends into its tile.
					int bgColor = loadedImage.getPixel(0, 0);
					mIconBackground.setBackgroundColor(bgColor);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					// A newer load of this view superseded this one and sets the tile itself.
				}

			});
		}
	}

}
