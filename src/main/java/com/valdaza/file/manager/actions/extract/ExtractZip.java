/*
 * Extracts a zip archive into a directory on a worker thread while a progress dialog shows each
 * file written. execute shows the dialog, sized by the archive's entry count, and then starts the
 * thread. run tries java.util.zip first and, only if that throws, retries through a root shell
 * with busybox unzip. The worker never touches views itself: every progress step, created
 * directory, failure and the final result is posted as a message to mHandler, which runs
 * onPostExecute last. The cancel and minimize buttons only set flags that the worker checks.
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
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.archives.util.ArchiveUtil;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.roothelper.CMDProcessor;
import com.valdaza.roothelper.Commands;
import com.valdaza.roothelper.Remounter;
import com.valdaza.roothelper.RootHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ExtractZip extends Thread {
    private static final String TAG = "ExtractZip";
    
    /**
     * Receives the final success flag; when a listener is set, it replaces the built-in toast or
     * notification in onPostExecute.
     */
    public interface OnExtractListener {
        void OnExtracted(boolean extracted);
    }
    
    /**
     * Size in bytes of both the copy array and the output stream buffer used for each entry.
     */
    private static final int BUFFER      = 2048;
    private static final String KEY_PATH    = "path",
            KEY_MESSAGE = "msg";
    /**
     * INCREMENT is the progress step per extracted file; the other values are the msg.what codes
     * that mHandler dispatches on.
     */
    private static final int INCREMENT          = 1,
            MSG_UPDATE_PROGRESS          = 0,
            MSG_ADD_FILE_TO_LIST         = 1,
            MSG_CANCELLED                = 2,
            MSG_EXTRACT_FAILED           = 3,
            MSG_ON_POST_EXECUTE          = 4;
    
    private HorzProgressDialog  mPbarDialog;
    
    private OnExtractListener   mOnExtractListener;
    
    private Context             mContext;
    private File                mZipFile,
                                mOutputDir;
    private FileList            mFileList;
    
    /**
     * isCancelled and isMinimized are written by the dialog buttons and read by the worker between
     * entries; mExtracted is read again in onPostExecute.
     */
    private boolean             mExtracted,
                                isCancelled,
                                isMinimized;
    
    public ExtractZip(Context context, File zipFile, File outputDir) {
        mContext    = context;
        mZipFile    = zipFile;
        mOutputDir  = outputDir;
    }
    
    /**
     * With a FileList, a newly created output directory is added to that list; the Context
     * constructor leaves mFileList null, so those messages are ignored.
     */
    public ExtractZip(FileList fileList, File zipFile, File outputDir) {
        mFileList   = fileList;
        mContext    = fileList.mContext;
        mZipFile    = zipFile;
        mOutputDir  = outputDir;
    }
    
    public void setOnExtractListener(OnExtractListener listener) {
        mOnExtractListener = listener;
    }
    
    /**
     * The dialog has to exist before the thread starts, because the worker's first progress
     * message calls into mPbarDialog.
     */
    public void execute() {
        onPreExecute();
        start();
    }
    
    public void onPreExecute() {
        // The bar's maximum is the entry count from ArchiveUtil; each extracted file later
        // advances it by INCREMENT.
        int max = ArchiveUtil.zipEntryCount(mZipFile, false);
        mPbarDialog = new HorzProgressDialog(mContext, MainUtil.getDialogTheme())
        .setTitle(mContext.getString(R.string.please_wait))
        .setIcon(R.drawable.tb_extract)
        .setCanceledOnTouchOutside(false)
        .setCancelable(false)
        .setMessage(mContext.getString(R.string.dt_extracting, mZipFile.getName()))
        .setMax(max)
        .setProgress(0)
        .setProgressMessage("")
        .showProgressBar(true)
        .setPositiveButton(mContext.getString(R.string.db_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only raises the flag; the worker stops before its next entry, or before starting
                // unzip on the root path.
                isCancelled = true;
                dialog.dismiss();
            }
        })
        .setNegativeButton(mContext.getString(R.string.db_minimize), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Minimizing stops further progress messages, and onPostExecute then reports
                // success with a notification instead of a toast.
                isMinimized = true;
                dialog.dismiss();
            }
        });
        mPbarDialog.show();
    }
    
    public void run() {
        // Gives this worker thread its own Looper; mHandler itself stays bound to the thread that
        // constructed this object.
        Looper.prepare();
        mExtracted = extractZip();
        // The root fallback runs only when extractZip returned false, meaning it threw; a Java
        // extraction stopped by cancel still returns true and skips it.
        if (!mExtracted)
            mExtracted = extractZipWithRoot();
        // Cancellation is checked first, so a cancelled root run shows the cancel toast rather
        // than the error dialog.
        if (isCancelled)
            mHandler.sendEmptyMessage(MSG_CANCELLED);
        else if (!mExtracted)
            mHandler.sendEmptyMessage(MSG_EXTRACT_FAILED);
        // Sent last, so the handler processes any progress, toast or error message queued earlier
        // before onPostExecute dismisses the dialog.
        mHandler.sendEmptyMessage(MSG_ON_POST_EXECUTE);
    }
    
    public void onPostExecute() {
        mPbarDialog.dismiss();
        // A listener takes over all reporting. Without one, nothing is shown here on failure or
        // cancel, because run has already queued those messages.
        if (mOnExtractListener != null)
            mOnExtractListener.OnExtracted(mExtracted);
        else if (mExtracted && !isCancelled) {
            if (isMinimized) {
                MainUtil.showNotification(mContext, R.drawable.fb_notification_icon,
                        mContext.getString(R.string.fb_n_extract_complete),
                        mContext.getString(R.string.fb_n_extract_complete),
                        mContext.getString(R.string.tst_success_extract, mZipFile.getName()),
                        new Random().nextInt(1000));
            } else {
                Toast.makeText(mContext,
                        mContext.getString(R.string.tst_success_extract, mZipFile.getName()),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns true once the loop ends, whether every entry was written or isCancelled stopped it
     * early. Any exception, including one from a single entry, aborts the remaining entries and
     * returns false so that run can fall back to root.
     */
    public boolean extractZip() {
        try (ZipFile zip = new ZipFile(mZipFile)) {
            Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();
            
            // Create the output directory if needed
            if (!mOutputDir.exists()) {
                mOutputDir.mkdirs();
                // Only a directory that this method created is reported to the file list.
                Message msg = mHandler.obtainMessage(MSG_ADD_FILE_TO_LIST);
                Bundle bundle = new Bundle();
                bundle.putString(KEY_PATH, mOutputDir.getAbsolutePath());
                msg.setData(bundle);
                msg.setTarget(mHandler);
                msg.sendToTarget();
            }
            // The canonical form resolves symlinks and .. segments, so the containment check
            // compares real paths.
            String outputDirPath = mOutputDir.getCanonicalPath();
            while (zipFileEntries.hasMoreElements() && !isCancelled) {
                ZipEntry entry = zipFileEntries.nextElement();
                String entryName = entry.getName();
                File destFile = new File(mOutputDir, entryName);
                // Example: with output /sdcard/out, an entry named ../x.txt resolves to
                // /sdcard/x.txt and is skipped, while sub/x.txt is kept.
                if (!isInsideDir(destFile, outputDirPath)) {
                    Log.w(TAG, "Skipping entry outside of output directory: " + entryName);
                    continue;
                }
                File destinationParent = destFile.getParentFile();

                // create the parent directory structure if needed
                if (destinationParent != null && !destinationParent.exists())
                    destinationParent.mkdirs();
                
                // Directory entries are not written and send no progress message.
                if (!entry.isDirectory()) {
                    BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry));
                    int currentByte;
                    // establish buffer for writing file
                    byte data[] = new byte[BUFFER];
                    
                    // write the current file to disk
                    FileOutputStream fos = new FileOutputStream(destFile);
                    BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
                    
                    // The streams are closed in finally, so a failed copy does not leave the
                    // output file open when the exception reaches the outer catch.
                    try {
                        // read and write until last byte is encountered
                        while ((currentByte = is.read(data, 0, BUFFER)) != -1)
                            dest.write(data, 0, currentByte);
                        dest.flush();
                    } finally {
                        dest.close();
                        is.close();
                    }
                    if (!isMinimized) {
                        Message msg = mHandler.obtainMessage(MSG_UPDATE_PROGRESS);
                        Bundle bundle = new Bundle();
                        // Only the last path segment is shown; for example, docs/a.txt shows as
                        // a.txt.
                        bundle.putString(KEY_MESSAGE, new File("/" + entryName).getName());
                        msg.setData(bundle);
                        msg.setTarget(mHandler);
                        msg.sendToTarget();
                    }
                }
            }
            return true;
        } catch (Exception e) {
            Log.i(TAG, "Failed to extract " + mZipFile, e);
            return false;
        }
    }
    
    // Returns true if the file resolves to the directory or a location beneath it
    private static boolean isInsideDir(File file, String dirPath) throws java.io.IOException {
        String filePath = file.getCanonicalPath();
        // Appending the separator keeps a sibling that shares the prefix from passing:
        // /sdcard/outside/f does not start with /sdcard/out/.
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }
    
    // Wraps an argument in single quotes so the shell treats it literally
    private static String shellQuote(Object arg) {
        // Each embedded quote becomes '\'' (close, escaped quote, reopen), so a'b yields 'a'\''b'.
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }
    
    /**
     * Remounts both paths writable, optionally repairs the archive into a temp copy, then runs
     * busybox unzip under su and counts its output lines as progress. Returns true only when unzip
     * exits with status 0; if cancelled beforehand, it returns false without running unzip.
     */
    public boolean extractZipWithRoot() {
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        DataOutputStream dos = null;
        DataInputStream dis = null;
        boolean ret = false;
        
        Remounter.remount(mZipFile.getAbsolutePath(), "rw");
        Remounter.remount(mOutputDir.getAbsolutePath(), "rw");
        
        RootHelper rootHelper = new RootHelper(mContext);
        rootHelper.init();
        
        File tempStorage = new File(Constants.TEMP_STORAGE);
        // A fixed file name in TEMP_STORAGE; it is deleted after unzip runs.
        File tmpZip = new File(Constants.TEMP_STORAGE, "tmp.zip");
        tempStorage.mkdirs();
        
        CMDProcessor.SH shell = new CMDProcessor().su;
        
        // If the archive can be rewritten into tmp.zip, unzip reads that copy instead. mZipFile
        // stays the user's archive for the final remount and the names in later messages.
        File archive = mZipFile;
        if (shell.runWaitFor(RootHelper.appZip + " -F " + shellQuote(mZipFile) + " --out "
                + shellQuote(tmpZip)).success() && tmpZip.exists()) {
            archive = tmpZip;
        }
        
        if (!mOutputDir.exists()) {
            Commands.mkdir(mOutputDir.getAbsolutePath());
            // As in extractZip, only a newly created directory is sent to the file list.
            Message msg = mHandler.obtainMessage(MSG_ADD_FILE_TO_LIST);
            Bundle bundle = new Bundle();
            bundle.putString(KEY_PATH, mOutputDir.getAbsolutePath());
            msg.setData(bundle);
            msg.setTarget(mHandler);
            msg.sendToTarget();
        }
        
        if (isCancelled)
            ret = false;
        else {
            try {
                process = runtime.exec("su");
                dos = new DataOutputStream(process.getOutputStream());
                // exec replaces the su shell with unzip, so the status from waitFor is unzip's
                // own; -o overwrites existing files without prompting.
                dos.writeBytes("exec " + RootHelper.appBusybox + " unzip -o " + shellQuote(archive) +
                        " -d " + shellQuote(mOutputDir) + "\n");
                dos.flush();
            } catch (Exception e) {
                Log.e(TAG, "Exception while trying to run command " + e.getMessage());
                process = null;
            }
            if (process != null) {
                try {
                    // Output is read as unzip prints it, before waiting for it to exit, so a long
                    // listing cannot fill the pipe and stop unzip.
                    dis = new DataInputStream(process.getInputStream());
                    try {
                        String line;
                        while ((line = dis.readLine()) != null) {
                            line = line.trim();
                            // Lines for created folders and for written files both count as
                            // progress. For example, "inflating: docs/a.txt" splits into two
                            // fields and shows a.txt.
                            if (line.startsWith("creating") || line.startsWith("inflating")) {
                                String[] fields = line.split("\\s+");
                                if (fields.length >= 2) {
                                    String entryName = fields[1];
                                    if (!isMinimized) {
                                        Message msg = mHandler.obtainMessage(MSG_UPDATE_PROGRESS);
                                        Bundle bundle = new Bundle();
                                        bundle.putString(KEY_MESSAGE, new File("/" + entryName).getName());
                                        msg.setData(bundle);
                                        msg.setTarget(mHandler);
                                        msg.sendToTarget();
                                    }
                                }
                            }
                        }
                        dis.close();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                    // Exit status 0 is the only success; a read error above is just logged, and
                    // the exit status still decides the result.
                    if (process.waitFor() == 0)
                        ret = true;
                    else
                        ret = false;
                } catch (InterruptedException e) {
                    Log.e(TAG, "runWaitFor " + e.toString());
                } catch (NullPointerException e) {
                    Log.e(TAG, "runWaitFor " + e.toString());
                }
            }
            // The temp copy is removed and both mounts return to read-only whether or not unzip
            // succeeded.
            if (tmpZip.exists())
                tmpZip.delete();
            Remounter.remount(mZipFile.getAbsolutePath(), "ro");
            Remounter.remount(mOutputDir.getAbsolutePath(), "ro");
        }
        return ret;
    }
    
    /**
     * Created during construction, so it runs on the constructing thread's Looper; all dialog,
     * toast and file-list work happens here rather than on the worker.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    String message = msg.getData().getString(KEY_MESSAGE);
                    // Advances the bar by INCREMENT and shows the file name carried in the bundle.
                    mPbarDialog.incrementAndUpdate(INCREMENT, message);
                    break;
                case MSG_CANCELLED:
                    Toast.makeText(mContext,
                            mContext.getString(R.string.tst_cancelled_extracting, mZipFile.getName()),
                            Toast.LENGTH_LONG).show();
                    break;
                case MSG_EXTRACT_FAILED:
                    new SimpleDialog(mContext, MainUtil.getDialogTheme())
                    .setTitle(mContext.getString(R.string.dt_error_extracting))
                    .setIcon(R.drawable.tb_extract)
                    .setMessage(mContext.getString(R.string.dm_error_extracting, mZipFile.getName()))
                    .setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
                    break;
                case MSG_ADD_FILE_TO_LIST:
                    if (mFileList != null) {
                        String path = msg.getData().getString(KEY_PATH);
                        mFileList.addFileToList(path);
                    }
                    break;
                case MSG_ON_POST_EXECUTE:
                    onPostExecute();
                    break;
            }
        }
    };
}
