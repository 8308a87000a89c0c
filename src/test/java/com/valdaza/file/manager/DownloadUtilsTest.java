/*
 * Checks what RootBrowser's first start does about its helper tools: whether it asks to download
 * them, and what each answer leads to. start() builds the activity, runs queued main-thread work
 * and returns the newest dialog only when it is the download question. The tests press its
 * buttons, then read the "fb_downloaded_utils" flag, the app's files folder and the static tool
 * paths in RootHelper, which tearDown resets after each test.
 */
package com.valdaza.file.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.roothelper.RootHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The tools' download at RootBrowser's start. Needs the stand-in server (README: sh stubs/servers mvn -B test). */
@RunWith(RobolectricTestRunner.class)
public class DownloadUtilsTest {

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private final File filesDir = RuntimeEnvironment.getApplication().getFilesDir();

	@After
	public void tearDown() {
		// These paths are static, so without the reset a test that points them at downloaded files
		// would leave them set for the next test.
		RootHelper.appBusybox = "busybox";
		RootHelper.appZip = "zip";
		RootHelper.appSqlite = "sqlite3";
	}

	/** Starts RootBrowser and returns the download question, or null when none shows. */
	private static Dialog start() {
		// Forgets the dialogs of earlier starts, so the lookup below can only find one that this
		// start opened.
		ShadowDialog.reset();
		Robolectric.buildActivity(RootBrowser.class).setup();
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The title view is checked before the cast, so a dialog without that title gives null
		// instead of failing.
		boolean asks = dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dialog_title) != null
				&& "Download tools".equals(((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
		return asks ? dialog : null;
	}

	private static boolean onPath(String tool) {
		// True when any PATH folder holds an executable of that name; the first test expects
		// exactly those tools to be downloaded.
		for (String dir : System.getenv("PATH").split(":")) if (new File(dir, tool).canExecute()) return true;
		return false;
	}

	@Test
	public void yesDownloadsEachServedToolAndMovesOnPastOneTheServerLacks() throws Exception {
		Dialog ask = start();
		// Here the negative button accepts the download; the next test shows that the positive one
		// declines.
		ask.findViewById(R.id.negative_dialog_button).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing() && progress.findViewById(R.id.horz_progressbar) != null);
		// Polls up to 600 times with 50 ms sleeps, about 30 seconds, and runs main-thread work
		// each turn so that what the download posts there can run.
		for (int i = 0; i < 600 && !prefs.getBoolean("fb_downloaded_utils", false); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(prefs.getBoolean("fb_downloaded_utils", false));
		assertFalse(progress.isShowing());
		// Each tool is present and executable only if the host has it, and a missing tool does not
		// stop the tools after it.
		for (String tool : DownloadUtils.UTILS) {
			File file = new File(filesDir, tool);
			assertEquals(tool, onPath(tool), file.exists());
			assertEquals(tool, onPath(tool), file.canExecute());
		}
		assertEquals(new File(filesDir, "busybox").getPath(), RootHelper.appBusybox);
		assertEquals(new File(filesDir, "zip").getPath(), RootHelper.appZip);
	}

	@Test
	public void noAsksAgainNextTimeUnlessNeverShowAgainIsTicked() throws Exception {
		File zip = new File(filesDir, "zip");
		filesDir.mkdirs();
		zip.createNewFile();
		// Declining without the box ticked leaves the flag false, so the question comes back on
		// the next start.
		start().findViewById(R.id.positive_dialog_button).performClick();
		assertFalse(prefs.getBoolean("fb_downloaded_utils", false));
		// the tools already downloaded are still used this session
		assertEquals(zip.getPath(), RootHelper.appZip);
		Dialog ask = start();
		// Ticking the box before declining sets the flag, so the third start asks nothing and
		// busybox is never fetched.
		ask.findViewById(R.id.checkbox).performClick();
		ask.findViewById(R.id.positive_dialog_button).performClick();
		assertFalse(ask.isShowing());
		assertTrue(prefs.getBoolean("fb_downloaded_utils", false));
		assertEquals(null, start());
		assertFalse(new File(filesDir, "busybox").exists());
	}
}
