package com.valdaza.file.manager.util;

import android.util.Log;

import com.valdaza.roothelper.CMDProcessor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Filesystem interactions.
 * 
 */
public class FileUtils {
	
	private static final String TAG = "FileUtils";

	/**
	 * Checks with File first. When that finds nothing, for example because a parent directory
	 * cannot be listed, it runs toolbox ls through CMDProcessor and treats a successful command as
	 * existence.
	 */
	public static boolean fileExists(String name) {
		File file = new File(name);
		if (file.exists())
			return true;
		CMDProcessor.CommandResult res = new CMDProcessor().su.runWaitFor("toolbox ls -l -d " + shellQuote(name));
		return res.success();
	}

	/**
	 * Wraps the argument in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen), so spaces and shell characters reach ls as one literal argument. Example:
	 * it's becomes 'it'\''s'.
	 */
	public static String shellQuote(String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Gets the name of a file minus extension
	 * @param file: a files name
	 * @return parsed file name without extension
	 */
	public static String getNameWithNoExtension(String file) {
		// Cuts at the last dot only: "a.tar.gz" gives "a.tar", and a name whose only dot is its
		// first character, such as ".nomedia", gives "".
		if(file.contains("."))
			try {
				file = file.substring(0, file.lastIndexOf("."));
			} catch (IndexOutOfBoundsException e) { } catch (NullPointerException e) { }
		return file;
	}
	
	/**
	 * Gets the file extension of a file
	 * @param file: a files name
	 * @return parsed file extension
	 */
	public static String getExtension(String file) {
		// Keeps only the text after the last dot: "a.tar.gz" gives "gz", "name." gives "", and no
		// dot gives "".
		String ext = "";
		if(file.contains(".")) {
			try {
				ext = file.substring(file.lastIndexOf(".") + 1);
			} catch (IndexOutOfBoundsException e) { } catch (NullPointerException e) { }
		}
		return ext;
	}

	/**
	 * Any failure to open the path as a zip archive yields false, including a missing file.
	 */
	public static boolean isZipFile(String file) {
		try {
			new ZipFile(file).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Checks if name can be written to. If the folder is read-only it cannot be deleted. 
	 * If the name does not exist it must be checked if the parent folder can be written to.
	 * @param name: filesystem path to check if it can be written to
	 * @return if the name can be written to
	 */
	public static boolean canWrite(String name) {
		// A null path is checked as the root directory.
		if(name == null) name = "/";
		File test = new File(name);
		File parent = test.getParentFile();
		// The parent must always be writable. An existing target must also be writable itself,
		// while a target that does not exist yet passes on the parent alone.
		if(parent != null && !parent.canWrite()) return false;
		if(test.exists()) return test.canWrite();
		return true;
	}

	public static boolean canRead(String filePath) {
		File file = new File(filePath);
		return (file.exists() && file.canRead());
	}

	/**
	 * Reads a file's contents to a certain line.
	 * @param file: A text file
	 * @param numOfLines: the line to read the file up to.
	 * @return what's read from the file.
	 */
	public static String readFile(File file, int numOfLines) {
		// Each line ends with "\n". Returns null when the file is missing or reading fails.
		String text = "";

		try {
			FileReader fReader = new FileReader(file);
			LineNumberReader reader = new LineNumberReader(fReader, 256);

			// getLineNumber counts lines already read and starts at 0, so the <= test reads
			// numOfLines + 1 lines. A limit of 2 reads up to 3.
			while (reader.getLineNumber() <= numOfLines) {
				String buf = reader.readLine();
				// stop at the end of the file
				if (buf == null) break;
				text += buf + "\n";
			}
			reader.close();
			return text;
		} catch (FileNotFoundException e) {
			Log.e(TAG, file + " not found", e);
		} catch (IOException e) {
			return null;
		}
		return null;
	}

	/**
	 * Reads a file's contents.
	 * @param file: A text file
	 * @return what's read from the file.
	 */
	public static String readFile(File file) {
		// A missing or unreadable file gives "", not null. A read error is logged, and whatever
		// was read before it is returned.
		String fileContents = "";

		if (!(file.exists()) || !(file.canRead())) {
			return fileContents;
		}

		try {
			BufferedReader br = new BufferedReader(new FileReader(file), 256);
			String buffer;

			while ((buffer = br.readLine()) != null) {
				// Every line gets "\n", so any non-empty result ends with a newline.
				fileContents += buffer + "\n";
			}

			br.close();
		} catch (Exception e) {
			Log.e(TAG, "Error reading file: " + file, e);
		}

		return fileContents;
	}

	/**
	 * Create a new file and write contents to it
	 * @param file Destination file to create
	 * @param fileContents Contents to be written to the file
	 * @return If the new file was created successfully
	 */
	public static boolean createNewFile(File file, String fileContents) {
		boolean success = false;

		// Checked before the delete below, so an existing file is kept when the target cannot be
		// written.
		if (!canWrite(file.getAbsolutePath())) {
			Log.d(TAG, "cannot write to " + file);
			return success;
		}
		
		// Old content is discarded before writing. Any exception while writing returns false.
		if (file.exists()) file.delete();
		
		try {
			FileWriter fstream = new FileWriter(file);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(fileContents);
			out.close();
			success = true;
		} catch (Exception ignored) { }

		return success;
	}
	
	/**
	 * Gets the name to be used for a copy src.
	 * @param filepath the path of the file to be copied
	 * @param editFilename the appendix to be added to the filename when the file will be copied / moved.
	 * If it is null, the name "Copy" will be used.<br>
	 * Examples:<br>
	 * An appendix of "Test", will result in "filename - Test.ext" and so on<br>
	 * An appendix of "'s Codebase", will result in "filename - 's Codebase.ext" and so on
	 * @return <ul>
	 * <li>If filepath exists: returns a file that starts with {@code filepath} ends with an appendix
	 * If the new filepath exists it will get the next number add onto the end of the filename. Examples: 
	 * <ul>
	 * With an appendix of "Test":
	 * <li>filename - Test.ext</li>
	 * <li>filename - Test (2).ext</li>
	 * <li>filename - Test (3).ext</li>
	 * </ul> 
	 * With an appendix of "Copy":
	 * <li>filename - Copy.ext</li>
	 * <li>filename - Copy (2).ext</li>
	 * <li>filename - Copy (3).ext</li>
	 * <li>filename - Copy (4).ext</li>
	 * </li>
	 * <li>If filepath does not exist: returns {@code filepath}</li>
	 * </ul>
	 */
	public static File getCopyName(String filepath, String editFilename) {
		// initializations
		File                file           = new File(filepath);
		String              filename       = file.getName();
		String              extension, baseName;
		int                 n              = 1;
		
		if(editFilename == null)
			editFilename = "Copy";
		
		// if filepath does exist, we must go through the rename process to choose a filepath to copy src to
		if(fileExists(filepath)) {
			baseName = filename;
			
			// if the filename contains no extension
			if(getExtension(filename).equals("")) {
				extension = "";
			} else {
				// prepare to split the filename into baseName and extension
				extension = "." + getExtension(filename);
				baseName = baseName.substring(0, baseName.lastIndexOf("."));
			}
			
			// loop until we find a valid filepath
			do {
				// n starts at 1 and the first candidate gets no number, so numbering jumps
				// straight to (2). Example: for an existing "/sdcard/a.txt" the candidates are "a
				// - Copy.txt", then "a - Copy (2).txt".
				filepath = baseName + " - " + editFilename;
				// For every filepath check in the loop, if its not the first, add a copy number
				if(n > 1)
					filepath += " (" + n + ")";
				// add the extension on to the end of the filepath
				filepath += extension;
				// increase the file copy number of the possible filepath 
				n++;
				// Candidates stay in the original file's directory and are tested with fileExists,
				// so the shell check applies to them too.
				file = new File(file.getParent(), filepath);
			} while(fileExists(file.getAbsolutePath()));

		}
		return file;
	}

	/**
	 * An IOException part way through a directory leaves what was already copied in place and
	 * returns false.
	 */
	public static boolean copy(File srFile, File dtFile) {
		if (srFile.isDirectory()) {
			try {
				copyDirectory(srFile, dtFile);
			} catch (IOException e) {
				return false;
			}
			return true;
		} else {
			return copyFile(srFile, dtFile);
		}
	}

	/**
	 * Overwrites dtFile if it exists. read returns -1 at end of stream, which ends the loop.
	 */
	public static boolean copyFile(File srFile, File dtFile) {
		try (InputStream in = new FileInputStream(srFile);
				OutputStream out = new FileOutputStream(dtFile)) {
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return true;
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Recursive. A missing target directory is created with mkdir, which makes one level only, so
	 * the target's parent must already exist. Existing files in the target are overwritten.
	 */
	public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				targetLocation.mkdir();
			}

			String[] children = sourceLocation.list();
			if (children == null)
				throw new IOException("Cannot list " + sourceLocation);
			for (int i = 0; i < children.length; i++) {
				copyDirectory(new File(sourceLocation, children[i]),
						new File(targetLocation, children[i]));
			}
		} else {
			try (InputStream in = new FileInputStream(sourceLocation);
					OutputStream out = new FileOutputStream(targetLocation)) {
				// Copy the bits from instream to outstream
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		}
	}

	/**
	 * The listener runs once per file after its bytes are written, never for directories. A
	 * directory that cannot be listed is skipped.
	 */
	public static void copyDirectory(File sourceLocation, File targetLocation,
			OnCopiedFileListener listener) throws IOException {

		if (!sourceLocation.isDirectory()) {
			try (InputStream in = new FileInputStream(sourceLocation);
					OutputStream out = new FileOutputStream(targetLocation)) {
				// Copy the bits from instream to outstream
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
			listener.OnCopied(sourceLocation, targetLocation);
			return;
		}

		if (!targetLocation.exists()) {
			targetLocation.mkdir();
		}

		String[] children = sourceLocation.list();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				copyDirectory(new File(sourceLocation, children[i]),
						new File(targetLocation, children[i]), listener);
			}
		}
	}
	
	public static boolean deleteDirectory(String path) {
		File dir = new File(path);
		return deleteDirectory(dir);
	}

	/**
	 * Also deletes a plain file. Failures on children are ignored. The result reports only the
	 * final delete of path, which fails while anything remains inside it.
	 */
	public static boolean deleteDirectory(File path) {
		if (path == null) return false;
		if (path.isDirectory()) {
			File[] children = path.listFiles();
			if (children == null) return path.delete();
			for (File child : children) {
				if (child.isDirectory()) {
					deleteDirectory(child);
				} else {
					child.delete();
				}
			}
		}
		return path.delete();
	}
	
	/**
	 * Removes a directory only if it was empty when listed. A parent emptied during the same pass
	 * is kept: with a/b where b is empty, b goes and a stays until the next call.
	 */
	public static void deleteEmptyDirectories(String path) {
		File f = new File(path);
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			if (files == null || files.length <= 0)
				f.delete();
			else
				for (File file : files)
					if (file.isDirectory())
						deleteEmptyDirectories(file.getAbsolutePath());
		}
	}
	
	/**
     * Get all file names inside the selected directory.
     * @param dir: Directory path to look through
     * @param ext: Extension of the file names to look for, including . (eg. ".apk")
     * @return all the file names inside the selected directory
     */
    public static List<String> getAllFileNamesInDir(String dir, String ext) {
    	// Returns bare names from all subdirectories, not paths, so equal names in different
    	// folders appear more than once. ext is matched with endsWith, so "" matches every file.
    	List<String> fileList = new ArrayList<String>();
    	File baseDir = new File(dir);
    	File[] files = baseDir.listFiles();
    	if (files != null) {
	    	for (File file : files) {
	    		if (file.isDirectory()) {
	    			fileList.addAll(getAllFileNamesInDir(file.getAbsolutePath(), ext));
	    		} else if (file.getName().endsWith(ext))
	    			fileList.add(file.getName());
	    	}
    	}
		Collections.sort(fileList);
		return fileList;
    }
    
    /**
     * Gets all items in the first directory of a zip file.
     * @param zipPath: full path to the zip file
     * @return list of files in the first directory of the zip file
     */
	public static List<String> listRootDirsInZip(String zipPath) {
		// Keeps the first segment of entries that are directories or nested. "lib/arm/x.so" adds
		// "lib", and a top-level "readme.txt" adds nothing. Each name appears once, and an
		// unopenable zip gives an empty list.
		List<String> files = new ArrayList<String>();
		try {
			ZipFile zipfile = new ZipFile(zipPath);
			Enumeration<? extends ZipEntry> e = zipfile.entries();

			while (e.hasMoreElements()) {
				ZipEntry entry = e.nextElement();
				String file = entry.getName();
				String[] fileNames = file.split(File.separator);
				String firstFile = fileNames[0];
				boolean isFirst = entry.isDirectory()
						|| file.endsWith(File.separator)
						|| fileNames.length >= 2; 
				if (isFirst && !files.contains(firstFile))
					files.add(firstFile);
			}
			zipfile.close();
		} catch (IOException ioe) {
			Log.e(TAG, "Error opening zip file", ioe);
		}
		Collections.sort(files);
		return files;
	}
	
	/**
	 * Lists all files in a zip file found at parentFile location
	 * @param zipFile: full path to zip file
	 * @param parentFile: section of the zip file to search through
	 * @return a list of all the files in the zip file at parentFile
	 */
	public static List<String> listFilesInZip(String zipFile, String parentFile) {
		// Returns full entry names of files at any depth under parentFile + separator. "lib"
		// matches "lib/arm/x.so" but not "libs/y". Directory entries are left out.
		List<String> fileList = new ArrayList<String>();
		try {
			ZipFile zipfile = new ZipFile(zipFile);
			Enumeration<? extends ZipEntry> e = zipfile.entries();
			while (e.hasMoreElements()) {
				ZipEntry entry = e.nextElement();
				String file = entry.getName();
				boolean isDir = entry.isDirectory() || file.endsWith(File.separator); 
				if (!isDir && file.startsWith(parentFile + File.separator))
					fileList.add(file);
			}
			zipfile.close();
		} catch (IOException ioe) {
			Log.i(TAG, "Error opening zip file" + ioe);
		}
		Collections.sort(fileList);
		return fileList;
	}

	public interface OnCopiedFileListener {
		/**
		 * A callback called when a file has been copied.
		 * @param sourceFile: the file before copying is complete
		 * @param targetFile: the new file that has been copied
		 */
		void OnCopied(File sourceFile, File targetFile);
	}

}
