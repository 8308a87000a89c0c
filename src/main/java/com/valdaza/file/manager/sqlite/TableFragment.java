/*
 * One page of the table viewer. The fragment holds a page name, its row strings and its page
 * index, inflates the list layout and hands it to TableListData, then registers that object in
 * SqliteTableViewer.sData under the page name so page changes can scroll it. newInstance sets the
 * fields directly, so onSaveInstanceState writes them to the bundle and onCreate reads them back
 * when the system recreates the fragment.
 */
package com.valdaza.file.manager.sqlite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdaza.apps.R;

public class TableFragment extends Fragment {

    private static final String KEY_NAME = "TableFragment:NAME";
    private static final String KEY_VALUES = "TableFragment:VALUES";
    private static final String KEY_POSITION = "TableFragment:POSITION";

    public static TableFragment newInstance(String tableName, String[] values, int position) {
        TableFragment tf = new TableFragment();
        tf.mValues = values;
        tf.mTableName = tableName;
        tf.mPosition = position;
        return tf;
    }

    private String[] mValues;
    private String mTableName;
    private int mPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the bundle is null and the values set by newInstance stay in place.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_VALUES)) {
            mTableName = savedInstanceState.getString(KEY_NAME);
            mValues = savedInstanceState.getStringArray(KEY_VALUES);
            mPosition = savedInstanceState.getInt(KEY_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fb_database_viewer, null);
        TableListData listData = new TableListData(getActivity(), layout, mValues, mPosition);
        // put replaces any earlier entry with the same name, for example when the view is rebuilt
        // after paging away and back.
        SqliteTableViewer.sData.put(mTableName, listData);
        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_NAME, mTableName);
        outState.putStringArray(KEY_VALUES, mValues);
        outState.putInt(KEY_POSITION, mPosition);
    }

}
