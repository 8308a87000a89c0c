/*
 * Drives the file browser's toolbar by building popups and dialogs whose click listeners write
 * back into one shared FileList. Most public methods build a QuickAction3D popup anchored at the
 * tapped view: sort order, jump locations, new file or folder, and view mode. Each popup's
 * listener then calls FileList methods or sets its fields directly. The only state kept here is
 * that FileList, its context and resources, and the bookmark dialog, which a bookmark click must
 * close. The multi-selection actions start with checkAnySelected and stop with a toast when
 * nothing is selected. Otherwise they leave multi-select mode and pass the files to paste, delete,
 * share or archive handlers, whose callbacks add or remove list entries.
 */
package com.valdaza.file.manager.toolbar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.dialogs.SimpleDialog;
import com.valdaza.file.manager.FileSearch;
import com.valdaza.file.manager.RootBrowser;
import com.valdaza.file.manager.actions.DeleteFile;
import com.valdaza.file.manager.actions.FileAction;
import com.valdaza.file.manager.actions.NewFile;
import com.valdaza.file.manager.actions.ShareFile;
import com.valdaza.file.manager.archives.Archive;
import com.valdaza.file.manager.archives.CreateArchiveDialog;
import com.valdaza.file.manager.bookmarks.BookmarkDatabase;
import com.valdaza.file.manager.bookmarks.BookmarkList;
import com.valdaza.file.manager.bookmarks.OnBookmarkClickListener;
import com.valdaza.file.manager.bookmarks.OnBookmarkLongClickListener;
import com.valdaza.file.manager.comparators.FileSorter;
import com.valdaza.file.manager.filelist.FileDialogs;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.quickaction.ActionItem;
import com.valdaza.quickaction.QuickAction3D;

import java.io.File;

public class ToolbarHelper {
        private FileList mFileList;
        private Context mContext;
        /**
         * Null until showBookmarks first runs; kept in a field so the bookmark click listener can
         * close the dialog that raised it.
         */
        private Dialog mBookmarkDialog;
        private Resources mRes;
        
        /**
         * These numbers serve both as action IDs in the sort popup and as the values the highlight
         * switch compares against mFileList.mSortType. The highlight therefore lands on the right
         * item only when the stored sort type uses the same numbering. FOLDERS_FIRST is a toggle
         * rather than a sort order, so it never matches a highlight case.
         */
        private static final int NAME_ASC = 0;
        private static final int NAME_DESC = 1;
        private static final int SIZE_ASC = 2;
        private static final int SIZE_DESC = 3;
        private static final int DATE_ASC = 4;
        private static final int DATE_DESC = 5;
        private static final int TYPE_ASC = 6;
        private static final int TYPE_DESC = 7;
        private static final int FOLDERS_FIRST = 8;
        
        /**
         * Context and resources are read from the FileList once, so fl must already carry its
         * context when the helper is built.
         */
        public ToolbarHelper(FileList fl) {
                this.mFileList = fl;
                this.mContext = fl.mContext;
                this.mRes = mContext.getResources();
        }
        
        /**
         * Each row holds candidate paths (String[]) tried in order, a drawable ID that also
         * becomes the popup action ID, a label, and a slot that showJumpQuickAction fills with the
         * first path found to exist. A fresh array is built per call, so paths resolved for one
         * popup never carry into the next. The system root has the single candidate "/".
         */
        public final Object[][] getJumpLocations() {
                return new Object[][] {
                        // Locations, Drawable resource ID, name, location selected (initialized to null)
                        {FileType.EXTERNAL_STORAGE_DIRECTORIES, R.drawable.fb_sdcard, mRes.getString(R.string.fbj_external_storage), null},
                        {new String[] { "/" }, R.drawable.fb_system_folder, mRes.getString(R.string.fbj_system_root), null},
                        {FileType.DOWNLOAD_DIRECTORIES, R.drawable.fb_download_folder, mRes.getString(R.string.fbj_downloads), null},
                        {FileType.PICTURE_DIRECTORIES, R.drawable.fb_pic_folder, mRes.getString(R.string.fbj_pictures), null},
                        {FileType.MUSIC_DIRECTORIES, R.drawable.fb_audio_folder, mRes.getString(R.string.fbj_music), null},
                        {FileType.VIDEO_DIRECTORIES, R.drawable.fb_video_folder, mRes.getString(R.string.fbj_videos), null},
                        {FileType.DOCUMENT_DIRECTORIES, R.drawable.fb_doc_folder, mRes.getString(R.string.fbj_docuemnts), null},
                };
        }
        
        /**
         * Builds the bookmark dialog with click and long-click handlers, keeps it in
         * mBookmarkDialog, then shows it.
         */
        public void showBookmarks() {
                FileDialogs bookmarks = new FileDialogs(mContext);
                bookmarks.setOnBookmarkClickListener(new OnBookmarkClickListener() {
                        public void OnBookmarkClick(BookmarkDatabase.Bookmark item) {
                                String location = item.getLocation();
                                // A bookmark whose location is gone, or no longer a directory, is
                                // not listed; a toast naming that location is shown instead.
                                if (new File(location).isDirectory()) {
                                        mFileList.listFiles(item.getLocation());
                                } else {
                                        Toast.makeText(mContext, mContext.getString(R.string.tst_file_does_not_exist, location),
                                                        Toast.LENGTH_LONG).show();
                                }
                                // The dialog closes whether or not navigation happened. The field
                                // is assigned at the end of showBookmarks, before the dialog can
                                // receive any click.
                                if (mBookmarkDialog != null)
                                        mBookmarkDialog.dismiss();
                        }
                });
                bookmarks.setOnBookmarkLongClickListener(new OnBookmarkLongClickListener() {
                        public void OnBookmarkLongClick(final BookmarkList bl, final BookmarkDatabase.Bookmark bookmark) {
                                // A long press asks for confirmation first; only the positive
                                // button removes the bookmark, through the BookmarkList that
                                // reported the press, and cancel just closes the prompt.
                                new SimpleDialog(mContext, R.style.Dialog_ICS_Custom)
                                        .setTitle(bookmark.getName())
                                        .setIcon(R.drawable.tb_delete)
                                        .setMessage(mContext.getString(R.string.dm_delete_bookmark, bookmark.getName()))
                                        .setPositiveButton(mContext.getString(R.string.db_delete), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                        bl.deleteBookmark(bookmark);
                                                        dialog.dismiss();
                                                }
                                        }).setNegativeButton(mContext.getString(R.string.db_cancel), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                }
                                        }).show();
                        }
                });
                mBookmarkDialog = bookmarks.getDialog(FileDialogs.D_BOOKMARKS);
                mBookmarkDialog.show();
        }
        
        /**
         * Shows the sort popup anchored at v, with the current sort order drawn in the selection
         * colour and the folders-first flag drawn as a checkbox icon.
         */
        public void setSortType(View v) {
                QuickAction3D toolbarActions = new QuickAction3D(mContext);
                // Icon size is given in dp and converted to pixels for this device; the same 32 dp
                // size and 18 text size are used by the jump and new-file popups.
                float size = MainUtil.convertDpToPixel(32, mContext);
                toolbarActions.setImageSize(size, size);
                toolbarActions.setTextSize(18);
                ActionItem sortNameAsc = new ActionItem(NAME_ASC, mRes.getString(R.string.s_name_asc), mRes.getDrawable(R.drawable.ic_menu_sort_name_asc));
                ActionItem sortNameDesc = new ActionItem(NAME_DESC, mRes.getString(R.string.s_name_desc), mRes.getDrawable(R.drawable.ic_menu_sort_name_desc));
                ActionItem sortSizeAsc = new ActionItem(SIZE_ASC, mRes.getString(R.string.s_size_asc), mRes.getDrawable(R.drawable.ic_menu_sort_size_asc));
                ActionItem sortSizeDesc = new ActionItem(SIZE_DESC, mRes.getString(R.string.s_size_desc), mRes.getDrawable(R.drawable.ic_menu_sort_size_desc));
                ActionItem sortDateAsc = new ActionItem(DATE_ASC, mRes.getString(R.string.s_date_asc), mRes.getDrawable(R.drawable.ic_menu_sort_date_asc));
                ActionItem sortDateDesc = new ActionItem(DATE_DESC, mRes.getString(R.string.s_date_desc), mRes.getDrawable(R.drawable.ic_menu_date_desc));
                ActionItem sortTypeAsc = new ActionItem(TYPE_ASC, mRes.getString(R.string.s_type_asc), mRes.getDrawable(R.drawable.ic_menu_sort_type_asc));
                ActionItem sortTypeDesc = new ActionItem(TYPE_DESC, mRes.getString(R.string.s_type_desc), mRes.getDrawable(R.drawable.ic_menu_sort_type_desc));
                ActionItem folderTop = new ActionItem(FOLDERS_FIRST, mRes.getString(R.string.folders_first), mRes.getDrawable(R.drawable.fb_folder));
                // Only the folders-first item is marked sticky; its icon replaces the folder icon
                // passed to the constructor, showing the flag as checked or unchecked.
                folderTop.setSticky(true);
                if (mFileList.mListFoldersFirst)
                        folderTop.setIcon(mRes.getDrawable(R.drawable.ic_quickaction_checked));
                else
                        folderTop.setIcon(mRes.getDrawable(R.drawable.ic_quickaction_unchecked));
                
                // Highlights at most one sort item; a stored sort type outside 0 to 7 falls
                // through to default and leaves every item in normal colour.
                int dvBlue = mRes.getColor(R.color.fb_color_sel);
                switch (mFileList.mSortType) {
                case NAME_ASC:
                        sortNameAsc.setTextColor(dvBlue); 
                        break;
                case NAME_DESC:
                        sortNameDesc.setTextColor(dvBlue);
                        break;
                case SIZE_ASC:
                        sortSizeAsc.setTextColor(dvBlue);
                        break;
                case SIZE_DESC:
                        sortSizeDesc.setTextColor(dvBlue);
                        break;
                case DATE_ASC:
                        sortDateAsc.setTextColor(dvBlue);
                        break;
                case DATE_DESC:
                        sortDateDesc.setTextColor(dvBlue);
                        break;
                case TYPE_ASC:
                        sortTypeAsc.setTextColor(dvBlue);
                        break;
                case TYPE_DESC:
                        sortTypeDesc.setTextColor(dvBlue);
                        break;
                default:
                        break;
                }
                
                // The order of these adds is the order shown, but the click listener dispatches on
                // action IDs, so reordering them does not change behaviour.
                toolbarActions.addActionItem(sortNameAsc);
                toolbarActions.addActionItem(sortNameDesc);
                toolbarActions.addActionItem(sortSizeAsc);
                toolbarActions.addActionItem(sortSizeDesc);
                toolbarActions.addActionItem(sortDateAsc);
                toolbarActions.addActionItem(sortDateDesc);
                toolbarActions.addActionItem(sortTypeAsc);
                toolbarActions.addActionItem(sortTypeDesc);
                toolbarActions.addActionItem(folderTop);
                
                toolbarActions.setOnActionItemClickListener(new QuickAction3D.OnActionItemClickListener() {
                        public void onItemClick(QuickAction3D source, int pos, int actionId) {
                                // Each of the eight sort IDs maps to the FileSorter sort type of
                                // the same name, and FileList applies it.
                                switch (actionId) {
                                case NAME_ASC: 
                                        mFileList.setSortType(FileSorter.SortTypes.NAME_ASC);
                                        break;
                                case NAME_DESC:
                                        mFileList.setSortType(FileSorter.SortTypes.NAME_DESC);
                                        break;
                                case SIZE_ASC:
                                        mFileList.setSortType(FileSorter.SortTypes.SIZE_ASC);
                                        break;
                                case SIZE_DESC:
                                        mFileList.setSortType(FileSorter.SortTypes.SIZE_DESC);
                                        break;
                                case DATE_ASC:
                                        mFileList.setSortType(FileSorter.SortTypes.DATE_ASC);
                                        break;
                                case DATE_DESC:
                                        mFileList.setSortType(FileSorter.SortTypes.DATE_DESC);
                                        break;
                                case TYPE_ASC:
                                        mFileList.setSortType(FileSorter.SortTypes.TYPE_ASC);
                                        break;
                                case TYPE_DESC:
                                        mFileList.setSortType(FileSorter.SortTypes.TYPE_DESC);
                                        break;
                                // Flips the flag, then repaints the checkbox in the item's own
                                // view (found by R.id.iv_icon) so the open popup reflects the
                                // change. Finally it re-applies the unchanged sort type so the
                                // list is re-sorted with the new folder placement. Being the last
                                // case, it needs no break.
                                case FOLDERS_FIRST:
                                        mFileList.mListFoldersFirst = !mFileList.mListFoldersFirst;
                                        ImageView checkImg = (ImageView) (source.getActionItem(FOLDERS_FIRST)).getView().findViewById(R.id.iv_icon);
                                        if (mFileList.mListFoldersFirst) {
                                                checkImg.setImageResource(R.drawable.ic_quickaction_checked);
                                        } else {
                                                checkImg.setImageResource(R.drawable.ic_quickaction_unchecked);
                                        }
                                        mFileList.setSortType(mFileList.mSortType);
                                }
                        }
                });
                
                toolbarActions.show(v);
        }
        
        /**
         * Opens FileSearch scoped to the folder currently listed, passing the path under the
         * "search_path" extra.
         */
        public void startSearchActivity() {
                Intent i = new Intent(mFileList.mContext, FileSearch.class);
                i.putExtra("search_path", mFileList.mPath);
                mFileList.mContext.startActivity(i);
        }        
        
        /**
         * Shows the filter bar when it is hidden and hides it when it is visible. Showing makes it
         * visible at once and slides it in. Hiding clears the filter text first, then slides the
         * bar out and sets it GONE only when the animation ends, so the bar stays drawn while it
         * moves.
         */
        public void toggleFilter() {
                if (mFileList.mFilterLayout.getVisibility() != View.VISIBLE) {
                        mFileList.mFilterLayout.setVisibility(View.VISIBLE);
                        Animation push = AnimationUtils.loadAnimation(mContext, R.anim.push_left_in);
                        mFileList.mFilterLayout.startAnimation(push);
                        // The cancel button's listener is set again each time the bar opens.
                        // Pressing it hides the bar through this same method and refills the
                        // adapter from mAllFiles, restoring the full unfiltered list.
                        ImageView cancel = (ImageView) mFileList.mRootView.findViewById(R.id.cancel_filter);
                        cancel.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                        toggleFilter();
                                        mFileList.mAdapter.getListItems().clear();
                                        mFileList.mAdapter.getListItems().addAll(mFileList.mAllFiles);
                                        mFileList.mAdapter.notifyDataSetChanged();
                                }
                        });
                } else {
                        // The text is cleared before the bar starts hiding, so any filtering
                        // driven by the text field runs before the bar disappears.
                        mFileList.mFilter.setText("");
                        Animation push = AnimationUtils.loadAnimation(mContext, R.anim.push_left_out);
                        push.setAnimationListener(new Animation.AnimationListener() {
                                public void onAnimationStart(Animation animation) {}
                                public void onAnimationRepeat(Animation animation) {}
                                public void onAnimationEnd(Animation animation) {
                                        mFileList.mFilterLayout.setVisibility(View.GONE);
                                }
                        });
                        // The animation is attached with setAnimation and then started explicitly,
                        // which lets the listener set above receive the end event that applies
                        // GONE.
                        mFileList.mFilterLayout.setAnimation(push);
                        push.start();
                }
        }
        
        /**
         * Shows the jump popup, with one entry per place in getJumpLocations that has an existing
         * directory, followed by a bookmarks entry.
         */
        public void showJumpQuickAction(View v) {
                final QuickAction3D jump = new QuickAction3D(mContext);
                final Object[][] places = getJumpLocations();
                
                float size = MainUtil.convertDpToPixel(32, mContext);
                jump.setImageSize(size, size);
                jump.setTextSize(18);

                // For each row, the first candidate that exists wins. A row with none is skipped,
                // so the popup can list fewer than seven places. For example, on a device with no
                // music folder among the candidates, that entry never appears.
                for (Object[] place : places) {
                        String potentialPath = null;
                        String[] arr = (String[]) place[0];
                        for (String p : arr) {
                                File f = new File(p);
                                if (f.exists()) {
                                        potentialPath = p;
                                        break;
                                }
                        }
                        
                        if (potentialPath == null) {
                                continue;
                        } else {
                                // The resolved path is written into this call's places array,
                                // which the click listener below captures to turn an action ID
                                // back into a path.
                                place[3] = potentialPath;
                        }
                        
                        int resId = (Integer) place[1];
                        Drawable img = mRes.getDrawable(resId);
                        String name = (String) place[2];
                        // The drawable ID is used as the action ID, and the seven rows use seven
                        // different drawables, so each shown entry maps back to exactly one row.
                        ActionItem ai = new ActionItem(resId, name, img);
                        ai.setActionId(resId);
                        jump.addActionItem(ai);
                }
                
                // Action ID 999 marks the bookmarks entry, which the listener treats separately
                // from the place rows.
                ActionItem bookmarks = new ActionItem(999, mContext.getString(R.string.tb_bookmark), mRes.getDrawable(R.drawable.tb_bookmark));
                jump.addActionItem(bookmarks);
                
                jump.setOnActionItemClickListener(new QuickAction3D.OnActionItemClickListener() {
                        public void onItemClick(QuickAction3D source, int pos, int actionId) {
                                if (actionId != 999) {
                                        String path = null;
                                        // Scans every row for the matching drawable ID. Skipped
                                        // rows keep a null path, but they were never added to the
                                        // popup, so a click always resolves to a row that has a
                                        // path.
                                        for (int i = 0; i < places.length; i++) {
                                                if (actionId == (Integer) places[i][1])
                                                        path = (String) places[i][3];
                                        }
                                        if (path != null)
                                                mFileList.listFiles(path);
                                } else {
                                        showBookmarks();
                                }
                        }
                });
                
                jump.show(v);
        }

        /**
         * Offers "new file" and "new folder". These items get no action ID, so the listener
         * dispatches on position, which follows the order they are added.
         */
        public void showCreateNewFileQuickAction(View v) {
                final QuickAction3D docActions = new QuickAction3D(mContext);

                final float size = MainUtil.convertDpToPixel(32, mContext);
                docActions.setImageSize(size, size);
                docActions.setTextSize(18);

                ActionItem actionItem = new ActionItem();
                actionItem.setIcon(mRes.getDrawable(R.drawable.fb_file));
                actionItem.setTitle(mContext.getString(R.string.new_file));
                docActions.addActionItem(actionItem);

                ActionItem folderItem = new ActionItem();
                folderItem.setIcon(mRes.getDrawable(R.drawable.fb_folder));
                folderItem.setTitle(mContext.getString(R.string.new_folder));
                docActions.addActionItem(folderItem);

                docActions.setOnActionItemClickListener(new QuickAction3D.OnActionItemClickListener() {
                        public void onItemClick(QuickAction3D source, int pos, int actionId) {
                                switch (pos) {
                                case 0: {
                                        // Position 0 (new file) passes true and position 1 (new
                                        // folder) passes false; otherwise both branches create in
                                        // the listed folder and add the result to the list by
                                        // absolute path.
                                        NewFile nf = new NewFile(mContext, mFileList.mPath, true);
                                        nf.setOnCreatedListener(new NewFile.OnCreatedListener() {
                                                public void OnCreatedFile(File f) {
                                                        mFileList.addFileToList(f.getAbsolutePath());
                                                }
                                        });
                                        nf.create();
                                        break;
                                }
                                case 1: {
                                        NewFile nf = new NewFile(mContext, mFileList.mPath, false);
                                        nf.setOnCreatedListener(new NewFile.OnCreatedListener() {
                                                public void OnCreatedFile(File f) {
                                                        mFileList.addFileToList(f.getAbsolutePath());
                                                }
                                        });
                                        nf.create();
                                        break;
                                }
                                }
                        }
                });
                docActions.show(v);
        }
        
        /**
         * Offers the three file view modes, highlighting the active one. The click maps positions
         * 0, 1 and 2 back to those modes in the order they were added, so the add order and the
         * switch must stay aligned.
         */
        public void showFileViewOptions(View v) {
                QuickAction3D fileView = new QuickAction3D(mContext);
                fileView.setTextSize(18);
                ActionItem detailedListView = new ActionItem();
                detailedListView.setTitle(mRes.getString(R.string.fb_detailed_listview));
                detailedListView.setIcon(mRes.getDrawable(R.drawable.fb_detailed_list));
                if (mFileList.mFileView == FileList.FileView.DETAILED_LISTVIEW)
                        detailedListView.setTextColor(mRes.getColor(R.color.fb_color_sel));
                fileView.addActionItem(detailedListView);

                ActionItem simpleListView = new ActionItem();
                simpleListView.setTitle(mRes.getString(R.string.fb_simple_listview));
                simpleListView.setIcon(mRes.getDrawable(R.drawable.fb_simple_list));
                if (mFileList.mFileView == FileList.FileView.SIMPLE_LISTVIEW)
                        simpleListView.setTextColor(mRes.getColor(R.color.fb_color_sel));
                fileView.addActionItem(simpleListView);
                
                ActionItem simpleGridView = new ActionItem();
                simpleGridView.setTitle(mRes.getString(R.string.fb_simple_gridview));
                simpleGridView.setIcon(mRes.getDrawable(R.drawable.fb_simple_grid));
                if (mFileList.mFileView == FileList.FileView.SIMPLE_GRIDVIEW)
                        simpleGridView.setTextColor(mRes.getColor(R.color.fb_color_sel));
                fileView.addActionItem(simpleGridView);
                
                fileView.setOnActionItemClickListener(new QuickAction3D.OnActionItemClickListener() {
                        public void onItemClick(QuickAction3D source, int pos, int actionId) {
                                switch (pos) {
                                case 0: mFileList.setFileView(FileList.FileView.DETAILED_LISTVIEW); break;
                                case 1: mFileList.setFileView(FileList.FileView.SIMPLE_LISTVIEW); break;
                                case 2: mFileList.setFileView(FileList.FileView.SIMPLE_GRIDVIEW); break;
                                }
                        }
                });
                fileView.show(v);
        }

        /**
         * Returns true when at least one file is selected; otherwise shows a toast and returns
         * false, and the callers then do nothing.
         */
        public boolean checkAnySelected() {
                if (!mFileList.getSelectedFiles().isEmpty())
                        return true;
                Toast.makeText(mContext, R.string.tst_none_selected, Toast.LENGTH_LONG).show();
                return false;
        }
        
        /**
         * Prepares a paste-style operation. The selection is saved both in RootBrowser's static
         * sSelFiles and in the FileList before multi-select mode is turned off. Paste and cancel
         * buttons are then installed carrying the given action, which runs once the user picks a
         * destination.
         */
        public void setActionButtons(FileAction action) {
                if (checkAnySelected()) {
                        String[] actionBtns = {mContext.getString(R.string.paste),
                                        mContext.getString(R.string.db_cancel)
                        };
                        // getSelectedFiles is called once for each holder, and both calls come
                        // before setMultiSelMode(false) below.
                        RootBrowser.sSelFiles = mFileList.getSelectedFiles();
                        mFileList.mSelFiles = mFileList.getSelectedFiles();
                        mFileList.setMultiSelMode(false);
                        mFileList.setActionButtons(actionBtns, null, action);
                }
        }
        
        /**
         * Saves the selection like setActionButtons, leaves multi-select mode, then asks for
         * delete confirmation. Each file that DeleteFile reports as deleted is removed from the
         * list by absolute path; a failed deletion leaves its entry in place.
         */
        public void multiDeleteFiles() {
                if (checkAnySelected()) {
                        RootBrowser.sSelFiles = mFileList.getSelectedFiles();
                        mFileList.mSelFiles = mFileList.getSelectedFiles();
                        mFileList.setMultiSelMode(false);
                        DeleteFile df = new DeleteFile(mContext, mFileList.mSelFiles);
                        df.setOnDeleteListener(new DeleteFile.OnDeleteListener() {
                                public void OnDelete(boolean deleted, File f) {
                                        if (deleted)
                                                mFileList.deleteFileFromList(f.getAbsolutePath());
                                }
                        });
                        df.askDelete();
                }
        }
        
        /**
         * Takes the selection as an array, leaves multi-select mode, then hands the files to
         * ShareFile.
         */
        public void multiShareFiles() {
                if (checkAnySelected()) {
                        File[] files = mFileList.getSelFiles();
                        mFileList.setMultiSelMode(false);
                        new ShareFile(mFileList.mContext, files).share();
                        
                }
        }
        
        /**
         * Opens the archive dialog for the selection, targeting the current folder. When the
         * archive is reported as created, its file is added to the list; otherwise the list is
         * left unchanged.
         */
        public void multiCompressFiles() {
                if (checkAnySelected()) {
                        File[] files = mFileList.getSelFiles();
                        mFileList.setMultiSelMode(false);
                        CreateArchiveDialog caf = new CreateArchiveDialog(mFileList.mContext, mFileList.mPath, files);
                        caf.setOnArchiveCreatedListener(new Archive.OnArchiveCreatedListener() {
                                public void OnArchiveCreated(boolean created, File archiveFile) {
                                        if (created) {
                                                mFileList.addFileToList(archiveFile.getAbsolutePath());
                                        }
                                }
                        });
                        caf.show();
                }
        }
}
