/*
 * Tests multi-select mode and the actions of its bottom toolbar. setUp shows folder d and three
 * one-byte text files in the first panel, with an empty folder in the second, then turns
 * multi-select on and checks that its toolbar appears. Tests click rows to select them and run an
 * action. For copy and move they switch to page 1 and paste, then check both the listings and the
 * disk.
 */
package com.valdaza.file.manager;

import static com.valdaza.file.manager.Browser.dialog;
import static com.valdaza.file.manager.Browser.press;
import static com.valdaza.file.manager.Browser.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.valdaza.apps.R;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

/** Multi-select mode and the actions of its toolbar on the selected files. */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * home is shown in the first panel (page 0) and two in the second (page 1).
	 */
	private File home, two;
	private Browser browser;

	@Before
	public void setUp() throws Exception {
		home = tmp.newFolder("home");
		two = tmp.newFolder("two");
		new File(home, "d").mkdir();
		Browser.write(home, "a.txt", "a");
		Browser.write(home, "b.txt", "b");
		Browser.write(home, "c.txt", "c");
		browser = new Browser(home, two);
		browser.shows(home, "..", "d", "a.txt", "b.txt", "c.txt");
		browser.tool(ToolbarItem.MULTI_SEL);
		assertEquals(View.VISIBLE, browser.list().mRootView.findViewById(R.id.hsv_btm_toolbar).getVisibility());
	}

	/**
	 * In multi-select mode a row click toggles that row's selection instead of opening it.
	 */
	private void select(String... names) {
		for (String name : names) browser.click(name);
	}

	/**
	 * Names of the selected files, in the order getSelFiles returns them.
	 */
	private List<String> selected() {
		List<String> names = new ArrayList<String>();
		for (File file : browser.list().getSelFiles()) names.add(file.getName());
		return names;
	}

	@Test
	public void copyPastesTheSelectionIntoTheOtherPanel() throws Exception {
		// With nothing selected, copy only shows a toast.
		browser.tool(ToolbarItem.COPY_FILES);
		assertEquals(browser.activity.getString(R.string.tst_none_selected), ShadowToast.getTextOfLatestToast());
		// Select all takes every row but "..".
		browser.tool(ToolbarItem.SELECT_ALL);
		assertEquals(Arrays.asList("d", "a.txt", "b.txt", "c.txt"), selected());
		// Clicking the selected d unselects it, so only the three files get copied; copy also
		// leaves multi-select mode.
		browser.click("d");
		browser.tool(ToolbarItem.COPY_FILES);
		assertFalse(browser.list().mMultiSelMode);
		browser.page(1);
		browser.paste(browser.activity.getString(R.string.paste));
		browser.shows(two, "..", "a.txt", "b.txt", "c.txt");
		// Copy leaves the source files in place.
		assertTrue(new File(home, "a.txt").exists());
	}

	@Test
	public void moveTakesTheSelectionOutOfItsPanel() throws Exception {
		select("a.txt", "c.txt");
		browser.tool(ToolbarItem.MOVE_FILES);
		browser.page(1);
		browser.paste(browser.activity.getString(R.string.paste));
		browser.shows(two, "..", "a.txt", "c.txt");
		browser.page(0);
		// Move removes both files from home; only d and b.txt remain.
		browser.shows(home, "..", "d", "b.txt");
		assertFalse(new File(home, "a.txt").exists());
	}

	@Test
	public void copyAndMoveTellWhenAFileOfTheSelectionIsGone() throws Exception {
		final String failed = browser.activity.getString(R.string.tst_operation_failed);
		select("a.txt", "c.txt");
		browser.tool(ToolbarItem.COPY_FILES);
		// a.txt vanishes between copy and paste: c.txt still arrives, and the failure is reported
		// by a toast.
		new File(home, "a.txt").delete();
		browser.page(1);
		browser.paste(browser.activity.getString(R.string.paste));
		browser.shows(two, "..", "c.txt");
		Browser.waitFor("the failure told", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
		// Clears the toast so that the second wait can only be met by a new failure.
		ShadowToast.reset();
		browser.page(0);
		// The copy ended multi-select mode, so it is turned on again.
		browser.tool(ToolbarItem.MULTI_SEL);
		select("b.txt", "c.txt");
		browser.tool(ToolbarItem.MOVE_FILES);
		new File(home, "b.txt").delete();
		browser.page(1);
		browser.paste(browser.activity.getString(R.string.paste));
		// c.txt already exists in two, so the moved c.txt arrives as "c - Copy.txt" while b.txt is
		// reported as missing.
		browser.shows(two, "..", "c - Copy.txt", "c.txt");
		Browser.waitFor("the failure told", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void deleteRemovesTheSelectionAfterConfirming() throws Exception {
		browser.tool(ToolbarItem.SELECT_ALL);
		// Unselect all after select all leaves nothing selected.
		browser.tool(ToolbarItem.UNSELECT_ALL);
		assertEquals(Arrays.asList(), selected());
		select("b.txt", "d");
		browser.tool(ToolbarItem.DELETE_FILES);
		// Here the negative button confirms the delete, which removes the folder d as well as
		// b.txt.
		assertEquals(browser.activity.getString(R.string.dm_confirm_delete_sel_files), text(dialog(), R.id.dialog_message));
		press(dialog(), R.id.negative_dialog_button);
		browser.shows(home, "..", "a.txt", "c.txt");
		assertFalse(new File(home, "d").exists());
	}

	@Test
	public void shareSendsTheSelectedFilesToTheChosenApp() throws Exception {
		// Registers one handler for ACTION_SEND_MULTIPLE of any type, so the chooser dialog lists
		// it as "Mail".
		shadowOf(browser.activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*"), Browser.app("Mail", "com.example.mail", "com.example.mail.Send"));
		// d is selected too, yet the stream list holds only a.txt and b.txt in selection order:
		// folders are left out.
		select("a.txt", "d", "b.txt");
		browser.tool(ToolbarItem.SHARE_FILES);
		Browser.clickRow(dialog(), "Mail");
		Intent sent = shadowOf(browser.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
		assertEquals("com.example.mail.Send", sent.getComponent().getClassName());
		assertEquals(Arrays.asList(Uri.fromFile(new File(home, "a.txt")), Uri.fromFile(new File(home, "b.txt"))),
				sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		assertFalse(browser.list().mMultiSelMode);
	}

	@Test
	public void compressZipsTheSelectionIntoTheShownFolder() throws Exception {
		select("a.txt", "b.txt");
		browser.tool(ToolbarItem.COMPRESS_FILES);
		// The proposed archive name is the shown folder's name; the negative button accepts it,
		// making home.zip with the two files at its top level.
		assertEquals("home", text(dialog(), R.id.archive_name));
		press(dialog(), R.id.negative_dialog_button);
		browser.shows(home, "..", "d", "a.txt", "b.txt", "c.txt", "home.zip");
		ZipFile zip = new ZipFile(new File(home, "home.zip"));
		assertEquals(2, zip.size());
		assertTrue(zip.getEntry("a.txt") != null && zip.getEntry("b.txt") != null);
		zip.close();
	}
}
