/*
 * Extracts a tar or gzip-compressed tar archive into an output directory on a background thread
 * while a progress dialog shows on the calling thread. execute runs onPreExecute, which counts the
 * archive's non-directory entries to size the progress bar, and then starts the thread. run tries
 * a Java extraction first and, when that returns false, falls back to a busybox tar command in a
 * root shell. The worker never touches the UI directly; it posts messages to mHandler. The dialog
 * buttons set the isCancelled and isMinimized flags, and the worker polls them.
 */
package com.valdaza.file.manager.actions.extract;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.dialogs.HorzProgressDialog;
import com.valdaza.dialogs.SimpleDialog;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.roothelper.Commands;
import com.valdaza.roothelper.Remounter;
import com.valdaza.roothelper.RootHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class ExtractTar extends Thread {

	private final static String TAG = "ExtractTar";

	private HorzProgressDialog mPbarDialog;
	private boolean mExtracted;
	protected boolean isMinimized;
	protected boolean isCancelled;
	protected File mTarFile;
	protected File mOutputDir;
	private CompressionType mCompression;
	protected Context mContext;
	private FileList mFileList;

	protected static final String KEY_PATH = "path";
	protected static final String KEY_MESSAGE = "msg";
	protected static final int MSG_ADD_FILE_TO_LIST = 1;
	protected static final int MSG_UPDATE_PROGRESS = 0;
	private static final int MSG_CANCELLED = 2;
	private static final int MSG_EXTRACT_FAILED = 3;
	private static final int MSG_ON_POST_EXECUTE = 4;

	/**
	 * Built with no Looper argument, so it binds to the looper of the thread constructing this
	 * object. Messages posted from run are therefore handled on that thread, which is where the
	 * dialog and file list are touched.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_UPDATE_PROGRESS:
					final String message = msg.getData().getString(KEY_MESSAGE);
					// Each message advances the bar by INCREMENT, so one extracted file matches
					// one file counted by getFileCount.
					mPbarDialog.incrementAndUpdate(INCREMENT, message);
					break;
				case MSG_ADD_FILE_TO_LIST:
					final String path = msg.getData().getString(KEY_PATH);
					mFileList.addFileToList(path);
					break;
				case MSG_CANCELLED:
					Toast.makeText(mContext, mContext.getString(R.string.tst_cancelled_extracting, mTarFile.getName()), Toast.LENGTH_LONG).show();
					break;
				case MSG_EXTRACT_FAILED:
					new SimpleDialog(mContext, MainUtil.getDialogTheme()).setTitle(mContext.getString(R.string.dt_error_extracting))
							.setIcon(R.drawable.tb_extract)
							.setMessage(mContext.getString(R.string.dm_error_extracting, mTarFile.getName()))
							.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							})
							.show();
					break;
				case MSG_ON_POST_EXECUTE:
					onPostExecute();
					break;
			}
		}
	};

	private static final int INCREMENT = 1;
	private static final int BUFFER = 2048;

	public enum CompressionType {
		NONE, GZIP
	}

	public ExtractTar(FileList fl, File tarFile, File outputDir) {
		mFileList = fl;
		mContext = fl.mContext;
		mTarFile = tarFile;
		mOutputDir = outputDir;
		// The compression type comes from the file name alone. For example, "a.tar.gz" gives GZIP,
		// while "a.tgz" does not end in ".gz" and gives NONE.
		if (tarFile.getName().endsWith(".gz"))
			mCompression = CompressionType.GZIP;
		else
			mCompression = CompressionType.NONE;
	}

	public void execute() {
		// This must come before start, because worker messages call mPbarDialog, which only
		// onPreExecute creates.
		onPreExecute();
		start();
	}

	public void onPreExecute() {
		// The count reads the whole archive once on the calling thread before extraction starts.
		// Directories are left out because only file entries post progress.
		final int fileCount = getFileCount();
		mPbarDialog = new HorzProgressDialog(mContext, MainUtil.getDialogTheme())
				.setTitle(mContext.getString(R.string.please_wait))
				.setIcon(R.drawable.tb_extract)
				.setCanceledOnTouchOutside(false)
				.setCancelable(false)
				.setMessage(mContext.getString(R.string.dt_extracting, mTarFile.getName()))
				.setMax(fileCount)
				.setProgress(0)
				.setProgressMessage("")
				.showProgressBar(true)
				.setPositiveButton(mContext.getString(R.string.db_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Cancel only sets a flag. The worker notices it at the next entry, so a
						// file already being written is finished first.
						isCancelled = true;
						dialog.dismiss();
					}
				})
				.setNegativeButton(mContext.getString(R.string.db_minimize), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Minimizing stops progress messages. On success, onPostExecute then shows
						// a notification instead of a toast.
						isMinimized = true;
						dialog.dismiss();
					}
				});
		mPbarDialog.show();
	}

	public void run() {
		Looper.prepare();
		mExtracted = extractTar();
		// A cancel inside extractTar's loop still returns true, so cancelling never triggers the
		// root fallback.
		if (!mExtracted) mExtracted = extractTarWithRoot();

		// Cancel is reported in preference to failure. MSG_ON_POST_EXECUTE is sent in every case,
		// and it queues after any report, so the dialog is dismissed last.
		if (isCancelled) mHandler.sendEmptyMessage(MSG_CANCELLED);
		else if (!mExtracted) mHandler.sendEmptyMessage(MSG_EXTRACT_FAILED);
		mHandler.sendEmptyMessage(MSG_ON_POST_EXECUTE);
	}

	public void onPostExecute() {
		mPbarDialog.dismiss();
		if (mExtracted && !isCancelled) {
			if (isMinimized) {
				MainUtil.showNotification(mContext, R.drawable.fb_notification_icon,
						mContext.getString(R.string.fb_n_extract_complete),
						mContext.getString(R.string.fb_n_extract_complete),
						mContext.getString(R.string.tst_success_extract, mTarFile.getName()),
						new Random().nextInt(1000));
			} else {
				Toast.makeText(mContext, mContext.getString(R.string.tst_success_extract, mTarFile.getName()),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	protected int getFileCount() {
		return getTarFileCount(mTarFile, mCompression, false);
	}

	/**
	 * If an exception occurs, this returns the count reached so far, for example 0 when the file
	 * cannot be opened. With includeDirs false, directory entries are skipped.
	 */
	public static int getTarFileCount(File tar, CompressionType compression, boolean includeDirs) {
		TarArchiveInputStream tar_is = null;
		int count = 0;
		try {
			if (compression == CompressionType.GZIP)
				tar_is = new TarArchiveInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(tar))));
			else
				tar_is = new TarArchiveInputStream(new BufferedInputStream(new FileInputStream(tar)));
			TarArchiveEntry tar_entry = null;
			while ((tar_entry = tar_is.getNextTarEntry()) != null) {
				if (!includeDirs && tar_entry.isDirectory()) continue;
				count++;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				tar_is.close();
			} catch (Exception e) {}
		}
		return count;
	}

	public boolean extractTar() {
		BufferedOutputStream dest = null;
		TarArchiveInputStream tar_is = null;
		try {
			if (mCompression == CompressionType.GZIP)
				tar_is = new TarArchiveInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(mTarFile))));
			else
				tar_is = new TarArchiveInputStream(new BufferedInputStream(new FileInputStream(mTarFile)));
			TarArchiveEntry tar_entry = null;
			// A newly created output folder is sent to the file list so it appears there. An
			// existing folder is not sent again.
			if (!mOutputDir.exists()) {
				mOutputDir.mkdirs();
				Message msg = mHandler.obtainMessage(MSG_ADD_FILE_TO_LIST);
				Bundle bundle = new Bundle();
				bundle.putString(KEY_PATH, mOutputDir.getAbsolutePath());
				msg.setData(bundle);
				msg.setTarget(mHandler);
				msg.sendToTarget();
			}
			while ((tar_entry = tar_is.getNextTarEntry()) != null) {
				if (isCancelled) break;
				// Entry names are resolved under mOutputDir. A name such as "../x" that lands
				// outside it is logged and skipped, and extraction goes on with the next entry.
				File file = new File(mOutputDir, tar_entry.getName());
				if (!isInsideDir(mOutputDir, file)) {
					Log.w(TAG, "Skipping entry outside output directory: " + tar_entry.getName());
					continue;
				}
				if (tar_entry.isDirectory()) {
					if (!file.exists()) file.mkdirs();
				}
				else {
					// An archive need not list a file's folders as entries of their own.
					file.getParentFile().mkdirs();
					byte data[] = new byte[BUFFER];
					FileOutputStream fos = new FileOutputStream(file);
					dest = new BufferedOutputStream(fos, BUFFER);
					int count;
					while ((count = tar_is.read(data, 0, BUFFER)) != -1) dest.write(data, 0, count);
					dest.flush();
					dest.close();

					if (!isMinimized) {
						Message msg = mHandler.obtainMessage(MSG_UPDATE_PROGRESS);
						Bundle bundle = new Bundle();
						// The leading "/" lets getName return the last segment, so "dir/sub/a.txt"
						// shows as "a.txt".
						bundle.putString(KEY_MESSAGE, new File("/" + tar_entry.getName()).getName());
						msg.setData(bundle);
						msg.setTarget(mHandler);
						msg.sendToTarget();
					}
				}
			}
			// This is reached both after the last entry and after a cancel break. Only an
			// exception leads to the false below.
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (dest != null) {
					dest.flush();
					dest.close();
				}
				tar_is.close();
			} catch (Exception e) {}
		}
		return false;
	}

	/**
	 * Remounts both paths read-write, makes sure the output folder exists, then feeds a single
	 * command to su. Success means only that the shell exits with 0. Both paths are remounted
	 * read-only afterwards whatever the outcome.
	 */
	public boolean extractTarWithRoot() {
		Runtime runtime = Runtime.getRuntime();
		boolean didSucceed = false;

		Remounter.remount(mTarFile.getAbsolutePath(), "rw");
		Remounter.remount(mOutputDir.getAbsolutePath(), "rw");

		RootHelper rh = new RootHelper(mContext);
		rh.init();

		if (!mOutputDir.exists()) {
			Commands.mkdir(mOutputDir.getAbsolutePath());
			Message msg = mHandler.obtainMessage(MSG_ADD_FILE_TO_LIST);
			Bundle bundle = new Bundle();
			bundle.putString(KEY_PATH, mOutputDir.getAbsolutePath());
			msg.setData(bundle);
			msg.setTarget(mHandler);
			msg.sendToTarget();
		}
		if (isCancelled) return false;

		String params = "xvf";
		// "z" makes tar gunzip the input. "v" makes it print each extracted path on its own line,
		// and those lines drive the progress below.
		if (mCompression == CompressionType.GZIP) params = "zxvf";
		Process extractTar = null;
		try {
			extractTar = runtime.exec("su");
			DataOutputStream osr = new DataOutputStream(extractTar.getOutputStream());
			// "exec" replaces the su shell with tar, so the exit value read later is tar's own.
			// Both paths are quoted so spaces or quotes in names stay part of one argument.
			osr.writeBytes("exec " + RootHelper.appBusybox + " tar " + params + " " + shellQuote(String.valueOf(mTarFile)) + " -C " + shellQuote(String.valueOf(mOutputDir)) + "\n");
			osr.flush();
		} catch (Exception e) {
			Log.e(TAG, "Exception while trying to run command " + e.getMessage());
			// A null process skips the wait entirely, leaving didSucceed false.
			extractTar = null;
		}
		if (extractTar != null) {
			try {
				// Output is read as tar prints it, before waiting for it to exit, so a long listing
				// cannot fill the pipe and stop tar.
				DataInputStream dis = new DataInputStream(extractTar.getInputStream());
				try {
					String path;
					// Each printed line counts as one progress step, though tar lists directories
					// too. Lines are trimmed before the name is taken.
					while ((path = dis.readLine()) != null) {
						path = path.trim();

						if (!isMinimized) {
							Message msg = mHandler.obtainMessage(MSG_UPDATE_PROGRESS);
							Bundle bundle = new Bundle();
							bundle.putString(KEY_MESSAGE, new File("/" + path).getName());
							msg.setData(bundle);
							msg.setTarget(mHandler);
							msg.sendToTarget();
						}
					}
					dis.close();
				}
				catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
				// If reading the output threw, its exception was already logged. The exit status
				// is still collected here.
				int exit_value = extractTar.waitFor();
				if (exit_value == 0) didSucceed = true;
				else didSucceed = false;
			} catch (InterruptedException e) {
				Log.e(TAG, "runWaitFor " + e.toString());
			} catch (NullPointerException e) {
				Log.e(TAG, "runWaitFor " + e.toString());
			}
		}
		Remounter.remount(mTarFile.getAbsolutePath(), "ro");
		Remounter.remount(mOutputDir.getAbsolutePath(), "ro");
		return didSucceed;
	}

	// Returns true if the file resolves to the directory itself or a path beneath it.
	protected static boolean isInsideDir(File dir, File file) throws IOException {
		// Canonical paths resolve ".." segments, so "../etc/x" under "/sdcard/out" becomes
		// "/sdcard/etc/x" and fails the test.
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// The separator is appended so that "/sdcard/out2" does not pass as being inside
		// "/sdcard/out".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	// Wraps a path in single quotes so the root shell takes it literally.
	private static String shellQuote(String value) {
		// Each ' becomes '\'', which closes the quote, adds an escaped quote and reopens. So it's
		// becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

}
