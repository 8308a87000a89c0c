/*
 * Opens a database given by the path string in the "database" extra, titles the window with the
 * file name (for example "notes.db" for "a/b/notes.db"), sets the database layout and hands its
 * root view to TableList, which loads and shows the table names.
 */
package com.valdaza.file.manager.sqlite;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import com.valdaza.apps.R;

import java.io.File;

public class TableListActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate so it applies to the window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setTheme(android.R.style.Theme_Holo);
        else
            setTheme(android.R.style.Theme_Black);
        String database = getIntent().getExtras().getString("database");
        setTitle(new File(database).getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fb_database_viewer);
        // TableList looks up R.id.listview inside this root view.
        ViewGroup v = (ViewGroup) findViewById(android.R.id.content).getRootView();
        new TableList(this, v, new File(getIntent().getExtras().getString("database")));
    }

}
