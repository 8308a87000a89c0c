/*
 * Tests the activities the browser starts beside its panels: search, the SQLite viewer, the file
 * picker, folder shortcuts and settings. Most screens are reached by letting a Browser or a
 * preference act, taking the intent it started with started(), and launching it with start(),
 * which first checks that the intent names the expected class. Lists are read through their
 * adapters as FileInfo names. tap waits until a dialog's file list shows a name before clicking
 * it, because those lists fill in later. setUp gives home a folder ab holding Alpha.log and a
 * 5-byte a.txt with a fixed time.
 */
package com.valdaza.file.manager;

import static com.valdaza.file.manager.Browser.dialog;
import static com.valdaza.file.manager.Browser.press;
import static com.valdaza.file.manager.Browser.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.valdaza.apps.R;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.sqlite.SqliteTableViewer;
import com.valdaza.file.manager.sqlite.TableListActivity;
import com.valdaza.file.manager.sqlite.TableListAdapter;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The file browser's other screens: search, the SQLite viewer, the file picker, folder shortcuts, settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home;

	@Before
	public void setUp() throws Exception {
		home = tmp.newFolder("home");
		new File(home, "ab").mkdir();
		Browser.write(home, "a.txt", "12345").setLastModified(1000000000000L);
		Browser.write(new File(home, "ab"), "Alpha.log", "1");
	}

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// Fails early when the intent was addressed to some other activity.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static List<String> names(AdapterView<?> list) {
		List<String> names = new ArrayList<String>();
		// Every adapter item is cast to FileInfo, so this only reads file lists.
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((FileInfo) list.getAdapter().getItem(i)).getFilename());
		return names;
	}

	/** Waits until the file list in the dialog shows name, and taps it. */
	private static void tap(Dialog dialog, String name) {
		ListView list = (ListView) dialog.findViewById(R.id.listview);
		Browser.waitFor(name + " listed", () -> names(list).contains(name));
		// The row's index is passed both as its position and as its id.
		int pos = names(list).indexOf(name);
		list.performItemClick(null, pos, pos);
	}

	@Test
	public void searchListsMatchesAsTheNameIsTypedSortsThemAndOpensOne() throws Exception {
		Browser.write(home, "Hall.txt", "123");
		Browser browser = new Browser(home, tmp.newFolder("two"));
		browser.tool(ToolbarItem.SEARCH);
		FileSearch search = start(FileSearch.class, started(browser.activity));
		// The label shows the folder to search, taken from the browser's shown folder.
		assertEquals(home.getPath(), shown(search, R.id.search_label));
		EditText bar = (EditText) search.findViewById(R.id.search_bar);
		ListView results = (ListView) search.findViewById(R.id.listview);
		// Although "A" matches several names, a one-letter query lists nothing and shows the
		// no-results text.
		bar.setText("A");
		assertEquals(search.getString(R.string.fb_no_results), shown(search, R.id.no_results));
		bar.setText("AL");
		// "AL" matches Hall.txt and, inside ab, Alpha.log, ignoring case; a.txt and ab do not
		// contain "al".
		Browser.waitFor("the matches", () -> names(results).equals(Arrays.asList("Alpha.log", "Hall.txt")));
		search.findViewById(R.id.search_menu).performClick();
		// By size descending: Hall.txt (3 bytes) before Alpha.log (1 byte).
		browser.popup(R.string.s_size_desc);
		assertEquals(Arrays.asList("Hall.txt", "Alpha.log"), names(results));
		results.performItemClick(null, 0, 0);
		// Tapping a result opens a dialog titled with its file name.
		assertEquals("Hall.txt", text(dialog(), R.id.dialog_title));
	}

	private FileSearch search(File dir) {
		return start(FileSearch.class, new Intent(RuntimeEnvironment.getApplication(), FileSearch.class)
				.putExtra(FileSearch.KEY_SEARCH_PATH, dir.getPath()));
	}

	@Test
	public void eachKeyOfAQueryKeepsTheProgressBarAndTheSearchingTextShown() throws Exception {
		FileSearch search = search(home);
		EditText bar = (EditText) search.findViewById(R.id.search_bar);
		View progress = search.findViewById(R.id.progress_bar);
		// The searches wait their turn behind this task, so the state shown while they run is seen.
		CountDownLatch hold = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time, so the searches queued behind this blocked task
		// cannot finish until the latch opens.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		try {
			bar.setText("zz");
			bar.setText("zzz");
			bar.setText("zzzz");
			// Lets a second of queued main-thread work run while every search is still held.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			assertEquals(View.VISIBLE, progress.getVisibility());
			assertEquals(View.VISIBLE, search.findViewById(R.id.no_results).getVisibility());
			assertEquals(search.getString(R.string.fb_searching), shown(search, R.id.no_results));
		} finally {
			// Opened in finally so that a failed check never leaves the serial executor blocked
			// for later tests.
			hold.countDown();
		}
		Browser.waitFor("the search's end", () -> progress.getVisibility() == View.GONE);
	}

	@Test
	public void rootSearchListsEveryMatchOfAnOutputLargerThanAPipeHolds() throws Exception {
		File many = tmp.newFolder("many");
		// 1000 names of about 70 characters make some 70,000 bytes of output before any folder
		// path is counted.
		String name = "a-file-name-long-enough-that-a-thousand-paths-fill-more-than-a-pipe-";
		for (int i = 0; i < 1000; i++) Browser.write(many, name + i, "");
		FileSearch search = search(many);
		// As for a folder the app cannot read itself (this host's root user can read every folder).
		Field root = FileSearch.class.getDeclaredField("mUseRootFileFinder");
		root.setAccessible(true);
		root.setBoolean(search, true);
		((EditText) search.findViewById(R.id.search_bar)).setText("NAME");
		ListView results = (ListView) search.findViewById(R.id.listview);
		// Every one of the 1000 names contains "name", so all of them must be listed.
		Browser.waitFor("every match", () -> results.getAdapter().getCount() == 1000);
	}

	private static String shown(Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void sqliteViewerListsTheTablesThenATablesColumnsAsTabs() throws Exception {
		// t gets columns a and b with two rows; u has one column and no rows.
		Samples.sh("sqlite3 '" + home + "/b.db' \"create table t(a, b); insert into t values(1, 'x'); insert into t values(2, 'y');"
				+ " create table u(c);\"");
		Browser browser = new Browser(home, tmp.newFolder("two"));
		browser.click("b.db");
		TableListActivity tables = start(TableListActivity.class, started(browser.activity));
		assertEquals("b.db", tables.getTitle().toString());
		ListView list = (ListView) tables.findViewById(R.id.listview);
		// The adapter is only set once the tables have been read.
		Browser.waitFor("the tables", () -> list.getAdapter() != null);
		assertEquals(Arrays.asList("t", "u"), ((TableListAdapter) list.getAdapter()).getListItems());
		list.performItemClick(null, 0, 0);
		SqliteTableViewer viewer = start(SqliteTableViewer.class, started(tables));
		Browser.waitFor("the columns", () -> viewer.findViewById(R.id.pager) != null);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		// The page titles are the column names a and b in upper case.
		assertEquals("A B", pager.getAdapter().getPageTitle(0) + " " + pager.getAdapter().getPageTitle(1));
		HashSet<List<String>> pages = new HashSet<List<String>>();
		// The pages are compared as a set, so their child order does not matter; each page lists
		// one column's values.
		for (int i = 0; i < pager.getChildCount(); i++) pages.add(((TableListAdapter) ((ListView) pager.getChildAt(i).findViewById(R.id.listview)).getAdapter()).getListItems());
		assertEquals(new HashSet<List<String>>(Arrays.asList(Arrays.asList("1", "2"), Arrays.asList("x", "y"))), pages);
	}

	@Test
	public void filePickerReturnsThePickedFilesUri() throws Exception {
		File file = Browser.write(Environment.getExternalStorageDirectory(), "p.txt", "p");
		FilePicker picker = Robolectric.buildActivity(FilePicker.class, new Intent(Intent.ACTION_GET_CONTENT)).setup().get();
		// Tapping the file returns its file Uri with RESULT_OK and finishes the picker.
		tap(dialog(), "p.txt");
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(Uri.fromFile(file), shadowOf(picker).getResultIntent().getData());
		assertTrue(picker.isFinishing());
	}

	@Test
	public void folderShortcutAsksTheLauncherForAShortcutThatOpensTheFolder() throws Exception {
		File docs = new File(Environment.getExternalStorageDirectory(), "docs");
		docs.mkdirs();
		Browser.write(docs, "in.txt", "in");
		FolderShortcut activity = Robolectric.buildActivity(FolderShortcut.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		Dialog picker = dialog();
		// Tapping docs opens it, seen once in.txt is listed; the positive button then picks docs.
		tap(picker, "docs");
		Browser.waitFor("docs listed", () -> names((ListView) picker.findViewById(R.id.listview)).contains("in.txt"));
		press(picker, R.id.positive_dialog_button);
		assertTrue(activity.isFinishing());
		// The picker sends the launcher a broadcast named after the folder, carrying an intent
		// that opens RootBrowser on docs.
		Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.getAction());
		assertEquals("docs", broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		Robolectric.buildActivity(RootBrowser.class, shortcut).setup().visible();
		// sFileLists is static and item 0 is the first panel, which must end up on docs.
		Browser.waitFor("the folder opened", () -> RootBrowser.sFileLists.get(0) != null
				&& docs.getPath().equals(RootBrowser.sFileLists.get(0).mPath));
	}

	@Test
	public void folderShortcutClosesOnCancel() {
		FolderShortcut activity = Robolectric.buildActivity(FolderShortcut.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		// The negative button cancels and closes the activity without sending any broadcast.
		press(dialog(), R.id.negative_dialog_button);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingsChangeWhatTheListsShow() throws Exception {
		Browser.write(home, ".h", "hidden");
		Browser.write(home, "b.txt", "b");
		Browser browser = new Browser(home, tmp.newFolder("two"));
		// By default hidden files and the ".." row are shown, with folders first.
		browser.shows(home, "..", "ab", ".h", "a.txt", "b.txt");
		browser.tool(ToolbarItem.PREFERENCES);
		PreferenceScreen screen = start(RootBrowserPrefs.class, started(browser.activity)).getPreferenceScreen();
		for (String key : new String[] {"fb_show_hidden_files", "fb_add_parent_folder", "fb_list_folders_first",
				"fb_show_navigation_bar", "fb_enable_fast_scroll"}) {
			((CheckBoxPreference) screen.findPreference(key)).setChecked(false);
		}
		((CheckBoxPreference) screen.findPreference("fb_show_storage_bar")).setChecked(true);
		String[][] lists = {{"fb_default_sort_type", "s_name_desc"}, {"fb_list_view", "simple_gridview"},
				{"fb_date_format", "yyyy-MM-dd"}, {"fb_time_format", "HH:mm"}};
		// Sets the sort to name descending, the grid view and new date and time formats.
		for (String[] list : lists) ((ListPreference) screen.findPreference(list[0])).setValue(list[1]);
		((EditTextPreference) screen.findPreference("fb_home_directory")).setText(new File(home, "ab").getPath());
		// onRestart rereads the settings: ".h" and ".." are gone and folders no longer come first,
		// so descending names give b.txt, ab, a.txt ('b' sorts after '.').
		browser.activity.onRestart();
		browser.shows(home, "b.txt", "ab", "a.txt");
		View page = browser.list().mRootView;
		assertEquals(View.VISIBLE, page.findViewById(R.id.gridview).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.navigation_bar_hsv).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.storage_color_bar).getVisibility());
		assertFalse(((ListView) page.findViewById(R.id.listview)).isFastScrollEnabled());
		// The date and time formats are joined by one space.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(1000000000000L), browser.info("a.txt").getDate());
		browser.tool(ToolbarItem.GO_HOME);
		// Home is now ab, and the ".." row is still off.
		browser.shows(new File(home, "ab"), "Alpha.log");
		((CheckBoxPreference) screen.findPreference("fb_add_parent_folder")).setChecked(true);
		browser.activity.onRestart();
		// Turning the parent row back on shows ".." again after a restart.
		browser.shows(new File(home, "ab"), "..", "Alpha.log");
	}

	@Test
	public void settingsHoldTheCodesDefaultsAndSetThePanelFoldersAndTheArchivesToBrowse() throws Exception {
		// Writes the XML defaults without overwriting values; the TreeMap sorts the keys, so the
		// string is stable and any change in a default fails here.
		PreferenceManager.setDefaultValues(RuntimeEnvironment.getApplication(), R.xml.root_browser_preferences, false);
		assertEquals("{fb_add_parent_folder=true, fb_date_format=MMM dd, yyyy, fb_default_sort_type=s_name_asc,"
				+ " fb_enable_fast_scroll=true, fb_explore_database_files=true, fb_explore_directories=true, fb_explore_files=true,"
				+ " fb_home_directory=/, fb_list_folders_first=true, fb_list_view=detailed_listview,"
				+ " fb_on_back_pressed_behavior=exit_on_second_attempt, fb_save_backup_on_file_edit=false,"
				+ " fb_show_hidden_files=true, fb_show_image_thumbnails=true, fb_show_navigation_bar=true,"
				+ " fb_show_storage_bar=false, fb_time_format=KK:mm:ss a, fb_toolbar_view=toolbar_gone}",
				new TreeMap<String, Object>(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getAll()).toString());
		Samples.sh("cd '" + home + "' && zip -q z.zip a.txt");
		Browser browser = new Browser(home, tmp.newFolder("two"));
		browser.tool(ToolbarItem.PREFERENCES);
		RootBrowserPrefs prefs = start(RootBrowserPrefs.class, started(browser.activity));
		Preference first = prefs.getPreferenceScreen().findPreference("first_panel_dir");
		// Running the click listener opens the folder picker dialog.
		first.getOnPreferenceClickListener().onPreferenceClick(first);
		Dialog picker = dialog();
		tap(picker, "ab");
		// ab holds Alpha.log, yet the picker lists only "..", so it shows folders but not files.
		Browser.waitFor("ab opened", () -> names((ListView) picker.findViewById(R.id.listview)).equals(Arrays.asList("..")));
		press(picker, R.id.positive_dialog_button);
		// Confirming sets the first panel's folder and shows its path as the summary.
		assertEquals(new File(home, "ab").getPath(), first.getSummary());
		Preference archives = prefs.getPreferenceScreen().findPreference("fb_explore_archives");
		archives.getOnPreferenceClickListener().onPreferenceClick(archives);
		ListView kinds = (ListView) dialog().findViewById(R.id.dialog_listview);
		// Toggles the first archive kind listed, then the negative button confirms the choice.
		kinds.performItemClick(kinds.getAdapter().getView(0, null, kinds), 0, 0);
		press(dialog(), R.id.negative_dialog_button);
		((ListPreference) prefs.getPreferenceScreen().findPreference("fb_toolbar_view")).setValue("toolbar_top");
		// A restart applies the new archive and toolbar settings; tapping z.zip then opens a
		// dialog titled with its name.
		browser.activity.onRestart();
		browser.click("z.zip");
		assertEquals("z.zip", text(dialog(), R.id.dialog_title));
		// A new RootBrowser opens its first panel on ab, with the toolbar at the top.
		Robolectric.buildActivity(RootBrowser.class).setup().visible();
		Browser.waitFor("panel 1 on ab", () -> RootBrowser.sFileLists.get(0) != null
				&& new File(home, "ab").getPath().equals(RootBrowser.sFileLists.get(0).mPath));
		assertEquals(View.VISIBLE, RootBrowser.sFileLists.get(0).mRootView.findViewById(R.id.hsv_top_toolbar).getVisibility());
	}
}
