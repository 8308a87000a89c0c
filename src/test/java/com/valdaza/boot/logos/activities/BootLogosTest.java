/*
 * Drives the boot logo changer screens end to end under Robolectric: the device picker, the logo
 * grid, favourites and search, and the installer screen. It also covers backup, restore,
 * installing from storage, the reboot menu and failing installs. Results are checked by comparing
 * the bytes written to the PARTITION file with fixture logos. Helpers find menus and list rows in
 * the view tree, click them, then idle the main looper so posted work runs. await polls for
 * results that background work posts back.
 */
package com.valdaza.boot.logos.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.valdaza.apps.R;
import com.valdaza.boot.logos.data.BootLogoInstaller;
import com.valdaza.boot.logos.util.BootLogoUtils;
import com.valdaza.file.manager.filelist.FileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/** Needs the stand-in server (README: sh stubs/servers mvn -B test). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BootLogosTest {

	/**
	 * The file that installs and restores write to; the tests read it back and compare its bytes.
	 */
	private static final String PARTITION = BootLogoUtils.HTC_THUNDERBOLT_LOGOPATH;
	/**
	 * The titles the grid must show, in this order, for the device that row 0 of the picker saves.
	 */
	private static final String[] TITLES = {"Blue Sky", "Green Field", "Red Bolt"};

	/** Runs the main looper until the condition holds, as background work posts back. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// Makes up to 200 checks with 50 ms sleeps, about ten seconds in all. A condition that is
		// already true costs no sleep, and the final assertTrue fails the test on timeout.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.call());
	}

	private static void awaitToast(final String text) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast counts, so a later toast hides an earlier match.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private static byte[] read(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}

	private static byte[] logo(String name) throws IOException {
		return read("stubs/logos/htc-thunderbolt/" + name);
	}

	/** The Activity's options menu, as the action bar holds it. */
	private static Menu menu(Activity activity) {
		// The decor view must hold an ActionMenuView; findMenu returns the first one it meets
		// depth-first.
		return findMenu(activity.getWindow().getDecorView()).getMenu();
	}

	private static ActionMenuView findMenu(View view) {
		if (view instanceof ActionMenuView) return (ActionMenuView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ActionMenuView found = findMenu(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void select(Activity activity, int id) {
		// The ids as these tests use them. On the grid, 1 filters favourites, 2 is search, 3 backs
		// up, 4 restores, 5 installs from storage and 6 opens the reboot choices. On the
		// installer, 1 installs and 2 marks a favourite.
		menu(activity).performIdentifierAction(id, 0);
		ShadowLooper.idleMainLooper();
	}

	private static ListView rows(Dialog dialog, int id) {
		ListView list = (ListView) dialog.findViewById(id);
		// populateItems lays out the rows so that getChildAt can return them.
		shadowOf(list).populateItems();
		return list;
	}

	private static void clickRow(ListView list, int pos) {
		// Passes pos as both position and id; the row must already be laid out.
		list.performItemClick(list.getChildAt(pos), pos, pos);
		ShadowLooper.idleMainLooper();
	}

	/** The position of the named file in the picker's list, or -1. */
	private static int row(Dialog picker, String name) {
		ListView list = (ListView) picker.findViewById(R.id.listview);
		// Walks the adapter's items rather than child views, so rows that are not laid out are
		// found too.
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(((FileInfo) list.getItemAtPosition(i)).getFilename())) return i;
		}
		return -1;
	}

	private static GridView grid(Activity activity) {
		return (GridView) activity.findViewById(R.id.gridview);
	}

	/** The titles the grid shows. */
	private static List<String> titles(Activity activity) {
		GridView grid = grid(activity);
		shadowOf(grid).populateItems();
		List<String> titles = new ArrayList<String>();
		// Reads only the laid-out cells, so the list is what the grid shows on screen.
		for (int i = 0; i < grid.getChildCount(); i++) {
			titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.name)).getText().toString());
		}
		return titles;
	}

	/** Starts the changer; picks HTC Thunderbolt when it asks for the device; waits for the grid. */
	private static BootLogosActivity start() throws Exception {
		final BootLogosActivity activity = Robolectric.buildActivity(BootLogosActivity.class).setup().visible().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The device picker shows only until a device is saved. The first time, row 0 is picked;
		// on later starts no dialog is showing, so nothing is clicked.
		if (dialog != null && dialog.isShowing()) clickRow(rows(dialog, R.id.dialog_listview), 0);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return grid(activity).getVisibility() == View.VISIBLE;
			}
		});
		return activity;
	}

	/** Opens the installer screen of the grid's logo at pos. */
	private static SherlockActivity open(Activity activity, int pos) {
		GridView grid = grid(activity);
		shadowOf(grid).populateItems();
		grid.performItemClick(grid.getChildAt(pos), pos, pos);
		// Robolectric records the started Intent without starting it, so the installer is built
		// from that Intent here.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(BootLogoInstallerActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(BootLogoInstallerActivity.class, intent).setup().visible().get();
	}

	@Test
	public void startAsksForTheDeviceOnceThenListsItsLogosWithIcons() throws Exception {
		Activity cancelled = Robolectric.buildActivity(BootLogosActivity.class).setup().visible().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The picker lists five devices. Its positive button cancels the choice and finishes the
		// activity.
		assertEquals(5, rows(dialog, R.id.dialog_listview).getCount());
		dialog.findViewById(R.id.positive_dialog_button).performClick();
		assertTrue(cancelled.isFinishing());

		final BootLogosActivity activity = start();
		assertEquals("mecha", PreferenceManager.getDefaultSharedPreferences(activity)
				.getString(BootLogoUtils.KEY_BUILD_DEVICE, null));
		// Holds only when every cell has a visible icon background and a drawable, and the grid
		// has exactly three cells.
		final Callable<Boolean> iconsShown = new Callable<Boolean>() {
			public Boolean call() {
				GridView grid = grid(activity);
				for (int i = 0; i < grid.getChildCount(); i++) {
					View cell = grid.getChildAt(i);
					if (cell.findViewById(R.id.icon_background).getVisibility() != View.VISIBLE
							|| ((ImageView) cell.findViewById(R.id.icon)).getDrawable() == null) return false;
				}
				return grid.getChildCount() == TITLES.length;
			}
		};
		await(iconsShown);
		// No late callback of a superseded load hides a shown icon.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertTrue(iconsShown.call());
		assertEquals(Arrays.asList(TITLES), titles(activity));

		Dialog asked = ShadowDialog.getLatestDialog();
		BootLogosActivity again = start();
		// The same dialog object is still the latest, so the second start asked nothing and used
		// the saved device.
		assertTrue(asked == ShadowDialog.getLatestDialog());
		assertEquals(Arrays.asList(TITLES), titles(again));
	}

	@Test
	public void searchAndFavouritesFilterTheGridAndBackLeavesFavourites() throws Exception {
		BootLogosActivity activity = start();
		// With no favourites, the filter only shows a toast and leaves the full grid.
		select(activity, 1);
		assertEquals("No favorites yet", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(TITLES), titles(activity));

		// Marks the second logo, Green Field, as a favourite from its installer screen.
		select(open(activity, 1), 2);
		select(activity, 1);
		assertEquals(Arrays.asList("Green Field"), titles(activity));
		// Back first leaves the favourites filter and keeps the activity open.
		activity.onBackPressed();
		assertEquals(Arrays.asList(TITLES), titles(activity));
		assertFalse(activity.isFinishing());

		MenuItem search = menu(activity).findItem(2);
		// The search ignores case: "SKY" keeps only Blue Sky.
		search.expandActionView();
		((EditText) search.getActionView()).setText("SKY");
		assertEquals(Arrays.asList("Blue Sky"), titles(activity));
		search.collapseActionView();
		assertEquals(Arrays.asList(TITLES), titles(activity));
		// With no filter left, back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void installerShowsTheLogoThenInstallDownloadsItAndWritesThePartition() throws Exception {
		final SherlockActivity installer = open(start(), 0);
		assertEquals("Blue Sky", installer.getSupportActionBar().getTitle());
		assertEquals("By: Stand-in", installer.getSupportActionBar().getSubtitle());
		await(new Callable<Boolean>() {
			public Boolean call() {
				ImageView preview = (ImageView) installer.findViewById(R.id.preview);
				return preview.getVisibility() == View.VISIBLE && preview.getDrawable() != null;
			}
		});

		File downloaded = new File(BootLogoUtils.BOOT_LOGO_DIRECTORY, "blue-sky.img");
		// The old download is deleted first, so matching bytes prove the file was downloaded
		// fresh.
		downloaded.delete();
		select(installer, 1);
		awaitToast("Install complete");
		assertArrayEquals(logo("blue-sky.img"), read(downloaded.getPath()));
		// Both the kept download and the partition must equal the fixture.
		assertArrayEquals(logo("blue-sky.img"), read(PARTITION));
	}

	@Test
	public void backupAndRestoreCopyThePartitionToAndFromTheBackup() throws Exception {
		BootLogosActivity activity = start();
		File backup = new File(BootLogoUtils.BOOT_LOGO_BACKUP_PATH);
		backup.delete();
		// Restoring with no backup file must fail and say so.
		select(activity, 4);
		awaitToast("Restore failed");
		Files.write(backup.toPath(), logo("red-bolt.img"));
		select(activity, 4);
		awaitToast("Restore complete");
		assertArrayEquals(logo("red-bolt.img"), read(PARTITION));

		backup.delete();
		// The partition now holds the red-bolt bytes from the restore, so the new backup must
		// equal them.
		select(activity, 3);
		awaitToast("Backup complete");
		assertArrayEquals(logo("red-bolt.img"), read(backup.getPath()));
	}

	@Test
	public void installFromSdWarnsOnceThenInstallsAPickedImgOnly() throws Exception {
		BootLogosActivity activity = start();
		File sd = Environment.getExternalStorageDirectory();
		sd.mkdirs();
		// One .img file and one other file are put in external storage to check that only .img
		// files install.
		Files.write(new File(sd, "picked.img").toPath(), logo("green-field.img"));
		Files.write(new File(sd, "notes.txt").toPath(), "not a logo".getBytes());

		select(activity, 5);
		// Ticking the checkbox before the negative button goes on to the picker and stops the
		// warning from showing again.
		Dialog warning = ShadowDialog.getLatestDialog();
		((CompoundButton) warning.findViewById(R.id.checkbox)).setChecked(true);
		warning.findViewById(R.id.negative_dialog_button).performClick();
		final Dialog picker = ShadowDialog.getLatestDialog();
		// The listing is filled in the background, so the test waits for the file to appear.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return row(picker, "picked.img") >= 0;
			}
		});
		clickRow(rows(picker, R.id.listview), row(picker, "notes.txt"));
		assertEquals("This is not a valid img file", ShadowToast.getTextOfLatestToast());
		// A file that is not an .img only shows a toast, and the picker stays open.
		assertTrue(picker.isShowing());
		clickRow(rows(picker, R.id.listview), row(picker, "picked.img"));
		assertFalse(picker.isShowing());
		awaitToast("Install complete");
		assertArrayEquals(logo("green-field.img"), read(PARTITION));

		select(activity, 5);
		// The new latest dialog is a fresh picker with a file list, which shows the warning was
		// skipped.
		assertTrue(ShadowDialog.getLatestDialog() != picker);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.listview) != null);
	}

	@Test
	public void rebooterMenuSendsTheChosenRebootToTheDevice() throws Exception {
		BootLogosActivity activity = start();
		// The device side logs the actions it performs to actions.log in the DEVICE_STATE folder.
		// Counting lines first isolates this test's entries.
		File log = new File(System.getenv("DEVICE_STATE"), "actions.log");
		int before = log.exists() ? Files.readAllLines(log.toPath()).size() : 0;
		select(activity, 6);
		ListView options = rows(ShadowDialog.getLatestDialog(), R.id.dialog_listview);
		assertEquals(3, options.getCount());
		// Row 1 of the three choices must send exactly the Hot_Reboot command of Rebooter and
		// nothing else. The log is read right after the click, so the command must have run by
		// then.
		clickRow(options, 1);
		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals(Arrays.asList("killall system_server"), lines.subList(before, lines.size()));
	}

	@Test
	public void installFailuresLeaveNoFileAndSayWhy() throws Exception {
		start();
		// An installer started without a logo in its Intent finishes at once.
		assertTrue(Robolectric.buildActivity(BootLogoInstallerActivity.class).create().get().isFinishing());

		HashMap<String, String> missing = new HashMap<String, String>();
		missing.put("title", "Missing");
		missing.put("url", "https://logos.example/boot-logo-changer/htc-thunderbolt/missing.img");
		missing.put("filename", "missing.img");
		BootLogoInstaller.installBootLogo(RuntimeEnvironment.getApplication(), missing);
		// A 404 download reports the response code and leaves no partial file behind.
		awaitToast("Error downloading: Invalid response code: 404");
		assertFalse(new File(BootLogoUtils.BOOT_LOGO_DIRECTORY, "missing.img").exists());

		// A filename that climbs out of the logo folder is refused at once: the toast is checked
		// without waiting.
		missing.put("filename", "../missing.img");
		BootLogoInstaller.installBootLogo(RuntimeEnvironment.getApplication(), missing);
		assertEquals("Install failed", ShadowToast.getTextOfLatestToast());
	}
}
