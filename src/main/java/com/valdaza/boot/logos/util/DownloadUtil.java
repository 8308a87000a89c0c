/*
 * Downloads one file to a given path on a background thread while showing a progress dialog that
 * only its Cancel button can close early, then reports the outcome through a DownloadListener.
 * download builds and shows the dialog and starts a Downloader whose status messages arrive on
 * mHandler. The handler advances the bar, dismisses the dialog, deletes the file on error or
 * abort, and calls the listener. mHandler is created with the object, so DownloadUtil must be
 * built on a thread with a Looper, normally the UI thread. The fields hold one download at a time,
 * and a new call replaces the dialog, path and Downloader the handler uses.
 */
package com.valdaza.boot.logos.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.valdaza.dialogs.DialogTheme;
import com.valdaza.dialogs.HorzProgressDialog;
import com.valdaza.file.manager.util.Downloader;
import com.valdaza.dxd2.logo.replacer.R;

import java.io.File;

public class DownloadUtil {
	private Context mContext;
	private int mThemeId;
	private Downloader mDownloader;
	private DownloadListener mDownloadListener;
	private HorzProgressDialog mPbarDialog;
	private String mDlPath;

	private static final int DISMISS_PROGRESS = 0;
	private static final int INCREMENT = 1;

	public DownloadUtil(Context context) {
		this(context, DialogTheme.DEFAULT_THEME);
	}

	public DownloadUtil(Context context, int themeId) {
		this.mContext = context;
		this.mThemeId = themeId;
	}

	public void setDownloadListener(DownloadListener dl) {
		mDownloadListener = dl;
	}

	/**
	 * The dialog message shows name, and the bar label is the last path segment, so
	 * /sdcard/x/logo.img gives logo.img. Progress starts at 0 of 100.
	 */
	public void download(String name, String url, String dlPath) {
		String filename = dlPath.substring(dlPath.lastIndexOf("/") + 1);
		mDlPath = dlPath;
		mPbarDialog = new HorzProgressDialog(mContext, mThemeId).setCanceledOnTouchOutside(false)
				.setCancelable(false).setIcon(com.valdaza.apps.R.drawable.download).setTitle(R.string.please_wait)
				.showProgressBar(true).setMessage(mContext.getString(com.valdaza.apps.R.string.dm_downloading, name))
				.setProgress(100, 0, filename)
				.setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Does not dismiss the dialog itself, so the dialog stays up until the
						// handler receives a finishing status.
						mDownloader.stopDownload();
					}
				});
		// Assigned before the dialog is shown, so mDownloader is already set by the time Cancel
		// can be pressed.
		mDownloader = new Downloader(url, dlPath);
		mDownloader.setHandler(mHandler);
		mPbarDialog.show();
		new Thread(mDownloader).start();
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case Downloader.STATUS_UPDATE: // message from the Downloader, its state in arg2
					switch (msg.arg2) {
						case Downloader.PROGRESS_CHANGED:
							if (mPbarDialog != null)
								mPbarDialog.incrementAndUpdate(INCREMENT);
							break;
						case Downloader.DOWNLOAD_FINISHED:
							// Dismissal is queued as a separate message, so the listener below
							// runs before the dialog actually closes.
							mHandler.sendEmptyMessage(DISMISS_PROGRESS);
							if (mDownloadListener != null)
								mDownloadListener.OnFinished(mDlPath);
							break;
						case Downloader.ERROR_OCCURRED:
							// The partial file is removed before the listener hears of the
							// failure, so no half-written file is left at mDlPath.
							new File(mDlPath).delete();
							mHandler.sendEmptyMessage(DISMISS_PROGRESS);
							if (mDownloadListener != null)
								mDownloadListener.OnDownloadError(mDownloader.getErrorMsg());
							break;
						case Downloader.DOWNLOAD_ABORTED:
							new File(mDlPath).delete();
							mHandler.sendEmptyMessage(DISMISS_PROGRESS);
							if (mDownloadListener != null)
								mDownloadListener.OnCancelled();
							break;
					}
					break;
				case DISMISS_PROGRESS:
					if (mPbarDialog != null)
						mPbarDialog.dismiss();
					break;
			}
		}
	};

	public interface DownloadListener {

		public void OnFinished(String path);

		public void OnDownloadError(String msg);

		public void OnCancelled();

		public void OnAborted();

	}

}
