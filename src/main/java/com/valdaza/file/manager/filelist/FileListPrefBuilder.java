/*
 * Applies a batch of display and browsing settings to a FileList. The constructor snapshots the
 * list's current fields into the builder, the setters change that copy, and build writes every
 * field back to the list. After the writes, build replaces the list's FileLister and FileSorter
 * with new ones made from the new values, then reapplies the navigation bar and file view. Nothing
 * reaches the list until build is called.
 */
package com.valdaza.file.manager.filelist;

import com.valdaza.file.manager.comparators.FileSorter;
import com.valdaza.file.manager.toolbar.FileListToolbar;

public class FileListPrefBuilder
{
	/**
	 * Target of build, and the source of the starting values; the builder writes straight into its
	 * fields.
	 */
	private FileList mFileList;
	private String mHomeDirectory;
	/**
	 * Date and time patterns are kept apart here and joined with a single space in build.
	 */
	private String mDateFormat;
	private String mTimeFormat;
	private String mLastDir;
	private String mOnBackPressedBehavior;
	private FileSorter.SortTypes mSortType;
	private FileList.FileView mFileView;
	private FileListToolbar.ToolbarView mToolbarView;
	/**
	 * Stored by reference, so after build the list holds the same array object as whoever passed
	 * it to a setter.
	 */
	private FileListToolbar.ToolbarItem [] mMainToolbarItems;
	private FileListToolbar.ToolbarItem [] mActionToolbarItems;
	private boolean mListFoldersFirst;
	private boolean mShowHiddenFiles;
	private boolean mShowImageThumbnails;
	private boolean mEnableFastScroll;
	private boolean mShowNavigationBar;
	private boolean mNavigationBarBrowsing;
	private boolean mShowStorageBar;
	private boolean mExploreDirectories;
	private boolean mExploreFiles;
	private boolean mExploreTarFiles;
	private boolean mExploreZipFiles;
	private boolean mExploreRarFiles;
	private boolean mExploreDatabaseFiles;
	private boolean mAddParentFolder;
	
	/**
	 * Snapshots the list's fields so that build writes unchanged settings back as they were; the
	 * date and time formats are the exception.
	 */
	public FileListPrefBuilder(FileList fileList)
	{
		mFileList = fileList;
		mHomeDirectory = mFileList.mHomeDirectory;
		// Unlike the other fields, these are not read from the list, so a build with neither
		// format setter called resets the list's format to "MMM dd, yyyy KK:mm:ss a".
		mDateFormat = "MMM dd, yyyy";
		mTimeFormat = "KK:mm:ss a";
		mLastDir = mFileList.mLastDir;
		mOnBackPressedBehavior = mFileList.mOnBackPressedBehavior;
		mSortType = mFileList.mSortType;
		mFileView = mFileList.mFileView;
		mToolbarView = mFileList.mToolbarView;
		mListFoldersFirst = mFileList.mListFoldersFirst;
		mShowHiddenFiles = mFileList.mShowHiddenFiles;
		mShowImageThumbnails = mFileList.mShowImageThumbnails;
		mEnableFastScroll = mFileList.mEnableFastScroll;
		mShowNavigationBar = mFileList.mShowNavigationBar;
		mNavigationBarBrowsing = mFileList.mNavigationBarBrowsing;
		mShowStorageBar = mFileList.mShowStorageBar;
		mExploreDirectories = mFileList.mExploreDirectories;
		mExploreFiles = mFileList.mExploreFiles;
		mExploreTarFiles = mFileList.mExploreTarFiles;
		mExploreZipFiles = mFileList.mExploreZipFiles;
		mExploreRarFiles = mFileList.mExploreRarFiles;
		mExploreDatabaseFiles = mFileList.mExploreDatabaseFiles;
		mAddParentFolder = mFileList.mAddParentFolder;
		mMainToolbarItems = mFileList.mMainToolbarItems;
		mActionToolbarItems = mFileList.mActionToolbarItems;
	}
	
	/**
	 * The setters only store the value, with no null or range check; the list sees it only when
	 * build runs.
	 */
	public void setHomeDirectory(String homeDirectory)
	{ this.mHomeDirectory = homeDirectory; }

	public void setDateFormat(String format)
	{ this.mDateFormat = format; }
	
	public void setTimeFormat(String format)
	{ this.mTimeFormat = format; }
	
	public void setLastDir(String lastDir)
	{ this.mLastDir = lastDir; }
	
	public void setOnBackPressedBehavior(String value)
	{ this.mOnBackPressedBehavior = value; }
	
	public void setSortType(FileSorter.SortTypes type)
	{ this.mSortType = type; }
	
	public void setFileView(FileList.FileView view)
	{ this.mFileView = view; }
	
	public void setToolbarView(FileListToolbar.ToolbarView view)
	{ this.mToolbarView = view; }
	
	public void setMainToolbarItems(FileListToolbar.ToolbarItem [] items)
	{ this.mMainToolbarItems = items; }
	
	public void setActionToolbarItems(FileListToolbar.ToolbarItem [] items)
	{ this.mActionToolbarItems = items; }
	
	public void setListFoldersFirst(boolean value)
	{ this.mListFoldersFirst = value; }
	
	public void setShowHiddenFiles(boolean value)
	{ this.mShowHiddenFiles = value; }
	
	public void setShowImageThumbnails(boolean value)
	{ this.mShowImageThumbnails = value; }
	
	public void setEnableFastScroll(boolean value)
	{ this.mEnableFastScroll = value; }
	
	public void setShowNavigationBar(boolean value)
	{ this.mShowNavigationBar = value; }
	
	public void setNavigationBarBrowsing(boolean value)
	{ this.mNavigationBarBrowsing = value; }
	
	public void setShowStorageBar(boolean value)
	{ this.mShowStorageBar = value; }
	
	public void setExploreDirectories(boolean value)
	{ this.mExploreDirectories = value; }
	
	public void setExploreFiles(boolean value)
	{ this.mExploreFiles = value; }
	
	public void setExploreZipFiles(boolean value)
	{ this.mExploreZipFiles = value; }
	
	public void setExploreRarFiles(boolean value)
	{ this.mExploreRarFiles = value; }
	
	public void setExploreTarFiles(boolean value)
	{ this.mExploreTarFiles = value; }
	
	public void setExploreDatabaseFiles(boolean value)
	{ this.mExploreDatabaseFiles = value; }
	
	public void setAddParentFolder(boolean value)
	{ this.mAddParentFolder = value; }
	
	/**
	 * Can be called more than once; each call rewrites every field and creates a new lister and
	 * sorter.
	 */
	public void build()
	{
		mFileList.mHomeDirectory = mHomeDirectory;
		// For example, setDateFormat("yyyy-MM-dd") with the default time pattern gives "yyyy-MM-dd
		// KK:mm:ss a".
		mFileList.mDateFormat = mDateFormat + " " + mTimeFormat;
		mFileList.mLastDir = mLastDir;
		// The other fields started from the list's values in the constructor, so only what a
		// setter changed replaces the list's value.
		mFileList.mOnBackPressedBehavior = mOnBackPressedBehavior;
		mFileList.mSortType = mSortType;
		mFileList.mFileView = mFileView;
		mFileList.mToolbarView = mToolbarView;
		mFileList.mListFoldersFirst = mListFoldersFirst;
		mFileList.mShowHiddenFiles = mShowHiddenFiles;
		mFileList.mShowImageThumbnails = mShowImageThumbnails;
		mFileList.mEnableFastScroll = mEnableFastScroll;
		mFileList.mShowNavigationBar = mShowNavigationBar;
		mFileList.mNavigationBarBrowsing = mNavigationBarBrowsing;
		mFileList.mShowStorageBar = mShowStorageBar;
		mFileList.mExploreDirectories = mExploreDirectories;
		mFileList.mExploreFiles = mExploreFiles;
		mFileList.mExploreDatabaseFiles = mExploreDatabaseFiles;
		mFileList.mExploreRarFiles = mExploreRarFiles;
		mFileList.mExploreTarFiles = mExploreTarFiles;
		mFileList.mExploreZipFiles = mExploreZipFiles;
		mFileList.mAddParentFolder = mAddParentFolder;
		mFileList.mMainToolbarItems = mMainToolbarItems;
		mFileList.mActionToolbarItems = mActionToolbarItems;
		
		// These two constructors read the list's fields, so they must come after the assignments
		// above to pick up the new format, sort type and folders-first flag.
		mFileList.mFileLister = new FileLister(mFileList.mContext, mFileList.mDateFormat);
		mFileList.mSorter = new FileSorter(mFileList.mSortType, mFileList.mListFoldersFirst);
		// Runs after the lister is replaced, because a flag set on the previous lister would be
		// lost along with it.
		mFileList.mFileLister.setAddParent(mFileList.mAddParentFolder);
		// These go through the list's own methods rather than field writes alone, since the fields
		// were already set above.
		mFileList.setNavigationBar(mFileList.mShowNavigationBar);
		mFileList.setFileView(mFileList.mFileView);
	}
}
