package com.valdaza.file.manager.toolbar;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.file.manager.RootBrowser;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.toolbar.FileListToolbar.OnToolbarItemClickListener;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;

/**
 * This class allows the setup of a toolbar in a RootBrowser
 */
public class MainToolbar {

	/** Listener that will notify when a toolbar item is clicked. */
	private OnToolbarItemClickListener mOnToolbarItemClickListener;
	
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	
	private LinearLayout mToolbarLayout;
	private HorizontalScrollView mScroller;
	
	/**
	 * Instantiates a new MainToolbar class. This class does basically all
	 * the work to show a toolbar on a <code>RootBrowser</code>
	 * 
	 * @param context
	 *            the <code>Context</code> to be used.
	 * @param v
	 *            the root view containing the toolbar.
	 */
	@SuppressWarnings("deprecation")
	public MainToolbar(Context context, ViewGroup v) {
		mContext = context;
		// Either view is null if v lacks that id. setToolbarItems then returns early only for a
		// missing layout.
		mToolbarLayout = (LinearLayout) v.findViewById(R.id.toolbar);
		mScroller = (HorizontalScrollView) v.findViewById(R.id.hsv_toolbar);
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Sets the <code>OnToolbarItemClickListener</code> and notified when a toolbar
	 * item is clicked.
	 * 
	 * @param onToolbarItemClickListener
	 *            the <code>OnToolbarItemClickListener</code> to notify.
	 */
	public void setOnToolbarItemClickListener(OnToolbarItemClickListener onToolbarItemClickListener) {
		mOnToolbarItemClickListener = onToolbarItemClickListener;
	}

	/**
	 * Sets up the toolbar with all the specified tools.
	 * 
	 * @param items
	 *            the <code>ToolbarItem</code> array containing all the tools
	 *            that should be shown.
	 */
	public void setToolbarItems(ToolbarItem[] items) {
		if (mToolbarLayout == null) return;

		mToolbarLayout.removeAllViews();
		for (ToolbarItem item : items) {
			// attachToRoot is false because addView below attaches the view; attaching twice would
			// throw.
			View view = mLayoutInflater.inflate(R.layout.fb_menu_item, mToolbarLayout, false);
			ImageView img = (ImageView) view.findViewById(R.id.icon);
			TextView name = (TextView) view.findViewById(R.id.name);
			// Uses the same icon and label mapping as FileListToolbar, so both toolbars show an
			// item identically.
			String text = mContext.getString(FileListToolbar.getStringId(item));
			int drawableId = FileListToolbar.getDrawableId(item);
			img.setImageResource(drawableId);
			name.setText(text);
			view.setTag(item);
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v.isSoundEffectsEnabled()) {
						v.playSoundEffect(SoundEffectConstants.CLICK);
					}
					if (mOnToolbarItemClickListener != null) {
						ToolbarItem item = (ToolbarItem) v.getTag();
						// If any step throws, the listener is not called and the click produces
						// only the sound and a logged error. Examples are a missing browser
						// instance or no list at the pager position.
						try {
							// The target FileList is looked up at click time from the pager's
							// current page, not bound when the toolbar is built.
							RootBrowser	rootBrowser = RootBrowser.getRootBrowser();
							int pagerPos = rootBrowser.getCurrentItem();
							FileList fileList = RootBrowser.sFileLists.get(pagerPos);
							mOnToolbarItemClickListener.OnToolbarItemClick(fileList, v, item);
						} catch (Exception e) {
							Log.e("MainToolbar", "Failed running toolbar item " + item, e);
						}
					}
				}
			});
			mToolbarLayout.addView(view);
		}
		// Delayed 100 ms so the new children are laid out before scrolling back to the first item.
		mScroller.postDelayed(new Runnable() {

					@Override
					public void run() {
						mScroller.fullScroll(View.FOCUS_LEFT);
					}
				}, 100L);
	}

}
