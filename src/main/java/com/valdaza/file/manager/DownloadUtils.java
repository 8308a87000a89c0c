/*
 * Downloads the helper binaries listed in UTILS into the app's files directory, one at a time, and
 * then marks each one executable. getUtils decides whether to ask the user. askDownload and start
 * drive the downloads, and mHandler receives each Downloader status and chains the next download.
 * setupFiles runs chmod on a worker thread and posts MSG_FINISHED, which saves the
 * "fb_downloaded_utils" flag and calls the OnFinishedListener. mIndex is shared state: it always
 * points at the util currently being fetched.
 */
package com.valdaza.file.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.CompoundButton;

import com.valdaza.apps.R;
import com.valdaza.dialogs.HorzProgressDialog;
import com.valdaza.dialogs.SimpleDialog;
import com.valdaza.file.manager.util.Downloader;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.file.manager.util.Prefs;
import com.valdaza.roothelper.CMDProcessor;
import com.valdaza.roothelper.RootHelper;

import java.io.File;

public class DownloadUtils {
	private static final String TAG = "DownloadUtils";
	private static final String BASE_URL = "https://utils.example/rootbrowser/assets/";
	/**
	 * The order matters, because mIndex walks this array from the start and skips names whose file
	 * already exists.
	 */
	public static final String[] UTILS = {"busybox", "sqlite3", "unrar", "zip"};
	private HorzProgressDialog mPbarDialog;

	private Context mContext;
	private int mIndex;
	private File mFilesDir;
	private OnFinishedListener mOnFinishedListener;
	private boolean mNeverDownload;

	private static final int MSG_RESET_PROGRESS = 0;
	private static final int MSG_FINISHED = 1;

	public interface OnFinishedListener {
		public void OnFinished();
	}

	/**
	 * Messages from the Downloader threads and from setupFiles all land here, so dialog updates
	 * and the next download run on this handler's looper thread.
	 */
	private Handler mHandler = new Handler()  {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESET_PROGRESS:
				if (mPbarDialog != null) {
					mPbarDialog.setProgressBar(100, 0);
					mPbarDialog.updateProgress(100, 0, msg.getData().getString("msg"));
				}
				break;
			case MSG_FINISHED:
				if (mPbarDialog != null)
					mPbarDialog.dismiss();

				// Setting this flag stops getUtils from asking again, even if some util is still
				// missing.
				new Prefs(mContext).setBoolean("fb_downloaded_utils", true);
				if (mOnFinishedListener != null) mOnFinishedListener.OnFinished();
				break;
			// status message sent by the Downloader, the status code is in arg2
			case Downloader.STATUS_UPDATE:
				switch (msg.arg2) {
				// The aborted and error cases fall through to the finished case, so a failed util
				// is logged and skipped, not retried.
				case Downloader.DOWNLOAD_ABORTED:
					Log.d(TAG, "Failed downloading " + UTILS[mIndex]);
				case Downloader.ERROR_OCCURRED:
					Log.d(TAG, "Error downloading " + UTILS[mIndex]);
				case Downloader.DOWNLOAD_FINISHED:
					// move on to the next util that is not on the device yet
					mIndex++;
					// For example, if mIndex has just become 1 and sqlite3 already exists, the
					// loop moves it on to 2 and unrar is fetched next.
					for (int i = mIndex; i < UTILS.length && new File(mFilesDir, UTILS[i]).exists(); i++)
						mIndex++;
					if (mIndex < UTILS.length) downloadUtil(UTILS[mIndex]);
					else setupFiles();
					break;
				case Downloader.PROGRESS_CHANGED:
					// Each progress report adds 1 to a bar whose maximum was set to 100 by
					// MSG_RESET_PROGRESS.
					mPbarDialog.incrementAndUpdate(1);
					break;
				}
				break;
			}
		}
	};

	public DownloadUtils(Context context) {
		mContext = context;
		mFilesDir = context.getFilesDir();
		mIndex = 0;
	}

	public void setOnFinishedListener(OnFinishedListener onFinishedListener) {
		mOnFinishedListener = onFinishedListener;
	}

	/**
	 * The user is asked only when the device is online, at least one util is missing and the flag
	 * is unset. In every other case the files are chmodded and RootHelper is started at once.
	 */
	public void getUtils() {
		boolean anyUtilMissing = false, asked = false;
		if (MainUtil.isConnectedToNetwork(mContext)) {
			Prefs prefs = new Prefs(mContext);
			for (String util : UTILS) {
				if (!new File(mFilesDir, util).exists()) { anyUtilMissing = true; break; }
			}
			if (anyUtilMissing && !prefs.getBoolean("fb_downloaded_utils", false)) {
				// When the user is asked, RootHelper starts only from this listener, after the
				// downloads finish or the user declines.
				setOnFinishedListener(new OnFinishedListener() {
					@Override
					public void OnFinished() {
						new RootHelper(mContext).init();
					}
				});
				askDownload();
				asked = true;
			}
		}
		if (!asked) { setupFiles(); new RootHelper(mContext).init(); }
	}

	public void askDownload() {
		new SimpleDialog(mContext, MainUtil.getDialogTheme())
		.setTitle(R.string.dt_download_utils)
		.setMessage(R.string.dm_download_utils)
		.setCancelable(false)
		.setCanceledOnTouchOutside(false)
		.setCheckBox(mContext.getString(R.string.cb_never_show_again), 
				mNeverDownload, 
				new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mNeverDownload = isChecked;
			}
		})
		.setPositiveButton(R.string.db_no, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (mNeverDownload) new Prefs(mContext).setBoolean("fb_downloaded_utils", true);
				if (mOnFinishedListener != null) mOnFinishedListener.OnFinished();
			}
		})
		.setNegativeButton(R.string.db_yes, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss(); start();
			}
		})
		.show();
	}

	public void start() {
		mPbarDialog = new HorzProgressDialog(mContext, MainUtil.getDialogTheme())
			.showProgressBar(true)
			.setCancelable(false)
			.setCanceledOnTouchOutside(false)
			.setTitle(mContext.getString(R.string.please_wait))
			.setMessage(mContext.getString(R.string.dt_downloading_utils))
			.setProgress(100, 0, "");
		mPbarDialog.show();
		if (!mFilesDir.exists()) mFilesDir.mkdirs();
		// Resetting the index lets start be called again. Utils that already exist are skipped,
		// and if none are missing it goes straight to setupFiles.
		mIndex = 0;
		for (int i = mIndex; i < UTILS.length && new File(mFilesDir, UTILS[i]).exists(); i++)
			mIndex++;
		if (mIndex < UTILS.length) downloadUtil(UTILS[mIndex]);
		else setupFiles();
	}

	/**
	 * Sends the util name through a Bundle so the dialog's message is set on the handler thread.
	 */
	private void resetProgress(String item) {
		Message msg = mHandler.obtainMessage(MSG_RESET_PROGRESS);
		Bundle data = new Bundle();
		data.putString("msg", item);
		msg.setData(data);
		msg.setTarget(mHandler);
		msg.sendToTarget();
	}

	private void setupFiles() {
		// Runs the chmod calls off the calling thread, because runWaitFor waits for each command.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				CMDProcessor.SH sh = new CMDProcessor().sh;
				for(String util : UTILS) {
					File fullName = new File(mFilesDir, util);
					if(fullName.exists())
						sh.runWaitFor("chmod 0755 " + fullName);
				}
				mHandler.sendEmptyMessage(MSG_FINISHED);
			}
		}.start();
	}

	private void downloadUtil(String util) {
		String urlName = BASE_URL + util;
		File fullName = new File(mContext.getFilesDir(), util);
		Downloader downloader = new Downloader(urlName, fullName.getAbsolutePath());
		// The Downloader runs on its own thread and reports back to mHandler, which starts the
		// next util when this one ends.
		downloader.setHandler(mHandler);
		resetProgress(util);
		new Thread(downloader).start();
	}

}
