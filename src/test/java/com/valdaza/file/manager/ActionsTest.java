/*
 * Robolectric tests that drive RootBrowser through Browser, acting on one file or folder and then
 * checking both the panel listing and the disk. Each test starts from a temporary home that holds
 * folder d (containing x) and f.txt, with the second panel on an empty folder two. An action is
 * picked from the long-click dialog or a toolbar popup, and a dialog button may then be pressed.
 * Work that finishes on a background thread is awaited through Browser.waitFor, which polls a
 * condition and keeps running the main looper so that posted results can land.
 */
package com.valdaza.file.manager;

import static com.valdaza.file.manager.Browser.dialog;
import static com.valdaza.file.manager.Browser.press;
import static com.valdaza.file.manager.Browser.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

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
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The long-click dialog's and the toolbar's actions on one file or folder. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

	/**
	 * Each test gets a fresh root that is removed afterwards, so home and two start the same every
	 * time.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home, two;
	private Browser browser;

	@Before
	public void setUp() throws Exception {
		// Browser's constructor puts panel 1 on home and panel 2 on two, so page 0 shows home and
		// page 1 shows two.
		home = tmp.newFolder("home");
		two = tmp.newFolder("two");
		new File(home, "d").mkdir();
		Browser.write(new File(home, "d"), "x", "x");
		Browser.write(home, "f.txt", "text");
		browser = new Browser(home, two);
		// The expected order lists folders before files, so d comes ahead of f.txt; waiting here
		// means no test acts on a half-loaded listing.
		browser.shows(home, "..", "d", "f.txt");
	}

	/**
	 * Decodes as UTF-8 to match the encoding Browser.write uses.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * Fills the name field of a dialog such as rename or new file, without pressing any button.
	 */
	private static void type(Dialog dialog, String text) {
		((EditText) dialog.findViewById(R.id.edit_text)).setText(text);
	}

	@Test
	public void copyPastesIntoTheShownFolderUnderAFreeName() throws Exception {
		// Copy puts f.txt on the paste bar, and switching to page 1 makes two the shown folder, so
		// the paste lands there.
		browser.menu("f.txt", R.string.tb_copy);
		browser.page(1);
		browser.paste(browser.activity.getString(R.string.paste));
		browser.shows(two, "..", "f.txt");
		browser.menu("f.txt", R.string.tb_copy);
		// Pasting again where f.txt already exists gives a free name built by putting " - Copy"
		// before the extension. For example, f.txt becomes f - Copy.txt, which sorts first because
		// a space comes before a dot.
		browser.paste(browser.activity.getString(R.string.paste));
		browser.shows(two, "..", "f - Copy.txt", "f.txt");
		assertEquals("text", read(new File(two, "f - Copy.txt")));
		// The paste bar hides once a paste is done.
		assertEquals(View.GONE, browser.pasteBar().getVisibility());
	}

	@Test
	public void moveAsksBeforeOverwritingAndCanKeepBoth() throws Exception {
		Browser.write(home, "g.txt", "new");
		Browser.write(two, "g.txt", "old");
		Browser.write(two, "f.txt", "other");
		// The files were written after Browser had listed both panels, so both are listed again:
		// the other panel first, then the shown one.
		browser.list(1).listFiles(two.getPath());
		browser.list().listFiles(home.getPath());
		browser.shows(home, "..", "d", "f.txt", "g.txt");
		browser.menu("g.txt", R.string.tb_move);
		browser.page(1);
		browser.shows(two, "..", "f.txt", "g.txt");
		browser.paste(browser.activity.getString(R.string.paste));
		// The clash is reported by name before anything is written.
		assertEquals(browser.activity.getString(R.string.dm_overwrite_file, "g.txt"), text(dialog(), R.id.dialog_message));
		// In this dialog the negative button overwrites: the moved g.txt replaces two's copy, so
		// "new" replaces "old".
		press(dialog(), R.id.negative_dialog_button);
		// The move finishes in the background, so the test waits until the source is gone.
		Browser.waitFor("g.txt moved", () -> !new File(home, "g.txt").exists());
		assertEquals("new", read(new File(two, "g.txt")));
		browser.shows(two, "..", "f.txt", "g.txt");
		browser.page(0);
		browser.shows(home, "..", "d", "f.txt");
		browser.menu("f.txt", R.string.tb_move);
		browser.page(1);
		browser.paste(browser.activity.getString(R.string.paste));
		// The neutral button keeps both files: the moved f.txt takes the free name, and two's own
		// f.txt keeps "other".
		press(dialog(), R.id.neutral_dialog_button);
		browser.shows(two, "..", "f - Copy.txt", "f.txt", "g.txt");
		assertEquals("text", read(new File(two, "f - Copy.txt")));
		assertEquals("other", read(new File(two, "f.txt")));
	}

	@Test
	public void symlinkIsCreatedInTheShownFolderAndALinkToAFolderListsAsAFolder() throws Exception {
		// Shortcut offers Create on the paste bar, and pasting makes a symbolic link with the same
		// name in the shown folder. The link points at the original's absolute path.
		browser.menu("f.txt", R.string.tb_shortcut);
		browser.page(1);
		browser.paste(browser.activity.getString(R.string.tb_create));
		browser.shows(two, "..", "f.txt");
		assertTrue(browser.info("f.txt").isSymlink());
		assertEquals(new File(home, "f.txt").toPath(), Files.readSymbolicLink(new File(two, "f.txt").toPath()));
		// A relative target is resolved from the link's folder.
		Files.createSymbolicLink(new File(two, "rel").toPath(), new File("../home/d").toPath());
		// The link was made outside the app, so a refresh is needed before it is listed.
		browser.tool(ToolbarItem.REFRESH);
		browser.shows(two, "..", "rel", "f.txt");
		// rel is listed as a folder because home/d, the folder it points to, is one.
		assertTrue(browser.info("rel").isDirectory());
	}

	@Test
	public void renameMovesTheFileToTheNewName() throws Exception {
		browser.menu("f.txt", R.string.tb_rename);
		Dialog dialog = dialog();
		// An empty name is refused: the same dialog stays up and nothing is renamed.
		type(dialog, "");
		press(dialog, R.id.negative_dialog_button);
		// assertSame shows that no other dialog replaced this one.
		assertSame(dialog, dialog());
		assertTrue(dialog.isShowing());
		type(dialog, "r.txt");
		press(dialog, R.id.negative_dialog_button);
		browser.shows(home, "..", "d", "r.txt");
		assertEquals("text", read(new File(home, "r.txt")));
		assertEquals(browser.activity.getString(R.string.rename_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteRemovesAFolderWithItsContentsAndTellsWhenItCannot() throws Exception {
		// d still holds x, so this deletion has to remove a folder that is not empty.
		browser.menu("d", R.string.tb_delete);
		assertEquals(browser.activity.getString(R.string.dm_confirm_delete, "d"), text(dialog(), R.id.dialog_message));
		press(dialog(), R.id.negative_dialog_button);
		browser.shows(home, "..", "f.txt");
		assertFalse(new File(home, "d").exists());
		assertEquals(browser.activity.getString(R.string.tst_success_delete, "d"), ShadowToast.getTextOfLatestToast());
		// Not even root can remove a kernel setting.
		browser.list().listFiles("/proc/sys/kernel");
		// The listing of a system folder comes in the background, so the test waits for its
		// hostname entry.
		Browser.waitFor("/proc/sys/kernel listed", () -> browser.names().contains("hostname"));
		browser.menu("hostname", R.string.tb_delete);
		press(dialog(), R.id.negative_dialog_button);
		final String failed = browser.activity.getString(R.string.tst_operation_failed);
		// The deletion is tried in the background, so the failure toast is awaited before the test
		// checks that the entry is still there.
		Browser.waitFor("the failure told", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(browser.names().contains("hostname"));
	}

	@Test
	public void newFileAndNewFolderAreCreatedInTheShownFolder() throws Exception {
		// The new-file tool opens a popup that offers both a new file and a new folder.
		browser.tool(ToolbarItem.NEW_FILE);
		browser.popup(R.string.new_file);
		type(dialog(), "n.txt");
		press(dialog(), R.id.negative_dialog_button);
		browser.tool(ToolbarItem.NEW_FILE);
		browser.popup(R.string.new_folder);
		type(dialog(), "nd");
		press(dialog(), R.id.negative_dialog_button);
		// Folders d and nd sort before the files f.txt and n.txt.
		browser.shows(home, "..", "d", "nd", "f.txt", "n.txt");
		assertTrue(new File(home, "n.txt").isFile());
		assertTrue(new File(home, "nd").isDirectory());
	}

	@Test
	public void permissionsDialogChangesTheMode() throws Exception {
		browser.menu("f.txt", R.string.tb_permissions);
		Dialog dialog = dialog();
		((CheckBox) dialog.findViewById(R.id.chkUserExecute)).setChecked(true);
		((CheckBox) dialog.findViewById(R.id.chkOthersRead)).setChecked(false);
		// Adding user execute and clearing others read gives rwxr-----. In octal that is user
		// 4+2+1=7, group 4 and others 0, which reads 0740.
		assertEquals("rwxr-----", text(dialog, R.id.perm_string));
		assertEquals("0740", text(dialog, R.id.perm_mode));
		press(dialog, R.id.positive_dialog_button);
		// The mode is applied in the background, so the test waits until the panel's FileInfo
		// shows it.
		Browser.waitFor("the mode changed", () -> "rwxr-----".equals(browser.info("f.txt").getPermissions()));
		assertEquals("rwxr-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(home, "f.txt").toPath())));
		assertEquals(browser.activity.getString(R.string.tst_success_perms), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Selects every item whose text ends with the suffix in turn, so the last match wins; if
	 * nothing matches, the selection is left unchanged.
	 */
	private static void select(Spinner spinner, String suffix) {
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (spinner.getAdapter().getItem(i).toString().endsWith(suffix)) spinner.setSelection(i);
		}
	}

	@Test
	public void ownershipDialogChangesOwnerAndGroup() throws Exception {
		browser.menu("f.txt", R.string.tb_ownership);
		Dialog dialog = dialog();
		select((Spinner) dialog.findViewById(R.id.spinOwner), ": nobody");
		select((Spinner) dialog.findViewById(R.id.spinGroup), ": audio");
		press(dialog, R.id.negative_dialog_button);
		final String done = browser.activity.getString(R.string.tst_success_ownership);
		// The owner change runs in the background, and its success toast marks when the disk can
		// be checked.
		Browser.waitFor("the owner changed", () -> done.equals(ShadowToast.getTextOfLatestToast()));
		PosixFileAttributes attributes = Files.readAttributes(new File(home, "f.txt").toPath(), PosixFileAttributes.class);
		assertEquals("nobody", attributes.owner().getName());
		assertEquals("audio", attributes.group().getName());
		// The panel shows the owner by name, not by number.
		assertEquals("nobody", browser.info("f.txt").getUid());
	}

	@Test
	public void propertiesShowTheFileDetailsAndItsMd5() throws Exception {
		browser.menu("f.txt", R.string.tb_properties);
		final Dialog dialog = dialog();
		assertEquals("f.txt", text(dialog, R.id.lblName));
		assertEquals(new File(home, "f.txt").getPath(), text(dialog, R.id.lblLocation));
		assertEquals("rw-r--r--", text(dialog, R.id.lblPermissions));
		assertEquals("root", text(dialog, R.id.lblOwner));
		byte[] md5 = MessageDigest.getInstance("MD5").digest("text".getBytes("UTF-8"));
		// The hash is written as 32 hex digits with leading zeros; signum 1 keeps BigInteger from
		// reading a high first byte as negative.
		final String hash = String.format("%032x", new BigInteger(1, md5));
		// The MD5 appears in the dialog only after a background read.
		Browser.waitFor("the MD5", () -> hash.equals(text(dialog, R.id.lblMD5)));
		assertEquals(View.GONE, dialog.findViewById(R.id.captionSymlink).getVisibility());
		// A file slow to read, here a pipe whose text comes once the dialog shows, does not hold
		// the dialog back.
		Samples.sh("mkfifo '" + home + "/p'");
		// The pipe was made outside the app, so a refresh is needed before it is listed.
		browser.tool(ToolbarItem.REFRESH);
		browser.shows(home, "..", "d", "f.txt", "p");
		// The writer thread waits for the latch, or for 5 seconds, before writing "text" into the
		// pipe. This gives the dialog time to open while the pipe is still empty.
		final CountDownLatch shown = new CountDownLatch(1);
		new Thread(() -> {
			try {
				shown.await(5, TimeUnit.SECONDS);
				Browser.write(home, "p", "text");
			} catch (Exception e) {
				// This exception only ends the writer thread; the test then fails by timing out in
				// the wait for the pipe's MD5.
				throw new RuntimeException(e);
			}
		}).start();
		browser.menu("p", R.string.tb_properties);
		final Dialog pipe = dialog();
		// An empty MD5 at this point shows that the dialog opened without waiting to read the
		// pipe.
		assertEquals("", text(pipe, R.id.lblMD5));
		shown.countDown();
		// The pipe carries the same text as f.txt, so its MD5 must equal the same hash.
		Browser.waitFor("the pipe's MD5", () -> hash.equals(text(pipe, R.id.lblMD5)));
	}
}
