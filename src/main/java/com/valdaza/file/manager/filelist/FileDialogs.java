/*
 * Builds a new Android dialog for picking a file, picking a folder or browsing bookmarks, chosen
 * by an integer id. Both pickers embed a FileList configured through FileListPrefBuilder, open it
 * at the external storage directory and pass back-key presses to the list instead of the dialog.
 * The file click, file list exit and bookmark listeners are copied in while getDialog runs, so
 * they must be set first. The cancel and folder-selected listeners are read from the fields when
 * the user acts. The folder picker and bookmark dialog report each close through
 * OnDialogCancelListener with the id they were built with.
 */
package com.valdaza.file.manager.filelist;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.valdaza.apps.R;
import com.valdaza.file.manager.bookmarks.BookmarkList;
import com.valdaza.file.manager.bookmarks.OnBookmarkClickListener;
import com.valdaza.file.manager.bookmarks.OnBookmarkLongClickListener;
import com.valdaza.file.manager.toolbar.FileListToolbar;
import com.valdaza.file.manager.util.MainUtil;

import java.io.File;

public class FileDialogs {

    /**
     * Ids accepted by getDialog; any other id makes it return null.
     */
    public static final int D_PICK_FILE = 0;
    public static final int D_PICK_FOLDER = 1;
    public static final int D_BOOKMARKS = 2;

    /**
     * Receives the folder shown in the folder picker when its select button is pressed.
     */
    public interface OnFolderSelectedListener {
        public void OnFolderSelected(File path);
    }

    /**
     * Called after a folder picker or bookmark dialog closes, with the id given to getDialog. This
     * includes closing after a folder was selected.
     */
    public interface OnDialogCancelListener {
        public void OnDialogCancel(DialogInterface dialog, int id);
    }

    /**
     * Used to create each dialog and to look up its title and button strings.
     */
    private Context mContext;

    private OnDialogCancelListener mOnDialogCancelListener;
    private OnFolderSelectedListener mOnFolderSelectedListener;
    private OnFileClickListener mOnFileClickListener;
    private OnFileListExitListener mOnFileListExitListener;
    private OnBookmarkClickListener mOnBookmarkClickListener;
    private OnBookmarkLongClickListener mOnBookmarkLongClickListener;

    public FileDialogs(Context context) {
        mContext = context;
    }

    /**
     * Creates a new dialog on every call and caches nothing, so two calls with the same id give
     * two independent dialogs, each with its own list.
     */
    public Dialog getDialog(final int id) {
        Dialog dialog;
        if (id == D_PICK_FILE) {
            dialog = new Dialog(mContext, MainUtil.getDialogTheme());
            dialog.setContentView(R.layout.fb_filelist);
            dialog.setTitle(mContext.getString(R.string.dt_file_picker));
            dialog.setCancelable(false);
            // The root view is looked up only after setContentView, so the layout's views are
            // already under it when FileList receives it.
            ViewGroup root = (ViewGroup) dialog.findViewById(android.R.id.content).getRootView();
            final FileList fileList = new FileList(mContext, root);
            String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
            FileListPrefBuilder prefs = new FileListPrefBuilder(fileList);
            prefs.setFileView(FileList.FileView.SIMPLE_LISTVIEW);
            prefs.setShowHiddenFiles(true);
            prefs.setAddParentFolder(true);
            prefs.setShowStorageBar(false);
            prefs.setExploreFiles(false);
            prefs.setOnBackPressedBehavior("exit_on_second_attempt");
            prefs.setNavigationBarBrowsing(true);
            prefs.setActionToolbarItems(new FileListToolbar.ToolbarItem[] {
                    FileListToolbar.ToolbarItem.GO_HOME, FileListToolbar.ToolbarItem.UP_DIR,
                    FileListToolbar.ToolbarItem.GO_BACK, FileListToolbar.ToolbarItem.GO_FRWD,
                    FileListToolbar.ToolbarItem.SORT_TYPE, FileListToolbar.ToolbarItem.FILTER,
                    FileListToolbar.ToolbarItem.BOOKMARKS, FileListToolbar.ToolbarItem.REFRESH,
                    FileListToolbar.ToolbarItem.FILE_VIEW, FileListToolbar.ToolbarItem.EXIT
            });
            prefs.build();
            // Only listeners set before getDialog are attached; setting one afterwards does not
            // affect this dialog.
            if (mOnFileClickListener != null)
                fileList.setOnFileClickListener(mOnFileClickListener);
            if (mOnFileListExitListener != null)
                fileList.setOnFileListExitListener(mOnFileListExitListener);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Acting only on the ACTION_UP of a press that was not canceled handles each
                    // back press once. Returning true stops the dialog from handling the key
                    // itself.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                            && !event.isCanceled()) {
                        fileList.onBackPressed();
                        return true;
                    }
                    return false;
                }
            });
            // The list opens at the absolute path of the external storage directory.
            fileList.listFiles(dir);
            // Places the toolbar at the bottom, using the toolbar items stored on fileList.
            fileList.setToolbar(FileListToolbar.ToolbarView.BTM_TOOLBAR, fileList.mActionToolbarItems);
        } else if (id == D_PICK_FOLDER) {
            dialog = new Dialog(mContext, MainUtil.getDialogTheme());
            dialog.setContentView(R.layout.fb_dialog_pick_folder);
            dialog.setTitle(mContext.getString(R.string.dt_folder_picker));
            dialog.setCancelable(false);
            ViewGroup root = (ViewGroup) dialog.findViewById(android.R.id.content).getRootView();
            final FileList fileList = new FileList(mContext, root);
            String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
            FileListPrefBuilder prefs = new FileListPrefBuilder(fileList);
            prefs.setFileView(FileList.FileView.SIMPLE_LISTVIEW);
            prefs.setShowHiddenFiles(true);
            prefs.setAddParentFolder(true);
            prefs.setShowStorageBar(false);
            prefs.setExploreFiles(false);
            prefs.setOnBackPressedBehavior("exit_on_second_attempt");
            prefs.setNavigationBarBrowsing(true);
            prefs.setActionToolbarItems(new FileListToolbar.ToolbarItem[] {
                    FileListToolbar.ToolbarItem.GO_HOME, FileListToolbar.ToolbarItem.UP_DIR,
                    FileListToolbar.ToolbarItem.GO_BACK, FileListToolbar.ToolbarItem.GO_FRWD,
                    FileListToolbar.ToolbarItem.SORT_TYPE, FileListToolbar.ToolbarItem.FILTER,
                    FileListToolbar.ToolbarItem.BOOKMARKS, FileListToolbar.ToolbarItem.REFRESH,
                    FileListToolbar.ToolbarItem.FILE_VIEW, FileListToolbar.ToolbarItem.EXIT
            });
            prefs.build();
            if (mOnFileClickListener != null)
                fileList.setOnFileClickListener(mOnFileClickListener);
            // A final reference is needed so the anonymous listeners below can dismiss this
            // dialog.
            final Dialog folderDialog = dialog;
            // Unlike the file picker, this dialog always installs its own exit handler, so a
            // listener given to setOnFileListExitListener is not used here. Leaving the list
            // dismisses the dialog and reports it as a cancel.
            fileList.setOnFileListExitListener(new OnFileListExitListener() {
                @Override
                public void onFileListExit() {
                    folderDialog.dismiss();
                    if (mOnDialogCancelListener != null)
                        mOnDialogCancelListener.OnDialogCancel(folderDialog, id);
                }
            });
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                            && !event.isCanceled()) {
                        fileList.onBackPressed();
                        return true;
                    }
                    return false;
                }
            });
            fileList.listFiles(dir);
            fileList.setToolbar(FileListToolbar.ToolbarView.BTM_TOOLBAR, fileList.mActionToolbarItems);
            final Button positiveBtn = (Button) dialog.findViewById(R.id.positive_dialog_button);
            Button neutralBtn = (Button) dialog.findViewById(R.id.neutral_dialog_button);
            Button negativeBtn = (Button) dialog.findViewById(R.id.negative_dialog_button);
            // One handler serves both buttons. Only the positive button reports a folder, taken
            // from the list's current path, and both buttons then dismiss the dialog and notify
            // the cancel listener.
            View.OnClickListener btnLsnr = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (positiveBtn == v)
                        if (mOnFolderSelectedListener != null)
                            mOnFolderSelectedListener.OnFolderSelected(new File(fileList.mPath));
                    folderDialog.dismiss();
                    if (mOnDialogCancelListener != null)
                        mOnDialogCancelListener.OnDialogCancel(folderDialog, id);
                }

            };
            // The layout has three buttons; the neutral one is hidden so only select and cancel
            // are shown.
            neutralBtn.setVisibility(View.GONE);
            positiveBtn.setText(mContext.getString(R.string.db_select));
            negativeBtn.setText(mContext.getString(R.string.db_cancel));
            positiveBtn.setOnClickListener(btnLsnr);
            negativeBtn.setOnClickListener(btnLsnr);
        } else if (id == D_BOOKMARKS) {
            dialog = new Dialog(mContext, MainUtil.getDialogTheme());
            // Must come before setContentView, because Android rejects window features once
            // content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.fb_bookmarks);
            dialog.setTitle(mContext.getString(R.string.tb_bookmark));
            // Unlike the pickers, back cancels this dialog, which triggers the cancel handler
            // below.
            dialog.setCancelable(true);
            ViewGroup root = (ViewGroup) dialog.findViewById(android.R.id.content).getRootView();
            BookmarkList bookmarkList = new BookmarkList(mContext, root);
            if (mOnBookmarkClickListener != null)
                bookmarkList.setOnBookmarkClickListener(mOnBookmarkClickListener);
            if (mOnBookmarkLongClickListener != null)
                bookmarkList.setOnBookmarkLongClickListener(mOnBookmarkLongClickListener);
            // On cancel, dismisses the dialog and passes the same id to the cancel listener, read
            // at the moment of cancelling.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    if (mOnDialogCancelListener != null)
                        mOnDialogCancelListener.OnDialogCancel(dialog, id);
                }
            });
        } else {
            dialog = null;
        }
        return dialog;
    }

    /**
     * Read when a folder picker or bookmark dialog closes rather than when it is built, so it may
     * be set or changed after getDialog.
     */
    public void setOnDialogCancelListener(OnDialogCancelListener onDialogCancelListener) {
        mOnDialogCancelListener = onDialogCancelListener;
    }

    public void setOnFileClickListener(OnFileClickListener onFileClickListener) {
        mOnFileClickListener = onFileClickListener;
    }

    public void setOnFileListExitListener(OnFileListExitListener onFileListExitListener) {
        mOnFileListExitListener = onFileListExitListener;
    }

    /**
     * Read when the select button is clicked, so it may be set after getDialog.
     */
    public void setOnFolderSelectedListener(OnFolderSelectedListener onFolderSelectedListener) {
        mOnFolderSelectedListener = onFolderSelectedListener;
    }

    /**
     * Copied into the BookmarkList only while getDialog builds it, so it must be set beforehand.
     */
    public void setOnBookmarkClickListener(OnBookmarkClickListener onBookmarkClickListener) {
        mOnBookmarkClickListener = onBookmarkClickListener;
    }

    public void setOnBookmarkLongClickListener(
            OnBookmarkLongClickListener onBookmarkLongClickListener) {
        mOnBookmarkLongClickListener = onBookmarkLongClickListener;
    }
}
