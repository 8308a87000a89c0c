/*
 * Builds small sample files in a test's folder, mostly by running host tools (aapt, busybox, zip)
 * through sh. sh fails the test with the command and its stderr when the command does not succeed,
 * and returns its stdout. apk and the archive builders write their sources into a scratch folder
 * inside dir and remove it afterwards, so dir ends up holding only the result; binaryManifest
 * builds on apk in the same way.
 */
package com.valdaza.file.manager;

import static org.junit.Assert.assertTrue;

import com.valdaza.roothelper.CMDProcessor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Small files of each kind the file browser opens, made in a test's folder. */
class Samples {

	static String sh(String command) {
		// runWaitFor returns once the command has ended, so the result is complete.
		CMDProcessor.CommandResult result = new CMDProcessor().sh.runWaitFor(command);
		assertTrue(command + ": " + result.stderr, result.success());
		return result.stdout;
	}

	/** dir/tiny.apk, of package com.example.tiny labelled Tiny, built by aapt from a manifest in dir/src. */
	static File apk(File dir) throws Exception {
		File src = new File(dir, "src");
		src.mkdir();
		// The label is written with an escaped ampersand, so the app reads it as "Tiny & small".
		Browser.write(src, "AndroidManifest.xml", "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"com.example.tiny\" android:versionCode=\"7\">\n"
				+ "<application android:label=\"Tiny &amp; small\" android:debuggable=\"true\" /></manifest>\n");
		File apk = new File(dir, "tiny.apk");
		// -I gives aapt the framework resources to resolve the android: attributes against; paths
		// are quoted so that spaces in them survive.
		sh("aapt package -M '" + src + "/AndroidManifest.xml' -I /usr/share/android-framework-res/framework-res.apk -F '" + apk
				+ "' && rm -r '" + src + "'");
		return apk;
	}

	/** dir/AndroidManifest.xml in Android's binary XML format, taken from that APK. */
	static File binaryManifest(File dir) throws Exception {
		// Unpacks only the compiled manifest from the APK, then deletes the APK so that the
		// manifest alone is left.
		sh("cd '" + dir + "' && busybox unzip -q '" + apk(dir) + "' AndroidManifest.xml && rm tiny.apk");
		return new File(dir, "AndroidManifest.xml");
	}

	/** dir/name, a zip of the entries of r.rar: x.txt ("x"), sub/ and sub/y.txt ("y"). */
	static File zip(File dir, String name) throws Exception {
		return archive(dir, name, "zip -qr");
	}

	/** dir/name, a tar of the same entries. */
	static File tar(File dir, String name) throws Exception {
		return archive(dir, name, "busybox tar -cf");
	}

	private static File archive(File dir, String name, String archiver) throws Exception {
		// The ".src" suffix keeps the scratch folder apart from the archive written beside it.
		File src = new File(dir, name + ".src");
		new File(src, "sub").mkdirs();
		Browser.write(src, "x.txt", "x");
		Browser.write(new File(src, "sub"), "y.txt", "y");
		// Archiving from inside the scratch folder stores entries as x.txt and sub/... without any
		// folder prefix; "../name" puts the result in dir.
		sh("cd '" + src + "' && " + archiver + " '../" + name + "' x.txt sub && rm -r '" + src + "'");
		return new File(dir, name);
	}

	/** A copy of src/test/data/r.rar: x.txt ("x"), sub/ and sub/y.txt ("y"), stored. */
	static File rar(File dir, String name) throws Exception {
		File rar = new File(dir, name);
		Files.copy(new File("src/test/data/r.rar").toPath(), rar.toPath());
		return rar;
	}

	/** Whether this process still holds file open. */
	static boolean isOpen(File file) throws Exception {
		// Each entry of /proc/self/fd links to what that descriptor holds, so a match with the
		// canonical path means the file is still open.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// A descriptor that closes during the scan, or does not link to a path, throws and
				// is skipped.
				if (Files.readSymbolicLink(fd.toPath()).equals(file.getCanonicalFile().toPath())) return true;
			} catch (IOException gone) {
			}
		}
		return false;
	}

	static File gif(File dir, int width, int height) throws Exception {
		File gif = new File(dir, "a.gif");
		// Always named a.gif, so a second call in the same dir replaces the first.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED), "gif", gif);
		return gif;
	}
}
