/*
 * Tests moving between folders in one panel. setUp builds home/a/b plus home/f.txt and starts a
 * Browser on home. Each test then clicks rows, presses back, taps the navigation bar or uses
 * toolbar items, and checks the path and the rows with browser.shows. The last test also stores
 * the back-key setting and builds a second Browser so that the setting is read.
 */
package com.valdaza.file.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.valdaza.apps.R;
import com.valdaza.file.manager.filelist.FileListPrefBuilder;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Moving between folders: rows, back key, navigation bar, toolbar and history. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home, a, b;
	private Browser browser;

	@Before
	public void setUp() throws Exception {
		home = tmp.newFolder("home");
		a = new File(home, "a");
		b = new File(a, "b");
		b.mkdirs();
		Browser.write(home, "f.txt", "text");
		browser = new Browser(home, tmp.newFolder("two"));
		browser.shows(home, "..", "a", "f.txt");
	}

	@Test
	public void openAFolderAndGoBackByKeyParentRowAndNavigationBar() {
		browser.click("a");
		browser.shows(a, "..", "b");
		// Back from a lists its parent again.
		browser.activity.onBackPressed();
		browser.shows(home, "..", "a", "f.txt");
		browser.click("a");
		browser.shows(a, "..", "b");
		browser.click("b");
		browser.shows(b, "..");
		// The ".." row also goes to the parent.
		browser.click("..");
		browser.shows(a, "..", "b");
		// The navigation bar holds one button per folder of the path; its "home" button lists home.
		ViewGroup bar = (ViewGroup) browser.list().mRootView.findViewById(R.id.navigation_bar);
		// An absolute path splits with an empty first part for the leading slash, so a path such
		// as /x/home/a gives 4 parts: one button for the root and one for each folder.
		assertEquals(a.getPath().split("/").length, bar.getChildCount());
		// The last button is a itself, so the one before it is home.
		bar.getChildAt(bar.getChildCount() - 2).performClick();
		browser.shows(home, "..", "a", "f.txt");
	}

	@Test
	public void upHomeAndJumpTools() {
		browser.click("a");
		browser.shows(a, "..", "b");
		browser.tool(ToolbarItem.UP_DIR);
		browser.shows(home, "..", "a", "f.txt");
		browser.click("a");
		browser.shows(a, "..", "b");
		browser.click("b");
		browser.shows(b, "..");
		browser.tool(ToolbarItem.GO_HOME);
		browser.shows(home, "..", "a", "f.txt");
		browser.tool(ToolbarItem.JUMP_TO_DIR);
		// The root is listed in the background, hence the wait until "/" is the path and "tmp" is
		// among its rows.
		browser.popup(R.string.fbj_system_root);
		Browser.waitFor("the root listed", () -> "/".equals(browser.list().mPath) && browser.names().contains("tmp"));
	}

	@Test
	public void historyGoesBackAndForward() {
		browser.click("a");
		browser.shows(a, "..", "b");
		browser.click("b");
		browser.shows(b, "..");
		// Two steps back then two forward replay a, home, a, b from the visit history.
		browser.tool(ToolbarItem.GO_BACK);
		browser.shows(a, "..", "b");
		browser.tool(ToolbarItem.GO_BACK);
		browser.shows(home, "..", "a", "f.txt");
		browser.tool(ToolbarItem.GO_FRWD);
		browser.shows(a, "..", "b");
		browser.tool(ToolbarItem.GO_FRWD);
		browser.shows(b, "..");
	}

	/**
	 * Lists "/" directly and waits, as that listing is not done at once.
	 */
	private static void listRoot(Browser browser) {
		browser.list().listFiles("/");
		Browser.waitFor("the root listed", () -> "/".equals(browser.list().mPath) && browser.names().contains("tmp"));
	}

	@Test
	public void backAtTheRootWarnsOnceThenClosesUnlessSetToNeverExit() {
		listRoot(browser);
		// The first back key at the root only warns; the second closes the activity.
		browser.activity.onBackPressed();
		assertEquals(browser.activity.getString(R.string.tst_on_back_pressed), ShadowToast.getTextOfLatestToast());
		browser.activity.onBackPressed();
		assertTrue(browser.activity.isFinishing());
		// With "never exit" the back key never closes it; the toolbar's Exit still does.
		PreferenceManager.getDefaultSharedPreferences(browser.activity).edit()
				.putString("fb_on_back_pressed_behavior", "never_exit").commit();
		// A second browser, started on a and b, so that it is built after the setting was written.
		Browser never = new Browser(a, b);
		new FileListPrefBuilder(never.list()).build(); // keeps the list's settings, "never exit" too
		listRoot(never);
		// Two presses that would otherwise close it leave it open.
		never.activity.onBackPressed();
		never.activity.onBackPressed();
		assertFalse(never.activity.isFinishing());
		never.tool(ToolbarItem.EXIT);
		assertTrue(never.activity.isFinishing());
	}
}
