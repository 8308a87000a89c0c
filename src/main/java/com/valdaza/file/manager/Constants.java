/*
 * Holds fixed paths under external storage, plus the file manager's default toolbar contents, list
 * view, sort order and toolbar visibility. Every value is computed once, when the class loads.
 */
package com.valdaza.file.manager;

import android.os.Environment;

import com.valdaza.file.manager.comparators.FileSorter;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarView;

public final class Constants {

	/**
	 * Read at class load, so a later change of the storage path is not seen here or in the paths
	 * built from it.
	 */
	public static final String EXTERNAL_STORAGE = Environment.getExternalStorageDirectory()
			.getAbsolutePath();

	/** Throw-away folder for archive entries opened by other apps; deleted whole on exit. */
	public static final String TEMP_STORAGE = EXTERNAL_STORAGE + "/romtoolbox/tmp";

	/** Where single archive entries are extracted to. */
	public static final String EXTRACTED_DIR = EXTERNAL_STORAGE + "/romtoolbox/extracted";

	public static final String DEFAULT_HOME_DIRECTORY_PANEL2 = EXTERNAL_STORAGE;

	/**
	 * The toolbar items for normal mode, as opposed to ACTION_TOOLBAR_ITEMS.
	 */
	public static final ToolbarItem[] MAIN_TOOLBAR_ITEMS = {
		ToolbarItem.GO_HOME, ToolbarItem.UP_DIR, ToolbarItem.MULTI_SEL, ToolbarItem.JUMP_TO_DIR,
		ToolbarItem.NEW_FILE, ToolbarItem.FILE_VIEW, ToolbarItem.GO_BACK, ToolbarItem.GO_FRWD,
		ToolbarItem.SORT_TYPE, ToolbarItem.SEARCH, ToolbarItem.FILTER, ToolbarItem.BOOKMARKS,
		ToolbarItem.REFRESH, ToolbarItem.PREFERENCES, ToolbarItem.EXIT
	};

	/** The tools shown while multi-select mode is on. */
	public static final ToolbarItem[] ACTION_TOOLBAR_ITEMS = {
		ToolbarItem.SELECT_ALL, ToolbarItem.UNSELECT_ALL, ToolbarItem.CANCEL_MULTI_SEL,
		ToolbarItem.MOVE_FILES, ToolbarItem.COPY_FILES, ToolbarItem.DELETE_FILES,
		ToolbarItem.SHARE_FILES, ToolbarItem.COMPRESS_FILES
	};

	public static final FileList.FileView DEFAULT_FILE_LIST_VIEW_ENUM = FileList.FileView.DETAILED_LISTVIEW;
	public static final FileSorter.SortTypes DEFAULT_SORT_TYPE_ENUM = FileSorter.SortTypes.NAME_ASC;
	public static final ToolbarView TOOLBAR_VIEW = ToolbarView.GONE;

	/**
	 * No instances are made; everything here is static.
	 */
	private Constants() {
	}
}
