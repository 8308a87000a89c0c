/*
 * Wraps the app's default SharedPreferences so callers read and write settings by key through one
 * object. The constructor binds the store, typed setters write one key at a time, and getters
 * return the caller's default when the key is absent. The getFileView, getSortType and
 * getToolbarView getters turn stored strings into enum values and fall back to values from
 * Constants when the string is not recognised. getDateFormat joins the stored date and time
 * patterns into one pattern.
 */
package com.valdaza.file.manager.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.comparators.FileSorter;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.toolbar.FileListToolbar;

/**
 * Obtain preference settings
 * 
 */
public class Prefs {

	// Static preference keys
	public static final String KEY_EXPLORE_FILES = "fb_explore_files";
	public static final String KEY_EXPLORE_ZIP_FILES = "fb_explore_zip_files";
	public static final String KEY_EXPLORE_TAR_FILES = "fb_explore_tar_files";
	public static final String KEY_EXPLORE_RAR_FILES = "fb_explore_rar_files";
	public static final String KEY_EXPLORE_DATABASE_FILES = "fb_explore_database_files";
	public static final String KEY_EXPLORE_DIRECTORIES = "fb_explore_directories";
	
	public static final String KEY_ON_BACK_PRESSED_BEHAVIOR = "fb_on_back_pressed_behavior";
	public static final String KEY_SHOW_STORAGE_BAR = "fb_show_storage_bar";
	public static final String KEY_SHOW_NAVIGATION_BAR = "fb_show_navigation_bar";

	public static final String KEY_ADD_PARENT_FOLDER = "fb_add_parent_folder";
	public static final String KEY_HOME_DIRECTORY = "fb_home_directory";
	public static final String KEY_HOME_DIRECTORY_PANEL1 = "fb_home_directory_p1";
	public static final String KEY_HOME_DIRECTORY_PANEL2 = "fb_home_directory_p2";
	public static final String KEY_DOWNLOADED_UTILS = "fb_downloaded_utils";
	public static final String KEY_SAVE_BACKUP_ON_FILE_EDIT = "fb_save_backup_on_file_edit";
	public static final String KEY_SORT_TYPE = "fb_default_sort_type";
	public static final String KEY_SHOW_HIDDEN_FILES = "fb_show_hidden_files";
	public static final String KEY_FILE_BROWSER_VIEW = "fb_list_view";
	public static final String KEY_LIST_FOLDERS_FIRST = "fb_list_folders_first";
	public static final String KEY_SHOW_IMAGE_THUMBNAILS = "fb_show_image_thumbnails";
	public static final String KEY_TOOLBAR_VIEW = "fb_toolbar_view";
	public static final String KEY_ENABLE_FAST_SCROLL = "fb_enable_fast_scroll";
	
	public static final String KEY_DATE_FORMAT = "fb_date_format";
	public static final String KEY_TIME_FORMAT = "fb_time_format";
	
	/**
	 * The default preferences file for the given context; every getter and setter here reads or
	 * writes it, so values are shared with any other code using the same default store.
	 */
	private SharedPreferences mPrefs;
	
	public Prefs(Context c) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(c);
	}
	
	public void setBoolean(String key, boolean b) {
		SharedPreferences.Editor e = mPrefs.edit();
		e.putBoolean(key, b);
		// commit() writes synchronously on the calling thread before returning, so a getter called
		// right afterwards sees the new value.
		e.commit();
	}
	
	/**
	 * Returns b only when the key is missing; by SharedPreferences rules, a key stored under
	 * another type throws ClassCastException rather than returning the default.
	 */
	public boolean getBoolean(String key, boolean b) {
		return mPrefs.getBoolean(key, b);
	}
	
	public void setString(String key, String s) {
		SharedPreferences.Editor e = mPrefs.edit();
		e.putString(key, s);
		e.commit();
	}
	
	public String getString(String key, String s) {
		return mPrefs.getString(key, s);
	}
	
	public void setInt(String key, int i) {
		SharedPreferences.Editor e = mPrefs.edit();
		e.putInt(key, i);
		e.commit();
	}
	
	public int getInt(String key, int i) {
		return mPrefs.getInt(key, i);
	}

	public String getDateFormat() {
		String dateFormat = getString(
				KEY_DATE_FORMAT, "MMM dd, yyyy");
		String timeFormat = getString(
				KEY_TIME_FORMAT, "KK:mm:ss a");
		// With nothing stored this yields "MMM dd, yyyy KK:mm:ss a", where the KK pattern gives a
		// 0 to 11 hour next to the a marker.
		return dateFormat + " " + timeFormat;
	}
	
	public FileList.FileView getFileView() {
		String fileView = 
				getString(KEY_FILE_BROWSER_VIEW,
						"detailed_listview");
		// A missing key reads as "detailed_listview", so the Constants fallback applies only to a
		// stored string outside the three known ones.
		if (fileView.equals("detailed_listview")) {
			return FileList.FileView.DETAILED_LISTVIEW;
		} else if (fileView.equals("simple_listview")) {
			return FileList.FileView.SIMPLE_LISTVIEW;
		} else if (fileView.equals("simple_gridview")) {
			return FileList.FileView.SIMPLE_GRIDVIEW;
		} else {
			return Constants.DEFAULT_FILE_LIST_VIEW_ENUM;
		}
	}
	
	public FileSorter.SortTypes getSortType() {
		String sortType =
				getString(KEY_SORT_TYPE, "s_name_asc");
		// Stored values follow s_<field>_<asc|desc>; for example "s_size_desc" maps to SIZE_DESC.
		if (sortType.equals("s_name_asc")) {
			return FileSorter.SortTypes.NAME_ASC;
		} else if (sortType.equals("s_name_desc")) {
			return FileSorter.SortTypes.NAME_DESC;
		} else if (sortType.equals("s_date_asc")) {
			return FileSorter.SortTypes.DATE_ASC;
		} else if (sortType.equals("s_date_desc")) {
			return FileSorter.SortTypes.DATE_DESC;
		} else if (sortType.equals("s_size_asc")) {
			return FileSorter.SortTypes.SIZE_ASC;
		} else if (sortType.equals("s_size_desc")) {
			return FileSorter.SortTypes.SIZE_DESC;
		} else if (sortType.equals("s_type_asc")) {
			return FileSorter.SortTypes.TYPE_ASC;
		} else if (sortType.equals("s_type_desc")) {
			return FileSorter.SortTypes.TYPE_DESC;
		}
		// Reached only for an unrecognised stored string such as "s_foo", because a missing key
		// already reads as "s_name_asc".
		return Constants.DEFAULT_SORT_TYPE_ENUM;
	}
	
	public FileListToolbar.ToolbarView getToolbarView() {
		String toolbarView =
				getString(KEY_TOOLBAR_VIEW, "toolbar_gone");
		// A missing key gives "toolbar_gone", so it returns GONE rather than
		// Constants.TOOLBAR_VIEW, which applies only to unknown strings.
		if (toolbarView.equals("toolbar_top")) {
			return FileListToolbar.ToolbarView.TOP_TOOLBAR;
		} else if (toolbarView.equals("toolbar_btm")) {
			return FileListToolbar.ToolbarView.BTM_TOOLBAR;
		} else if (toolbarView.equals("toolbar_gone")) {
			return FileListToolbar.ToolbarView.GONE;
		}
		return Constants.TOOLBAR_VIEW;
	}
	
}
