package com.valdaza.file.manager.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.ThumbnailUtil;

import java.util.List;

/**
 * Adapter for the file browser list. It styles each row from the owning FileList's view mode,
 * theme and multi-select state.
 */
public class FileListAdapter extends BaseAdapter {
	private static final String TAG = "FileListAdapter";
	private LayoutInflater mInflater;
	private Context mContext;
	private List<FileInfo> mFiles;
	private FileList mFileList;
	
	/**
	 * The context and FileList come from one object, so the strings, colors and theme always match
	 * that list.
	 */
	public FileListAdapter(FileList fileList) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(fileList.mContext);
		mContext = fileList.mContext;
		mFileList = fileList;
	}

	/**
	 * mFiles is only assigned in setListItems, so that must be called before the list asks for a
	 * count.
	 */
	public int getCount() {
		return mFiles.size();
	}

	public FileInfo getItem(int position) {
		return mFiles.get(position);
	}

	/**
	 * The id is the position, so ids change whenever the list is re-sorted or filtered.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary calls
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no need
		// to reinflate it. We only inflate a new View when the convertView supplied
		// by ListView is null.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.fb_list_item_file, null);

			// Creates a ViewHolder and store references to the children views
			holder = new ViewHolder();
			holder.mInfoLayout = (RelativeLayout)convertView.findViewById(R.id.file_info_layout);
			holder.mFileIcon = (ImageView)convertView.findViewById(R.id.file_icon);
			holder.mFileName = (TextView)convertView.findViewById(R.id.file_name);
			holder.mFileInfo = (TextView)convertView.findViewById(R.id.file_info);
			holder.mFileDate = (TextView)convertView.findViewById(R.id.file_date);
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextView
			// and the ImageView
			holder = (ViewHolder)convertView.getTag();
		}

		if (position >= mFiles.size()) {
			Log.wtf(TAG, "position out of range in adapter");
			convertView = null;
		} else {
			// Bind the data efficiently with the holder
			FileInfo fileInfo = mFiles.get(position);
			// Both branches set the background because recycled rows would otherwise keep a
			// previous row's selection highlight. Zero is fully transparent.
			if(fileInfo.isSelected())
				convertView.setBackgroundColor(0x58257998);
			else
				convertView.setBackgroundColor(0x00000000);
			holder.setFile(mFiles.get(position));
		}

		return convertView;
	}
	
	public List<FileInfo> getListItems() {
		return mFiles;
	}

	/**
	 * Keeps the caller's list itself, not a copy.
	 */
	public void setListItems(List<FileInfo> mFiles) {
		this.mFiles = mFiles;
	}

	public class ViewHolder {
		private RelativeLayout mInfoLayout;
		private ImageView mFileIcon;
		private TextView mFileName;
		private TextView mFileInfo;
		private TextView mFileDate;
		
		/**
		 * Every field is rewritten on each call because the holder may belong to a recycled row.
		 */
		private void setFile(FileInfo fileInfo) {
			
			styleListItem();
			
			Typeface tf = null;
			
			// Set font if this item is a font
			if (fileInfo.getFileType() == FileType.FileTypes.FONT) {
				try {
					tf = Typeface.createFromFile(fileInfo.getPath());
				} catch (Exception e) {
					Log.e(TAG, "Failed loading font '" + fileInfo.getPath() + "'", e);
				}
			}
			// This also runs with null for non-font files and for fonts that failed to load,
			// clearing a typeface left by a recycled row.
			mFileName.setTypeface(tf);
			mFileName.setText(fileInfo.getFilename());
			StringBuilder text = new StringBuilder();
			String size = fileInfo.getSizeStr();
			String perms = fileInfo.getPermissions();
			String date = fileInfo.getDate();
			// The ".." entry shows a localized label instead of size and permissions.
			if (fileInfo.getFilename().equals("..")) {
				text.append(mContext.getString(R.string.fb_parent_folder));
			} else {
				// Directories show no size. The space separates size from the permissions that
				// follow.
				if (!fileInfo.isDirectory() && size != null)
					text.append(size).append(" ");
				if (perms != null)
					text.append(perms);
			}

			// An empty string is used instead of null so the previous row's date is cleared.
			if (date == null)
				date = "";
			mFileInfo.setText(text.toString());
			mFileDate.setText(date);

			// Multi Selection Mode...
			if (mFileList.mMultiSelMode && fileInfo.isSelected()) {
				mFileIcon.setImageDrawable(fileInfo.getFileIcon());
				try {
					Bitmap checkIcon =
							((BitmapDrawable)mContext.getResources().
									getDrawable(R.drawable.check_mark))
									.getBitmap();
					checkIcon = Bitmap.createScaledBitmap(
							checkIcon, 40, 40, true);
					// A non-bitmap icon throws ClassCastException here. It is caught below and
					// logged, and the row keeps the plain icon set above.
					Bitmap bigIcon = ((BitmapDrawable)fileInfo.getFileIcon()).getBitmap();
					// The icon is 72x72 and the check is 40x40, so the check covers only part of
					// the icon.
					bigIcon = Bitmap.createScaledBitmap(bigIcon, 72, 72, true);

					bigIcon = ThumbnailUtil.drawBitmapOnBitmap(bigIcon, checkIcon);
					mFileIcon.setImageBitmap(bigIcon);
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "Failed setting icon for " + fileInfo.getFilename(), e);
				} catch (Exception e) {
					Log.e(TAG, "Failed setting icon for " + fileInfo.getFilename(), e);
				}

				int color = mContext.getResources().getColor(R.color.fb_color_sel);
				mFileName.setTextColor(color);
				mFileInfo.setTextColor(color);
				mFileDate.setTextColor(color);
			} else {
				// Text Color
	    		int txtColor;
	    		// The text color is reset here so a row that was last drawn as selected loses the
	    		// selection color.
	    		switch (mFileList.mTheme) {
	    		case Light_Theme:
	    			txtColor = Color.BLACK;
	    			break;
	    		case Dark_Theme:
	    			txtColor = Color.WHITE;
	    			break;
    			default:
    				txtColor = Color.WHITE;
    				break;
	    		}

				mFileIcon.setImageDrawable(fileInfo.getFileIcon());
				mFileName.setTextColor(txtColor);
				mFileInfo.setTextColor(txtColor);
				mFileDate.setTextColor(txtColor);
			}
		}
		
		/**
		 * Only the detailed list shows size, permissions and date. Both simple views hide them.
		 */
		private void styleListItem() {
	    	switch (mFileList.mFileView) {
	    	case DETAILED_LISTVIEW:
	    		mInfoLayout.setVisibility(View.VISIBLE);
	    		break;
	    	case SIMPLE_LISTVIEW:
	    		mInfoLayout.setVisibility(View.GONE);
	    		break;
	    	case SIMPLE_GRIDVIEW:
	    		mInfoLayout.setVisibility(View.GONE);
	    		break;
	    	}
		}
	}
}
