package com.valdaza.file.manager.actions;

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
import com.valdaza.dialogs.ProgressBarDialog;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.roothelper.Commands;
import com.valdaza.roothelper.Remounter;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/**
 * 
 * This class copies files on a background thread and reports progress through
 * a handler. Two constructors with differing inputs are available for single
 * and multiple file copying. The constructor used determines whether the copy
 * method runs a single copy or a multiple copy.
 * 
 */

public class CopyFile {

	private static final String TAG = "CopyFile";
	private static final int UPDATE_PROGRESS_MESSAGE = 0;
	private static final int UPDATE_PROGRESS = 1;
	private static final int COPIED_OVER = 2;
	private static final int POST_EXECUTE = 3;
	private static final String KEY_PATH = "path";
	private static final String KEY_RESULT = "result";
	private static final String KEY_MESSAGE = "message";

	private Context mContext;
	private File mSrFile, mDtFile;
	private File[] mFiles;
	private String permissionMode;
	private boolean isCancelled, isMinimized, overwriteFiles, mShowNotification;
	private int mDialogThemeId = MainUtil.getDialogTheme();
	private HorzProgressDialog mMultiProgressDialog;
	private ProgressBarDialog mSingleProgressDialog;
	private boolean isMultiCopy = false;

	/**
	 * Runs on the looper of the thread that constructed this object. The copy threads only post
	 * messages here and never touch dialogs or listeners directly.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_PROGRESS_MESSAGE:
				// Messages are dropped once minimized, or when the dialog is no longer showing, so
				// a late message does not touch a closed dialog.
				if (isMultiCopy) {
					if (!isMinimized && mMultiProgressDialog != null
							&& mMultiProgressDialog.getDialog().isShowing()) {
						String message = msg.getData().getString(KEY_MESSAGE);
						mMultiProgressDialog.updateProgressMessage(message);
					}
				} else {
					if (!isMinimized && mSingleProgressDialog != null
							&& mSingleProgressDialog.getDialog().isShowing()) {
						String message = msg.getData().getString(KEY_MESSAGE);
						mSingleProgressDialog.setDialogMessage(message);
					}
				}
				break;
			// Each message is one step per top-level file. The bar was sized to mFiles.length in
			// copyMulti.
			case UPDATE_PROGRESS:
				String message = msg.getData().getString(KEY_MESSAGE);
				if (mMultiProgressDialog != null && !isMinimized) {
					mMultiProgressDialog.incrementAndUpdate(1, message);
				}
				break;
			case COPIED_OVER:
				if (mOnCopiedFileListener != null) {
					boolean success = msg.getData().getBoolean(KEY_RESULT);
					String path = msg.getData().getString(KEY_PATH);
					// The destination path travels as a String in the bundle and is rebuilt as a
					// File here.
					File dtFile = new File(path);
					mOnCopiedFileListener.OnCopiedFile(success, dtFile);
				}
				break;
			case POST_EXECUTE:
				onPostExecute(msg.getData().getBoolean(KEY_RESULT));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * This callback fires off action when files are being copyied
	 */
	public interface OnCopiedFileListener {
		/**
		 * Each time a file is copied, take some action
		 * 
		 * @param success
		 *            true if the item was copied
		 * @param newFile
		 *            the destination of the copied item
		 */
		public void OnCopiedFile(boolean success, File newFile);
	}

	private OnCopiedFileListener mOnCopiedFileListener;

	/**
	 * Use the onCopyFileListener to do something each time a file is copied
	 * 
	 * @param onCopiedFileLisener
	 *            the listener for actions
	 */
	public void setOnCopiedFileListener(OnCopiedFileListener onCopiedFileLisener) {
		this.mOnCopiedFileListener = onCopiedFileLisener;
	}

	/**
	 * This will be called with the result when the process has finished
	 */
	public interface OnFinishedListener {
		public void OnFinished(boolean success);
	}

	private OnFinishedListener mOnFinishedListener;

	/**
	 * Use the onFinishedListener to be notified when the process finished
	 * 
	 * @param onFinishedListener
	 */
	public void setOnFinishedListener(OnFinishedListener onFinishedListener) {
		this.mOnFinishedListener = onFinishedListener;
	}

	/**
	 * Copy a single file
	 * 
	 * @param context
	 *            used as the parent for the dialogs
	 * @param srFile
	 *            file to copy
	 * @param dtFile
	 *            file location to copy the srFile to
	 */
	public CopyFile(Context context, File srFile, File dtFile) {
		isMultiCopy = false;
		mContext = context;
		mSrFile = srFile;
		mDtFile = dtFile;
	}

	/**
	 * Copy several files into one folder
	 * 
	 * @param context
	 *            used as the parent for the dialogs
	 * @param files
	 *            files to copy
	 * @param dtDir
	 *            folder destination
	 */
	public CopyFile(Context context, File[] files, File dtDir) {
		// In this form mSrFile holds the destination folder, not a source, and mDtFile stays null.
		isMultiCopy = true;
		mContext = context;
		mFiles = files;
		mSrFile = dtDir;
	}

	/**
	 * Set permisisons for the copied files if specifiyed
	 * 
	 * @param permissionMode
	 *            permissions to be set
	 */
	public void setPermissionMode(String permissionMode) {
		this.permissionMode = permissionMode;
	}

	/**
	 * Set if the files to be copied to another location should have this
	 * location overwritten if the same name exists at this location.
	 * 
	 * @param overwriteFiles
	 *            true for overwrite existing file, false to not overwrite it
	 */
	public void setOverwriteFiles(boolean overwriteFiles) {
		this.overwriteFiles = overwriteFiles;
	}

	/**
	 * Define the dialog theme
	 * 
	 * @param dialogThemeId
	 *            int
	 */
	public void setDialogTheme(int dialogThemeId) {
		this.mDialogThemeId = dialogThemeId;
	}

	/**
	 * Decide to execute the multi copy or single copy
	 */
	public void copy() {
		if (isMultiCopy) {
			copyMulti();
		} else {
			copySingle();
		}
	}

	/**
	 * Execute a copy for a list of files
	 */
	public void copyMulti() {
		// Cancel sits on the positive button. It only sets a flag that the loop checks between
		// files, so the file in progress still finishes.
		mMultiProgressDialog = new HorzProgressDialog(mContext, mDialogThemeId)
				.setTitle(R.string.please_wait)
				.setMessage(R.string.dm_copying).showProgressBar(true)
				.setCancelable(false).setCanceledOnTouchOutside(false)
				.setProgress(mFiles.length, 0, "")
				.setPositiveButton(mContext.getString(R.string.db_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isCancelled = true;
						dialog.dismiss();
					}
				}).setNegativeButton(mContext.getString(R.string.db_minimize), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isMinimized = true;
						mShowNotification = true;
						dialog.dismiss();
					}
				});
		mMultiProgressDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				boolean success = true;
				// success stays true only while every file attempted is copied and no cancel cut
				// the list short, so POST_EXECUTE tells of any failure, and is true when mFiles is
				// empty. Per-file results travel in COPIED_OVER.
				for (File srFile : mFiles) {
					if (isCancelled) {
						Log.i(TAG, "Cancelled copying over files");
						success = false;
						break;
					}
					File dtFile = new File(mSrFile, srFile.getName());
					// Without overwrite, FileUtils.getCopyName picks the destination, and that
					// chosen path is what COPIED_OVER reports.
					if (!overwriteFiles) {
						dtFile = FileUtils.getCopyName(dtFile.getAbsolutePath(), "Copy");
					}
					boolean copied = copyFile(srFile, dtFile);
					success &= copied;
					// For each file, COPIED_OVER is posted before UPDATE_PROGRESS, and
					// POST_EXECUTE follows the loop. All go to one handler from one thread, so
					// they arrive in that order.
					Message copiedOverMessage = mHandler.obtainMessage(COPIED_OVER);
					Bundle copiedOverData = new Bundle();
					copiedOverData.putString(KEY_PATH, dtFile.getAbsolutePath());
					copiedOverData.putBoolean(KEY_RESULT, copied);
					copiedOverMessage.setData(copiedOverData);
					copiedOverMessage.setTarget(mHandler);
					copiedOverMessage.sendToTarget();
					Message message = mHandler.obtainMessage(UPDATE_PROGRESS);
					Bundle data = new Bundle();
					data.putString(KEY_MESSAGE, srFile.getName());
					message.setData(data);
					message.setTarget(mHandler);
					message.sendToTarget();
				}
				Message result = mHandler.obtainMessage(POST_EXECUTE);
				Bundle data = new Bundle();
				data.putBoolean(KEY_RESULT, success);
				result.setData(data);
				result.setTarget(mHandler);
				result.sendToTarget();
			}
		}.start();
	}

	/**
	 * Execute copy on one file
	 */
	public void copySingle() {
		mSingleProgressDialog = new ProgressBarDialog(mContext, mDialogThemeId)
				.setTitle(R.string.please_wait)
				.setMessage(R.string.dm_copying).showProgressBar(true)
				.setIcon(R.drawable.tb_copy).setCancelable(false)
				.setCanceledOnTouchOutside(false)
				.setNegativeButton(R.string.db_minimize, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mShowNotification = true;
						isMinimized = true;
					}
				});
		mSingleProgressDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				// Runs on the worker thread, so the dialog set up above stays responsive during
				// the copy.
				boolean success = copyFile(mSrFile, mDtFile);
				Message copiedOverMessage = mHandler.obtainMessage(COPIED_OVER);
				Bundle copiedOverData = new Bundle();
				copiedOverData.putString(KEY_PATH, mDtFile.getAbsolutePath());
				copiedOverData.putBoolean(KEY_RESULT, success);
				copiedOverMessage.setData(copiedOverData);
				copiedOverMessage.setTarget(mHandler);
				copiedOverMessage.sendToTarget();
				Message result = mHandler.obtainMessage(POST_EXECUTE);
				Bundle data = new Bundle();
				data.putBoolean(KEY_RESULT, success);
				result.setData(data);
				result.setTarget(mHandler);
				result.sendToTarget();
			}
		}.start();
	}

	/**
	 * Copy the file. First try using the FileUtils class, then fall back to
	 * a remount and the Commands copy. Afterwards, set the permission mode
	 * if one was given.
	 * 
	 * @param srFile
	 *            source file
	 * @param dtFile
	 *            destination file
	 * 
	 * @return true if the file was copied
	 */
	public boolean copyFile(File srFile, File dtFile) {
		// First tries a plain file copy when the source is readable and the destination's parent
		// is writable. If that is skipped or fails, it remounts read-write and uses Commands.copy.
		// This runs on a worker thread.
		boolean copiedOver = false;
		if (FileUtils.canRead(srFile.getAbsolutePath())
				&& FileUtils.canWrite(dtFile.getParent())) {
			if (srFile.isDirectory()) {
				try {
					FileUtils.copyDirectory(srFile, dtFile,
							new FileUtils.OnCopiedFileListener() {
								public void OnCopied(File srFile, File dtFile) {
									// Once minimized, directory copies stop posting a message per
									// copied item.
									if (!isMinimized) {
										Message message = mHandler
												.obtainMessage(UPDATE_PROGRESS_MESSAGE);
										Bundle data = new Bundle();
										data.putString(KEY_MESSAGE,
												dtFile.getName());
										message.setData(data);
										message.setTarget(mHandler);
										message.sendToTarget();
									}
								}
							});
					// Any exception from copyDirectory leaves copiedOver false, which sends the
					// copy to the fallback below.
					copiedOver = true;
				} catch (IOException e) {
				} catch (Exception e) {
				}
			} else {
				copiedOver = FileUtils.copyFile(srFile, dtFile);
			}
		}
		if (!copiedOver) {
			Remounter.remount(dtFile.getAbsolutePath(), "rw");
			copiedOver = Commands.copy(srFile, dtFile);
		}
		// The chmod runs whether or not the copy succeeded, and its result does not change the
		// return value.
		if (permissionMode != null) {
			Commands.chmod(dtFile.getAbsolutePath(), permissionMode);
		}
		return copiedOver;
	}

	/**
	 * Dismiss the progress dialog and make toast notifying the success or
	 * failure of the operation
	 * 
	 * @param result
	 *            true if successfully copied, else false
	 */
	public void onPostExecute(boolean result) {
		// Only one of the two dialogs was created. The null checks skip the other one.
		if (mSingleProgressDialog != null) {
			mSingleProgressDialog.dismiss();
		}
		if (mMultiProgressDialog != null) {
			mMultiProgressDialog.dismiss();
		}
		if (mOnFinishedListener != null) {
			mOnFinishedListener.OnFinished(result);
		}
		if (result) {
			if (isMultiCopy) {
				if (mShowNotification) {
					MainUtil.showNotification(mContext,
							R.drawable.fb_notification_icon, 
							mContext.getString(R.string.fb_n_copy_complete), 
							mContext.getString(R.string.fb_n_copy_complete),
							mContext.getString(R.string.tst_success_multi_copy),
							new Random().nextInt(1000));
				} else {
					Toast.makeText(mContext, R.string.tst_success_multi_copy, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				// A minimized copy reports through a notification because no dialog is on screen.
				// The random id below 1000 usually keeps repeated copies from replacing each
				// other's notification.
				if (mShowNotification) {
					MainUtil.showNotification(mContext,
							R.drawable.fb_notification_icon, 
							mContext.getString(R.string.fb_n_copy_complete),
							mContext.getString(R.string.fb_n_copy_complete),
							mContext.getString(R.string.tst_success_copy, mDtFile.getName()),
							new Random().nextInt(1000));
				} else {
					Toast.makeText(mContext,
							mContext.getString(R.string.tst_success_copy, mDtFile.getName()),
							Toast.LENGTH_LONG).show();
				}
			}
		} else {
			// A failure always shows a toast, even when minimized.
			Toast.makeText(mContext, mContext.getString(R.string.tst_operation_failed), Toast.LENGTH_LONG).show();
		}
	}
}
