package com.valdaza.file.manager.toolbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.file.manager.filelist.FileList;

import java.util.Arrays;
import java.util.List;

/**
 * This class allows the setup of a toolbar in a FileList
 */
public class FileListToolbar {

	/** This enum contains all the tools that will appear in the toolbar. */
	public static enum ToolbarItem {
		/** Go to the home directory tool. */
		GO_HOME,
		/** Go up a directory tool. */
		UP_DIR,
		/** Allow multi select mode tool. */
		MULTI_SEL,
		/** Open a dialog for user to type in the dir they want tool. */
		JUMP_TO_DIR,
		/** Create new empty file tool. */
		NEW_FILE,
		/** Switch between grid and list view of the file list. */
		FILE_VIEW,
		
		/** Behaves the same way as a back button so the user can go back to previous directory. */
		GO_BACK,
		/** Behaves like the forward button so user can quick move through the dir history. */
		GO_FRWD,
		/** Opens a dialog so the user can chose the sort method. */
		SORT_TYPE,
		/** Tapping this looks for files by searching with given parameters. */
		SEARCH,
		/** Opens a dialog so the user can filter the current dir using the specified text. */
		FILTER,

		/** Bookmark dialog tool. */
		BOOKMARKS,
		/** Reload the dir tool. */
		REFRESH,
		/** Preferences tool. */
		PREFERENCES,
		/** Exit tool. */
		EXIT,
		
		/** Selects all. */
		SELECT_ALL,
		/** Deselects all. */
		UNSELECT_ALL,
		/** Cancel multi selection. */
		CANCEL_MULTI_SEL,
		
		// Multi select options
		/** Move files dialog tool. */
		MOVE_FILES,
		/** Copy files dialog tool. */
		COPY_FILES,
		/** Delete files tool. */
		DELETE_FILES,
		/** Share files tool. */
		SHARE_FILES,
		/** Compress/Archive files tool. */
		COMPRESS_FILES,
		/**
		 * Every constant needs a case in both getDrawableId and getStringId, or it falls through
		 * to the -1 default.
		 */
		;
	}

	/** Callback interface for when an item in the toolbar is clicked. */
	public interface OnToolbarItemClickListener {
		/**
		 * fb is the FileList the click applies to. In FileListToolbar this is the list the toolbar
		 * was built for; MainToolbar passes the list of the page currently shown.
		 */
		public void OnToolbarItemClick(FileList fb, View v, ToolbarItem item);
	}
	
	/** This describes the different toolbar views that can be displayed. */
	public static enum ToolbarView {
		/** Toolbar is shown at top of FileList. */
		TOP_TOOLBAR,
		/** Toolbar is shown at bottom of FileList. */
		BTM_TOOLBAR,
		/** No toolbar shown. */
		GONE
	}
	
	/** Listener that will notify when a toolbar item is clicked. */
	private OnToolbarItemClickListener mOnToolbarItemClickListener;
	
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private FileList mFileList;
	
	private LinearLayout mTopToolbar;
	private LinearLayout mBtmToolbar;
	private HorizontalScrollView mTopScroller;
	private HorizontalScrollView mBtmScroller;
	
	private LinearLayout mToolbarLayout;
	private HorizontalScrollView mScroller;
	
	private List<ToolbarItem> mToolbarItems;
	
	/**
	 * Instantiates a new FileListToolbar class. This class does basically all
	 * the work to show a toolbar on a <code>FileList</code>
	 * 
	 * @param fileList the <code>FileList</code> to be used.
	 */
	@SuppressWarnings("deprecation")
	public FileListToolbar(FileList fileList) {
		mFileList = fileList;
		// fileList.mRootView must already contain both toolbars and both scrollers, since setView
		// reads the visibility of both scrollers whichever view is chosen.
		mContext = fileList.mContext;
		mTopToolbar = (LinearLayout) fileList.mRootView.findViewById(R.id.top_toolbar);
		mBtmToolbar = (LinearLayout) fileList.mRootView.findViewById(R.id.btm_toolbar);
		mTopScroller = (HorizontalScrollView) fileList.mRootView.findViewById(R.id.hsv_top_toolbar);
		mBtmScroller = (HorizontalScrollView) fileList.mRootView.findViewById(R.id.hsv_btm_toolbar);
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Sets the <code>OnToolbarItemClickListener</code> and notified when a toolbar
	 * item is clicked.
	 * 
	 * @param onToolbarItemClickListener the <code>OnToolbarItemClickListener</code>
	 * to notify.
	 */
	public void setOnToolbarItemClickListener(OnToolbarItemClickListener onToolbarItemClickListener) {
		mOnToolbarItemClickListener = onToolbarItemClickListener;
	}
	
	/**
	 * Set the toolbar to be shown at top, bottom, or not at all
	 * 
	 * @param view the <code>ToolbarView</code> that should be shown.
	 */
	public void setView(ToolbarView view) {
		// After TOP_TOOLBAR or BTM_TOOLBAR exactly one scroller is visible. After GONE both are
		// hidden and the active layout is null. Items are not moved between layouts, so call
		// setToolbarItems again after switching.
		switch(view) {
			case TOP_TOOLBAR:
				mToolbarLayout = mTopToolbar;
				mScroller = mTopScroller;
				if (mBtmScroller.getVisibility() == View.VISIBLE) {
					mBtmScroller.setVisibility(View.GONE);
				}
				if (mTopScroller.getVisibility() != View.VISIBLE) {
					mTopScroller.setVisibility(View.VISIBLE);
				}
				break;
			case BTM_TOOLBAR:
				mToolbarLayout = mBtmToolbar;
				mScroller = mBtmScroller;
				if (mTopScroller.getVisibility() == View.VISIBLE) {
					mTopScroller.setVisibility(View.GONE);
				}
				// mScroller is mBtmScroller at this point.
				if (mScroller.getVisibility() != View.VISIBLE) {
					mScroller.setVisibility(View.VISIBLE);
				}
				break;
			case GONE:
				mToolbarLayout = null;
				mScroller = null;
				if (mTopScroller.getVisibility() == View.VISIBLE) {
					mTopScroller.setVisibility(View.GONE);
				}
				if (mBtmScroller.getVisibility() == View.VISIBLE) {
					mBtmScroller.setVisibility(View.GONE);
				}
				break;
		}
	}

	/**
	 * Call only after setView with TOP_TOOLBAR or BTM_TOOLBAR. In the GONE state mToolbarLayout is
	 * null.
	 */
	public void slideToolbarUp() {
		mToolbarLayout.startAnimation(AnimationUtils.loadAnimation(
				mContext, R.anim.slide_up));
	}
	
	/**
	 * Sets up the toolbar with all the specified tools.
	 * 
	 * @param items  the <code>ToolbarItem</code> array containing all the tools
	 * that should be shown.
	 */
	public void setToolbarItems(ToolbarItem[] items) {
		// In this case the previous item list is kept and nothing is rebuilt.
		if (mToolbarLayout == null) return; // toolbar is in GONE state
		
		// Arrays.asList gives a fixed-size list backed by the caller's array, so later writes to
		// that array show up in getToolbarItems.
		mToolbarItems = Arrays.asList(items);
		mToolbarLayout.removeAllViews();
		for (ToolbarItem item : items) {
			// Passing the parent gives the view the parent's layout params. attachToRoot is false
			// because addView below attaches it, and adding a view that already has a parent
			// throws.
			View view = mLayoutInflater.inflate(R.layout.fb_menu_item, mToolbarLayout, false);
			ImageView img = (ImageView) view.findViewById(R.id.icon);
			TextView name = (TextView) view.findViewById(R.id.name);
			String text = mContext.getString(getStringId(item));
			int drawableId = getDrawableId(item);
			img.setImageResource(drawableId);
			name.setText(text);
			// The click listener reads the item back from this tag.
			view.setTag(item);
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The click sound is played here only when the view has sound effects enabled.
					if (v.isSoundEffectsEnabled()) v.playSoundEffect(SoundEffectConstants.CLICK);
					// With no listener set, a click only plays the sound.
					if (mOnToolbarItemClickListener != null) {
						ToolbarItem item = (ToolbarItem) v.getTag();
						mOnToolbarItemClickListener.OnToolbarItemClick(mFileList, v, item);
					}
				}
			});
			mToolbarLayout.addView(view);
		}
		// Runs 100 ms later so the new children are laid out first, then scrolls back to the
		// leftmost item.
		mScroller.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mScroller.fullScroll(View.FOCUS_LEFT);
			}
		}, 100L);
	}
	
	/**
	 * Returns all the tools that have been added to this toolbar.
	 * 
	 * @return list containing the <code>ToolbarItem</code> that have been added to
	 * this toolbar.
	 */
	public List<ToolbarItem> getToolbarItems() {
		// Null until setToolbarItems runs while a toolbar is shown.
		return mToolbarItems;
	}
	
	/** Gets the image resource of a given {@link ToolbarItem} */
	public static int getDrawableId(ToolbarItem item) {
		switch (item) {
			case GO_HOME:
				return R.drawable.fb_home;
			case UP_DIR:
				return R.drawable.tb_up;
			case MULTI_SEL:
				return R.drawable.tb_multi_sel;
			case JUMP_TO_DIR:
				return R.drawable.tb_jump;
			case NEW_FILE:
				return R.drawable.tb_add;
			case FILE_VIEW:
				return R.drawable.tb_view;
				
			case GO_BACK:
				return R.drawable.tb_back;
			case GO_FRWD:
				return R.drawable.tb_next;
				
			case SORT_TYPE:
				return R.drawable.tb_sort;
				
			case SEARCH:
				return R.drawable.tb_search;
			case FILTER:
				return R.drawable.tb_filter;
				
			case BOOKMARKS:
				return R.drawable.tb_bookmark;
			case REFRESH:
				return R.drawable.tb_refresh;
			case PREFERENCES:
				return R.drawable.tb_prefs;
				
			case EXIT:
				// EXIT and CANCEL_MULTI_SEL share the same icon.
				return R.drawable.tb_cancel;
				
			case SELECT_ALL:
				return R.drawable.tb_select;
			case UNSELECT_ALL:
				return R.drawable.tb_deselect;
			case CANCEL_MULTI_SEL:
				return R.drawable.tb_cancel;
				
			case MOVE_FILES:
				return R.drawable.tb_move;
			case COPY_FILES:
				return R.drawable.tb_copy;
			case DELETE_FILES:
				return R.drawable.tb_delete;
			case SHARE_FILES:
				return R.drawable.tb_share;
			case COMPRESS_FILES:
				return R.drawable.tb_compress;
				
			// Reached only by a constant that has no case here. Every current constant has one.
			default:
				return -1;
		}
	}

	/** Gets the string resource of a given {@link ToolbarItem} */
	public static int getStringId(ToolbarItem item) {
		switch (item) {
			case GO_HOME:
				return R.string.tb_home;
			case UP_DIR:
				return R.string.tb_up;
			case MULTI_SEL:
				return R.string.tb_multi;
			case JUMP_TO_DIR:
				return R.string.tb_jump;
			case NEW_FILE:
				return R.string.tb_new;
			case FILE_VIEW:
				return R.string.tb_view;
				
			case GO_BACK:
				return R.string.tb_back;
			case GO_FRWD:
				return R.string.tb_next;
				
			case SORT_TYPE:
				return R.string.tb_sort;
				
			case SEARCH:
				return R.string.tb_search;
			case FILTER:
				return R.string.tb_filter;
				
			case BOOKMARKS:
				return R.string.tb_bookmark;
			case REFRESH:
				return R.string.tb_refresh;
			case PREFERENCES:
				return R.string.tb_prefs;
				
			case EXIT:
				return R.string.tb_exit;
				
			case SELECT_ALL:
				return R.string.tb_select;
			case UNSELECT_ALL:
				return R.string.tb_unselect;
			case CANCEL_MULTI_SEL:
				return R.string.tb_cancel;
				
			case MOVE_FILES:
				return R.string.tb_move;
			case COPY_FILES:
				return R.string.tb_copy;
			case DELETE_FILES:
				return R.string.tb_delete;
			case SHARE_FILES:
				return R.string.tb_share;
			case COMPRESS_FILES:
				return R.string.tb_compress;
				
			// Reached only by a constant that has no case here. The result goes straight to
			// Context.getString when building the toolbar.
			default:
				return -1;
		}
	}
	
}
