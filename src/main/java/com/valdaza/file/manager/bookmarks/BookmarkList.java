/*
 * Shows bookmarks in a ListView and keeps them in step with BookmarkDatabase. The constructor
 * loads all rows, sorts them case-insensitively by name and gives the adapter that list, so later
 * adds and removes on it show after notifyDataSetChanged. The add button opens a folder picker;
 * the picked folder gets a display name, is written to the database and appended to the in-memory
 * list, which is then resorted. Item clicks and long clicks go to the registered listeners, and
 * the empty-text view is animated in or out as the list empties or fills.
 */
package com.valdaza.file.manager.bookmarks;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.file.manager.bookmarks.BookmarkDatabase.Bookmark;
import com.valdaza.file.manager.filelist.FileDialogs;
import com.valdaza.file.manager.filelist.FileDialogs.OnFolderSelectedListener;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.FileType.Directories;
import com.valdaza.file.manager.util.ThumbnailUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BookmarkList
{
	/**
	 * Compares lowercased names, so "music" sorts after "Downloads" because "downloads" < "music";
	 * this order replaces the descending order the database query returns.
	 */
	class BookmarkComparator implements Comparator<BookmarkDatabase.Bookmark>
	{
		@Override
		public int compare(Bookmark b1, Bookmark b2)
		{
			return b1.getName().toLowerCase().compareTo(b2.getName().toLowerCase());
		}
	}
	
	/**
	 * Has no list of its own: it reads the outer mBookmarks field, and setListItems assigns that
	 * same field.
	 */
	class BookmarkListAdapter extends BaseAdapter
	{
		
		private LayoutInflater	mInflater;
		private Context					mContext;
		private Resources				mRes;
		
		public BookmarkListAdapter(Context context)
		{
			this.mInflater = LayoutInflater.from(context);
			this.mRes = context.getResources();
			this.mContext = context;
		}
		
		@Override
		public int getCount()
		{
			return mBookmarks.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return mBookmarks.get(position);
		}
		
		/**
		 * The position doubles as the id, so ids shift when items are added or removed.
		 */
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		/**
		 * Reuses a recycled row when given one; the ViewHolder stored as its tag means the view
		 * lookups run only when a new row is inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.fb_list_item_file, null);
				holder = new ViewHolder();
				holder.mFileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
				holder.mFileName = (TextView) convertView.findViewById(R.id.file_name);
				holder.mFileInfo = (TextView) convertView.findViewById(R.id.file_info);
				holder.mFileDate = (TextView) convertView.findViewById(R.id.file_date);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.setFile(mBookmarks.get(position));
			return convertView;
		}
		
		public void setListItems(ArrayList<Bookmark> list)
		{
			mBookmarks = list;
		}
		
		public class ViewHolder
		{
			private TextView		mFileDate;
			private ImageView		mFileIcon;
			private TextView		mFileInfo;
			private TextView		mFileName;
			
			/**
			 * The date line is blanked and the location shown as info; the folder icon stays
			 * unless the location is an existing directory, whose icon then comes from
			 * ThumbnailUtil.
			 */
			private void setFile(BookmarkDatabase.Bookmark file)
			{
				mFileName.setText(file.getName());
				mFileInfo.setText(file.getLocation());
				mFileDate.setText("");
				Drawable fileIcon = mRes.getDrawable(R.drawable.fb_folder);
				
				File f = new File(file.getLocation());
				if (f.isDirectory())
					fileIcon = ThumbnailUtil.getThumbnail(mContext, f);
				
				mFileIcon.setImageDrawable(fileIcon);
			}
		}
	}
	
	private BookmarkDatabase					mDatabaseHelper;
	private BookmarkListAdapter				mAdapter;
	private BookmarkList							mBookmarkList;
	private ArrayList<Bookmark>				mBookmarks;
	private OnBookmarkClickListener		mOnBookmarkClickListener;
	private OnBookmarkLongClickListener	mOnBookmarkLongClickListener;
	private TextView									mEmptyListText;
	private ListView									mListView;
	private ImageButton								mMenuBtn;
	
	private Context										mContext;
	
	/**
	 * Uses the root of the activity's content view as the container searched for the list views.
	 */
	public BookmarkList(Activity a)
	{
		this(a, (ViewGroup) a.findViewById(android.R.id.content).getRootView());
	}
	
	public BookmarkList(Context context, ViewGroup view)
	{
		mContext = context;
		mBookmarkList = this;
		
		mMenuBtn = (ImageButton) view.findViewById(R.id.add_bookmark);
		mListView = (ListView) view.findViewById(R.id.listview);
		mEmptyListText = (TextView) view.findViewById(R.id.no_results);
		
		mDatabaseHelper = new BookmarkDatabase(mContext);
		mAdapter = new BookmarkListAdapter(mContext);
		// The list must be loaded before setAdapter, since getCount reads mBookmarks.
		mBookmarks = mDatabaseHelper.selectAll();
		Collections.sort(mBookmarks, new BookmarkComparator());
		
		// setListItems writes the outer mBookmarks field itself, so here it reassigns the list
		// just loaded.
		mAdapter.setListItems(mBookmarks);
		mListView.setAdapter(mAdapter);
		// Shows the empty message with its animation when no bookmarks were stored.
		setEmptyListText(mBookmarks.isEmpty());
		
		mMenuBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FileDialogs fileDialogs = new FileDialogs(mContext);
				fileDialogs.setOnFolderSelectedListener(new OnFolderSelectedListener()
				{
					@Override
					public void OnFolderSelected(File folder)
					{
						String name = folder.getName();
						String loc = folder.getAbsolutePath();
						FileType.Directories type = FileType.getDirectoryType(loc);
						// The root gets its own name here, but a directory type matched below
						// replaces it.
						if (loc.equals("/"))
							name = mContext.getString(R.string.fbj_system_root);
						// well-known directories get a localized bookmark name
						switch (type)
						{
							case EXTERNAL_STORAGE_DIR:
								name = mContext.getString(R.string.fbj_external_storage);
								break;
							case DOWNLOAD_DIR:
								name = mContext.getString(R.string.fbj_downloads);
								break;
							case PICTURE_DIR:
								name = mContext.getString(R.string.fbj_pictures);
								break;
							case MUSIC_DIR:
								name = mContext.getString(R.string.fbj_music);
								break;
							case VIDEO_DIR:
								name = mContext.getString(R.string.fbj_videos);
								break;
							case DOCUMENTS_DIR:
								name = mContext.getString(R.string.fbj_docuemnts);
								break;
							default:
								break;
						}
						// The in-memory list below is updated whatever the insert returns.
						mDatabaseHelper.insert(name, loc);
						
						Bookmark b = new Bookmark();
						b.setName(name);
						b.setLocation(loc);
						mBookmarks.add(b);
						// Resorting puts the new entry at its alphabetical place, so list
						// positions still match click indexes.
						Collections.sort(mBookmarks, new BookmarkComparator());
						mAdapter.notifyDataSetChanged();
						// The list now has at least one item, so the empty text is hidden and the
						// list shown.
						setEmptyListText(false);
					}
				});
				fileDialogs.getDialog(FileDialogs.D_PICK_FOLDER).show();
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id)
			{
				// The index maps straight into mBookmarks because the adapter serves that same
				// list in that order.
				if (mOnBookmarkClickListener != null)
					mOnBookmarkClickListener.OnBookmarkClick(mBookmarks.get(index));
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id)
			{
				if (mOnBookmarkLongClickListener != null)
					mOnBookmarkLongClickListener.OnBookmarkLongClick(mBookmarkList,
							mBookmarks.get(index));
				// Returning true consumes the long press, so no plain click follows even when no
				// listener is set.
				return true;
			}
		});
	}
	
	/**
	 * Writes through a new BookmarkDatabase on each call and touches no BookmarkList on screen, so
	 * an open list shows the bookmark only after it is rebuilt. Naming follows the same rules as
	 * the add button.
	 */
	public static void addBookmark(Context context, FileInfo file)
	{
		BookmarkDatabase database = new BookmarkDatabase(context);
		
		String name = file.getFilename();
		String loc = file.getPath();
		Directories type = FileType.getDirectoryType(loc);
		if (loc.equals("/"))
			name = context.getString(R.string.fbj_system_root);
		switch (type)
		{
			case EXTERNAL_STORAGE_DIR:
				name = context.getString(R.string.fbj_external_storage);
				break;
			case DOWNLOAD_DIR:
				name = context.getString(R.string.fbj_downloads);
				break;
			case PICTURE_DIR:
				name = context.getString(R.string.fbj_pictures);
				break;
			case MUSIC_DIR:
				name = context.getString(R.string.fbj_music);
				break;
			case VIDEO_DIR:
				name = context.getString(R.string.fbj_videos);
				break;
			case DOCUMENTS_DIR:
				name = context.getString(R.string.fbj_docuemnts);
				break;
			default:
				break;
		}
		database.insert(name, loc);
	}
	
	/**
	 * Same naming as the add button, but writes to a caller-supplied database instead of opening a
	 * new one per call.
	 */
	public static void addBookmark(Context context, BookmarkDatabase database, File file)
	{
		String name = file.getName();
		String loc = file.getAbsolutePath();
		Directories type = FileType.getDirectoryType(loc);
		if (loc.equals("/"))
			name = context.getString(R.string.fbj_system_root);
		switch (type)
		{
			case EXTERNAL_STORAGE_DIR:
				name = context.getString(R.string.fbj_external_storage);
				break;
			case DOWNLOAD_DIR:
				name = context.getString(R.string.fbj_downloads);
				break;
			case PICTURE_DIR:
				name = context.getString(R.string.fbj_pictures);
				break;
			case MUSIC_DIR:
				name = context.getString(R.string.fbj_music);
				break;
			case VIDEO_DIR:
				name = context.getString(R.string.fbj_videos);
				break;
			case DOCUMENTS_DIR:
				name = context.getString(R.string.fbj_docuemnts);
				break;
			default:
				break;
		}
		database.insert(name, loc);
	}
	
	/**
	 * The database delete drops every row with this location, while remove() matches by identity
	 * since Bookmark has no equals, so b should be the instance taken from this list.
	 */
	public void deleteBookmark(Bookmark b)
	{
		mDatabaseHelper.deleteBookmark(b.getLocation());
		mBookmarks.remove(b);
		mAdapter.notifyDataSetChanged();
		setEmptyListText(mBookmarks.isEmpty());
	}
	
	public void setOnBookmarkClickListener(OnBookmarkClickListener l)
	{
		mOnBookmarkClickListener = l;
	}
	
	public void setOnBookmarkLongClickListener(OnBookmarkLongClickListener l)
	{
		mOnBookmarkLongClickListener = l;
	}
	
	/**
	 * True shows the empty text with the appear animation unless it is already visible, leaving
	 * the list alone; false hides the text with the disappear animation and brings the list back
	 * if it was hidden.
	 */
	private void setEmptyListText(boolean state)
	{
		if (state && mEmptyListText.getVisibility() != View.VISIBLE)
		{
			mEmptyListText.setVisibility(View.VISIBLE);
			mEmptyListText.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.appear));
			
		}
		else if (!state)
		{
			if (mEmptyListText.getVisibility() == View.VISIBLE)
			{
				mEmptyListText
						.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.disappear));
				mEmptyListText.setVisibility(View.GONE);
			}
			if (mListView.getVisibility() != View.VISIBLE)
			{
				mListView.setVisibility(View.VISIBLE);
				mListView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.appear));
			}
		}
	}
}
