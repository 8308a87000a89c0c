/*
 * Keeps bookmarks as name/location rows in a single SQLite table that is created on first open.
 * The constructor opens a writable database through the nested helper and compiles the insert
 * statement once, so every later insert reuses it. Reads build fresh Bookmark holders from a
 * cursor ordered by name descending. Deletes match on location, not on the numeric id column.
 */
package com.valdaza.file.manager.bookmarks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;

public class BookmarkDatabase
{
	public static final String		DATABASE_NAME	= "fb_bookmarks.db";
	public static final int			DATABASE_VERSION	= 1;
	public static final String		TABLE_NAME			= "bookmarks";
	
	/**
	 * Placeholders are bound by position: 1 is the name, 2 the location.
	 */
	private static final String	INSERT				= "insert into " + TABLE_NAME
																								+ "(name, location) values (?, ?)";
	
	private Context							mContext;
	private SQLiteDatabase			mDatabase;
	private SQLiteStatement			insertStmt;
	
	public BookmarkDatabase(Context context)
	{
		this.mContext = context;
		OpenHelper openHelper = new OpenHelper(mContext);
		mDatabase = openHelper.getWritableDatabase();
		insertStmt = mDatabase.compileStatement(INSERT);
	}
	
	/**
	 * Returns the new row id, or -1 if the insert fails; an existing location is not checked, so
	 * the same folder can be stored twice.
	 */
	public long insert(String name, String loc)
	{
		insertStmt.bindString(1, name);
		insertStmt.bindString(2, loc);
		return insertStmt.executeInsert();
	}
	
	/**
	 * Removes every row with this location, so duplicates go together; the result is true when at
	 * least one row was removed.
	 */
	public boolean deleteBookmark(String location)
	{
		return mDatabase.delete(TABLE_NAME, "location=?", new String[]
			{ String.valueOf(location) }) > 0;
	}
	
	public void deleteAll()
	{
		mDatabase.delete(TABLE_NAME, null, null);
	}
	
	public ArrayList<Bookmark> selectAll()
	{
		ArrayList<Bookmark> list = new ArrayList<Bookmark>();
		Cursor cursor = mDatabase.query(TABLE_NAME, new String[]
			{ "name", "location" }, null, null, null, null, "name desc");
		
		if (cursor.moveToFirst())
		{
			do
			{
				Bookmark b = new Bookmark();
				b.setName(cursor.getString(0));
				b.setLocation(cursor.getString(1));
				list.add(b);
			}
			while (cursor.moveToNext());
		}
		
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}
		
		return list;
	}
	
	/**
	 * The id is a position in the name-descending result, not the id column: 0 gives the bookmark
	 * with the greatest name, and a position past the end gives null.
	 */
	public Bookmark bookmark(int id)
	{
		Bookmark b = null;
		Cursor cursor = mDatabase.query(TABLE_NAME, new String[]
			{ "name", "location" }, null, null, null, null, "name desc");
		if (cursor.moveToPosition(id))
		{
			b = new Bookmark();
			b.setName(cursor.getString(0));
			b.setLocation(cursor.getString(1));
		}
		cursor.close();
		return b;
	}
	
	private static class OpenHelper extends SQLiteOpenHelper
	{
		OpenHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE " + TABLE_NAME
					+ "(id INTEGER PRIMARY KEY, name TEXT, location TEXT)");
		}
		
		/**
		 * Any version change drops the table, so all stored bookmarks are lost before the empty
		 * table is recreated.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.w("DatabaseHelper2", "Upgrading database, this will drop tables and recreate.");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}
	
	public static class Bookmark
	{
		private String	location;
		private String	name;
		
		public void setLocation(String location)
		{
			this.location = location;
		}
		
		public String getLocation()
		{
			return location;
		}
		
		public void setName(String name)
		{
			this.name = name;
		}
		
		public String getName()
		{
			return name;
		}
	}
}
