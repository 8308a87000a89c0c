/*
 * Shows one SQLite table as swipeable tabbed pages of strings. load reads the database File and
 * table name from the intent extras, shows a progress dialog and starts a worker thread that
 * fetches the table through SqliteHelper; the worker posts message 0, and the handler then builds
 * the pager, adapter and tab indicator on the UI thread. Each entry of mTable is a map whose
 * "name" key gives a page title and whose "values" key gives that page's row strings. The static
 * sData and sLastPosition are shared with TableFragment and TableListData so that every page
 * scrolls to the row last shown on the visible one.
 */
package com.valdaza.file.manager.sqlite;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.valdaza.apps.R;
import com.valdaza.roothelper.RootHelper;
import com.valdaza.roothelper.SqliteHelper;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class SqliteTableViewer extends FragmentActivity {

    /**
     * Current instance, set in load and read by TableListData through getActivity to reach mPager.
     */
    private static SqliteTableViewer sActivity;

    /**
     * Page list data keyed by page name, filled by TableFragment.onCreateView; load replaces it
     * with an empty map, so entries from an earlier viewer are dropped.
     */
    public static HashMap<String, TableListData> sData;
    /**
     * First visible row of the current page, written by TableListData's scroll listener and reset
     * to 0 in load.
     */
    public static int sLastPosition;

    public static SqliteTableViewer getActivity() {
        return sActivity;
    }

    private ProgressDialog mPbarDialog;

    private List<HashMap<String, Object>> mTable;
    private File mDatabase;
    private String mTableName;
    private SqliteHelper mSqliteHelper;

    protected TableAdapter mAdapter;
    protected ViewPager mPager;
    protected PageIndicator mIndicator;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and before any content view exists, so it applies
        // to the whole window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setTheme(android.R.style.Theme_Holo_NoActionBar);
        super.onCreate(savedInstanceState);
        // make sure the root helper is loaded before use
        new RootHelper(this).load();
        load();
    }

    /**
     * Runs only from the handler after mTable has been filled, because TableAdapter keeps this
     * reference and getCount calls size on it.
     */
    private void init() {
        setContentView(R.layout.fb_simple_tabs);
        mAdapter = new TableAdapter(getSupportFragmentManager(), mTable);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        mIndicator.setOnPageChangeListener(mPageListener);
    }

    private void load() {
        sData = new HashMap<String, TableListData>();
        sLastPosition = 0;
        sActivity = this;

        Bundle extras = getIntent().getExtras();
        // TableList's click listener supplies these extras: "database" as a File and "table" as
        // the chosen name.
        mDatabase = (File) extras.get("database");
        mTableName = extras.getString("table");
        mSqliteHelper = new SqliteHelper(mDatabase);
        mPbarDialog = new ProgressDialog(this);
        mPbarDialog.setMessage(getString(R.string.please_wait));
        // The dialog is shown before the worker starts and is dismissed in the handler's case 0
        // once the pages exist.
        mPbarDialog.show();
        mLoadTable.start();
    }

    /**
     * Created during construction on the UI thread, so handleMessage runs there; only what == 0,
     * sent by mLoadTable, does anything.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    init();
                    mPbarDialog.dismiss();
                    mAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Started once from load; mTable is written here off the UI thread and read only after the
     * handler receives the message.
     */
    private Thread mLoadTable = new Thread() {

        @Override
        public void run() {
            Looper.prepare();
            mTable = mSqliteHelper.getTable(mTableName, 500);
            mHandler.sendEmptyMessage(0);
        }

    };

    private ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // The selected page's list data is looked up by page name; it is null while that
            // fragment has no view yet, and in that case TableListData's constructor applies
            // sLastPosition itself.
            String tableName = (String) mTable.get(position).get("name");
            if (sData.get(tableName) != null)
                sData.get(tableName).setListPosition(sLastPosition);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    };

    /**
     * Backs the pager with one TableFragment per mTable entry, in list order.
     */
    class TableAdapter extends FragmentPagerAdapter {

        private List<HashMap<String, Object>> mTable;

        public TableAdapter(FragmentManager fm, List<HashMap<String, Object>> table) {
            super(fm);
            mTable = table;
        }

        @Override
        public Fragment getItem(int position) {
            // Entry i gives page i, for example a map with name "users" and a values array of row
            // strings.
            String tableName = (String) mTable.get(position).get("name");
            String[] values = (String[]) mTable.get(position).get("values");
            return TableFragment.newInstance(tableName, values, position);
        }

        @Override
        public int getCount() {
            return mTable.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String tableName = (String) mTable.get(position).get("name");
            // The tab shows the name upper-cased, so "users" appears as "USERS".
            return tableName.toUpperCase();
        }
    }

}
