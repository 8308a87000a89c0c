/*
 * Offers the user, for one entry inside an archive, a choice to open it or to extract it. The
 * constructor records the archive and entry paths and fixes the archive format from the archive's
 * extension. showDialog lists the two actions. Either choice shows a progress dialog that can't be
 * cancelled and runs the extraction on a new thread. That thread reports back only through
 * messages to mHandler, so opening the file, the result dialog, the failure toast and closing the
 * progress dialog all happen on the handler's thread. ZIP, APK and JAR entries go through
 * ArchiveUtil.unzipSingleFile, TAR through ArchiveUtil.untarSingleFile and RAR through
 * RarUtil.unrarSingleFile.
 */
package com.valdaza.file.manager.actions.open_actions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.dialogs.ListDialog;
import com.valdaza.dialogs.ProgressBarDialog;
import com.valdaza.dialogs.SimpleDialog;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.actions.extract.ExtractTar;
import com.valdaza.file.manager.archives.util.ArchiveUtil;
import com.valdaza.file.manager.archives.util.RarUtil;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.FileType.FileTypes;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.file.manager.util.ThumbnailUtil;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

public class ArchiveActions {
    
    /**
     * Bundle key under which the worker thread passes the extracted file's absolute path with an
     * OPEN_FILE message.
     */
    private static final String KEY_PATH = "path";
    
    /**
     * Message codes from the worker threads to mHandler; each run sends exactly one of OPEN_FILE,
     * EXTRACTED or OPERATION_FAILED, followed by DISMISS_PROGRESS.
     */
    private static final int OPEN_FILE = 0;
    private static final int DISMISS_PROGRESS = 1;
    private static final int EXTRACTED = 2;
    private static final int OPERATION_FAILED = 3;
    
    private Context mContext;
    
    /**
     * Set once in the constructor from the archive's extension, and it alone picks the extraction
     * branch, so an archive of any type other than ZIP, APK, JAR, TAR or RAR leaves success false
     * and ends in OPERATION_FAILED.
     */
    private FileType.FileTypes mFileType;
    
    /**
     * mFilePath is the entry's path inside the archive, passed unchanged to the single-file
     * extract calls; mArchivePath is the archive file on disk.
     */
    private String mFilePath, mArchivePath;
    
    /**
     * Progress dialog of the running operation; assigned in showDialog before its worker thread
     * starts and closed when DISMISS_PROGRESS arrives.
     */
    private ProgressBarDialog mPbarDialog;
    
    private int mThemeId;
    
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * object, so instances must be created on a thread with a Looper, normally the main thread,
     * where every dialog and toast below then runs.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            // Builds a FileInfo for the extracted file from its path alone: path, name, extension,
            // a type derived from that extension, and a thumbnail. It then hands it to
            // OpenFileActions, just as a file picked from the list would be.
            case OPEN_FILE:
                String path = msg.getData().getString(KEY_PATH);
                File file = new File(path);
                FileInfo fileInfo = new FileInfo();
                fileInfo.setPath(file.getAbsolutePath());
                fileInfo.setFilename(file.getName());
                fileInfo.setExtension(FileUtils.getExtension(file.getName()));
                fileInfo.setFileType(FileType.getFileType(fileInfo.getExtension()));
                fileInfo.setFileIcon(ThumbnailUtil.getThumbnail(mContext, file));
                OpenFileActions openFileAction = new OpenFileActions(mContext);
                openFileAction.openFile(fileInfo);
                break;
                
            case DISMISS_PROGRESS:
                if (mPbarDialog != null) mPbarDialog.dismiss();
                break;
                
            // Tells the user the entry now sits in Constants.EXTRACTED_DIR; the dialog's only
            // button closes it.
            case EXTRACTED:
                new SimpleDialog(mContext, mThemeId)
                    .setTitle(R.string.dt_extracted_to)
                    .setMessage(mContext.getString(R.string.dm_extracted_to, Constants.EXTRACTED_DIR))
                    .setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
                break;
                
            case OPERATION_FAILED:
                Toast.makeText(mContext, R.string.tst_operation_failed, Toast.LENGTH_LONG).show();
                break;
            }
        }        
    };
    
    /**
     * Uses the dialog theme MainUtil.getDialogTheme gives.
     */
    public ArchiveActions(Context context, String archivePath, String filePath) {
        this(context, archivePath, filePath, MainUtil.getDialogTheme());
    }
    
    public ArchiveActions(Context context, String archivePath, String filePath, int themeId) {
        mContext = context; mThemeId = themeId;
        
        mArchivePath = archivePath;
        mFilePath = filePath;
        
        // Only the archive's extension decides the format here; the entry's own extension is used
        // later, in OPEN_FILE, to decide how it is opened.
        String extension = FileUtils.getExtension(mArchivePath);
        mFileType = FileType.getFileType(extension);
    }
    
    /**
     * Shows a list dialog titled with the entry's last name segment, e.g. entry "docs/a.txt" gives
     * the title "a.txt". Item 0 opens and item 1 extracts; Cancel just closes it. Call it on the
     * handler's thread, since it creates dialogs.
     */
    public void showDialog() {
        ListDialog dialog = new ListDialog(mContext, mThemeId)
        .setTitle(new File("/" + mFilePath).getName())
        .setListItems(new String[] {mContext.getString(R.string.open), 
                mContext.getString(R.string.extract)}, 
                new int[] {R.drawable.fb_file, R.drawable.tb_extract}, 
                new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Open: extracts the entry into Constants.TEMP_STORAGE on a worker thread and then
                // opens the copy.
                if (which == 0) {
                    // Not cancellable, by the back key or by touching outside, so it stays up
                    // until the worker's DISMISS_PROGRESS message.
                    mPbarDialog = new ProgressBarDialog(mContext, mThemeId)
                    .setTitle(R.string.please_wait)
                    .setMessage(mContext.getString(R.string.dt_extracting, mFilePath))
                    .showProgressBar(true)
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false);
                    mPbarDialog.show();
                    
                    new Thread() {
                        public void run() { 
                            // Gives the worker thread its own Looper; all UI work still goes to
                            // mHandler.
                            Looper.prepare();
                            boolean success = false;
                            File nf = new File("/" + mFilePath);
                            String name = nf.getName();
                            // For ZIP, APK and JAR the file to open is taken as TEMP_STORAGE plus
                            // only the entry's last name segment, e.g. "docs/a.txt" becomes
                            // TEMP_STORAGE/a.txt; the TAR and RAR branches replace f with
                            // TEMP_STORAGE plus the full entry path.
                            File f = new File(Constants.TEMP_STORAGE, name);
                            // Makes sure the temp directory exists before any branch writes into
                            // it.
                            new File(Constants.TEMP_STORAGE).mkdirs();
                            if (mFileType == FileTypes.ZIP || mFileType == FileTypes.APK || 
                                    mFileType == FileTypes.JAR) {                        
                                // Any exception, not just zip or I/O errors, leaves success false,
                                // so a bad archive ends in the failure toast instead of killing
                                // the thread.
                                try {
                                    ArchiveUtil.unzipSingleFile(mArchivePath, Constants.TEMP_STORAGE, mFilePath);
                                    success = true;
                                } catch (ZipException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (mFileType == FileTypes.TAR) {
                                f = new File(Constants.TEMP_STORAGE + "/" + mFilePath);
                                // Gzip is assumed only when the archive name ends in ".gz", e.g.
                                // "b.tar.gz"; any other TAR, e.g. "b.tar", is read as
                                // uncompressed.
                                ExtractTar.CompressionType type = (mArchivePath.endsWith(".gz") ? 
                                        ExtractTar.CompressionType.GZIP : ExtractTar.CompressionType.NONE);
                                File archive = new File(mArchivePath);
                                File destination = new File(Constants.TEMP_STORAGE);
                                success = ArchiveUtil.untarSingleFile(archive, destination, mFilePath, type);
                            } else if (mFileType == FileTypes.RAR) {
                                f = new File(Constants.TEMP_STORAGE + "/" + mFilePath);
                                File archive = new File(mArchivePath);
                                File destination = new File(Constants.TEMP_STORAGE);
                                success = RarUtil.unrarSingleFile(archive, destination, mFilePath);
                            }
                            // On success the absolute path of f goes to mHandler in a Bundle, and
                            // OPEN_FILE opens it there; the worker itself never touches the UI.
                            if (success) {
                                Message msg = mHandler.obtainMessage(OPEN_FILE);
                                Bundle data = new Bundle();
                                data.putString(KEY_PATH, f.getAbsolutePath());
                                msg.setData(data);
                                msg.setTarget(mHandler);
                                msg.sendToTarget();
                            } else {
                                mHandler.sendEmptyMessage(OPERATION_FAILED);
                            }
                            // Sent after the result message, and messages from one thread are
                            // handled in order, so the result is shown or opened before the
                            // progress dialog closes.
                            mHandler.sendEmptyMessage(DISMISS_PROGRESS);
                        }
                    }.start();
                } else if (which == 1) {
                    // Extract: writes the entry under Constants.EXTRACTED_DIR and reports the
                    // folder instead of opening the file.
                    mPbarDialog = new ProgressBarDialog(mContext, mThemeId)
                    .setTitle(R.string.please_wait)
                    .setMessage(mContext.getString(R.string.dt_extracting, mFilePath))
                    .showProgressBar(true)
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false);
                    mPbarDialog.show();
                    
                    new Thread() {
                        public void run() { 
                            Looper.prepare();
                            boolean success = false;
                            if (mFileType == FileTypes.ZIP || mFileType == FileTypes.APK || 
                                    mFileType == FileTypes.JAR) {                        
                                try {
                                    // Only the ZIP branch creates EXTRACTED_DIR here; the TAR and
                                    // RAR branches pass it straight to their extract calls.
                                    new File(Constants.EXTRACTED_DIR).mkdirs();
                                    ArchiveUtil.unzipSingleFile(mArchivePath, Constants.EXTRACTED_DIR, mFilePath);
                                    success = true;
                                } catch (ZipException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (mFileType == FileTypes.TAR) {
                                ExtractTar.CompressionType type = (mArchivePath.endsWith(".gz") ? 
                                        ExtractTar.CompressionType.GZIP : ExtractTar.CompressionType.NONE);
                                File archive = new File(mArchivePath);
                                File destination = new File(Constants.EXTRACTED_DIR);
                                success = ArchiveUtil.untarSingleFile(archive, destination, mFilePath, type);
                            } else if (mFileType == FileTypes.RAR) {
                                File archive = new File(mArchivePath);
                                File destination = new File(Constants.EXTRACTED_DIR);
                                success = RarUtil.unrarSingleFile(archive, destination, mFilePath);
                            }
                            // No path is sent back here, because EXTRACTED only names the fixed
                            // directory.
                            if (success) {
                                mHandler.sendEmptyMessage(EXTRACTED);
                            } else {
                                mHandler.sendEmptyMessage(OPERATION_FAILED);
                            }
                            mHandler.sendEmptyMessage(DISMISS_PROGRESS);
                        }
                    }.start();
                }
            }
        }).setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Only shows the choice list; the click listeners above do all further work.
        dialog.show();
    }
}
