/*
 * Wraps the list, grid, progress and empty-state views found by id under one root view, and
 * switches between them with appear and disappear animations. The shared empty layout and its
 * center text serve as both the loading screen, with the progress bar shown, and the empty-list
 * screen, with the bar hidden. mListStyle records whether the list or the grid is active, and
 * showList, hideList and showList(boolean) act only on that one. Each show or hide checks the
 * current visibility first, so a repeated call neither restarts an animation nor changes anything.
 */
package com.valdaza.apps.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdaza.apps.R;

/**
 * Holds references to the views plus the active style; callers reach the raw views through the
 * getters.
 */
public class BaseListView {

	protected Context mContext;
	protected ViewGroup mRootView;
	protected ListView mListView;
	protected GridView mGridView;
	protected LinearLayout mEmptyListLayout;
	protected ProgressBar mProgressBar;
	protected TextView mCenterText;
	protected TextView mSmallMessage;
	/**
	 * Starts as ListView, but the constructor does not change any visibility to match it.
	 */
	protected ListStyle mListStyle;
	
	public BaseListView(Activity activity) {
		// Uses the root of the activity's content view, so the ids are looked up across the whole
		// window.
		this(activity, (ViewGroup)activity.findViewById(android.R.id.content).getRootView());
	}
	
	public BaseListView(Context context, ViewGroup rootView) {
		mContext = context;
		mRootView = rootView;
		
		mListView = (ListView)rootView.findViewById(R.id.listview);
		mGridView = (GridView)rootView.findViewById(R.id.gridview);
		mEmptyListLayout = (LinearLayout)rootView.findViewById(R.id.empty_listview_layout);
		mProgressBar = (ProgressBar)rootView.findViewById(R.id.listview_progress);
		mCenterText = (TextView)rootView.findViewById(R.id.listview_emptytext);
		mSmallMessage = (TextView)rootView.findViewById(R.id.small_message);
		
		mListStyle = ListStyle.ListView;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public ViewGroup getRootView() {
		return mRootView;
	}
	
	public ListView getListView() {
		return mListView;
	}
	
	public LinearLayout getEmptyListLayout() {
		return mEmptyListLayout;
	}
	
	public ProgressBar getProgressBar() {
		return mProgressBar;
	}
	
	public TextView getCenterText() {
		return mCenterText;
	}
	
	public TextView getSmallMessage() {
		return mSmallMessage;
	}
	
	/**
	 * Switches visibility at once, with no animation, and makes the inactive view GONE so that
	 * only one of the two takes layout space.
	 */
	public void setListStyle(ListStyle style) {
		mListStyle = style;
		switch (style) {
			case ListView:
				mListView.setVisibility(View.VISIBLE);
				mGridView.setVisibility(View.GONE);
				break;
			case GridView:
				mGridView.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
				break;
		}
	}
	
	public ListStyle getListStyle() {
		return mListStyle;
	}
	
	public void showProgress() {
		showProgress(R.string.loading);
	}
	
	public void showProgress(int resId) {
		showProgress(mContext.getString(resId));
	}

	public void showProgress(String s) {
		mCenterText.setText(s);
		showProgress(true);
	}

	/**
	 * Passing true shows the bar and fades in the empty layout but leaves the list as it is;
	 * passing false defers to hideProgress.
	 */
	public void showProgress(boolean show) {
		if (show) {
			// Because of the visibility check, a second showProgress while loading only changes
			// the center text.
			if (mProgressBar.getVisibility() != View.VISIBLE) mProgressBar.setVisibility(View.VISIBLE);
			if (mEmptyListLayout.getVisibility() != View.VISIBLE) {
				mEmptyListLayout.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.appear));
				mEmptyListLayout.setVisibility(View.VISIBLE);
			}
		} else {
			hideProgress();
		}
	}

	public void hideProgress() {
		// Hides the small message too, so a message set during loading does not survive into the
		// next state.
		setSmallMessage(false);
		if (mEmptyListLayout.getVisibility() != View.GONE) {
			mEmptyListLayout.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.disappear));
			mEmptyListLayout.setVisibility(View.GONE);
		}
	}

	public void showListView(boolean show) {
		if (show) {
			if (mListView.getVisibility() != View.VISIBLE) {
				mListView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.appear));
				mListView.setVisibility(View.VISIBLE);
			}
		} else {
			if (mListView.getVisibility() != View.GONE) {
				mListView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.disappear));
				mListView.setVisibility(View.GONE);
			}
		}
	}
	
	public void showGridView(boolean show) {
		if (show) {
			if (mGridView.getVisibility() != View.VISIBLE) {
				mGridView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.appear));
				mGridView.setVisibility(View.VISIBLE);
			}
		} else {
			if (mGridView.getVisibility() != View.GONE) {
				mGridView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.disappear));
				mGridView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Picks the list or the grid from mListStyle; any other value does nothing.
	 */
	public void showList(boolean show) {
		if (mListStyle == ListStyle.ListView) {
			showListView(show);
		} else if (mListStyle == ListStyle.GridView) {
			showGridView(show);
		}
	}
	
	public void hideList() {
		if (mListStyle == ListStyle.ListView) {
			showListView(false);
		} else if (mListStyle == ListStyle.GridView) {
			showGridView(false);
		}
	}
	
	public void showList() {
		if (mListStyle == ListStyle.ListView) {
			showListView(true);
		} else if (mListStyle == ListStyle.GridView) {
			showGridView(true);
		}
	}

	public void setProgressText(int resid) {
		mCenterText.setText(resid);
	}

	public void setProgressText(String text) {
		mCenterText.setText(text);
	}

	/**
	 * Makes the message visible before setting its text, so any set call also reveals it;
	 * setSmallMessage(false) hides it again.
	 */
	public void setSmallMessage(int resId) {
		setSmallMessage(true);
		mSmallMessage.setText(mContext.getString(resId));
	}

	public void setSmallMessage(String text) {
		setSmallMessage(true);
		mSmallMessage.setText(text);
	}

	public void setSmallMessage(boolean show) {
		// For example, show=false gives GONE, and the view is updated only if it is not already
		// GONE.
		int vis = (show) ? View.VISIBLE : View.GONE;
		if (mSmallMessage.getVisibility() != vis) mSmallMessage.setVisibility(vis);
	}
	
	public void showEmptyList(boolean showEmpty, int resId) {
		showEmptyList(showEmpty, mContext.getString(resId));
	}

	/**
	 * With true, shows emptyText in place of the active list, with no spinner and no small
	 * message; with false, hides the empty layout and brings the active list back.
	 */
	public void showEmptyList(boolean showEmpty, String emptyText) {
		if (showEmpty) {
			mCenterText.setText(emptyText);
			hideList();
			setSmallMessage(false);
			// The progress bar is hidden without animation, while the layout itself fades in.
			if (mProgressBar.getVisibility() != View.GONE) mProgressBar.setVisibility(View.GONE);
			if (mEmptyListLayout.getVisibility() != View.VISIBLE) {
				mEmptyListLayout.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.appear));
				mEmptyListLayout.setVisibility(View.VISIBLE);
			}
		} else {
			// Goes through hideProgress, which also clears the small message, before the list is
			// shown.
			showProgress(false);
			showList();
		}
	}
	
	public enum ListStyle {
		ListView,
		GridView
	}

}
