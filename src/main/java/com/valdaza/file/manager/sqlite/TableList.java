/*
 * Lists the table names of one SQLite database file and opens SqliteTableViewer for a tapped name.
 * The constructor starts a worker thread that asks SqliteHelper for the names, appends them to
 * mTables and posts message 0. The handler, bound to the thread that built this object, then gives
 * the list to the adapter, attaches the adapter and installs the click listener, so until then the
 * list has no adapter or click handling. A click passes the database File and the chosen name as
 * the "database" and "table" extras that SqliteTableViewer.load reads.
 */
package com.valdaza.file.manager.sqlite;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valdaza.apps.R;
import com.valdaza.roothelper.RootHelper;
import com.valdaza.roothelper.SqliteHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TableList {

    private Activity mActivity;
    private File mDatabase;

    private ListView mListView;
    private List<String> mTables;

    private TableListAdapter mAdapter;

    private SqliteHelper mSqliteHelper;

    public TableList(Activity activity, ViewGroup layout, File database) {
        mActivity = activity;
        // The root helper is loaded before the SqliteHelper is built, as
        // SqliteTableViewer.onCreate also does.
        new RootHelper(mActivity).load();
        mAdapter = new TableListAdapter(mActivity);
        mListView = (ListView) layout.findViewById(R.id.listview);
        mDatabase = database;
        mSqliteHelper = new SqliteHelper(database);
        mTables = new ArrayList<String>();
        // Started last, because run reads mSqliteHelper and mTables, which must already be
        // assigned.
        mLoadTables.start();
    }

    private AdapterView.OnItemClickListener mOnTableClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
            Intent intent = new Intent(mActivity, SqliteTableViewer.class);
            intent.putExtra("database", mDatabase);
            // The adapter holds mTables itself, so a row's location indexes the same name that is
            // shown.
            intent.putExtra("table", mTables.get(location));
            mActivity.startActivity(intent);
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                mAdapter.setListItems(mTables);
                mListView.setAdapter(mAdapter);
                mListView.setOnItemClickListener(mOnTableClickListener);
                break;
            }
        }
    };

    private Thread mLoadTables = new Thread() {

        @Override
        public void run() {
            Looper.prepare();
            List<String> tables = mSqliteHelper.getTables();
            // A null result leaves mTables empty, and the message is still sent, so an empty list
            // is shown.
            if (tables != null)
                mTables.addAll(tables);
            mHandler.sendEmptyMessage(0);
        }

    };

}
