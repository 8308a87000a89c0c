/*
 * Test helper in which every action follows the same pattern: act on a view or listener directly,
 * then run the main looper so that the handlers it posts take effect. Panels are read from
 * RootBrowser's static sFileLists, and list() follows whichever pager page is current. Results
 * from background threads reach the panels only while the looper runs, so shows and every test
 * wait through waitFor. The dialog helpers work on the most recently shown dialog, which can be
 * one that has already closed.
 */
package com.valdaza.file.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives RootBrowser in tests: starts it on two folders, clicks its tools, rows, popups and dialogs,
 * and waits for its background work (listings, file actions) to post its results.
 */
class Browser {

	/**
	 * Tests use it to look up resource strings as well as views.
	 */
	final RootBrowser activity;

	/**
	 * Starts RootBrowser with panel 1 on home1 (also the GO_HOME folder) and panel 2 on home2, without
	 * the question to download the tools.
	 */
	Browser(File home1, File home2, String... trueKeys) {
		// The preferences are written before the activity is built, because it reads them during
		// setup. Each key in trueKeys is also set to true.
		SharedPreferences.Editor prefs = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("fb_home_directory_p1", home1.getPath())
				.putString("fb_home_directory_p2", home2.getPath())
				.putString("fb_home_directory", home1.getPath())
				.putBoolean("fb_downloaded_utils", true);
		for (String key : trueKeys) prefs.putBoolean(key, true);
		// commit stores the values synchronously, so they are in place before the activity starts.
		prefs.commit();
		activity = Robolectric.buildActivity(RootBrowser.class).setup().visible().get();
		// A listing is never empty because it always starts with "..", so a non-empty list with
		// the expected path means the panel has finished loading.
		waitFor("both panels listed", () -> list(0) != null && list(1) != null
				&& home1.getPath().equals(list(0).mPath) && !list(0).mAdapter.getListItems().isEmpty()
				&& home2.getPath().equals(list(1).mPath) && !list(1).mAdapter.getListItems().isEmpty());
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is 15 seconds of wall-clock time.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Advances the looper clock by 50 ms and runs whatever became due, which lets results
			// posted by background work arrive.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean()) return;
			// The condition is checked before the deadline, so a condition met just at timeout
			// still passes.
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				// The real sleep gives background threads time to make progress between polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** An app that the package manager offers, by its label, package and activity class. */
	static ResolveInfo app(String label, String packageName, String name) {
		// Built by hand so that a test can make the package manager offer this app.
		ResolveInfo app = new ResolveInfo();
		app.nonLocalizedLabel = label;
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = packageName;
		app.activityInfo.name = name;
		app.activityInfo.applicationInfo = new ApplicationInfo();
		return app;
	}

	static File write(File dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		// A FileOutputStream without append replaces any earlier content, which is how g.txt in
		// two comes to hold only "old".
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	FileList list(int page) {
		// Index 0 is panel 1 and index 1 is panel 2.
		return RootBrowser.sFileLists.get(page);
	}

	FileList list() {
		return list(activity.getCurrentItem());
	}

	void page(int page) {
		activity.mPager.setCurrentItem(page);
		// Idling lets the page-change handlers run before the next step reads list().
		ShadowLooper.idleMainLooper();
	}

	/** The names the current panel shows, in order. */
	List<String> names() {
		List<String> names = new ArrayList<String>();
		// The list includes the leading "..".
		for (FileInfo info : list().mAdapter.getListItems()) names.add(info.getFilename());
		return names;
	}

	/** Waits until the current panel shows folder dir with exactly these names. */
	void shows(final File dir, String... expected) {
		final List<String> want = Arrays.asList(expected);
		try {
			// The path and the names must match at the same check, so a stale listing of another
			// folder never passes.
			waitFor(dir + " listing " + want, () -> dir.getPath().equals(list().mPath) && names().equals(want));
		} catch (AssertionError e) {
			// Adds what the panel actually showed at timeout to the failure message.
			throw new AssertionError(e.getMessage() + ", shows " + list().mPath + " " + names());
		}
	}

	FileInfo info(String name) {
		for (FileInfo info : list().mAdapter.getListItems()) if (info.getFilename().equals(name)) return info;
		// fail throws, so the null return is never reached.
		fail(name + " not listed in " + names());
		return null;
	}

	/** The shown list or grid of the current panel. */
	AdapterView<?> listView() {
		View list = list().mRootView.findViewById(R.id.listview);
		// A panel shows either its list or its grid; this uses the list when it is visible and the
		// grid otherwise.
		return (AdapterView<?>) (list.getVisibility() == View.VISIBLE ? list : list().mRootView.findViewById(R.id.gridview));
	}

	void click(String name) {
		int pos = list().mAdapter.getListItems().indexOf(info(name));
		// The click is passed with no view, using the row's position as its id.
		listView().performItemClick(null, pos, pos);
		ShadowLooper.idleMainLooper();
	}

	/** Long-clicks a row and picks the long-click dialog's entry of that title. */
	void menu(String name, int title) {
		int pos = list().mAdapter.getListItems().indexOf(info(name));
		AdapterView<?> view = listView();
		// Calls the long-click listener directly, then clicks the matching row in the dialog it
		// opened.
		view.getOnItemLongClickListener().onItemLongClick(view, null, pos, pos);
		ShadowLooper.idleMainLooper();
		clickRow(dialog(), activity.getString(title));
	}

	/** Clicks a tool of the main toolbar, or of the current panel's own toolbar. */
	void tool(ToolbarItem item) {
		View tool = findTag((ViewGroup) activity.findViewById(R.id.toolbar), item);
		// A tool is found by its ToolbarItem tag, first in the main toolbar and then in the shown
		// panel's bottom toolbar.
		if (tool == null) tool = findTag((ViewGroup) list().mRootView.findViewById(R.id.btm_toolbar), item);
		tool.performClick();
		ShadowLooper.idleMainLooper();
	}

	private static View findTag(ViewGroup group, Object tag) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (tag.equals(group.getChildAt(i).getTag())) return group.getChildAt(i);
		}
		return null;
	}

	/** Clicks the row of that title in the QuickAction popup last shown. */
	void popup(int title) {
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The popup's first child holds one row per entry.
		ViewGroup rows = (ViewGroup) ((ViewGroup) content).getChildAt(0);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView row = (TextView) rows.getChildAt(i).findViewById(R.id.tv_title);
			if (activity.getString(title).equals(row.getText().toString())) {
				rows.getChildAt(i).performClick();
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// Fails the test if no row has that title.
		fail("no popup row " + activity.getString(title));
	}

	/** The paste bar of RootBrowser (the last child of its layout), not a panel's own. */
	View pasteBar() {
		ViewGroup main = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The paste bar is the last child of the activity's root layout.
		return main.getChildAt(main.getChildCount() - 1);
	}

	void paste(String label) {
		TextView paste = (TextView) pasteBar().findViewById(R.id.positive_button);
		// The label is checked first (for example Paste, Create or Extract), so the wrong kind of
		// pending action fails here.
		assertEquals(label, paste.getText().toString());
		paste.performClick();
		ShadowLooper.idleMainLooper();
	}

	static Dialog dialog() {
		// This is the latest dialog shown, even if it has since been dismissed.
		return ShadowDialog.getLatestDialog();
	}

	static void press(Dialog dialog, int button) {
		dialog.findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static void clickRow(Dialog dialog, String title) {
		ListView list = (ListView) dialog.findViewById(R.id.dialog_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built fresh from the adapter to read their titles; the matching one is then
			// clicked at its position.
			View row = list.getAdapter().getView(i, null, list);
			if (title.equals(((TextView) row.findViewById(R.id.list_item_title)).getText().toString())) {
				list.performItemClick(row, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail("no row " + title);
	}
}
