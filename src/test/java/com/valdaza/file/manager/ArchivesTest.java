/*
 * Robolectric tests that extract whole archives and create new ones from files and folders. setUp
 * makes z.zip, t.tar and f.txt in home. Each test builds its own Browser only after making any
 * further files, so the first listing already holds them. extractMany makes archives whose
 * per-entry output from the shell tools is larger than a pipe buffer holds, and checks that such
 * extraction still ends.
 */
package com.valdaza.file.manager;

import static com.valdaza.file.manager.Browser.dialog;
import static com.valdaza.file.manager.Browser.press;
import static com.valdaza.file.manager.Browser.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.Spinner;

import com.valdaza.apps.R;
import com.valdaza.file.manager.archives.Archive;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Extracting zip and tar archives from the long-click dialog, and creating zip and tar.gz ones. */
@RunWith(RobolectricTestRunner.class)
public class ArchivesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home;

	@Before
	public void setUp() throws Exception {
		home = tmp.newFolder("home");
		Samples.zip(home, "z.zip");
		Samples.tar(home, "t.tar");
		Browser.write(home, "f.txt", "text");
	}

	/**
	 * The new folder, named after the archive without its extension, sorts ahead of the files and
	 * must contain both x.txt and sub/y.txt.
	 */
	private void extract(String archive, String folder) throws Exception {
		Browser browser = new Browser(home, tmp.newFolder("two"));
		browser.shows(home, "..", "f.txt", "t.tar", "z.zip");
		browser.menu(archive, R.string.extract);
		browser.paste(browser.activity.getString(R.string.extract));
		browser.shows(home, "..", folder, "f.txt", "t.tar", "z.zip");
		Browser.waitFor("extracted", () -> new File(home, folder + "/sub/y.txt").exists());
		assertEquals("x", new String(Files.readAllBytes(new File(home, folder + "/x.txt").toPath()), "UTF-8"));
	}

	@Test
	public void extractZipIntoAFolderNamedAfterIt() throws Exception {
		extract("z.zip", "z");
	}

	@Test
	public void extractTarIntoAFolderNamedAfterIt() throws Exception {
		extract("t.tar", "t");
	}

	/** Extracts home/name, made by sh from folder w's files, and waits for the progress dialog to go. */
	private Browser extractMany(String name, String archiver) throws Exception {
		// Makes 1000 empty files with long names in w, runs the archiver command inside w so the
		// archive lands in home, and then removes w, so any w that exists later came from the
		// extraction.
		Samples.sh("mkdir '" + home + "/w' && cd '" + home + "/w' && for i in $(seq 1000); do : > \"$i - a file of a rather long name, so that the lines listing it fill a pipe early.txt\"; done"
				+ " && " + archiver + " && cd .. && rm -r w");
		Browser browser = new Browser(home, tmp.newFolder("two"));
		browser.menu(name, R.string.extract);
		browser.paste(browser.activity.getString(R.string.extract));
		final String progress = browser.activity.getString(R.string.please_wait);
		// The wait ends when the progress dialog closes or another dialog replaces it; the caller
		// checks which one it was.
		Browser.waitFor("the extraction ended", () -> !dialog().isShowing() || !progress.equals(text(dialog(), R.id.dialog_title)));
		return browser;
	}

	@Test
	public void extractZipOfManyEntriesThroughUnzip() throws Exception {
		// A name in Latin-1, as older systems store it, is refused by java.util.zip, so unzip extracts
		// the archive, printing a line per entry, more than a pipe holds.
		extractMany("w.zip", ": > \"caf$(printf '\\351').txt\" && zip -q ../w.zip *");
		// 1001 counts the 1000 numbered files plus the one extra file made by the archiver
		// command.
		assertEquals(1001, new File(home, "w").list().length);
	}

	@Test
	public void extractTarCutShortThroughTarTellsTheError() throws Exception {
		// The Java pass stops at the cut, so tar extracts what is there, listing more entries than a
		// pipe holds, and fails at the cut.
		Browser browser = extractMany("w.tar", "head -c 100000 /dev/zero > zz.bin && busybox tar -cf ../w.tar * && truncate -s -60000 ../w.tar");
		assertEquals(browser.activity.getString(R.string.dt_error_extracting), text(dialog(), R.id.dialog_title));
		assertEquals(1001, new File(home, "w").list().length);
	}

	@Test
	public void createAZipArchiveOfAFile() throws Exception {
		Browser browser = new Browser(home, tmp.newFolder("two"));
		browser.shows(home, "..", "f.txt", "t.tar", "z.zip");
		browser.menu("f.txt", R.string.tb_archive);
		// With no change of type, the negative button makes a zip named after the file without its
		// extension: f.txt becomes f.zip.
		press(dialog(), R.id.negative_dialog_button);
		browser.shows(home, "..", "f.txt", "f.zip", "t.tar", "z.zip");
		try (ZipFile zip = new ZipFile(new File(home, "f.zip"))) {
			assertEquals(Arrays.asList("f.txt"), zip.stream().map(ZipEntry::getName).collect(Collectors.toList()));
		}
	}

	@Test
	public void createATarGzArchiveOfAFile() throws Exception {
		Browser browser = new Browser(home, tmp.newFolder("two"));
		browser.shows(home, "..", "f.txt", "t.tar", "z.zip");
		browser.menu("f.txt", R.string.tb_archive);
		Dialog dialog = dialog();
		((Spinner) dialog.findViewById(R.id.archive_type_spinner)).setSelection(1);
		ShadowLooper.idleMainLooper();
		press(dialog, R.id.negative_dialog_button);
		browser.shows(home, "..", "f.tar.gz", "f.txt", "t.tar", "z.zip");
		assertEquals("f.txt\n", Samples.sh("busybox tar -tzf '" + home + "/f.tar.gz'"));
		// Making the archive must not leave the source file open.
		assertFalse(Samples.isOpen(new File(home, "f.txt")));
	}

	/** Enough files that the archivers' listings of them fill a pipe. */
	@Test
	public void archivingAFolderOfManyFilesThroughTheShellEnds() throws Exception {
		File many = new File(home, "many");
		many.mkdir();
		// Zero-padded numbers give every name the same length and keep the names in order.
		for (int i = 0; i < 1500; i++) Browser.write(many, String.format("a-file-with-a-rather-long-name-%04d.txt", i), "x");
		Browser browser = new Browser(home, tmp.newFolder("two"));
		browser.shows(home, "..", "many", "f.txt", "t.tar", "z.zip");
		// tar.bz2 is made by busybox tar, whose verbose listing is read by the app.
		browser.menu("many", R.string.tb_archive);
		Dialog dialog = dialog();
		((Spinner) dialog.findViewById(R.id.archive_type_spinner)).setSelection(1);
		ShadowLooper.idleMainLooper();
		((Spinner) dialog.findViewById(R.id.archive_compr_spinner)).setSelection(2);
		press(dialog, R.id.negative_dialog_button);
		browser.shows(home, "..", "many", "f.txt", "many.tar.bz2", "t.tar", "z.zip");
		// 1501 lines are the folder's own entry plus its 1500 files.
		assertEquals(1501, Samples.sh("busybox tar -tjf '" + home + "/many.tar.bz2'").split("\n").length);
		// The zip run as root, when the folder cannot be written otherwise.
		Context context = RuntimeEnvironment.getApplication();
		// A link to the system zip program is placed in the app's files folder before the root zip
		// runs.
		Files.createSymbolicLink(new File(context.getFilesDir(), "zip").toPath(), new File("/usr/bin/zip").toPath());
		Archive archive = new Archive(context, new File(home, "many.zip"), new File[] { many }, Archive.ArchiveType.Zip);
		AtomicBoolean zipped = new AtomicBoolean();
		// The root zip blocks, so it runs on its own thread while waitFor keeps the main looper
		// running.
		Thread root = new Thread(() -> zipped.set(archive.zipFilesWithRoot()));
		root.start();
		Browser.waitFor("the root zip", () -> !root.isAlive());
		assertTrue(zipped.get());
		try (ZipFile zip = new ZipFile(new File(home, "many.zip"))) {
			// The zip also holds the folder's own entry, so it has 1501 entries.
			assertEquals(1501, zip.size());
		}
	}
}
