/*
 * Translates each toolbar tap into one call on the FileList it came from, either directly or
 * through that list's mActionMenuHelper or mContext. The tapped View is passed on only for the
 * items that take it, which are jump, new file, file view and sort. No state is kept here, so one
 * listener can serve several lists.
 */
package com.valdaza.file.manager.toolbar;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.valdaza.file.manager.RootBrowserPrefs;
import com.valdaza.file.manager.actions.FileAction;
import com.valdaza.file.manager.filelist.FileList;

public class ToolbarListener implements FileListToolbar.OnToolbarItemClickListener {

	/**
	 * Receives the list the tap belongs to, the tapped view and the item, and runs the matching
	 * action on that list; the cases fall into multi-select, single actions, multi actions, menu
	 * options and navigation.
	 */
	@SuppressWarnings("incomplete-switch")
	@Override
	public void OnToolbarItemClick(FileList fl, View v, FileListToolbar.ToolbarItem item) {
		
		switch (item) {
		
		// MULTI-SELECT
		case MULTI_SEL:
			fl.setMultiSelMode(true);
			break;
		case UNSELECT_ALL:
			fl.unSelectAll();
			break;
		case SELECT_ALL:
			fl.selectAll();
			break;
		case CANCEL_MULTI_SEL:
			fl.setMultiSelMode(false);
			break;
		case SHARE_FILES:
			fl.mActionMenuHelper.multiShareFiles();
			break;
			
		// ACTION BUTTONS - Single
		case JUMP_TO_DIR:
			fl.mActionMenuHelper.showJumpQuickAction(v);
			break;
		case BOOKMARKS:
			fl.mActionMenuHelper.showBookmarks();
			break;
		case NEW_FILE:
			fl.mActionMenuHelper.showCreateNewFileQuickAction(v);
			break;
		case FILE_VIEW:
			fl.mActionMenuHelper.showFileViewOptions(v);
			break;
		case SORT_TYPE:
			fl.mActionMenuHelper.setSortType(v);
			break;
		case SEARCH:
			fl.mActionMenuHelper.startSearchActivity();
			break;
		case FILTER:
			fl.mActionMenuHelper.toggleFilter();
			break;

		// ACTION BUTTONS - Multi
		case MOVE_FILES:
			// Move and copy differ only in the FileAction value handed to setActionButtons.
			fl.mActionMenuHelper.setActionButtons(FileAction.Move_Multiple);
			break;
		case COPY_FILES:
			fl.mActionMenuHelper.setActionButtons(FileAction.Copy_Multiple);
			break;
		case DELETE_FILES:
			fl.mActionMenuHelper.multiDeleteFiles();
			break;
		case COMPRESS_FILES:
			fl.mActionMenuHelper.multiCompressFiles();
			break;
		
		// MENU OPTIONS
		case PREFERENCES:
			fl.mContext.startActivity(new Intent(fl.mContext, RootBrowserPrefs.class));
			break;
		case EXIT:
			fl.onExit(true);
			break;
		case REFRESH:
			// Refresh reopens the path the list already shows.
			fl.openPath(fl.getCurrentPath());
			break;
			
		// NAVIGATION BUTTONS
		case GO_BACK:
			fl.goBackFromHistory();
			break;
		case GO_FRWD:
			fl.goForwardFromHistory();
			break;
		case GO_HOME:
			fl.listFiles(fl.mHomeDirectory);
			break;
		case UP_DIR:
			fl.onBackPressed();
			break;
		
		// DEFAULT
		default:
			// Items with no case above end up here and are only logged.
			Log.i("ToolbarListener", "Invalid action: " + item);
		}
	}

}
