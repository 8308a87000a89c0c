package com.valdaza.file.manager;

import static com.valdaza.file.manager.Browser.dialog;
import static com.valdaza.file.manager.Browser.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Spinner;

import com.valdaza.apps.R;
import com.valdaza.roothelper.CMDProcessor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/** Extracting zip and tar archives from the long-click dialog, and creating zip and tar.gz ones. */
@RunWith(RobolectricTestRunner.class)
public class ArchivesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home;

	@Before
	public void setUp() throws Exception {
		home = tmp.newFolder("home");
		File src = tmp.newFolder("src");
		new File(src, "sub").mkdir();
		Browser.write(src, "x.txt", "x");
		Browser.write(new File(src, "sub"), "y.txt", "y");
		sh("cd '" + src + "' && zip -qr '" + home + "/z.zip' x.txt sub && busybox tar -cf '" + home + "/t.tar' x.txt sub");
		Browser.write(home, "f.txt", "text");
	}

	private static String sh(String command) {
		CMDProcessor.CommandResult result = new CMDProcessor().sh.runWaitFor(command);
		assertTrue(command + ": " + result.stderr, result.success());
		return result.stdout;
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
		assertEquals("f.txt\n", sh("unzip -Z1 '" + home + "/f.zip'"));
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
		assertEquals("f.txt\n", sh("busybox tar -tzf '" + home + "/f.tar.gz'"));
	}
}
