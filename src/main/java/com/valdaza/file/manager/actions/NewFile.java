/*
 * Asks the user for a name and creates an empty file or a folder with it under a given path, then
 * tells a listener. create shows a dialog whose text field keeps mName current. The OK handler
 * checks the name and tries the normal file API. If that fails and nothing by that name exists
 * yet, it falls back to root commands from Commands. On failure a toast is shown and the listener
 * is not called.
 */
package com.valdaza.file.manager.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.dialogs.SimpleDialog;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.roothelper.Commands;
import com.valdaza.roothelper.Remounter;

import java.io.File;
import java.io.IOException;

public class NewFile {
    
    /**
     * Called only when creation reports success, with the File built from the path and the typed
     * name.
     */
    public interface OnCreatedListener {
        public void OnCreatedFile(File file);
    }
    
    private OnCreatedListener mOnCreatedListener;
    
    private Context mContext;
    /**
     * mName starts empty and is replaced on every text change, so it holds the field's current
     * text.
     */
    private String mPath, mName;
    private boolean mIsFile;
    private int mThemeId;
    
    /**
     * Uses the app's default dialog theme.
     */
    public NewFile(Context context, String path, boolean isFile) {
        this(context, path, isFile, MainUtil.getDialogTheme());
    }
    
    public NewFile(Context context, String path, boolean isFile, int themeId) {
        mContext = context;
        mPath = path;
        mIsFile = isFile;
        mThemeId = themeId;
        mName = "";
    }
    
    public void setOnCreatedListener(OnCreatedListener listener) {
        mOnCreatedListener = listener;
    }
    
    public void create() {
        int titleId, iconId;
        if (mIsFile) {
            titleId = R.string.new_file;
            iconId = R.drawable.fb_file;
        } else {
            titleId = R.string.new_folder;
            iconId = R.drawable.fb_folder;
        }
        
        new SimpleDialog(mContext, mThemeId)
                .setIcon(iconId)
                .setTitle(titleId)
                .setMessage(R.string.dm_please_enter_name)
                .setEditText("", new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                            int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Each change stores the field's whole text, not just the edited part.
                        mName = s.toString();
                    }
                })
                .setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.db_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A blank or all-space name such as "   " is refused: dismiss is not
                        // called and a toast asks for a name. A name like " a " passes and keeps
                        // its spaces, since the untrimmed mName is used below.
                        if (mName == null || mName.trim().equals("")) {
                            Toast.makeText(mContext, R.string.dm_please_enter_name,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            dialog.dismiss();
                            File file = new File(mPath, mName);
                            boolean result = false;
                            if (mIsFile) {
                                // An IOException is ignored on purpose. Any failure, but for a
                                // name that already exists, falls through to the root touch
                                // command.
                                try {
                                    result = file.createNewFile();
                                } catch (IOException e) {
                                }
                                // A name that already exists is not retried: createNewFile returns
                                // false, fileExists is true, result stays false, and the failure
                                // toast shows. Unlike the folder branch, this root fallback does
                                // no remount first.
                                if (!result && !FileUtils.fileExists(file.getAbsolutePath()))
                                    result = Commands.touch(file);
                            } else {
                                // mkdirs also creates missing parents. If it returns false for a
                                // name not yet taken, the path is remounted read-write and the
                                // root mkdir command is used.
                                result = file.mkdirs();
                                if (!result && !FileUtils.fileExists(file.getAbsolutePath())) {
                                    Remounter.remount(file.getAbsolutePath(), "rw");
                                    result = Commands.mkdir(file.getAbsolutePath());
                                }
                            }
                            // The listener runs on the dialog's click thread right after creation,
                            // with no background work.
                            if (result) {
                                if (mOnCreatedListener != null)
                                    mOnCreatedListener.OnCreatedFile(file);
                            } else {
                                Toast.makeText(mContext, R.string.tst_operation_failed,
                                        Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                }).show();
    }

}
