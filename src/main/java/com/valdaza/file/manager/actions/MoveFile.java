/*
 * Moves one file, or a batch of files into a folder, on a background thread while a progress
 * dialog is shown, and reports back through a Handler. A caller builds it with one source and
 * destination, or with an array or list of sources and a target folder. It may then call
 * setRename, setOnMovedListener or askOverwrite before move. move picks the single or batch path.
 * Each path starts a thread that calls moveFile per item and ends by posting POST_EXECUTE, so
 * onPostExecute closes the dialogs and shows a toast or a notification. The flags isCancelled,
 * isMinimized and mShowNotification are set by dialog buttons and read by the worker thread and
 * the handler.
 */
package com.valdaza.file.manager.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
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
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.roothelper.Commands;
import com.valdaza.roothelper.Remounter;

import java.io.File;
import java.util.List;
import java.util.Random;

public class MoveFile {

    private static final String TAG = "MoveFile";

    /**
     * Message codes for mHandler: new text for the current dialog, one step of the batch progress
     * bar, one item finished (for the listener), and the final result.
     */
    private static final int UPDATE_PROGRESS_MESSAGE = 0;
    private static final int UPDATE_PROGRESS = 1;
    private static final int MOVED_FILE = 2;
    private static final int POST_EXECUTE = 3;

    /**
     * Bundle keys that carry paths, results and progress text from the worker thread to mHandler.
     */
    private static final String KEY_SR_PATH = "sr_file";
    private static final String KEY_DT_PATH = "dt_file";
    private static final String KEY_RESULT = "result";
    private static final String KEY_MESSAGE = "message";

    /**
     * mSrFile is used only in single mode and mFiles only in batch mode. In batch mode mDtFile is
     * the target folder, not the target file.
     */
    private File mSrFile, mDtFile;
    private File[] mFiles;
    private Context mContext;
    private ProgressBarDialog mSingleProgressDialog;
    private HorzProgressDialog mMultiProgressDialog;

    /**
     * Set only by the two batch constructors; move uses it to choose the batch or the single path.
     */
    private boolean isMultiMove = false;
    private boolean isMinimized;
    /**
     * While false, an existing destination is not replaced; moveFile moves to a copy name from
     * FileUtils.getCopyName instead.
     */
    private boolean mOverwrite;
    private boolean mShowNotification;
    private boolean isRename;
    /**
     * Set by the batch dialog's Cancel button and checked by the worker before each item.
     */
    private boolean isCancelled;

    /**
     * Called for each item moveFile actually tries, on the handler's thread, with the paths used.
     * The destination may be a copy name rather than the one requested.
     */
    public interface OnMovedListener {
        public void OnMoved(MoveFile moveFile, boolean result, File srFile, File dtFile);
    }

    private OnMovedListener mOnMovedListener;
    
    /**
     * A Handler made with no Looper argument binds to the Looper of the thread that builds
     * MoveFile. Worker threads post here so that dialog, toast and listener work runs on that
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Changes the text of whichever dialog this mode uses, and only while that dialog
            // exists, is showing and has not been minimized.
            case UPDATE_PROGRESS_MESSAGE:
                if (isMultiMove) {
                    if (!isMinimized) {
                        if (mMultiProgressDialog != null
                                && mMultiProgressDialog.getDialog().isShowing()) {
                            String message = msg.getData().getString(KEY_MESSAGE);
                            mMultiProgressDialog.updateProgressMessage(message);
                        }
                    }
                } else {
                    if (!isMinimized) {
                        if (mSingleProgressDialog != null
                                && mSingleProgressDialog.getDialog().isShowing()) {
                            String message = msg.getData().getString(KEY_MESSAGE);
                            mSingleProgressDialog.setDialogMessage(message);
                        }
                    }
                }
                break;
            // Each finished batch item moves the bar on by one and shows that item's name; once
            // minimized the dialog is left alone.
            case UPDATE_PROGRESS:
                String message = msg.getData().getString(KEY_MESSAGE);
                if (mMultiProgressDialog != null) {
                    if (!isMinimized) {
                        mMultiProgressDialog.incrementAndUpdate(1, message);
                    }
                }
                break;
            case MOVED_FILE:
                if (mOnMovedListener != null) {
                    boolean result = msg.getData().getBoolean(KEY_RESULT);
                    // The Bundle holds only path strings, so File objects are rebuilt before the
                    // listener is called.
                    File srFile = new File(msg.getData().getString(KEY_SR_PATH));
                    File dtFile = new File(msg.getData().getString(KEY_DT_PATH));
                    mOnMovedListener.OnMoved(MoveFile.this, result, srFile, dtFile);
                }
                break;
            case POST_EXECUTE:
                boolean result = msg.getData().getBoolean(KEY_RESULT);
                onPostExecute(result);
            }
        }
    };

    /**
     * Single mode: dtFile is the full destination path, not a folder.
     */
    public MoveFile(Context context, File srFile, File dtFile) {
        mContext = context;
        mSrFile = srFile;
        mDtFile = dtFile;
    }

    /**
     * Batch mode: each source lands in dtFile under its own name.
     */
    public MoveFile(Context context, File[] files, File dtFile) {
        isMultiMove = true;
        mContext = context;
        mFiles = files;
        mDtFile = dtFile;
    }

    /**
     * Copies each FileInfo's File in list order. An empty list gives an empty array, so the batch
     * loop never runs and the move reports success.
     */
    public MoveFile(Context context, List<FileInfo> files, File dtFile) {
        isMultiMove = true;
        mContext = context;
        mDtFile = dtFile;
        int count = files.size();
        mFiles = new File[count];
        for (int i = 0; i < count; i++) {
            mFiles[i] = files.get(i).getFile();
        }
    }

    public void setOnMovedListener(OnMovedListener onMovedListener) {
        mOnMovedListener = onMovedListener;
    }

    public void setRename(boolean rename) {
        isRename = rename;
    }

    /**
     * Reflects the last askOverwrite choice, and is false until one is made.
     */
    public boolean isOverwrite() {
        return mOverwrite;
    }

    /**
     * Button roles are swapped from their labels: the positive button says No and only closes,
     * Keep both clears mOverwrite so moveFile picks a copy name, and the negative button says Yes
     * and sets mOverwrite. The last two call move themselves. The message names mDtFile, which is
     * the folder in batch mode.
     */
    public void askOverwrite() {
        new SimpleDialog(mContext, MainUtil.getDialogTheme())
        .setIcon(R.drawable.tb_move)
        .setTitle(mContext.getString(R.string.dt_confirm_overwrite))
        .setMessage(mContext.getString(R.string.dm_overwrite_file, mDtFile.getName()))
        .setPositiveButton(mContext.getString(R.string.db_no), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .setNeutralButton(mContext.getString(R.string.db_keep_both), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mOverwrite = false;
                dialog.dismiss();
                move();
            }
        })
        .setNegativeButton(mContext.getString(R.string.db_yes), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mOverwrite = true;
                dialog.dismiss();
                move();
            }
        })
        .show();
    }

    public void move() {
        if (isMultiMove)
            moveMultiple();
        else {
            moveSingle();
        }
    }

    /**
     * The bar's maximum is the number of files, and each loop pass posts one UPDATE_PROGRESS, so
     * the bar reaches mFiles.length unless the batch is cancelled.
     */
    public void moveMultiple() {
        mMultiProgressDialog = new HorzProgressDialog(mContext, MainUtil.getDialogTheme())
        .setTitle(R.string.please_wait)
        .setMessage(R.string.dm_moving)
        .showProgressBar(true)
        .setCancelable(false)
        .setCanceledOnTouchOutside(false)
        .setProgress(mFiles.length, 0, "")
        .setPositiveButton(mContext.getString(R.string.db_cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only sets the flag. The item already in progress finishes, and the loop stops
                // before the next one with result false.
                isCancelled = true;
                dialog.dismiss();
            }
        })
        .setNegativeButton(mContext.getString(R.string.db_minimize), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only hides the dialog. Progress updates stop touching it from then on, but the
                // worker carries on, and onPostExecute posts a notification instead of a toast.
                isMinimized = true;
                mShowNotification = true;
                dialog.dismiss();
            }
        });
        mMultiProgressDialog.show();

        new Thread() {
            @Override
            public void run() {
                // Gives this new thread its own message queue; results still go to mHandler, not
                // to this queue.
                Looper.prepare();

                // Starts true and is ANDed with each item, so one failure marks the whole batch
                // failed while later items still move. Outcomes true, false, true give false.
                boolean result = true;
                for (File file : mFiles) {
                    if (isCancelled) {
                        result = false;
                        break;
                    }
                    // The source's own name under the target folder, e.g. /a/b.txt into /c gives
                    // /c/b.txt.
                    File dtFile = new File(mDtFile, file.getName());
                    result &= moveFile(file, dtFile);

                    Message msg = mHandler.obtainMessage(UPDATE_PROGRESS);
                    Bundle data = new Bundle();
                    data.putString(KEY_MESSAGE, file.getName());
                    msg.setData(data);
                    msg.setTarget(mHandler);
                    msg.sendToTarget();
                }
                // Sent after the loop ends, including after a cancel, so onPostExecute runs and
                // the dialog is closed.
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
     * The dialog text depends on isRename, so setRename must be called before move. There is no
     * Cancel button here, only Minimize.
     */
    public void moveSingle() {
        mSingleProgressDialog = new ProgressBarDialog(mContext, MainUtil.getDialogTheme())
        .setTitle(mContext.getString(R.string.please_wait))
        .setMessage(isRename ? R.string.dm_renaming : R.string.dm_moving)
        .showProgressBar(true)
        .setIcon(R.drawable.tb_move)
        .setCancelable(false)
        .setCanceledOnTouchOutside(false)
        .setNegativeButton(R.string.db_minimize, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // After a minimized single move, onPostExecute posts a notification instead of a
                // toast.
                mShowNotification = true;
                isMinimized = true;
            }
        });
        mSingleProgressDialog.show();

        new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                boolean result = moveFile(mSrFile, mDtFile);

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
     * Runs on a worker thread. Equal absolute paths count as success, with no move and no
     * MOVED_FILE message. Otherwise it settles the destination name, tries a plain rename, falls
     * back to root, and posts MOVED_FILE whether or not the move worked.
     */
    public boolean moveFile(File srFile, File dtFile) {
        boolean result = false;
        if (srFile.getAbsolutePath().equals(dtFile.getAbsolutePath())) {
            Log.i(TAG, srFile + " is the same as " + dtFile);
            result = true;
        } else {
            // Without overwrite, an existing destination is swapped for a copy name before any
            // move, and that new name is what the listener receives.
            if (!mOverwrite)
                if (dtFile.exists()) {
                    dtFile = FileUtils.getCopyName(dtFile.getAbsolutePath(), "Copy");
                }
            // renameTo is tried only when FileUtils says the source is readable and the
            // destination's parent is writable. Otherwise result stays false and the root path
            // below is used.
            if (FileUtils.canRead(srFile.getAbsolutePath())
                    && FileUtils.canWrite(dtFile.getParent())) {
                result = srFile.renameTo(dtFile);
            }
            // Also reached when renameTo returns false, which it does when the two paths are on
            // different file systems. The destination's mount is remounted read-write before the
            // root mv.
            if (!result) {
                Remounter.remount(dtFile.getAbsolutePath(), "rw");
                result = Commands.mv(srFile, dtFile);
            }

            Message msg = mHandler.obtainMessage(MOVED_FILE);
            Bundle data = new Bundle();
            data.putString(KEY_SR_PATH, srFile.getAbsolutePath());
            data.putString(KEY_DT_PATH, dtFile.getAbsolutePath());
            data.putBoolean(KEY_RESULT, result);
            msg.setData(data);
            msg.setTarget(mHandler);
            msg.sendToTarget();
        }
        return result;
    }

    /**
     * Runs on the handler's thread and closes whichever dialog exists. A successful rename always
     * gets a toast. A successful move gets a notification if it was minimized and a toast if not.
     * A failure always gets a toast, minimized or not. The notification ID is random in 0 to 999,
     * so two moves can share one ID.
     */
    public void onPostExecute(boolean result) {
        if (mSingleProgressDialog != null)
            mSingleProgressDialog.dismiss();
        if (mMultiProgressDialog != null)
            mMultiProgressDialog.dismiss();

        if (result) {
            if (isRename) {
                Toast.makeText(mContext, mContext.getString(R.string.rename_success),
                        Toast.LENGTH_LONG).show();
            } else if (isMultiMove) {
                if (mShowNotification) {
                    MainUtil.showNotification(mContext, R.drawable.fb_notification_icon,
                            mContext.getString(R.string.fb_n_move_complete),
                            mContext.getString(R.string.fb_n_move_complete),
                            mContext.getString(R.string.tst_success_multi_move),
                            new Random().nextInt(1000));
                } else {
                    Toast.makeText(mContext,
                            mContext.getString(R.string.tst_success_multi_move),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                if (mShowNotification) {
                    MainUtil.showNotification(mContext, R.drawable.fb_notification_icon,
                            mContext.getString(R.string.fb_n_move_complete),
                            mContext.getString(R.string.fb_n_move_complete),
                            mContext.getString(R.string.tst_success_move, mDtFile.getName()),
                            new Random().nextInt(1000));
                } else {
                    Toast.makeText(mContext,
                            mContext.getString(R.string.tst_success_move, mDtFile.getName()),
                            Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.tst_operation_failed),
                Toast.LENGTH_LONG).show();
        }
    }

}
