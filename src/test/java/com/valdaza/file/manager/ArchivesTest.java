package com.valdaza.file.manager;

import static com.valdaza.file.manager.Browser.dialog;
import static com.valdaza.file.manager.Browser.press;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.Spinner;

import com.valdaza.apps.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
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

	@Test
	public void createAZipArchiveOfAFile() throws Exception {
		Browser browser = new Browser(home, tmp.newFolder("two"));
		browser.shows(home, "..", "f.txt", "t.tar", "z.zip");
		browser.menu("f.txt", R.string.tb_archive);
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
	}
}
