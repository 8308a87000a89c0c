/*
 * Robolectric test of the whole life of a bookmark. The folder is bookmarked from the long-click
 * menu and then opened from the BOOKMARKS dialog, whose row shows its name and full path; clicking
 * that row closes the dialog and opens the folder. The bookmark is then removed through a
 * long-click and a confirmation, which leaves the list empty and shows the no-results view.
 */
package com.valdaza.file.manager;

import static com.valdaza.file.manager.Browser.dialog;
import static com.valdaza.file.manager.Browser.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bookmarkAFolderThenOpenAndDeleteIt() throws Exception {
		File home = tmp.newFolder("home");
		File docs = new File(home, "docs");
		docs.mkdir();
		Browser.write(docs, "n.txt", "n");
		Browser browser = new Browser(home, tmp.newFolder("two"));
		browser.shows(home, "..", "docs");
		browser.menu("docs", R.string.bookmark);
		assertEquals(browser.activity.getString(R.string.tst_added_to_bookmarks, "docs"), ShadowToast.getTextOfLatestToast());

		browser.tool(ToolbarItem.BOOKMARKS);
		Dialog bookmarks = dialog();
		ListView list = (ListView) bookmarks.findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		// getView builds a fresh row only to read its name and path.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("docs", ((TextView) row.findViewById(R.id.file_name)).getText().toString());
		assertEquals(docs.getPath(), ((TextView) row.findViewById(R.id.file_info)).getText().toString());
		list.performItemClick(row, 0, 0);
		assertFalse(bookmarks.isShowing());
		browser.shows(docs, "..", "n.txt");

		browser.tool(ToolbarItem.BOOKMARKS);
		bookmarks = dialog();
		list = (ListView) bookmarks.findViewById(R.id.listview);
		// The long-click listener is called directly for position 0, with no view.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals(browser.activity.getString(R.string.dm_delete_bookmark, "docs"), Browser.text(dialog(), R.id.dialog_message));
		// Unlike the file actions, this confirmation goes through the positive button.
		press(dialog(), R.id.positive_dialog_button);
		// The bookmarks dialog stays open, and its own list drops the entry in place.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, bookmarks.findViewById(R.id.no_results).getVisibility());
	}
}
