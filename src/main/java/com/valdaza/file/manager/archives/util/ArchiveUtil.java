package com.valdaza.file.manager.archives.util;

import android.util.Log;

import com.valdaza.file.manager.actions.extract.ExtractTar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;

/**
 * Static helpers that count, add and extract entries in zip and tar archives.
 */
public class ArchiveUtil {
	private static final String TAG = "ArchiveUtil";
	private static final int BUFFER = 2048;
	
	/**
	 * Find how many entries in a zipped archive.
	 * 
	 * @param file
	 *            , The archive to count entries
	 * @param countFolders
	 *            , Set true if folders should be counted
	 * @return Number of entries
	 */
	public static int zipEntryCount(File file, boolean countFolders) {
		// Returns 0 when the file cannot be opened as a zip, which looks the same as an empty
		// archive.
		int count = 0;
		try {
			ZipFile zip = new ZipFile(file);
			Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();
			ZipEntry entry;
			while (zipFileEntries.hasMoreElements()) {
				entry = zipFileEntries.nextElement();
				if (countFolders == false && entry.isDirectory())
					continue;
				count++;
			}
			zip.close();
		} catch (ZipException ignored) {
		} catch (IOException ignored) {
		}
		return count;
	}

	/**
	 * Add a file to a zipped archive
	 * 
	 * @param path
	 *            , File path to add
	 * @param zOut
	 *            , ZipOutputStream of the archive
	 * @param prefix
	 *            , SubPath where to put the file inside the archive
	 * @throws IOException
	 */
	public static void zipFile(String path, ZipOutputStream zOut, String prefix)
			throws IOException {
		File f = new File(path);

		if (!f.exists())
			Log.d(TAG, f.getName() + " does NOT exist!");
		else {
			byte[] buf = new byte[1024];
			int len;
			if (f.isFile()) {
				FileInputStream in;
				in = new FileInputStream(f.getAbsolutePath());
				try {
					// The entry name is the prefix plus the base name, e.g. folder "docs" holding
					// "a.txt" gives "docs/a.txt". Folders get no entry of their own, so empty
					// folders are not stored.
					zOut.putNextEntry(new ZipEntry(prefix + f.getName()));
					while ((len = in.read(buf)) > 0) {
						zOut.write(buf, 0, len);
					}
					zOut.closeEntry();
					in.close();
				} catch (ZipException e) {
					// A ZipException, for example from a duplicate entry name, is logged and that
					// file is skipped. Other IOExceptions propagate to the caller.
					Log.d(TAG, e.getMessage());
				} finally {
					if (zOut != null)
						zOut.closeEntry();
					if (in != null) {
						in.close();
					}
				}
			} else {
				String[] fList = f.list();
				// list() returns null for an unreadable folder; such folders are skipped.
				if (fList != null) {
					if (fList.length > 0) {
						for (int i = 0; i < fList.length; i++) {
							zipFile(path + "/" + fList[i], zOut, prefix + f.getName() + "/");
						}
					}
				}
			}
		}					
	}
	
	/**
	 * Add a file to a tarred archive.
	 * 
	 * @param out
	 *            , TarArchiveOutputStream of the archive to write to
	 * @param path
	 *            , File path to add to archive
	 * @param prefix
	 *            , Where in archive to put path
	 * @throws IOException
	 */
	public static void addFileToTar(TarArchiveOutputStream out, String path,
			String prefix) throws IOException {
		File f = new File(path);
		String entryName = prefix + f.getName();
		TarArchiveEntry tarEntry = new TarArchiveEntry(f, entryName);
		// GNU long-name mode allows entry names longer than the 100-character limit of the tar
		// header.
		out.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
		out.putArchiveEntry(tarEntry);
		if (f.isFile()) {
			try (FileInputStream in = new FileInputStream(f)) {
				IOUtils.copy(in, out);
			}
			out.closeArchiveEntry();
		} else {
			// A folder entry has no body and is closed before recursing, so each folder entry
			// comes before its children.
			out.closeArchiveEntry();
			File[] children = f.listFiles();
			if (children != null) {
				for (File child : children) {
					addFileToTar(out, child.getAbsolutePath(), entryName + "/");
				}
			}
		}
	}
	
	/**
	 * Extract a file from a zipped archive.
	 * 
	 * @param zipPath
	 *            , File path of archive to extract from
	 * @param extractPath
	 *            , Where to extract to on filesystem
	 * @param pathInArchive
	 *            , SubPath of file inside archive
	 * @throws ZipException
	 * @throws IOException
	 */
	public static void unzipSingleFile(String zipPath, String extractPath,
			String pathInArchive) throws ZipException, IOException {
		File archive = new File(zipPath);
	    ZipFile zip = new ZipFile(archive);
	    // mkdir creates only the last path level; the parent of the destination is created below
	    // with mkdirs.
	    new File(extractPath).mkdir();
		Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();
		ZipEntry entry;
		while (zipFileEntries.hasMoreElements()) {
			entry = zipFileEntries.nextElement();
			String currentEntry = entry.getName();
			// Only an exact entry-name match is extracted.
			if (currentEntry.equals(pathInArchive)) {
				File destFile = new File(extractPath, currentEntry);
				// The file is written by base name alone, so "a/b/c.txt" lands at
				// extractPath/c.txt.
				destFile = new File(extractPath, destFile.getName());
				File destinationParent = destFile.getParentFile();
				destinationParent.mkdirs();
				if (!entry.isDirectory()) {
					BufferedInputStream is = new BufferedInputStream(zip
							.getInputStream(entry));
					int count;
					byte data[] = new byte[BUFFER];
					FileOutputStream fos = new FileOutputStream(destFile);
					BufferedOutputStream dest = new BufferedOutputStream(fos,
							BUFFER);
					while ((count = is.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
					is.close();
				}
			}
		}
		zip.close();
	}

	/**
	 * @param tarFile
	 *            , File path of archive to extract from
	 * @param outputDir
	 *            , Where to extract to on filesystem
	 * @param filePath
	 *            , SubPath of file inside archive
	 * @param compressionType
	 *            , CompressionType of tarFile
	 * @return true if extraction was successful, otherwise false.
	 */
	public static boolean untarSingleFile(File tarFile, File outputDir,
			String filePath, ExtractTar.CompressionType compressionType) {
		boolean extracted = false;
		TarArchiveInputStream tarIn = null;
		BufferedOutputStream dest = null;
		try {
			// Only GZIP is decompressed; every other type is read as a plain tar.
			if (compressionType == ExtractTar.CompressionType.GZIP) {
				GZIPInputStream gzipIn = new GZIPInputStream(
						new BufferedInputStream(new FileInputStream(tarFile)));
				tarIn = new TarArchiveInputStream(gzipIn);
			} else {
				tarIn = new TarArchiveInputStream(new BufferedInputStream(
						new FileInputStream(tarFile)));
			}
			if (!outputDir.exists()) {
				outputDir.mkdirs();
			}
			TarArchiveEntry entry;
			while ((entry = tarIn.getNextTarEntry()) != null) {
				File outputFile = new File(outputDir, entry.getName());
				if (entry.getName().equals(filePath)) {
					// An entry whose path resolves outside outputDir, e.g. "../x", is skipped.
					if (!isInsideDir(outputDir, outputFile)) {
						continue;
					}
					int count;
					byte data[] = new byte[BUFFER];
					outputFile.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(outputFile);
					dest = new BufferedOutputStream(fos, BUFFER);
					while ((count = tarIn.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
					extracted = true;
				}
			}
		} catch (Exception e) {
			// Any exception returns false, even if some bytes were already written.
			e.printStackTrace();
			extracted = false;
		} finally {
			try {
				if (dest != null) {
					dest.flush();
					dest.close();
				}
				tarIn.close();
			} catch (Exception ignored) {}
		}
		return extracted;
	}

	static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// The separator is appended so that "/out" does not match "/outside/x". A file equal to
		// dir itself is not counted as inside.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}
}
