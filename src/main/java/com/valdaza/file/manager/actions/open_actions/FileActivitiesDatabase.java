/*
 * Stores, per file extension, the package and class of the activity chosen to open that type, in
 * one SQLite table named activities. Callers create an instance, call open, use insert, update,
 * delete or the fetch methods keyed by extension, then call close. Each call to open builds a new
 * DatabaseHelper and closes the previous one. Before that, it tries to make an existing database
 * file that can't be written writable through Commands.chmod.
 */
package com.valdaza.file.manager.actions.open_actions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valdaza.roothelper.Commands;

import java.io.File;

public class FileActivitiesDatabase {
    
    public static final String KEY_EXTENSION = "extension";
    public static final String KEY_PACKAGE = "package";
    public static final String KEY_CLASS = "class";

    /**
     * Column list used by fetchAll and fetch; its order defines the INDEX_ constants, so column 1
     * of a returned cursor is the package and column 2 the class.
     */
    public static final String[] KEYS = {"extension", "package", "class"};
    
    public static final int INDEX_EXTENSION = 0;
    public static final int INDEX_PACKAGE = 1;
    public static final int INDEX_CLASS = 2;
    
    public static final String DATABASE_NAME = "file_activites.db";
    public static final String DATABASE_TABLE = "activities";
    /**
     * onUpgrade does nothing, so raising this version would keep the existing table unchanged.
     */
    private static final int DATABASE_VERSION = 1;
    
    private DatabaseHelper mDbHelper;
    /**
     * Set by open; every query method uses it, so open must run first.
     */
    private SQLiteDatabase mDb;
    
    private final Context mCtx;
    
    private static class DatabaseHelper extends SQLiteOpenHelper {
        
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The table has no key or unique constraint, so the same extension can sit in several
            // rows.
            db.execSQL("create table activities(extension text, package text, class text);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
        
    }
    
    public FileActivitiesDatabase(Context ctx) {
        this.mCtx = ctx;
    }
    
    /**
     * readWrite true asks for a writable database, false for a readable one. A second call closes
     * the earlier helper first, so the old connection doesn't stay open.
     */
    public FileActivitiesDatabase open(Boolean readWrite) throws SQLException {
        if (mDb != null) {
            mDbHelper.close();
        }
        File dbFile = mCtx.getDatabasePath(DATABASE_NAME);
        // An existing database file we can't write to gets its permissions fixed through root
        if (!dbFile.canWrite() && dbFile.exists()) {
            Log.i("SQL", "Fixing permissions on DB file");
            Commands.chmod(dbFile.getAbsolutePath(), "0666");
        }
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = readWrite ? mDbHelper.getWritableDatabase() : mDbHelper.getReadableDatabase();
        return this;
    }
    
    public void close() {
        if (mDb != null) {
            mDbHelper.close();
        }
    }
    
    /**
     * Adds a row without looking for an existing one; returns the new row id, or -1 on failure as
     * SQLiteDatabase.insert does.
     */
    public long insert(String extension, String packageName, String className) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_EXTENSION, extension);
        initialValues.put(KEY_PACKAGE, packageName);
        initialValues.put(KEY_CLASS, className);

        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }
    
    /**
     * Rewrites every row with a matching extension to the given package and class. Returns true if
     * at least one row changed; false means no row existed and insert is needed.
     */
    public boolean update(String extension, String packageName, String className) {
        ContentValues args = new ContentValues();
        args.put(KEY_EXTENSION, extension);
        args.put(KEY_PACKAGE, packageName);
        args.put(KEY_CLASS, className);

        return mDb.update(DATABASE_TABLE, args, 
                KEY_EXTENSION + "=?", new String[] {String.valueOf(extension)}) > 0;
    }
    
    /**
     * Removes every row for that extension; true only if at least one was removed.
     */
    public boolean delete(String extension) {
        return mDb.delete(DATABASE_TABLE, KEY_EXTENSION + "=?", new String[] {String.valueOf(extension)}) > 0;
    }
    
    public boolean deleteAll() {
        return mDb.delete(DATABASE_TABLE, null, null) > 0;
    }
    
    /**
     * All rows with all three columns in KEYS order; the caller must close the cursor.
     */
    public Cursor fetchAll() {
        return mDb.query(DATABASE_TABLE, KEYS, null, null, null, null, null);
    }
    
    /**
     * Reopens read-write if the connection was closed, then runs a DISTINCT query so that
     * identical rows count once. The cursor is moved to its first row; with no match it stays
     * empty, so callers must check its count before reading.
     */
    public Cursor fetch(String extension) throws SQLException {
        if (!mDb.isOpen()) {
            open(true);
        }
        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE, KEYS,
                        KEY_EXTENSION + "=?", new String[] {String.valueOf(extension)},
                        null, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        
        return mCursor;

    }
}
