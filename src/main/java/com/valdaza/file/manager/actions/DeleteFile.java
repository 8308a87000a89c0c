/*
 * Deletes one file or a batch of files, optionally after a confirmation dialog, and reports the
 * outcome through a progress dialog, a Toast or a notification. delete picks deleteSingle or
 * deleteMulti according to the constructor used; each shows a dialog and starts a worker thread
 * that calls deleteFile for each top-level entry. Directories are emptied recursively by
 * deleteDirectory, and every entry ends in delete, which falls back to a read-write remount and a
 * shell command when File.delete fails. The worker never touches views: it posts messages to
 * mHandler, which updates the dialog, forwards each deleted path to the caller's listener and
 * finally runs onPostExecute.
 */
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
import com.valdaza.dialogs.SimpleDialog;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileLister;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.roothelper.Commands;
import com.valdaza.roothelper.Remounter;

import java.io.File;
import java.util.List;
import java.util.Random;

public class DeleteFile {
	
	private final static String TAG = "DeleteFile";
	
	private static final String KEY_PATH = "path";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_RESULT = "result";
	
	private static final int UPDATE_PROGRESS_MESSAGE = 0;
	private static final int UPDATE_PROGRESS = 1;
	private static final int DELETED_FILE = 2;
	private static final int POST_EXECUTE = 3;
	
	public interface OnDeleteListener {
		void OnDelete(boolean isDeleted, File deletedFile);
	}
	
	/**
	 * Caller's listener, set through setOnDeleteListener and called on mHandler's thread, and only
	 * for entries that were actually deleted.
	 */
	private OnDeleteListener mOnDeleteListener;
	/**
	 * Set by the two batch constructors; it selects the dialog, the confirmation text, the delete
	 * path and the success message.
	 */
	private boolean isMultiDelete = false;
	/**
	 * Set by the Cancel button on the UI thread and read by the worker before each top-level
	 * entry, so an entry already in progress, a whole directory tree included, finishes first.
	 */
	private boolean isCancelled;
	private boolean isMinimized;
	/**
	 * Set by onPostExecute so that progress messages still queued after it do not touch the
	 * dismissed dialog.
	 */
	private boolean isFinished;
	/**
	 * Set by either minimize button; on success it turns the Toast into a notification.
	 */
	private boolean mShowNotification;
	private ProgressBarDialog mSingleProgressDialog;
	private HorzProgressDialog mMultiProgressDialog;
	private Context mContext;
	private File mFile;
	private File[] mFiles;
	private FileLister mFileLister;
	
	/**
	 * Single-entry constructor; mFiles stays null, so only deleteSingle can run on this instance.
	 */
	public DeleteFile(Context context, File f) {
		mContext = context;
		mFile = f;
		mFileLister = new FileLister(mContext);
	}
	
	public DeleteFile(Context context, FileInfo f) {
		this(context, f.getFile());
	}
	
	public DeleteFile(Context context, File[] files) {
		isMultiDelete = true;
		mContext = context;
		mFiles = files;
		mFileLister = new FileLister(mContext);
	}
	
	/**
	 * Copies each entry's File into a new array, so later changes to the list do not change what
	 * gets deleted; an empty list gives a zero-length array.
	 */
	public DeleteFile(Context context, List<FileInfo> files) {
		isMultiDelete = true;
		mContext = context;
		mFileLister = new FileLister(mContext);
		
		int size = files.size();
		mFiles = new File[size];
		
		for (int i = 0; i < size; i++)
			mFiles[i] = files.get(i).getFile();
	}
	
	public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
		mOnDeleteListener = onDeleteListener;
	}
	
	public void askDelete() {
		String message;
		if (isMultiDelete)
			message = mContext.getString(R.string.dm_confirm_delete_sel_files);
		else
			message = mContext.getString(R.string.dm_confirm_delete, mFile.getName());
		
		// The negative button carries the yes label and is the one that starts delete(); the
		// positive button, labelled no, only closes the dialog.
		new SimpleDialog(mContext, MainUtil.getDialogTheme())
		    .setIcon(R.drawable.tb_delete)
		    .setTitle(R.string.dt_confirm_delete)
		    .setMessage(message)
		    .setPositiveButton(R.string.db_no, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				    dialog.dismiss();
			    }
		    })
		    .setNegativeButton(R.string.db_yes, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				    dialog.dismiss();
				    delete();
			    }
		    }).show();
	}
	
	/**
	 * Returns at once, because the work runs on a worker thread; the outcome arrives later through
	 * onPostExecute and the listener.
	 */
	public void delete() {
		if (isMultiDelete) {
			deleteMulti();
		} else {
			deleteSingle();
		}
	}
	
	public void deleteMulti() {
		// The bar's maximum is the number of top-level entries and each UPDATE_PROGRESS adds one,
		// so 3 selected folders give 3 steps no matter how many files they hold.
		mMultiProgressDialog = new HorzProgressDialog(mContext, MainUtil.getDialogTheme())
		    .setTitle(R.string.please_wait)
		    .setMessage(R.string.dm_deleting)
		    .showProgressBar(true)
		    .setCancelable(false)
		    .setCanceledOnTouchOutside(false)
		    .setProgress(mFiles.length, 0, "")
		    .setPositiveButton(mContext.getString(R.string.db_cancel), new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				    isCancelled = true;
				    dialog.dismiss();
			    }
		    })
		    .setNegativeButton(mContext.getString(R.string.db_minimize), new DialogInterface.OnClickListener() {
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
				boolean result = true;
				for (final File f : mFiles) {
					// Example: with 5 entries and Cancel pressed during the second, the second
					// still completes, the loop stops before the third and the result is reported
					// as failed.
					if (isCancelled) {
						result = false;
						break;
					}
					// result stays true only while every entry processed is deleted and no cancel cut
					// the list short, so POST_EXECUTE tells of any failure. With an empty array it
					// stays true.
					result &= deleteFile(f);
					
					// Sent whether or not the entry was deleted, so the bar counts processed
					// entries, not successes.
					Message msg = mHandler.obtainMessage(UPDATE_PROGRESS);
					Bundle data = new Bundle();
					data.putString(KEY_MESSAGE, f.getName());
					msg.setData(data);
					msg.setTarget(mHandler);
					msg.sendToTarget();
				}
				// Posted from the same thread after every progress message, so the queue delivers
				// it last.
				Message msg = mHandler.obtainMessage(POST_EXECUTE);
				Bundle data = new Bundle();
				data.putBoolean(KEY_RESULT, result);
				msg.setData(data);
				msg.setTarget(mHandler);
				msg.sendToTarget();
			}
		}.start();
	}
	
	/**
	 * Starts the process of deleting the file.
	 */
	public void deleteSingle() {
		/* Setup the dialog */
		mSingleProgressDialog = new ProgressBarDialog(mContext, MainUtil.getDialogTheme());
		mSingleProgressDialog.setTitle(mContext.getString(R.string.please_wait));
		mSingleProgressDialog.setMessage(mContext.getString(R.string.dm_deleting));
		mSingleProgressDialog.showProgressBar(true);
		mSingleProgressDialog.setIcon(R.drawable.tb_delete);
		mSingleProgressDialog.setCancelable(false);
		mSingleProgressDialog.setCanceledOnTouchOutside(false);
		// This minimize dismisses the dialog and only sets mShowNotification; the handler's
		// isShowing check keeps later messages off the closed dialog.
		mSingleProgressDialog.setNegativeButton(mContext.getString(R.string.db_minimize), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mShowNotification = true;
			}
		});
		mSingleProgressDialog.show();
		
		/* Start deleting the file */
		new Thread() {
			public void run() {
				Looper.prepare();
				boolean result = deleteFile(mFile);
				Message msg = mHandler.obtainMessage(POST_EXECUTE);
				Bundle data = new Bundle();
				data.putBoolean(KEY_RESULT, result);
				msg.setData(data);
				msg.setTarget(mHandler);
				msg.sendToTarget();
			}
		}.start();
	}
	
	/**
	 * Runs on the worker thread, so the wrapping listener turns each per-entry callback into
	 * messages for mHandler instead of touching views.
	 */
	private boolean deleteFile(File f) {
		return deleteFile(f, new OnDeleteListener() {
			public void OnDelete(boolean isDeleted, File deletedFile) {
				Log.i(TAG, "OnDelete " + isDeleted);
				Message msg = mHandler.obtainMessage(UPDATE_PROGRESS_MESSAGE);
				Bundle data = new Bundle();
				data.putString(KEY_MESSAGE, deletedFile.getName());
				msg.setData(data);
				msg.setTarget(mHandler);
				msg.sendToTarget();
				
				// Failed entries only change the dialog text; just successful ones reach the
				// caller's listener.
				if (isDeleted) {
					msg = mHandler.obtainMessage(DELETED_FILE);
					data = new Bundle();
					data.putBoolean(KEY_RESULT, isDeleted);
					data.putString(KEY_PATH, deletedFile.getAbsolutePath());
					msg.setData(data);
					msg.setTarget(mHandler);
					msg.sendToTarget();
				}
			}
		});
	}
	
	/**
	 * This method is called when the thread finishes.
	 * It dismisses the dialog and reports the result
	 * with a Toast or a Notification.
	 * 
	 * @param result whether the operation succeeded
	 */
	public void onPostExecute(boolean result) {
		// Set before anything else so that any progress message handled after this point is
		// ignored.
		isFinished = true;		
		/* Hide the dialog */
		if (mSingleProgressDialog != null) {
			mSingleProgressDialog.dismiss();
		}
		if (mMultiProgressDialog != null) {
			mMultiProgressDialog.dismiss();
		}
		
		/* If the operation was successful */
		if (result) {
			/* Show a Toast or Notification with the result */
			if (isMultiDelete) {
				if (mShowNotification) {
					// The notification ID is drawn from 0 to 999.
					MainUtil.showNotification(
					    mContext,
					    R.drawable.fb_notification_icon,
					    mContext.getString(R.string.fb_n_delete_complete),
					    mContext.getString(R.string.fb_n_delete_complete),
					    mContext.getString(R.string.tst_success_multi_delete),
					    new Random().nextInt(1000));
				} else {
					Toast.makeText(mContext, mContext.getString(R.string.tst_success_multi_delete), Toast.LENGTH_LONG).show();
				}
			}
			else {
				if (mShowNotification) {
					MainUtil.showNotification(
					    mContext,
					    R.drawable.fb_notification_icon,
					    mContext.getString(R.string.fb_n_delete_complete),
					    mContext.getString(R.string.fb_n_delete_complete),
					    mContext.getString(R.string.tst_success_delete, mFile.getName()),
					    new Random().nextInt(1000));
				} else {
					Toast.makeText(mContext, mContext.getString(R.string.tst_success_delete, mFile.getName()), Toast.LENGTH_LONG).show();
				}
			}
		} else {
			// Failure is always shown as a Toast, even when the dialog was minimized.
			Toast.makeText(mContext, mContext.getString(R.string.tst_operation_failed), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only a writable directory is emptied recursively; a directory that cannot be written goes
	 * straight to delete, where File.delete is skipped and the shell fallback is tried.
	 */
	public boolean deleteFile(File srcFile, OnDeleteListener onDeleteListener) {
		if (srcFile.canWrite() && srcFile.isDirectory()) {
			return deleteDirectory(srcFile, onDeleteListener);
		}
		return delete(srcFile, onDeleteListener);
	}
	
	/**
	 * Example: for an unwritable file, File.delete is not attempted, the path's mount is switched
	 * to rw and Commands.delete decides the result; the listener is then called once with that
	 * outcome.
	 */
	public boolean delete(File file, OnDeleteListener onDeleteListener) {
		boolean isDeleted = false;
		if (file.canWrite()) {
			isDeleted = file.delete();
		}
		if (!isDeleted) {
			Remounter.remount(file.getAbsolutePath(), "rw");
			isDeleted = Commands.delete(file);
		}
		onDeleteListener.OnDelete(isDeleted, file);
		return isDeleted;
	}
	
	/**
	 * Child results are ignored; the return value is only that of deleting srcDir itself, which
	 * File.delete refuses while the directory still has entries, leaving it to the shell fallback.
	 */
	public boolean deleteDirectory(File srcDir, OnDeleteListener onDeleteListener) {
		if (srcDir.isDirectory()) {
			List<FileInfo> files = mFileLister.listFiles(srcDir.getAbsolutePath());
			
			for (FileInfo file : files) {
				if (file == null || file.getPath() == null) {
					// safety check
					continue;
				} else if (file.isDirectory()) {
					// Subdirectories recurse directly, without the canWrite check that deleteFile
					// applies at the top level.
					deleteDirectory(file.getFile(), onDeleteListener);
					continue;
				}
				delete(file.getFile(), onDeleteListener);
			}
		}
		return delete(srcDir, onDeleteListener);
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so a
	 * DeleteFile has to be created on a thread with a Looper, normally the UI thread, for these
	 * cases to run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPDATE_PROGRESS_MESSAGE:
					if (isMultiDelete) {
						/* If the multiprogress dialog is showing */
						if (!isMinimized && !isFinished && mMultiProgressDialog != null && mMultiProgressDialog.getDialog().isShowing()) {
							String message = msg.getData().getString(KEY_MESSAGE);
							mMultiProgressDialog.updateProgressMessage(message);
						}
					} else {
						/* If the single dialog is showing */
						if (!isMinimized && !isFinished && mSingleProgressDialog != null && mSingleProgressDialog.getDialog().isShowing()) {
							/* Get the String to display */
							String message = msg.getData().getString(KEY_MESSAGE);
							mSingleProgressDialog.setDialogMessage(message);
						}
					}
					break;
				// Only deleteMulti sends this message, once per top-level entry.
				case UPDATE_PROGRESS:
					if (!isFinished) {
						String message = msg.getData().getString(KEY_MESSAGE);
						if (mMultiProgressDialog != null && !isMinimized) {
							mMultiProgressDialog.incrementAndUpdate(1, message);
						}
					}
					break;
				case POST_EXECUTE:
					/* Pass the boolean if the operation was a success or not */
					onPostExecute(msg.getData().getBoolean(KEY_RESULT));
					break;
				// This message is only posted on success, so KEY_RESULT is always true here; the
				// path string is rebuilt into a new File for the caller.
				case DELETED_FILE:
					if (mOnDeleteListener != null) {
						boolean isDeleted = msg.getData().getBoolean(KEY_RESULT);
						String path = msg.getData().getString(KEY_PATH);
						File deleted = new File(path);
						mOnDeleteListener.OnDelete(isDeleted, deleted);
					}
			}
		}
	};
}
