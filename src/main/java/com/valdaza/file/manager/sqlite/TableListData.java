/*
 * Binds one page's row strings to the ListView inside a page layout and keeps the pages scrolled
 * in step. The constructor fills a numbering TableListAdapter and jumps to
 * SqliteTableViewer.sLastPosition. The scroll listener writes the first visible row back to that
 * static only while this page is the pager's current item, so scroll reports from other pages
 * leave it unchanged. SqliteTableViewer's page listener calls setListPosition on the newly
 * selected page.
 */
package com.valdaza.file.manager.sqlite;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.valdaza.apps.R;

import java.util.Arrays;

public class TableListData {

    private SqliteTableViewer mTableViewer;
    private ListView mListView;

    private int mPosition;

    public TableListData(Activity activity, ViewGroup layout, String[] values, int position) {
        mPosition = position;
        // mPager is already assigned when fragments build this, because init sets it before
        // attaching the adapter.
        mTableViewer = SqliteTableViewer.getActivity();
        mListView = (ListView) layout.findViewById(R.id.listview);
        TableListAdapter adapter = new TableListAdapter(activity, true);
        adapter.setListItems(Arrays.asList(values));
        mListView.setAdapter(adapter);
        setListPosition(SqliteTableViewer.sLastPosition);
        mListView.setOnScrollListener(mOnScrollListener);
    }

    public void setListPosition(int position) {
        if (mListView != null) {
            mListView.clearFocus();
            // Offset 0 puts the given row at the top edge, so 37 shows the row numbered "38"
            // first.
            mListView.setSelectionFromTop(position, 0);
        }
    }

    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            if (mTableViewer.mPager.getCurrentItem() == mPosition)
                SqliteTableViewer.sLastPosition = firstVisibleItem;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

    };

}
