/*
 * Sorts file names and folders into fixed categories by exact lookup in static tables. An
 * extension is matched against per-type arrays collected in FILE_EXTENSIONS. A folder path is
 * matched against per-category path arrays collected in DIRECTORIES. In both lookups, the index of
 * the matching array is used as the ordinal of the result enum, so each table's order must follow
 * its enum's declared order. The last constant of each enum (MISC, NORMAL_DIR) has no array and is
 * the fallback.
 */
package com.valdaza.file.manager.util;

import com.valdaza.file.manager.Constants;

import java.io.File;
import java.io.IOException;

public class FileType {
	
	public static enum FileTypes {
		TEXT, IMAGE, VIDEO, AUDIO, ZIP, FONT, WEB, WORD_DOC, SPREADSHEET, SYSTEM, TAR, SCRIPT, DATABASE, PDF, APK, JAR, RAR, MISC
	}
	
	public static enum Directories {
		EXTERNAL_STORAGE_DIR,
		DOWNLOAD_DIR,
		PICTURE_DIR,
		MUSIC_DIR,
		VIDEO_DIR,
		DOCUMENTS_DIR,
		FONT_DIR,
		SYSTEM_DIR,
		NORMAL_DIR
	}

	/**
	 * Lists may overlap, and when they do the array placed earlier in FILE_EXTENSIONS decides the
	 * type.
	 */
	public static final String[] TEXT_EXTENSIONS = new String[] {
			"doc", "docx", "log", "msg", "odt", "pages", "rtf", "tex", "txt",
            "wpd", "wps"
		};
	public static final String[] IMAGE_EXTENSIONS = new String[] {
			"png", "jpg", "jpeg", "bmp", "gif", "jfif", "tif", "tiff", "ico",
			"yuv", "thm", "dds"
		};
	public static final String[] VIDEO_EXTENSIONS = new String[] {
			"3g2", "3gp", "asf", "asx", "avi", "flv", "mov", "mp4", "mpg",
			"mpeg", "mpeg-4", "rm", "srt", "swf", "vob", "wmv"
		};
	public static final String[] AUDIO_EXTENSIONS = new String[] {
			"aif", "iff", "flac", "m3u", "m4a", "mid", "mp2", "mp3",
			"mpa", "ogg", "ra", "wv", "wav", "wma"
		};
	public static final String[] ZIP_EXTENSIONS = new String[] {
			"7z", "bz2", "zip", "zipx"
		};
	public static final String[] FONT_EXTENSIONS = new String[] {
			"ttf", "otf", "fon", "fnt"
		};
	public static final String[] WEB_EXTENSIONS = new String[] {
			"css", "html", "js", "php", "rss", "xhtml", "xml"
		};
	public static final String[] WORD_DOC_EXTENSIONS = new String[] {
			"doc", "docx"
		};
	public static final String[] SPREADSHEET_EXTENSIONS = new String[] {
			"xltx", "fcs", "ots", "xlr", "xls", "xlsb", "xlshtml",
			"xlsm", "xlsmhtml", "xlsx"
		};
	public static final String[] SYSTEM_EXTENSIONS = new String[] {
			"cfg", "conf", "ini", "inf", "prf", "sys", "prop" 
		};
	public static final String[] TAR_EXTENSIONS = new String[] {
			"tar", "gz", "bz2", "lz", "tgz", "tbz", "taz", "tlz", "txz", "lzma" 
		};
	public static final String[] SCRIPT_EXTENSIONS = new String[] {
			"bsh", "sh", "ash", "rc"
		};
	public static final String[] DATABASE_EXTENSIONS = new String[] {
			"db", "sql", "sqlite"
		};
	public static final String[] PDF_EXTENSIONS = new String[] {
			"pdf"
		};
	public static final String[] APK_EXTENSIONS = new String[] {
			"apk"
		};
	public static final String[] JAR_EXTENSIONS = new String[] {
			"jar"
		};
	public static final String[] RAR_EXTENSIONS = new String[] {
			"rar"
		};
	
	/**
	 * Index i here must equal FileTypes ordinal i; for example, index 4 (ZIP_EXTENSIONS) maps to
	 * ZIP.
	 */
	public static final String[][] FILE_EXTENSIONS = {
		TEXT_EXTENSIONS,
		IMAGE_EXTENSIONS,
		VIDEO_EXTENSIONS,
		AUDIO_EXTENSIONS,
		ZIP_EXTENSIONS,
		FONT_EXTENSIONS,
		WEB_EXTENSIONS,
		WORD_DOC_EXTENSIONS,
		SPREADSHEET_EXTENSIONS,
		SYSTEM_EXTENSIONS,
		TAR_EXTENSIONS,
		SCRIPT_EXTENSIONS,
		DATABASE_EXTENSIONS,
		PDF_EXTENSIONS,
		APK_EXTENSIONS,
		JAR_EXTENSIONS,
		RAR_EXTENSIONS
	};
	
	public static final String[] EXTERNAL_STORAGE_DIRECTORIES = new String[] {
			Constants.EXTERNAL_STORAGE
	};
	
	public static final String[] DOWNLOAD_DIRECTORIES = new String[] {
			Constants.EXTERNAL_STORAGE + "/" + "download"
	};
	
	public static final String[] PICTURE_DIRECTORIES = new String[] {
			Constants.EXTERNAL_STORAGE + "/" + "dcim",
			Constants.EXTERNAL_STORAGE + "/" + "pictures"
	};
	
	public static final String[] MUSIC_DIRECTORIES = new String[] {
			Constants.EXTERNAL_STORAGE + "/" + "music",
			Constants.EXTERNAL_STORAGE + "/" + "ringtones",
			Constants.EXTERNAL_STORAGE + "/" + "podcasts"
	};
	
	public static final String[] VIDEO_DIRECTORIES = new String[] {
			Constants.EXTERNAL_STORAGE + "/" + "video",
			Constants.EXTERNAL_STORAGE + "/" + "movies"
	};
	
	public static final String[] DOCUMENT_DIRECTORIES = new String[] {
			Constants.EXTERNAL_STORAGE + "/" + "documents"
	};
	
	public static final String[] FONT_DIRECTORIES = new String[] {
			"/system/fonts"
	};
	
	public static final String[] SYSTEM_DIRECTORIES = new String[] {
			"/system"
	};
	
	/**
	 * Index i here must equal Directories ordinal i, and NORMAL_DIR stays last without an entry.
	 */
	public static final String[][] DIRECTORIES = {
		EXTERNAL_STORAGE_DIRECTORIES,
		DOWNLOAD_DIRECTORIES,
		PICTURE_DIRECTORIES,
		MUSIC_DIRECTORIES,
		VIDEO_DIRECTORIES,
		DOCUMENT_DIRECTORIES,
		FONT_DIRECTORIES,
		SYSTEM_DIRECTORIES
	};
	
	/**
	 * Null or empty input returns MISC. Otherwise the lower-cased extension is compared exactly,
	 * so it must not include the dot. The first array that contains it wins: bz2 is in both ZIP
	 * and TAR, but ZIP comes first, so bz2 gives ZIP.
	 */
	public static FileTypes getFileType(String extension) {
		
		if (extension == null || extension.equals("")) {
			return FileTypes.MISC;
		}
		
		extension = extension.toLowerCase();
		
		for (int i = 0; i < FILE_EXTENSIONS.length; i++) {
			for (String s : FILE_EXTENSIONS[i]) {
				if (s.equals(extension)) {
					return FileTypes.values()[i];
				}
			}
		}
		
		return FileTypes.MISC;
	}

	/**
	 * The path is resolved to canonical form, so symlinks and ".." are removed. If that fails, the
	 * input is used unchanged. The lower-cased path must then equal a table entry exactly;
	 * subfolders of a listed folder give NORMAL_DIR.
	 */
	public static Directories getDirectoryType(String dir) {
		
		String path;
		try {
			path = new File(dir).getCanonicalPath();
		} catch (IOException e) {
			path = dir;
		}
		
		for (int i = 0; i < DIRECTORIES.length; i++) {
			for (String s : DIRECTORIES[i]) {
				if (s.equals(path.toLowerCase()))
					return Directories.values()[i];
			}
		}
		
		return Directories.NORMAL_DIR;
	}
	
	/**
	 * Uses a prefix test on the canonical path, falling back to the absolute path, so any file
	 * below an external storage root counts as well as the root itself. Null returns false.
	 */
	public static boolean isFileOnExternalStorage(File file) {
		
		if (file == null)
			return false;
		
		String path;
		
		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {
			path = file.getAbsolutePath();
		}
		
		for (String dir : EXTERNAL_STORAGE_DIRECTORIES) {
			if (path.startsWith(dir))
				return true;
		}
		
		return false;
	}
	
}
