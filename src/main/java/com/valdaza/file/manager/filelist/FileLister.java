/*
 * Builds lists of FileInfo entries for a file browser, either by running ls in a shell and parsing
 * its output, or by reading zip, tar and rar archives one level at a time. The shell is the su
 * shell whenever the app cannot read the target itself. Directory listings try toolbox ls first
 * and fall back to busybox ls. The tool's name travels with the output into the line parser,
 * because the two print different columns. Two flags set before a call shape the results:
 * mAddParent prepends a ".." entry and mOnlyListDirs drops non-directories.
 */
package com.valdaza.file.manager.filelist;

import android.content.Context;
import android.text.format.Formatter;
import android.util.Log;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;
import com.valdaza.apps.R;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.FileType.FileTypes;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.ThumbnailUtil;
import com.valdaza.roothelper.CMDProcessor;
import com.valdaza.roothelper.CMDProcessor.CommandResult;
import com.valdaza.roothelper.CMDProcessor.SH;
import com.valdaza.roothelper.RootHelper;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileLister {

	private static final String TAG = "FileLister";
	
	/**
	 * Command names; TOOLBOX and BUSYBOX also serve as the tags getFileFromLine uses to pick a
	 * column layout.
	 */
	private static final String BUSYBOX = "busybox";
	private static final String TOOLBOX = "toolbox";
	
	private boolean mOnlyListDirs;
	private boolean mAddParent;
	/**
	 * Busybox path resolved once by RootHelper in the constructor and prefixed to every busybox
	 * command.
	 */
	private String mBusybox;
	private String mDateFormat;
	private Context mContext;
	private RootHelper mRootHelper;

	public FileLister(Context context) {
		// Default pattern gives month name, day, year and a 12-hour time with AM/PM.
		this(context, "MMM dd, yyyy KK:mm:ss a");
	}
	
	public FileLister(Context context, String dateFormat) {
		mContext = context;
		mDateFormat = dateFormat;
		mAddParent = false;
		mRootHelper = new RootHelper(context);
		mBusybox = mRootHelper.getUtilPath(BUSYBOX);
	}
	
	public void setAddParent(boolean addParent) {
		this.mAddParent = addParent;
	}

	public void setOnlyListDirs(boolean onlyListDirs) {
		this.mOnlyListDirs = onlyListDirs;
	}
	
	/**
	 * Counts separator characters, so "a/b/" has depth 2 and "" has depth 0; the archive listers
	 * use this to find which path component belongs to the level being shown.
	 */
	public static int getFileDepth(String path) {
		int depth = 0;
		int n = path.length();
		for (int i = 0; i < n; i++)
			if (path.charAt(i) == File.separatorChar) depth++;
		return depth;
	}
	
	// Wraps a path in single quotes so the shell passes it on literally.
	private static String shellQuote(String path) {
		// Each embedded quote becomes '\'' (close, escaped quote, reopen), so it's turns into
		// 'it'\''s'.
		return "'" + path.replace("'", "'\\''") + "'";
	}
	
	/**
	 * The ".." entry points at File.getParent of the path, or "" when there is none, as for "/";
	 * for an archive prefix such as "a/b/" that gives "a" without a trailing slash.
	 */
	public FileInfo getParent(String path) {
		File fname = new File(path);
		String parentPath = fname.getParent();
		
		FileInfo file = new FileInfo();
		file.setDirectory(true);
		file.setFilename("..");
		file.setFileIcon(mContext.getResources().getDrawable(R.drawable.fb_back));
		file.setPath((parentPath != null) ? parentPath : "");
		file.setFileSize(0);
		file.setExtension("");
		return file;
	}
	
	public FileInfo getFileInfo(String filePath) {
		FileInfo file = null;
		if (filePath != null) {
			// Unreadable paths are listed through su so the root shell can stat them.
			final boolean SUPER = !new File(filePath).canRead();
			SH sh;
			if (SUPER) {
				CMDProcessor cmd = new CMDProcessor();
				sh = cmd.su;
			} else {
				CMDProcessor cmd = new CMDProcessor();
				sh = cmd.sh;
			}
			// -d makes ls describe the path itself rather than its contents.
			CommandResult result = sh.runWaitFor("toolbox ls -l -d " + shellQuote(filePath));
			String stdout = result.stdout;
			String path = new File(filePath).getParent();
			// A bare name or "/" has no parent component, so "/" is used as the base for the File
			// built from the parsed name.
			if (path == null) path = "/";
			if (result.success() && stdout != null) {
				file = getFileFromLine(path, stdout, TOOLBOX);
			} else {
				// Busybox is tried only when toolbox reports failure or prints nothing. It prints the
				// path as given, so it is run from the parent to print the bare name.
				stdout = sh.runWaitFor("cd " + shellQuote(path) + " && " + mBusybox + " ls -l -d "
						+ shellQuote(new File(filePath).getName())).stdout;
				if (stdout != null) {
					file = getFileFromLine(path, stdout, BUSYBOX);
				}
			}
		}
		return file;
	}
	
	/**
	 * Splits on runs of CR/LF so blank lines vanish, and parses each line on its own; lines with
	 * fewer than five fields, such as a busybox "total 12" header, yield null and are skipped.
	 */
	private List<FileInfo> getFilesFromStdout(String parentDir, String stdout, String utilBox) {
		List<FileInfo> files = new ArrayList<FileInfo>();
		String[] lines = stdout.split("[\r\n]+");
		for (String line : lines) {
			FileInfo file = getFileFromLine(parentDir, line, utilBox);
			// toolbox's "ls -a" also prints the folder itself and its parent as "." and "..".
			if (file != null && !file.getFilename().equals(".") && !file.getFilename().equals("..")
					&& (file.isDirectory() || !mOnlyListDirs)) {
				files.add(file);
			}
		}
		return files;
	}
	
	/**
	 * The index chosen below is the last column before the name (the time column), and the name is
	 * everything after that column plus one space, so names containing spaces survive. Toolbox
	 * prints perms, uid, gid, [size], date, time, name; busybox prints perms, links, uid, gid,
	 * size, month, day, time, name.
	 */
	private FileInfo getFileFromLine(String parentDir, String line, String utilBox) {
		FileInfo file = null;
		// getFileInfo hands over ls's whole output, which ends with a line break.
		line = line.split("[\r\n]+")[0];
		String[] fileInfo = line.split("\\s+");
		
		// Fewer than five whitespace-separated fields cannot hold the columns, so null is
		// returned.
		if (fileInfo.length >= 5) {
			boolean isDirectory = false;
			boolean isSymlink = false;
			String symlink = null;
			final char mode = line.charAt(0);
			
			if (mode == 'l') isSymlink = true;
			if (mode == 'd') isDirectory = true;

			// Set name of symlink (if is symlink) and remove the
			// symlink portion from the line to avoid incorrect
			// parsing of filename.
			if (isSymlink) {
				// The link target is whatever follows the last " -> ". A relative target is
				// resolved against parentDir to decide whether the link counts as a directory. The
				// token array was split before this cut, but only its leading columns are used.
				symlink = line.substring(line.lastIndexOf(" -> ") + 4);
				isDirectory = (symlink.startsWith("/") ? new File(symlink) : new File(parentDir, symlink)).isDirectory();
				int arrowStart = line.length() - symlink.length() - 4;
				line = line.substring(0, arrowStart);
			}

			// Drops the type character, so "drwxr-xr-x" becomes "rwxr-xr-x".
			String permissions = fileInfo[0].substring(1, fileInfo[0].length());
			String UID = "";
			String GID = "";
			
			if (utilBox.equals(TOOLBOX)) {
				UID = fileInfo[1];
				GID = fileInfo[2];
			} else { // busybox ls
				UID = fileInfo[2];
				GID = fileInfo[3];
			}
			
			int filenameIndex;
			if (utilBox.equals(TOOLBOX)) {
				// Toolbox prints a size column only for regular files; directories, symlinks, mode
				// 's' entries and five-field lines lack it, so their time column sits at index 4
				// instead of 5.
				if (isDirectory || isSymlink || mode == 's' ||
						fileInfo.length == 5) {
					filenameIndex = 4;
				} else {
					filenameIndex = 5;
				}
			} else { // busybox ls
				// Busybox always prints the size, so the time column is index 7 and the name is
				// index 8.
				filenameIndex = 7;
			}
			
			int nameStart = line.lastIndexOf(fileInfo[filenameIndex]) 
					+ fileInfo[filenameIndex].length() + 1;
			String name = line.substring(nameStart, line.length());
			
			File fname = new File(parentDir, name);
			// Date and size come from the File on disk, not from ls; File.lastModified and
			// File.length return 0 when the app cannot stat the file.
			long dateMillis = fname.lastModified();
			
			SimpleDateFormat sdf = new SimpleDateFormat(mDateFormat);
			String date = sdf.format(dateMillis);
			// Directories always report size 0.
			long fSize = isDirectory ? 0 : fname.length();
			String fileSize = Formatter.formatFileSize(mContext, fSize);
			final String extension = FileUtils.getExtension(name);
			FileTypes type = FileType.getFileType(extension);

			file = new FileInfo();
			file.setDate(date);
			file.setFile(fname);
			file.setFilename(name);
			file.setFileSize(fSize);
			file.setGid(GID);
			file.setLastModified(dateMillis);
			file.setPath(fname.getAbsolutePath());
			file.setPermissions(permissions);
			file.setSizeStr(fileSize);
			// The link target (null for non-links) and, further down, the link flag are stored
			// through two setSymlink overloads.
			file.setSymlink(symlink);
			file.setUid(UID);
			file.setDirectory(isDirectory);
			file.setSymlink(isSymlink);
			file.setExtension(extension);
			file.setFileType(type);
			// The thumbnail is requested last, after every other field of the entry is filled in.
			file.setFileIcon(ThumbnailUtil.getThumbnail(mContext, file));
		}
		return file;
	}
	
	/**
	 * Tries toolbox ls -a and, only if it fails or prints nothing, busybox ls -A; toolbox's "."
	 * and ".." lines are filtered out in getFilesFromStdout.
	 */
	public List<FileInfo> listFiles(String directory) {
		List<FileInfo> fileList = new ArrayList<FileInfo>();
		final File dir = new File(directory);
		// The ".." entry is added only when the directory has a parent, so listing "/" has none.
		if (mAddParent && new File(directory).getParent() != null)
			fileList.add(getParent(directory));
		
		final boolean SUPER = !dir.canRead();
		SH sh;
		
		if (SUPER) {
			CMDProcessor cmd = new CMDProcessor();
			sh = cmd.su;
		} else {
			CMDProcessor cmd = new CMDProcessor();
			sh = cmd.sh;
		}
		
		// The listed path always ends in "/" and is reused as parentDir when building each entry's
		// File.
		String path = (!directory.endsWith("/")) ? directory + "/" : directory;
		CommandResult result = sh.runWaitFor("toolbox ls -l -a " + shellQuote(path));
		if (result.success() && result.stdout != null) {
			fileList.addAll(getFilesFromStdout(path, result.stdout, TOOLBOX));
		} else {
			result = sh.runWaitFor(mBusybox + " ls -l -A " + shellQuote(path));
			if (result.stdout != null) {
				fileList.addAll(getFilesFromStdout(path, result.stdout, BUSYBOX));
			}
		}
		return fileList;
	}
	
	
	/**
	 * Same flow as listFiles but busybox only; output is parsed whenever stdout is non-null,
	 * without checking the exit status.
	 */
	public List<FileInfo> listFilesWithBusybox(String directory) {
		List<FileInfo> fileList = new ArrayList<FileInfo>();
		final File dir = new File(directory);
		if (mAddParent && new File(directory).getParent() != null)
			fileList.add(getParent(directory));
		
		final boolean SUPER = !dir.canRead();
		SH sh;
		
		if (SUPER) {
			CMDProcessor cmd = new CMDProcessor();
			sh = cmd.su;
		} else {
			CMDProcessor cmd = new CMDProcessor();
			sh = cmd.sh;
		}
		
		String path = (!directory.endsWith("/")) ? directory + "/" : directory;
		CommandResult result = sh.runWaitFor(mBusybox + " ls -l -A " + shellQuote(path));
		if (result.stdout != null) {
			fileList.addAll(getFilesFromStdout(path, result.stdout, BUSYBOX));
		}
		return fileList;
	}
	
	/**
	 * Lists files using toolbox ls. A null path or "null" lists "/".
	 */
	public List<FileInfo> listFilesWithToolbox(String directory) {
		List<FileInfo> fileList = new ArrayList<FileInfo>();
		if (directory == null || directory.equals("null")) directory = "/";
		if (mAddParent && new File(directory).getParent() != null)
			fileList.add(getParent(directory));
		
		final File dir = new File(directory);
		final boolean SUPER = !dir.canRead();
		SH sh;

		if (SUPER) {
			CMDProcessor cmd = new CMDProcessor();
			sh = cmd.su;
		} else {
			CMDProcessor cmd = new CMDProcessor();
			sh = cmd.sh;
		}

		String path = (!directory.endsWith("/")) ? directory + "/" : directory;
		CommandResult result = sh.runWaitFor("toolbox ls -l -a " + shellQuote(path));
		if (result.stdout != null) {
			fileList.addAll(getFilesFromStdout(path, result.stdout, TOOLBOX));
		}
		return fileList;
	}
	
	/**
	 * Lists one level of a zip file. parent is a prefix inside the archive ending in "/" (or ""
	 * for the top), and its depth fixes which path component names each shown entry. Files nested
	 * deeper produce a synthesized directory entry for the component at that level, deduplicated
	 * by path.
	 */
	public List<FileInfo> getZipFiles(String zipFile, String parent) {
		List<FileInfo> list = new ArrayList<FileInfo>();
		int depth = getFileDepth(parent);
		final String EMPTY = "";
		
		if (mAddParent) {
			FileInfo parentFile = getParent(parent);
			if (parentFile != null)
				list.add(getParent(parent));
		}
		
		// try-with-resources closes the zip; an IOException is logged and whatever was collected
		// so far is returned.
		try (ZipFile zFile = new ZipFile(zipFile)) {
			Enumeration<?> zipEntries = zFile.entries();
			while (zipEntries.hasMoreElements()) {
				boolean add = false;
				boolean isDirectory = false;
				ZipEntry entry = (ZipEntry) zipEntries.nextElement();
				isDirectory = entry.isDirectory();
				
				final String zipEntryName = entry.getName();
				String entryFull = zipEntryName;
				String entryName = zipEntryName;
				int entryDepth = 0;

				// With an empty prefix every entry is considered; otherwise entries outside the
				// prefix are skipped and the prefix is cut off before measuring depth.
				if (parent.equals(EMPTY)) {
					entryName = zipEntryName;
					entryDepth = getFileDepth(entryName);
				} else if (!zipEntryName.startsWith(parent)) {
					continue;
				} else {
					entryName = zipEntryName.substring(parent.length(),
							zipEntryName.length());
					entryDepth = getFileDepth(entryName);
				}
			
				// Example with parent "a/" (depth 1). "a/c/" is a directory at relative depth 1
				// and is shown as "c". "a/x.txt" is a file at relative depth 0. "a/c/d.txt" splits
				// into [a, c, d.txt], keeps components 0..1 to build path "a/c/", and shows "c" as
				// a directory unless that path is already listed.
				if (isDirectory && entryDepth == 1) {
					entryName = entryName.replace("/", "");
					add = true;
				} else if (!isDirectory && entryDepth == 0) {
					add = true;
				} else if (!isDirectory && entryDepth >= 1) {
					String[] entries = zipEntryName.split("/");
					int entryLen = entries.length;
					if (entryLen >= depth) {
						entryName = EMPTY;
						isDirectory = true;
						for (int x = 0; x < entryLen; x++) {
							if (x <= depth) {
								entryName += entries[x] + "/";
							}
						}
						boolean found = false;
						for (FileInfo file : list) {
							if (file.getPath().equals(entryName)) {
								found = true;
								break;
							}
						}
						if (!found) {
							add = true;
							entryFull = entryName;
							entryName = entries[depth];
						}
					}
				}
				if (add) {
					FileInfo file = new FileInfo();
					long fSize = 0;
					if (!isDirectory) {
						fSize = entry.getSize();
					}
					String size = Formatter.formatFileSize(mContext, fSize);
					
					long time = entry.getTime();
					SimpleDateFormat sdf = new SimpleDateFormat(mDateFormat);
					String date = sdf.format(time);
					
					FileTypes type = FileType.getFileType(FileUtils.getExtension(entryName));
					
					// Filtering happens after synthesis, so directories implied by nested files
					// still appear when only directories are wanted.
					if (!isDirectory && mOnlyListDirs)
						continue;
					file.setPath(entryFull);
					file.setFilename(entryName);
					file.setSizeStr(size);
					file.setFileSize(fSize);
					file.setDirectory(isDirectory);
					file.setDate(date);
					file.setFileType(type);
					file.setFileIcon(ThumbnailUtil.getThumbnail(mContext, file));
					file.setZipEntry(entry);
					list.add(file);
				}
			}
		} catch (IOException ioe) {
			Log.e(TAG, "Error opening zip file", ioe);
		}
		
		return list;
	}

	/**
	 * Lists one level of a tar file from busybox tar -tv output. That output has perms, owner,
	 * size, date, time and then the name, so the name is taken from the last occurrence of its
	 * first token to the end of the line. The component at index depth of the name becomes the
	 * shown entry, deduplicated by filename.
	 */
	public List<FileInfo> getTarFiles(String tarFile, String parent) {
		List<FileInfo> list = new ArrayList<FileInfo>();
		int depth = getFileDepth(parent);
		File tarF = new File(tarFile);
		
		if (mAddParent) {
			FileInfo parentFile = getParent(parent);
			if (parentFile != null)
				list.add(getParent(parent));
		}
		
		final boolean SUPER = !tarF.canRead();
		SH sh;

		if (SUPER) {
			CMDProcessor cmd = new CMDProcessor();
			sh = cmd.su;
		} else {
			CMDProcessor cmd = new CMDProcessor();
			sh = cmd.sh;
		}
		String stdout = sh.runWaitFor(mBusybox + " tar -tvf " + shellQuote(tarFile)).stdout;
		if (stdout != null) {
			String[] lines = stdout.split("[\r\n]+");
			for (String line : lines) {
				String[] tarEntry = line.split("\\s+");
				if (tarEntry.length >= 6) {
					String tarEntryFull = line.substring(line.lastIndexOf(tarEntry[5]));
					long fSize = 0;
					String name = "";
					try {
						// Sizes that are not numeric become 0.
						fSize = Long.parseLong(tarEntry[2]);
					} catch (NumberFormatException nfe) {
						fSize = 0;
					}
					try {
						// With parent "a/" (depth 1), "a/c/d.txt" yields "c"; entries with too few
						// components throw and are skipped.
						name = tarEntryFull.split("/")[depth];
					} catch (ArrayIndexOutOfBoundsException aioobe) {
						continue;
					}

					if (tarEntryFull.startsWith(parent)) {
						boolean add = true;
						for (FileInfo file : list) {
							if (file.getFilename().equals(name)) {
								add = false;
								break;
							}
						}
						if (add) {
							FileInfo file = new FileInfo();
							
							boolean isDirectory = false;
							// Directories are recognised by a leading 'd' mode or a trailing "/"
							// on the name.
							if (line.charAt(0) == 'd' || line.endsWith("/")) {
								isDirectory = true;
							}
							
							String fullPath = parent + name + (isDirectory ? "/" : "");
							String size = Formatter.formatFileSize(mContext, isDirectory ? 0 : fSize);

							String date = tarEntry[3];
							// Busybox prints dates as yyyy-MM-dd HH:mm:ss; they are reformatted
							// with mDateFormat, and the raw date column is kept if parsing fails.
							SimpleDateFormat df = 
									new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							try {
								Date d = df.parse(tarEntry[3] + " " + tarEntry[4]);
								date = new SimpleDateFormat(mDateFormat).format(d.getTime());
							} catch (ParseException e) {
								Log.e(TAG, "Failed parsing date: " + tarEntry[3] + " " + tarEntry[4], e);
							}
							
							FileTypes type = FileType.getFileType(FileUtils.getExtension(name));
							String permissions = tarEntry[0].substring(1, tarEntry[0].length());
							if (!isDirectory && mOnlyListDirs) continue;
							file.setPermissions(permissions);
							file.setPath(fullPath);
							file.setFilename(name);
							file.setFileSize(isDirectory ? 0 : fSize);
							file.setSizeStr(size);
							file.setDirectory(isDirectory);
							file.setDate(date);
							file.setFileType(type);
							file.setFileIcon(ThumbnailUtil.getThumbnail(mContext, file));
							list.add(file);
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * Lists one level of a rar file. Only headers whose depth equals the prefix depth are kept, so
	 * with parent "a/" both "a/c.txt" and a directory header "a/sub" qualify, shown as "c.txt" and
	 * "sub".
	 */
	public List<FileInfo> getRarFiles(String rarFile, String parent) {
		List<FileInfo> list = new ArrayList<FileInfo>();
		int depth = getFileDepth(parent);
		
		if (mAddParent) {
			FileInfo parentFile = getParent(parent);
			if (parentFile != null)
				list.add(getParent(parent));
		}
		
		try (Archive archive = new Archive(new File(rarFile))) {
			// An encrypted archive returns only the optional ".." entry; encrypted headers inside
			// an unencrypted archive are skipped one by one.
			if (archive.isEncrypted()) {
				Log.i(TAG, rarFile + "is encrypted");
				return list;
			}
			String name = "";
			for (FileHeader fh : archive.getFileHeaders()) {
				if (fh.isEncrypted()) {
					continue;
				}
				if (fh.isUnicode()) {
					name = fh.getFileNameW();
				} else {
					name = fh.getFileNameString();
				}
				// Backslashes in stored names are turned into "/" so depth counting and splitting
				// match the zip and tar handling.
				name = name.replaceAll("\\\\", "/");
				int fDepth = getFileDepth(name);
				if (fDepth == depth) {
					String filename = "";
					try {
						filename = name.split("/")[depth];
					} catch (ArrayIndexOutOfBoundsException aioobe) {
						continue;
					}

					if (name.startsWith(parent)) {
						boolean add = true;
						for (FileInfo file : list) {
							if (file.getFilename().equals(filename)) {
								add = false;
								break;
							}
						}
						if (add) {
							FileInfo file = new FileInfo();
							boolean isDirectory = fh.isDirectory();
							long fSize = 0;
							if (!isDirectory) {
								fSize = fh.getUnpSize();
							}
							long modTime = fh.getMTime().getTime();
							String date = new SimpleDateFormat(mDateFormat).format(modTime);
							String size = Formatter.formatFileSize(mContext, fSize);
							String fullPath = parent + filename + (isDirectory ? "/" : "");
							FileTypes type = FileType.getFileType(FileUtils
									.getExtension(filename));
							if (!isDirectory && mOnlyListDirs) {
								continue;
							}
							file.setPath(fullPath);
							file.setFilename(filename);
							file.setFileSize(fSize);
							file.setSizeStr(size);
							file.setDirectory(isDirectory);
							file.setDate(date);
							file.setFileType(type);
							file.setFileIcon(ThumbnailUtil.getThumbnail(mContext, file));
							list.add(file);
						}
					}
				}
			}
		} catch (RarException e) {
			// Every failure is logged and the entries gathered before it are returned.
			Log.e(TAG, "Failed reading " + rarFile, e);
		} catch (IOException e) {
			Log.e(TAG, "Failed reading " + rarFile, e);
		} catch (Exception e) {
			Log.e(TAG, "Failed reading " + rarFile, e);
		}

		return list;
	}

}
