/*
 * Reads package metadata from an APK file without installing it, then shows a dialog offering to
 * browse the archive, install it, or uninstall the matching app. loadAppInfo fills the cached
 * name, icon, package name and installed flag once. showDialog calls it on first use, so the
 * dialog's text, icon and the meaning of its install button all come from that single load.
 */
package com.valdaza.file.manager.actions.open_actions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.valdaza.apps.R;
import com.valdaza.dialogs.SimpleDialog;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.MainUtil;

public class APKhandler {
    private static final String TAG = "APKhandler";

    private FileList            mFileList;
    private FileInfo            mFile;
    
    private Context             mContext;
    private PackageManager      mPm;
    private ApplicationInfo     mAppInfo;
    private Drawable            mAppIcon;
    private String              mAppName;
    private String              mPackageName;
    
    private boolean             mIsInstalled, mLoaded;
    
    private int                 mThemeId;
    
    public APKhandler(FileList fileList, FileInfo file) {
        this(fileList, file, MainUtil.getDialogTheme());
    }
    
    public APKhandler(FileList fileList, FileInfo file, int themeId) {
        mFileList   = fileList;
        mContext    = fileList.mContext;
        mFile       = file;
        mThemeId    = themeId;
        mPm         = mContext.getPackageManager();
    }
    
    /**
     * Parses the archive with getPackageArchiveInfo and returns null when it cannot be read as a
     * package. From FROYO on, the source paths are pointed at the file so that loadIcon and
     * loadLabel can read resources from the archive.
     */
    public ApplicationInfo getApplicationInfo() {
        String path = mFile.getPath();
        PackageInfo packageInfo = mPm.getPackageArchiveInfo(path, 0);
        ApplicationInfo appInfo = null;
        if (packageInfo != null) {
            appInfo = packageInfo.applicationInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                appInfo.sourceDir = path;
                appInfo.publicSourceDir = path;
            }
        }
        return appInfo;
    }
    
    public void loadAppInfo() {
        mAppInfo    = getApplicationInfo();
        if (mAppInfo != null) {
            try {
                mAppIcon    = mAppInfo.loadIcon(mPm);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "Error getting icon for " + mFile);
            }
            mAppName    = mAppInfo.loadLabel(mPm).toString();
            mPackageName = mAppInfo.packageName;
            // Counts as installed only when the installed package's sourceDir equals this file's
            // path as set above, that is, when the file is the installed APK itself. A copy of an
            // installed app stored elsewhere, or an unknown package name, leaves mIsInstalled
            // false.
            try {
                PackageInfo pi = mPm.getPackageInfo(mPackageName, 0);
                String sourceDir = pi.applicationInfo.sourceDir;
                if (sourceDir.equals(mAppInfo.sourceDir)) {
                    mIsInstalled = true;
                }
            } catch (PackageManager.NameNotFoundException e) {}
        }
        // Set even when parsing failed, so showDialog does not retry; the name, icon and package
        // name then stay null.
        mLoaded = true;
    }
    
    public void showDialog() {
        // Loads lazily on first show; callers may also call loadAppInfo beforehand.
        if (!mLoaded)
            loadAppInfo();
        SimpleDialog dialog = new SimpleDialog(mContext, mThemeId)
                .setTitle(R.string.dt_apk_handler)
                .setIcon(mAppIcon)
                .setMessage(mContext.getString(R.string.dm_apk_handler, mAppName))
                .setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.db_view, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Browses the APK's contents as a zip archive through FileList.openZip.
                        mFileList.openZip(mFile);
                    }
                })
                .setNegativeButton(mIsInstalled ? R.string.db_uninstall : R.string.db_install,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (mIsInstalled) {
                                    Intent intent = new Intent(Intent.ACTION_DELETE,
                                            Uri.fromParts("package", mPackageName, null));
                                    mContext.startActivity(intent);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(mFile.getFile()),
                                            "application/vnd.android.package-archive");
                                    mContext.startActivity(intent);
                                }
                            }
                        });
        dialog.show();
    }
}
