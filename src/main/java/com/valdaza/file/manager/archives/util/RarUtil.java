/*
 * Extraction helpers over junrar. getName gives a header's path with forward slashes, extract
 * writes one entry to a file, and unrarSingleFile finds an entry by that path and writes it under
 * a folder.
 */
package com.valdaza.file.manager.archives.util;

import android.util.Log;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The RAR counterpart of ArchiveUtil's single-entry extraction.
 */
public class RarUtil {

	/**
	 * Writes the entry at pathInArchive ("dir/a.txt") to destination/pathInArchive. Returns true
	 * only if the entry was found and written.
	 */
	public static boolean unrarSingleFile(File archive, File destination, String pathInArchive) {
		Archive rar = null;
		try {
			rar = new Archive(archive);
			for (FileHeader fh : rar.getFileHeaders()) {
				// Matching goes through getName, so pathInArchive must use / separators; only the
				// first matching file entry is written.
				if (fh.isDirectory() || fh.isEncrypted() || !pathInArchive.equals(getName(fh))) {
					continue;
				}
				File file = new File(destination, pathInArchive);
				// A path that climbs out of destination returns false instead of writing there.
				if (!ArchiveUtil.isInsideDir(destination, file)) {
					return false;
				}
				extract(rar, fh, file);
				return true;
			}
		} catch (Exception e) {
			Log.e("RarUtil", "Failed extracting " + pathInArchive + " from " + archive, e);
		} finally {
			try {
				if (rar != null) rar.close();
			} catch (Exception ignored) {}
		}
		return false;
	}

	/** Writes the entry to file, making the folders it sits in. */
	public static void extract(Archive rar, FileHeader fh, File file) throws Exception {
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			rar.extractFile(fh, out);
		} finally {
			// Closed even when junrar throws, so the stream of a half-written file is not left
			// open.
			out.close();
		}
	}

	/** The entry's name with "/" separators, as FileLister lists it. */
	public static String getName(FileHeader fh) {
		String name = fh.isUnicode() ? fh.getFileNameW() : fh.getFileNameString();
		// replaceAll takes a regex, so the four backslashes match a single one: dir\a.txt becomes
		// dir/a.txt.
		return name.replaceAll("\\\\", "/");
	}
}
