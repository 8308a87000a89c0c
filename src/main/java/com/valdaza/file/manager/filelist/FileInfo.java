/*
 * Mutable record for one list row; the listing code fills it through setters and other code reads
 * it back. Only getFile, isFile and toString compute anything. Every other getter returns what was
 * last set, or null, 0 or false when nothing was set.
 */
package com.valdaza.file.manager.filelist;

import android.graphics.drawable.Drawable;

import com.valdaza.file.manager.util.FileType;

import java.io.File;
import java.util.zip.ZipEntry;

/**
 * One entry of a file list: a file, an archive entry, the ".." row or a search hit.
 */
public class FileInfo {

	private String mPath;
	private String mFilename;
	/**
	 * Null for entries made from a path alone; getFile covers that case.
	 */
	private File mFile;
	private long mFileSize;
	/**
	 * Display form of the size, kept apart from the byte count in mFileSize.
	 */
	private String mSizeStr;
	private String mDate;
	/**
	 * Numeric time, kept alongside the display text in mDate.
	 */
	private long mLastModified;
	private String mPermissions;
	private String mUid;
	private String mGid;
	private String mSymlink;
	private boolean mIsSymlink;
	private boolean mDirectory;
	private String mExtension;
	private FileType.FileTypes mFileType;
	private Drawable mFileIcon;
	/**
	 * The zip entry this row stands for, if one was set.
	 */
	private ZipEntry mZipEntry;
	private boolean mSelected;

	public String getPath() { return mPath; }
	public void setPath(String path) { mPath = path; }

	public String getFilename() { return mFilename; }
	public void setFilename(String filename) { mFilename = filename; }

	/** Entries listed without a File (search hits, archive entries) get one from their path. */
	public File getFile() {
		// A new File is built on every call while mFile is unset, and null is returned when
		// neither mFile nor mPath is set.
		if (mFile == null && mPath != null) return new File(mPath);
		return mFile;
	}
	public void setFile(File file) { mFile = file; }

	public long getFileSize() { return mFileSize; }
	public void setFileSize(long fileSize) { mFileSize = fileSize; }

	public String getSizeStr() { return mSizeStr; }
	public void setSizeStr(String sizeStr) { mSizeStr = sizeStr; }

	public String getDate() { return mDate; }
	public void setDate(String date) { mDate = date; }

	public long getLastModified() { return mLastModified; }
	public void setLastModified(long lastModified) { mLastModified = lastModified; }

	/** The rwx flags of ls -l without the type character. */
	public String getPermissions() { return mPermissions; }
	public void setPermissions(String permissions) { mPermissions = permissions; }

	public String getUid() { return mUid; }
	public void setUid(String uid) { mUid = uid; }

	public String getGid() { return mGid; }
	public void setGid(String gid) { mGid = gid; }

	/** The link's target. */
	public String getSymlink() { return mSymlink; }
	public void setSymlink(String symlink) { mSymlink = symlink; }

	public boolean isSymlink() { return mIsSymlink; }
	/**
	 * Overloads setSymlink(String): this one sets the flag and that one sets the target, and
	 * neither touches the other.
	 */
	public void setSymlink(boolean isSymlink) { mIsSymlink = isSymlink; }

	public boolean isDirectory() { return mDirectory; }
	/**
	 * Derived from mDirectory alone, so anything not flagged as a directory counts as a file.
	 */
	public boolean isFile() { return !mDirectory; }
	public void setDirectory(boolean directory) { mDirectory = directory; }

	/** The extension without the dot; null when never set. */
	public String getExtension() { return mExtension; }
	public void setExtension(String extension) { mExtension = extension; }

	public FileType.FileTypes getFileType() { return mFileType; }
	public void setFileType(FileType.FileTypes fileType) { mFileType = fileType; }

	public Drawable getFileIcon() { return mFileIcon; }
	public void setFileIcon(Drawable fileIcon) { mFileIcon = fileIcon; }

	public ZipEntry getZipEntry() { return mZipEntry; }
	public void setZipEntry(ZipEntry zipEntry) { mZipEntry = zipEntry; }

	public boolean isSelected() { return mSelected; }
	public void setSelected(boolean selected) { mSelected = selected; }

	@Override
	public String toString() {
		// The path is the string form, and it is null when no path was set.
		return mPath;
	}
}
