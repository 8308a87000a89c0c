/*
 * Builds the long-press menu for one file or directory in a file list and runs whichever action
 * the user picks. create() gets its rows from getItems(), where each row is a map holding an icon,
 * a title and a FileAction under KEY_ACTION. The click listener looks up the tapped row by
 * position in that same list, so row order and dispatch always agree. Some actions open a further
 * dialog, some update the list in place, and copy, move, extract and shortcut hand the file to the
 * list's action buttons to be finished later.
 */
package com.valdaza.file.manager.actions.open_actions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.dialogs.ListDialog;
import com.valdaza.file.manager.actions.ChangeOwnership;
import com.valdaza.file.manager.actions.ChangePermissions;
import com.valdaza.file.manager.actions.DeleteFile;
import com.valdaza.file.manager.actions.FileAction;
import com.valdaza.file.manager.actions.FileProperties;
import com.valdaza.file.manager.actions.MoveFile;
import com.valdaza.file.manager.actions.RenameFile;
import com.valdaza.file.manager.actions.ShareFile;
import com.valdaza.file.manager.archives.Archive;
import com.valdaza.file.manager.archives.CreateArchiveDialog;
import com.valdaza.file.manager.bookmarks.BookmarkList;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.FileType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LongClickDialog {

	private FileList mFileList;
	private Context mContext;
	private FileInfo mFile;
	private int mDialogTheme;

	/**
	 * Key under which every menu row stores its FileAction, which the click handler reads back.
	 */
	private static final String KEY_ACTION = "action";

	public LongClickDialog(FileList fileList, FileInfo file) {
		// Picks the Holo-based dialog style on Honeycomb and later, and the other style on older
		// releases.
		this(fileList, file, Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? R.style.Dialog_Holo_ICS_Custom : R.style.Dialog_ICS_Custom);
	}

	public LongClickDialog(FileList fileList, FileInfo file, int dialogTheme) {
		mFileList = fileList;
		// The list's context is reused for the dialog, the strings and every action this menu
		// starts.
		mContext = fileList.mContext;
		mDialogTheme = dialogTheme;
		mFile = file;
	}

	public Dialog create() {
		// Final so the anonymous listener can capture it: the dialog shows this exact list, so
		// `which` indexes straight into it.
		final List<HashMap<String, Object>> listItems = getItems();
		ListDialog listDialog = new ListDialog(mContext, mDialogTheme)
		.setTitle(mFile.getFilename())
		.setListItems(listItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// getItems puts a FileAction under this key in every row, so the cast matches
				// every row it builds.
				FileAction action = (FileAction) listItems.get(which).get(KEY_ACTION);
				switch (action) {
				case Open_With:
					new OpenFileActions(mContext).openFileDialog(mFile).show();
					break;
				case Open_Dir:
					mFileList.listFiles(mFile.getPath());
					break;
				// Nothing is copied yet: the list gets a paste and a cancel label plus the file
				// and the action, and completes the copy from there.
				case Copy: {
					String[] copyBtns = new String[] { mContext.getString(R.string.paste), mContext.getString(R.string.db_cancel) };
					mFileList.setActionButtons(copyBtns, mFile, FileAction.Copy);
					break;
				}
				case Delete:
					DeleteFile deleteFile = new DeleteFile(mFileList.mContext, mFile);
					deleteFile.setOnDeleteListener(new DeleteFile.OnDeleteListener() {
						@Override
						public void OnDelete(boolean success, File file) {
							// Only a successful delete removes the entry, matched by absolute
							// path, and a failure leaves the list unchanged.
							if (success)
								mFileList.deleteFileFromList(file.getAbsolutePath());
						}
					});
					deleteFile.askDelete();
					break;
				case Move: {
					String[] moveBtns = new String[] { mContext.getString(R.string.paste), mContext.getString(R.string.db_cancel) };
					// Same deferred pattern as Copy, differing only in the action passed to the
					// list.
					mFileList.setActionButtons(moveBtns, mFile, FileAction.Move);
					break;
				}
				case Rename:
					new RenameFile(mFileList.mContext)
					.renameFile(mFile.getFile(), new MoveFile.OnMovedListener() {
						@Override
						public void OnMoved(MoveFile moveFile, boolean success, File srFile, File dtFile) {
							// After a successful rename the old path is always removed, and the
							// new path is added only when the move did not overwrite.
							if (success) {
								if (!moveFile.isOverwrite()) {
									mFileList.addFileToList(dtFile.getAbsolutePath());
								}
								mFileList.deleteFileFromList(srFile.getAbsolutePath());
							}
						}
					});
					break;
				case Bookmark:
					BookmarkList.addBookmark(mContext, mFile);
					// The file name is formatted into the confirmation message.
					Toast.makeText(mContext, mContext.getString(R.string.tst_added_to_bookmarks, mFile.getFilename()), Toast.LENGTH_LONG).show();
					break;
				case Send:
					new ShareFile(mContext, mFile.getFile()).share();
					break;
				case Extract: {
					String[] extractBtns = new String[] { mContext.getString(R.string.extract), mContext.getString(R.string.db_cancel) };
					mFileList.setActionButtons(extractBtns, mFile, FileAction.Extract);
					break;
				}
				case Archive: {
					Context context = mFileList.mContext;
					// The archive goes into the directory the list is showing and holds only this
					// one file, and on success the new archive is added to the list.
					String path = mFileList.mPath;
					File[] files = new File[] { mFile.getFile() };
					CreateArchiveDialog cad = new CreateArchiveDialog(context, path, files);
					cad.setOnArchiveCreatedListener(new Archive.OnArchiveCreatedListener() {
						@Override
						public void OnArchiveCreated(boolean success, File archiveFile) {
							if (success)
								mFileList.addFileToList(archiveFile.getAbsolutePath());
						}
					});
					cad.show();
					break;
				}
				case Properties:
					new FileProperties(mContext, mFile).showDialog();
					break;
				case Set_Permissions:
					ChangePermissions setPerms = new ChangePermissions(mFileList.mContext, mFile);
					setPerms.setOnPermissionChangeListener(new ChangePermissions.OnPermissionChangeListener() {
						@Override
						public void OnPermissionChange(FileInfo file, boolean success, String perms) {
							if (success) {
								// The new permission string is stored on the FileInfo and the
								// adapter refreshed, so the row updates without relisting the
								// directory.
								file.setPermissions(perms);
								mFileList.mAdapter.notifyDataSetChanged();
							}
						}
					});
					setPerms.showDialog();
					break;
				case Set_Ownership:
					// No listener is attached here, so an ownership change does not refresh the
					// list from this menu.
					new ChangeOwnership(mContext, mFile).showDialog();
					break;
				case Create_Shortcut: {
					String[] symlinkBtns = new String[] { mContext.getString(R.string.tb_create), mContext.getString(R.string.db_cancel) };
					mFileList.setActionButtons(symlinkBtns, mFile, FileAction.Create_Shortcut);
					break;
				}
				// An action with no case here only closes the menu.
				default:
					break;
				}
				// Runs after every case, so this menu closes even when the action opened a dialog
				// of its own.
				dialog.dismiss();
			}
		});
		return listDialog.create();
	}

	/**
	 * Rows are added in a fixed order, and some rows depend on the file. For example, a directory
	 * gets Open, Copy, Delete, Move, Rename, Bookmark, Archive, Properties, Permissions, Ownership
	 * and Shortcut, which is 11 rows. A ZIP file on external storage swaps Bookmark for Send and
	 * Extract, which is 12 rows.
	 */
	private List<HashMap<String, Object>> getItems() {
		HashMap<String, Object> item;
		List<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();

		//Open
		if (mFile.isFile()) {
			item = new HashMap<String, Object>();
			// The open row uses the file's own icon, while every other row uses a fixed drawable.
			item.put("icon", mFile.getFileIcon());
			item.put("title", mContext.getString(R.string.tb_open));
			item.put(KEY_ACTION, FileAction.Open_With);
			listItems.add(item);
		} else {
			// Anything for which isFile() is false gets the directory-open row, which lists its
			// path in the file list.
			item = new HashMap<String, Object>();
			item.put("icon", mFile.getFileIcon());
			item.put("title", mContext.getString(R.string.open));
			item.put(KEY_ACTION, FileAction.Open_Dir);
			listItems.add(item);
		}

		//Copy
		item = new HashMap<String, Object>();
		item.put("icon", R.drawable.tb_copy);
		item.put("title", mContext.getString(R.string.tb_copy));
		item.put(KEY_ACTION, FileAction.Copy);
		listItems.add(item);

		//Delete
		item = new HashMap<String, Object>();
		item.put("icon", R.drawable.tb_delete);
		item.put("title", mContext.getString(R.string.tb_delete));
		item.put(KEY_ACTION, FileAction.Delete);
		listItems.add(item);

		//Move
		item = new HashMap<String, Object>();
		item.put("icon", R.drawable.tb_move);
		item.put("title", mContext.getString(R.string.tb_move));
		item.put(KEY_ACTION, FileAction.Move);
		listItems.add(item);

		//Rename
		item = new HashMap<String, Object>();
		item.put("icon", R.drawable.tb_rename);
		item.put("title", mContext.getString(R.string.tb_rename));
		item.put(KEY_ACTION, FileAction.Rename);
		listItems.add(item);

		//Bookmark
		if (mFile.isDirectory()) {
			// Bookmarks are offered only for directories.
			item = new HashMap<String, Object>();
			item.put("icon", R.drawable.tb_bookmark);
			item.put("title", mContext.getString(R.string.bookmark));
			item.put(KEY_ACTION, FileAction.Bookmark);
			listItems.add(item);
		}

		//Send
		if (mFile.isFile() && FileType.isFileOnExternalStorage(mFile.getFile())) {
			// Send needs a regular file on external storage, so it is hidden for directories and
			// for files elsewhere.
			item = new HashMap<String, Object>();
			item.put("icon", R.drawable.tb_send);
			item.put("title", mContext.getString(R.string.tb_send));
			item.put(KEY_ACTION, FileAction.Send);
			listItems.add(item);
		}

		//Extract
		if (mFile.getFileType() == FileType.FileTypes.ZIP
				|| mFile.getFileType() == FileType.FileTypes.APK
				|| mFile.getFileType() == FileType.FileTypes.RAR
				|| mFile.getFileType() == FileType.FileTypes.TAR) {
			// Offered only when the file type is ZIP, APK, RAR or TAR.
			item = new HashMap<String, Object>();
			item.put("icon", R.drawable.tb_extract);
			item.put("title", mContext.getString(R.string.extract));
			item.put(KEY_ACTION, FileAction.Extract);
			listItems.add(item);
		}
		//Archive
		item = new HashMap<String, Object>();
		// Archive, Properties, Permissions, Ownership and Shortcut are added for every file, with
		// no condition.
		item.put("icon", R.drawable.tb_compress);
		item.put("title", mContext.getString(R.string.tb_archive));
		item.put(KEY_ACTION, FileAction.Archive);
		listItems.add(item);

		//Properties
		item = new HashMap<String, Object>();
		item.put("icon", R.drawable.fb_properties);
		item.put("title", mContext.getString(R.string.tb_properties));
		item.put(KEY_ACTION, FileAction.Properties);
		listItems.add(item);

		//Set permissions
		item = new HashMap<String, Object>();
		item.put("icon", R.drawable.tb_permissions);
		item.put("title", mContext.getString(R.string.tb_permissions));
		item.put(KEY_ACTION, FileAction.Set_Permissions);
		listItems.add(item);

		//Set ownership
		item = new HashMap<String, Object>();
		item.put("icon", R.drawable.tb_ownership);
		item.put("title", mContext.getString(R.string.tb_ownership));
		item.put(KEY_ACTION, FileAction.Set_Ownership);
		listItems.add(item);

		//Symlink
		item = new HashMap<String, Object>();
		item.put("icon", R.drawable.tb_symlink);
		item.put("title", mContext.getString(R.string.tb_shortcut));
		item.put(KEY_ACTION, FileAction.Create_Shortcut);
		listItems.add(item);

		// Row positions here are the `which` values the click handler receives.
		return listItems;
	}
}
