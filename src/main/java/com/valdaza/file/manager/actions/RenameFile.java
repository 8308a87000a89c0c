/*
 * Shows a dialog filled with a file's current name and, once a new name is confirmed, hands the
 * rename to MoveFile in rename mode within the same parent folder. The listener is passed straight
 * to MoveFile, so the outcome arrives from MoveFile's handler, not from this class.
 */
package com.valdaza.file.manager.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.text.Editable;
import android.text.TextWatcher;

import com.valdaza.apps.R;
import com.valdaza.dialogs.SimpleDialog;
import com.valdaza.file.manager.actions.MoveFile.OnMovedListener;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MainUtil;

import java.io.File;

public class RenameFile {

    private Context mContext;
    /**
     * The app's default dialog theme unless the second constructor supplies one.
     */
    private int mDialogThemeId = MainUtil.getDialogTheme();
    private String mNewFileName;

    public RenameFile(Context context) {
        mContext = context;
    }

    public RenameFile(Context context, int dialogThemeId) {
        mContext = context;
        mDialogThemeId = dialogThemeId;
    }

    public void renameFile(final File srFile, final OnMovedListener listener) {
        // Cleared so a name typed during an earlier call is not reused; it stays null until the
        // user edits the field.
        mNewFileName = null;
        new SimpleDialog(mContext, mDialogThemeId)
                .setIcon(R.drawable.tb_rename)
                .setTitle(R.string.tb_rename)
                .setMessage(R.string.dm_rename)
                .setEditText(srFile.getName(), new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                            int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Holds the field's whole current text.
                        mNewFileName = s.toString();
                    }
                })
                .setPositiveButton(R.string.db_cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.db_ok, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no edit, an empty or an unchanged name, dismiss is skipped and
                        // nothing is moved.
                        if (mNewFileName == null || mNewFileName.length() == 0
                                || srFile.getName().equals(mNewFileName)) {
                            // do nothing
                        } else {
                            dialog.dismiss();
                            // getParent is null for a path with no parent part, such as a bare
                            // "a.txt", so the new name is placed under "/".
                            String parent = srFile.getParent();
                            if (parent == null) {
                                parent = "/";
                            }
                            File dtFile = new File(parent, mNewFileName);
                            MoveFile moveFile = new MoveFile(mContext, srFile, dtFile);
                            moveFile.setRename(true);
                            moveFile.setOnMovedListener(listener);
                            // An existing target first asks the user. askOverwrite calls move
                            // itself on Yes or Keep both and moves nothing on No.
                            if (FileUtils.fileExists(dtFile.getAbsolutePath())) {
                                moveFile.askOverwrite();
                            } else {
                                moveFile.move();
                            }
                        }
                    }
                }).show();
    }

}
