/*
 * Robolectric tests that open zip, tar and rar archives as folders and act on the entries inside
 * them. The three sample archives share one layout, x.txt and sub/y.txt, holding "x" and "y".
 * Opening an entry copies it under Constants.TEMP_STORAGE and then shows an open-with dialog.
 * Extracting an entry writes it under Constants.EXTRACTED_DIR, and extracting a whole archive
 * fills a folder named after it.
 */
package com.valdaza.file.manager;

import static com.valdaza.file.manager.Browser.clickRow;
import static com.valdaza.file.manager.Browser.dialog;
import static com.valdaza.file.manager.Browser.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdaza.apps.R;
import com.valdaza.file.manager.filelist.FileLister;
import com.valdaza.file.manager.util.FileUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Browsing inside zip, tar and rar archives, opening or extracting one entry; extracting a rar. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveEntriesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home;
	private Browser browser;

	@Before
	public void setUp() throws Exception {
		home = tmp.newFolder("home");
		Samples.zip(home, "z.zip");
		Samples.tar(home, "t.tar");
		Samples.rar(home, "r.rar");
		browser = new Browser(home, tmp.newFolder("two"));
		// The archives list in name order because there are no folders yet.
		browser.shows(home, "..", "r.rar", "t.tar", "z.zip");
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** Opens the archive, then its folder sub, and picks Open for sub/y.txt. */
	private void entry(String archive) {
		browser.click(archive);
		// An archive is listed in the background, so each level is awaited until its exact names
		// appear.
		Browser.waitFor(archive + " listed", () -> browser.names().equals(Arrays.asList("..", "sub", "x.txt")));
		browser.click("sub");
		Browser.waitFor("sub listed", () -> browser.names().equals(Arrays.asList("..", "y.txt")));
		browser.click("y.txt");
		// Clicking an entry brings up a dialog of actions, from which the Open row is picked.
		clickRow(dialog(), browser.activity.getString(R.string.open));
	}

	/**
	 * The path is relative to TEMP_STORAGE and shows where the opened entry was copied.
	 */
	private void opened(String path) throws Exception {
		Browser.waitFor("the open-with dialog", () -> "y.txt".equals(text(dialog(), R.id.dialog_title)));
		assertEquals("y", read(new File(Constants.TEMP_STORAGE, path)));
	}

	/** Opens sub/y.txt into the temporary folder, then extracts it keeping its folder. */
	private void openAndExtract(String archive) throws Exception {
		entry(archive);
		opened("sub/y.txt");
		browser.click("y.txt");
		clickRow(dialog(), browser.activity.getString(R.string.extract));
		Browser.waitFor("the extracted-to dialog", () -> browser.activity.getString(R.string.dt_extracted_to).equals(text(dialog(), R.id.dialog_title)));
		assertEquals("y", read(new File(Constants.EXTRACTED_DIR, "sub/y.txt")));
	}

	@Test
	public void zipEntryOpens() throws Exception {
		entry("z.zip");
		// A zip entry is copied flat as y.txt, while tar and rar entries keep their sub folder
		// (see openAndExtract).
		opened("y.txt");
		File zip = new File(home, "z.zip");
		assertTrue(FileUtils.isZipFile(zip.getPath()));
		assertEquals(Arrays.asList("sub"), FileUtils.listRootDirsInZip(zip.getPath()));
		assertEquals(Arrays.asList("sub/y.txt"), FileUtils.listFilesInZip(zip.getPath(), "sub"));
		// Browsing the zip and reading it through FileUtils must not leave the file open.
		assertFalse(Samples.isOpen(zip));
	}

	@Test
	public void listingAZipOrRarLeavesItClosed() throws Exception {
		FileLister lister = new FileLister(browser.activity);
		// An empty path means the archive root, which holds two entries: sub and x.txt.
		assertEquals(2, lister.getZipFiles(new File(home, "z.zip").getPath(), "").size());
		assertEquals(2, lister.getRarFiles(new File(home, "r.rar").getPath(), "").size());
		assertFalse("z.zip left open", Samples.isOpen(new File(home, "z.zip")));
		assertFalse("r.rar left open", Samples.isOpen(new File(home, "r.rar")));
	}

	@Test
	public void tarEntryOpensAndExtracts() throws Exception {
		openAndExtract("t.tar");
	}

	@Test
	public void rarEntryOpensAndExtracts() throws Exception {
		openAndExtract("r.rar");
	}

	@Test
	public void extractRarIntoAFolderNamedAfterIt() throws Exception {
		// Extract from the long-click menu puts an Extract button on the paste bar, and pressing
		// it unpacks the archive into a folder named after the archive without its extension:
		// r.rar becomes r.
		browser.menu("r.rar", R.string.extract);
		browser.paste(browser.activity.getString(R.string.extract));
		browser.shows(home, "..", "r", "r.rar", "t.tar", "z.zip");
		// Extraction finishes in the background, so the test waits for the deepest file before
		// reading.
		Browser.waitFor("extracted", () -> new File(home, "r/sub/y.txt").exists());
		assertEquals("x", read(new File(home, "r/x.txt")));
		assertEquals("y", read(new File(home, "r/sub/y.txt")));
	}
}
