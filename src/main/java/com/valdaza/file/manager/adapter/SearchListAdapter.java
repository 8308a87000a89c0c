package com.valdaza.file.manager.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.file.manager.filelist.FileInfo;

import java.util.List;

/**
 * Adapter for search results. Each row shows the name, full path and icon.
 */
public class SearchListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<FileInfo> mFiles;

	/**
	 * The application context is used, so inflated rows hold no reference to the activity.
	 */
	public SearchListAdapter(Activity activity) {
		mInflater = LayoutInflater.from(activity.getApplicationContext());
	}

	public int getCount() {
		return mFiles.size();
	}

	public FileInfo getItem(int position) {
		return mFiles.get(position);
	}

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

			// Creates a ViewHolder and store references to the four children views
			holder = new ViewHolder();
			// There is no info layout here, so the layout's own visibility is used.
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
			Log.wtf("SearchListAdapter", "position out of range in adapter");
			convertView = null;
		} else {
			// Bind the data efficiently with the holder
			holder.setFile(mFiles.get(position));
		}

		return convertView;
	}
	
	public List<FileInfo> getListItems() {
		return mFiles;
	}

	public void setListItems(List<FileInfo> mFiles) {
		this.mFiles = mFiles;
	}

	public class ViewHolder {
		private ImageView mFileIcon;
		private TextView mFileName;
		private TextView mFileInfo;
		private TextView mFileDate;
		
		/**
		 * The date is cleared on every bind because this row shows the path instead.
		 */
		private void setFile(FileInfo fileInfo) {
			mFileName.setText(fileInfo.getFilename());
			mFileInfo.setText(fileInfo.getPath());
			mFileDate.setText("");
			mFileIcon.setImageDrawable(fileInfo.getFileIcon());
		}
	}
}
