/*
 * Builds a zip or tar archive of a set of files on a background thread while a progress dialog is
 * shown. create() opens the dialog, makes the destination's parent directory, then runs the
 * in-process writer for the chosen type. If that fails, it falls back to a root shell running a
 * bundled zip binary or busybox tar. The worker reports back through mHandler: each
 * UPDATE_PROGRESS message advances the dialog and the progress listener, and a final POST_EXECUTE
 * runs onPostExecute. The flags isCancelled, isMinimized and mCreatedArchive are shared between
 * the dialog callbacks and the worker thread.
 */
package com.valdaza.file.manager.archives;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.valdaza.apps.R;
import com.valdaza.dialogs.HorzProgressDialog;
import com.valdaza.file.manager.archives.util.ArchiveUtil;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.roothelper.Commands;
import com.valdaza.roothelper.Remounter;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

public class Archive {

	private static final String TAG = "Archive";

	/**
	 * Bundle key under which each progress message carries the name of the item just archived.
	 */
	private static final String PROGRESS_MESSAGE = "message";
	private static final int UPDATE_PROGRESS = 0;
	private static final int POST_EXECUTE = 1;

	public enum ArchiveType {
		Zip, Tar
	}

	public enum TarCompression {
		None, GZip, BZip2, Lzma
	}

	public enum ZipCompression {
		/**
		 * Levels go straight to ZipOutputStream.setLevel, where -1 means the deflater's default;
		 * the root path omits the flag for Normal and turns the others into "-0", "-1", "-8" or
		 * "-9".
		 */
		None(0), Fast(1), Normal(-1), Good(8), Best(9);

		private int level;

		ZipCompression(int level) {
			this.level = level;
		}

		public int getLevel() {
			return level;
		}
	}

	public interface OnArchiveCreatedListener {
		public void OnArchiveCreated(boolean success, File archive);
	}

	public interface OnProgressUpdateListener {
		public void OnProgressUpdate(String item);
	}

	/**
	 * Buffer size of the stream that zipFiles wraps around the destination file.
	 */
	private static final int BUFFER = 2048;

	private Context mContext;
	private ArchiveType mArchiveType;
	private TarCompression mTarCompression;
	private ZipCompression mZipCompression;
	private File mDtFile;
	private File[] mFiles;
	/**
	 * Set by the Cancel button and read by the worker loops, so work stops only at the next item
	 * boundary, not in the middle of an item.
	 */
	private boolean isCancelled;
	/**
	 * Set by the Minimize button; the work keeps running but no longer updates or dismisses the
	 * dialog.
	 */
	private boolean isMinimized;
	/**
	 * Written by whichever writer runs last; onPostExecute reports success only if it is true and
	 * the destination file exists.
	 */
	private boolean mCreatedArchive;

	private HorzProgressDialog mPbarDialog;

	private int mDialogThemeId;

	private OnArchiveCreatedListener mOnArchiveCreatedListener;
	private OnProgressUpdateListener mOnProgressUpdateListener;

	/**
	 * Defaults are Normal zip level and GZip tar compression, until the setters change them before
	 * create().
	 */
	public Archive(Context context, File destinationFile, File[] files,
			ArchiveType archiveType) {
		mContext = context;
		mDtFile = destinationFile;
		mFiles = files;
		mArchiveType = archiveType;
		mDialogThemeId = MainUtil.getDialogTheme();
		mZipCompression = ZipCompression.Normal;
		mTarCompression = TarCompression.GZip;
	}

	public void setZipCompression(ZipCompression zipCompression) {
		mZipCompression = zipCompression;
	}

	public void setTarCompression(TarCompression tarCompression) {
		mTarCompression = tarCompression;
	}

	public void setDialogThemeId(int themeId) {
		mDialogThemeId = themeId;
	}

	public void setOnArchiveCreatedListener(OnArchiveCreatedListener listener) {
		mOnArchiveCreatedListener = listener;
	}

	public void setOnProgressUpdateListener(OnProgressUpdateListener listener) {
		mOnProgressUpdateListener = listener;
	}

	/**
	 * The dialog's maximum is the number of top-level files, because each progress message adds
	 * exactly one.
	 */
	public void onPreExecute() {
		mPbarDialog = new HorzProgressDialog(mContext, mDialogThemeId)
				.setIcon(R.drawable.fb_zip)
				.setTitle(R.string.please_wait)
				.showProgressBar(true)
				.setMessage(R.string.dm_creating_archive)
				.setProgress(mFiles.length, 0, "")
				.setCancelable(false)
				.setCanceledOnTouchOutside(false)
				.setPositiveButton(mContext.getString(R.string.db_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								isCancelled = true;
								dialog.dismiss();
							}
						})
				.setNegativeButton(mContext.getString(R.string.db_minimize),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								isMinimized = true;
								dialog.dismiss();
							}
						});
		mPbarDialog.show();
	}

	/**
	 * The dialog is shown on the calling thread before the worker starts, so create() must be
	 * called from a thread that can show UI.
	 */
	public void create() {
		onPreExecute();
		new Thread() {
			public void run() {
				Looper.prepare();
				File destinationDir = mDtFile.getParentFile();
				if (destinationDir != null && !destinationDir.exists()) {
					if (!destinationDir.mkdirs()) {
						// If mkdirs fails, for example for lack of permission, Commands.mkdir is
						// tried with the absolute path.
						Commands.mkdir(destinationDir.getAbsolutePath());
					}
				}

				switch (mArchiveType) {
				case Zip:
					createZipArchive();
					break;
				case Tar:
					createTarArchive();
					break;
				}
				// Sent whatever the outcome, so onPostExecute and the created listener run once
				// per create().
				mHandler.sendEmptyMessage(POST_EXECUTE);
			}
		}.start();
	}

	public void onPostExecute() {
		if (mPbarDialog != null && !isMinimized) {
			mPbarDialog.dismiss();
		}
		if (mOnArchiveCreatedListener != null) {
			boolean created = (mDtFile.exists() && mCreatedArchive);
			mOnArchiveCreatedListener.OnArchiveCreated(created, mDtFile);
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the Archive, so
	 * both message cases run there rather than on the worker.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_PROGRESS:
				String message = msg.getData().getString(PROGRESS_MESSAGE);
				if (mPbarDialog != null && !isMinimized)
					mPbarDialog.incrementAndUpdate(1, message);
				if (mOnProgressUpdateListener != null)
					mOnProgressUpdateListener.OnProgressUpdate(message);
				break;
			case POST_EXECUTE:
				onPostExecute();
				break;
			}
		}
	};

	/**
	 * Wraps a value in single quotes so the shell takes it literally.
	 */
	private static String shellQuote(String value) {
		// Each embedded quote closes the quoting, adds an escaped quote and reopens it, so it's
		// becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * The in-process writer is tried first; the root shell path runs only if it returns false.
	 */
	public boolean createZipArchive() {
		if (zipFiles())
			return true;
		return zipFilesWithRoot();
	}

	public boolean zipFiles() {
		File parent = mDtFile.getParentFile();
		// An unwritable or missing parent returns false at once, which sends createZipArchive to
		// the root path.
		if (parent == null || !parent.canWrite()) {
			Log.i(TAG, parent + " cannot write");
			return false;
		}
		BufferedOutputStream dest = null;
		try {
			dest = new BufferedOutputStream(new FileOutputStream(mDtFile),
					BUFFER);
		} catch (FileNotFoundException e) {
			Log.e(TAG, mDtFile + " cannot be opened for writing", e);
			return false;
		}
		ZipOutputStream out = new ZipOutputStream(dest);
		out.setLevel(mZipCompression.getLevel());
		try {
			for (File file : mFiles) {
				if (isCancelled)
					break;
				// A failure on one file is logged and skipped, and its progress step is still
				// sent, so the rest of the archive is still written.
				try {
					ArchiveUtil.zipFile(file.getAbsolutePath(), out, "");
				} catch (IOException e) {
					Log.e(TAG, "Failed to zip " + file, e);
				} catch (Exception e) {
					Log.e(TAG, "Failed to zip " + file, e);
				}
				Message msg = mHandler.obtainMessage(UPDATE_PROGRESS);
				Bundle data = new Bundle();
				data.putString(PROGRESS_MESSAGE, file.getName());
				msg.setData(data);
				msg.setTarget(mHandler);
				msg.sendToTarget();
			}
			mCreatedArchive = true;
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Failed zipping files", e);
			return false;
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
				}
		}
	}

	public boolean zipFilesWithRoot() {
		Runtime runtime = Runtime.getRuntime();
		Process process = null;
		boolean zipped = false;
		Remounter.remount(mDtFile.getAbsolutePath(), "rw");
		// The root path needs a zip binary in the app's files directory; without one it returns
		// false and runs nothing.
		final File zip = new File(mContext.getFilesDir(), "zip");
		if (zip.exists()) {
			StringBuilder fileList = new StringBuilder();
			for (File file : mFiles)
				fileList.append(shellQuote(file.getName()) + " ");
			try {
				process = runtime.exec("su");
				final DataOutputStream toProcess = new DataOutputStream(
						process.getOutputStream());
				// Files are passed as bare names, so they resolve against the first file's parent
				// directory.
				String relPath = mFiles[0].getParent();
				if (relPath != null)
					toProcess.writeBytes("cd " + shellQuote(relPath) + "\n");
				String compressionOption = "";
				if (mZipCompression != ZipCompression.Normal)
					compressionOption = "-" + mZipCompression.getLevel();
				String zipCmd = zip + " -r " + compressionOption + " "
						+ shellQuote(mDtFile.toString()) + " "
						+ fileList.toString();
				if (!isCancelled) {
					Log.d(Archive.TAG, "executing cmd: '" + zipCmd + "'");
					// exec replaces the shell with zip, so the process's exit value is zip's own.
					toProcess.writeBytes("exec " + zipCmd + "\n");
				}
				// Closing stdin ends the shell's input once the command has been written.
				toProcess.close();
			} catch (Exception e) {
				Log.e(Archive.TAG,
						"Exception while trying to run command "
								+ e.getMessage());
				process = null;
			}
			if (process != null) {
				try {
					final DataInputStream dis = new DataInputStream(
							process.getInputStream());
					try {
						// The output is read to its end before waitFor, so a long listing cannot
						// fill the pipe and block zip.
						for (String line; (line = dis.readLine()) != null;) {
							line = line.trim();
							String filename = null;
							try {
								// A zip output line such as "adding: docs/ (stored 0%)" yields
								// "docs/", from two characters after the colon up to the space
								// before "("; a line without both marks throws and is ignored.
								filename = line.substring(
										line.indexOf(":") + 2,
										line.lastIndexOf("(") - 1);
							} catch (IndexOutOfBoundsException e) {
								filename = null;
							}
							if (filename != null) {
								Log.d(TAG, "extracted " + filename);
								for (File file : mFiles) {
									// A trailing slash is removed so that "docs/" matches the File
									// named docs; nested entries like "docs/a.txt" match no
									// top-level name and send no progress.
									if (filename.endsWith("/"))
										filename = filename.substring(0,
												filename.length() - 1);
									if (file.getName().equals(filename)) {
										Message msg = mHandler
												.obtainMessage(UPDATE_PROGRESS);
										Bundle data = new Bundle();
										data.putString(PROGRESS_MESSAGE,
												filename);
										msg.setData(data);
										msg.setTarget(mHandler);
										msg.sendToTarget();
										break;
									}
								}
							}
						}
						dis.close();
					} catch (Exception e) {
						Log.e(Archive.TAG, e.getMessage());
					}
					// Success comes only from a zero exit status, not from the progress lines read
					// above.
					int exitValue = process.waitFor();
					zipped = exitValue == 0;
					mCreatedArchive = zipped;
				} catch (InterruptedException e) {
					Log.e(Archive.TAG, e.toString());
				} catch (NullPointerException e) {
					Log.e(Archive.TAG, e.toString());
				}
			}
		}
		return zipped;
	}

	/**
	 * Only None and GZip have an in-process writer; BZip2 and Lzma leave mCreatedArchive false and
	 * go straight to busybox, as does any in-process failure.
	 */
	public void createTarArchive() {
		switch (mTarCompression) {
		case None:
			mCreatedArchive = createTar(mFiles, mDtFile.getAbsolutePath(),
					false);
			break;
		case GZip:
			mCreatedArchive = createTar(mFiles, mDtFile.getAbsolutePath(), true);
			break;
		}
		if (!mCreatedArchive)
			tarFilesWithBusybox();
	}

	public boolean createTar(File[] files, String tarGzPath, boolean gzip) {
		FileOutputStream fOut = null;
		BufferedOutputStream bOut = null;
		GzipCompressorOutputStream gzOut = null;
		TarArchiveOutputStream tOut = null;
		try {
			fOut = new FileOutputStream(new File(tarGzPath));
			bOut = new BufferedOutputStream(fOut);
			// With gzip the chain is tar, then gzip, then buffer, then file; without it the tar
			// stream writes to the file directly.
			if (gzip) {
				gzOut = new GzipCompressorOutputStream(bOut);
				tOut = new TarArchiveOutputStream(gzOut);
			} else {
				tOut = new TarArchiveOutputStream(fOut);
			}
			for (File file : files) {
				if (isCancelled)
					break;
				// Unlike zipFiles, an IOException here ends the whole loop and makes createTar
				// return false.
				ArchiveUtil.addFileToTar(tOut, file.getAbsolutePath(), "");
				Message msg = mHandler.obtainMessage(UPDATE_PROGRESS);
				Bundle data = new Bundle();
				data.putString(PROGRESS_MESSAGE, file.getName());
				msg.setData(data);
				msg.setTarget(mHandler);
				msg.sendToTarget();
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Failed to create " + tarGzPath, e);
			return false;
		} finally {
			try {
				if (tOut != null) {
					// finish() writes the tar end-of-archive records before the streams are closed
					// from the outermost inward.
					tOut.finish();
				}
				if (tOut != null) {
					tOut.close();
				}
				if (gzOut != null) {
					gzOut.close();
				}
				if (bOut != null) {
					bOut.close();
				}
				if (fOut != null) {
					fOut.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public boolean tarFilesWithBusybox() {
		Runtime runtime = Runtime.getRuntime();
		Process process = null;
		boolean tarred = false;
		Remounter.remount(mDtFile.getAbsolutePath(), "rw");
		// The plain name resolves through the shell's PATH unless a bundled busybox exists in the
		// files directory.
		String busybox = "busybox";
		File asset = new File(mContext.getFilesDir(), busybox);
		if (asset.exists())
			busybox = asset.getAbsolutePath();
		StringBuilder fileList = new StringBuilder();
		for (File file : mFiles)
			fileList.append(shellQuote(file.getName()) + " ");
		try {
			process = runtime.exec("su");
			final DataOutputStream toProcess = new DataOutputStream(
					process.getOutputStream());
			String relPath = mFiles[0].getParent();
			if (relPath != null)
				toProcess.writeBytes("cd " + shellQuote(relPath) + "\n");
			String compressionOption = "";
			// The letter selects the compressor; None leaves it empty, so the flags become "cvf".
			switch (mTarCompression) {
			case GZip:
				compressionOption = "z";
				break;
			case BZip2:
				compressionOption = "j";
				break;
			case Lzma:
				compressionOption = "a";
				break;
			}

			// With GZip and files a and b this gives busybox tar cvzf  '/dest.tgz' 'a' 'b' and a
			// trailing space.
			String tarCmd = busybox + " tar cv" + compressionOption + "f "
					+ " " + shellQuote(mDtFile.toString()) + " "
					+ fileList.toString();
			if (!isCancelled) {
				Log.d(Archive.TAG, "executing cmd: '" + tarCmd + "'");
				toProcess.writeBytes("exec " + tarCmd + "\n");
			}
			toProcess.close();
		} catch (Exception e) {
			Log.e(Archive.TAG,
					"Exception while trying to run command " + e.getMessage());
			process = null;
		}
		if (process != null) {
			try {
				final DataInputStream dis = new DataInputStream(
						process.getInputStream());
				try {
					// The output is read to its end before waitFor, so a long listing cannot fill
					// the pipe and block tar.
					for (String filename; (filename = dis.readLine()) != null;) {
						filename = filename.trim();
						for (File file : mFiles) {
							if (filename.endsWith("/"))
								filename = filename.substring(0,
										filename.length() - 1);
							if (file.getName().equals(filename)) {
								Message msg = mHandler
										.obtainMessage(UPDATE_PROGRESS);
								Bundle data = new Bundle();
								data.putString(PROGRESS_MESSAGE, filename);
								msg.setData(data);
								msg.setTarget(mHandler);
								msg.sendToTarget();
								break;
							}
						}
					}
					dis.close();
				} catch (Exception e) {
					Log.e(Archive.TAG, e.getMessage());
				}
				// As with zip, the archive counts as created only on a zero exit status.
				int exitValue = process.waitFor();
				tarred = exitValue == 0;
				mCreatedArchive = tarred;
			} catch (InterruptedException e) {
				Log.e(Archive.TAG, e.toString());
			} catch (NullPointerException e) {
				Log.e(Archive.TAG, e.toString());
			}
		}
		return tarred;
	}

}
