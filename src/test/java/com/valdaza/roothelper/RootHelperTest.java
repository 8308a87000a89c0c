/*
 * Runs CMDProcessor, Permissions, Commands, Remounter and SqliteHelper against real shell commands
 * and files in a temporary folder. Most results are checked on the file system directly. Remount
 * commands are checked through actions.log under DEVICE_STATE, keeping only the lines added after
 * a recorded length. Remounter reads mounts from a static path, which one test points at a file it
 * writes and always sets back to /proc/mounts. The SQLite test needs the sqlite3 command-line tool
 * to build its database.
 */
package com.valdaza.roothelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdaza.roothelper.CMDProcessor.CommandResult;
import com.valdaza.roothelper.Permissions.Permission;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class RootHelperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The same log, used here to see which mount commands were run.
	 */
	private static final File LOG = new File(System.getenv("DEVICE_STATE"), "actions.log");

	/** The device stand-in's log lines written after the first skip lines. */
	private static List<String> logSince(int skip) throws IOException {
		// When the file is missing the list is empty, so skip must then be 0.
		List<String> lines = LOG.exists() ? Files.readAllLines(LOG.toPath()) : Arrays.<String>asList();
		return lines.subList(skip, lines.size());
	}

	/**
	 * Writes the text as UTF-8 under the temporary root, replacing any file of that name.
	 */
	private File write(String name, String text) throws IOException {
		File file = new File(tmp.getRoot(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	@Test
	public void commandResultKeepsOutputAsPrintedAndEmptyOutputAsNull() {
		CMDProcessor cmd = new CMDProcessor();
		// sh runs without root; "true" prints nothing, and empty output comes back as null rather
		// than an empty string.
		CommandResult result = cmd.sh.runWaitFor("true");
		assertTrue(result.success());
		assertNull(result.stdout);
		assertNull(result.stderr);

		// printf keeps the blank line and the final newline, showing that output is neither
		// trimmed nor split into lines.
		result = cmd.sh.runWaitFor("printf 'a\\n\\nb\\n'; echo oops >&2; exit 3");
		assertEquals(3, result.exit_value);
		assertFalse(result.success());
		assertEquals("a\n\nb\n", result.stdout);
		assertEquals("oops\n", result.stderr);

		// 127 is the shell's exit status for a command it cannot find, and the message goes to
		// stderr.
		result = cmd.sh.runWaitFor("no_such_tool_here -l");
		assertEquals(127, result.exit_value);
		assertNull(result.stdout);
		assertTrue(result.stderr.contains("no_such_tool_here"));

		// More than a pipe holds, on both streams at once, through the root shell.
		result = cmd.su.runWaitFor("head -c 300000 /dev/zero | tr '\\0' x; head -c 200000 /dev/zero >&2");
		// Both lengths are exact, so neither stream lost data while the other was being read.
		assertEquals(300000, result.stdout.length());
		assertEquals(200000, result.stderr.length());
	}

	@Test
	public void permissionsTurnFlagsIntoModesAndReadThemBack() throws IOException {
		// An s on the owner's execute position adds 4000, so rwsr-xr-x is 4000 + 755.
		assertEquals("4755", Permissions.getMode("rwsr-xr-x"));
		assertEquals("0644", Permissions.getMode("rw-r--r--"));
		assertEquals("1777", Permissions.getMode("rwxrwxrwt"));
		// A capital S or T sets the special bit without execute: 4000 + 2000 + 1000 = 7000, plus
		// 644.
		assertEquals("7644", Permissions.getMode("rwSr-Sr-T"));
		// A leading type character and a trailing dot are ignored, while a three-letter string
		// gives an empty mode.
		assertEquals("0750", Permissions.getMode("-rwxr-x---."));
		assertEquals("", Permissions.getMode("rwx"));

		// The apostrophe and the space in the name check that paths survive the shell.
		String path = write("it's a file", "x").getAbsolutePath();
		assertTrue(Commands.chmod(path, "4755"));
		assertEquals("rwsr-xr-x", Permissions.getPermissions(path));
		Permission permission = Permissions.getPermission(path);
		assertEquals("4755", permission.getMode());
		// The owner is the user running the tests, so chown and chgrp back to the current owner
		// and group succeed without changing anything.
		assertEquals(System.getProperty("user.name"), permission.getUid());
		assertTrue(Commands.chown(path, permission.getUid()));
		assertTrue(Commands.chgrp(path, permission.getGid()));

		String missing = new File(tmp.getRoot(), "missing").getAbsolutePath();
		// A missing path gives null from both calls, not an empty string.
		assertNull(Permissions.getPermissions(missing));
		assertNull(Permissions.getPermission(missing));
	}

	@Test
	public void commandsWorkOnFilesAndFolders() throws IOException {
		// The path has a space and two new levels, so mkdir must also create the parent.
		File folder = new File(tmp.getRoot(), "a b/c");
		assertTrue(Commands.mkdir(folder.getAbsolutePath()));
		assertTrue(folder.isDirectory());
		File touched = new File(folder, "it's");
		assertTrue(Commands.touch(touched));
		assertTrue(touched.isFile());
		// An empty file reads back as null, as empty command output does.
		assertNull(Commands.cat(touched));

		File text = write("text", "one\ntwo\nthree\n");
		assertEquals("one\ntwo\nthree\n", Commands.cat(text));
		// head keeps the newline at the end of each line it returns.
		assertEquals("one\ntwo\n", Commands.head(text, 2));
		assertNull(Commands.cat(new File(tmp.getRoot(), "missing")));

		File copy = new File(tmp.getRoot(), "copy");
		// Copying the parent folder copies its contents recursively, including c and its file.
		assertTrue(Commands.copy(folder.getParentFile(), copy));
		assertTrue(new File(copy, "c/it's").isFile());

		// copyFile overwrites the content in place: the target keeps its mode.
		File target = write("target", "old content, longer than the new");
		Commands.chmod(target.getAbsolutePath(), "0600");
		assertTrue(Commands.copyFile(text, target));
		assertEquals("one\ntwo\nthree\n", Commands.cat(target));
		assertEquals("rw-------", Permissions.getPermissions(target.getAbsolutePath()));

		File moved = new File(folder, "moved");
		// mv removes the source and creates the target inside the subfolder.
		assertTrue(Commands.mv(text, moved));
		assertFalse(text.exists());
		assertTrue(moved.isFile());

		assertTrue(Commands.delete(copy));
		assertFalse(copy.exists());
	}

	@Test
	public void remounterTakesTheLongestMountAndSetsBackOnlyWhatItMadeWritable() throws IOException {
		// Four mount lines; \040 is the octal escape for a space used in mounts files, and it
		// comes back as a space.
		String mounts = "/dev/root / ext4 rw,relatime 0 0\n/dev/sys /system ext4 ro 0 0\n"
				+ "/dev/app /system/app ext4 ro,relatime 0 0\n/dev/sd /mnt/my\\040card vfat rw 0 0\n";
		Remounter.sMountsFile = write("mounts", mounts).getAbsolutePath();
		try {
			// The longest mount point that is the path itself or one of its parents wins:
			// /system/app beats /system and /.
			assertEquals("/system/app", Remounter.getMountFromPath("/system/app/x.apk").getMountPoint());
			assertEquals("/system", Remounter.getMountFromPath("/system").getMountPoint());
			// /systemx/a starts with the text /system but is not under that folder, so it falls
			// back to /.
			assertEquals("/", Remounter.getMountFromPath("/systemx/a").getMountPoint());
			assertEquals("/mnt/my card", Remounter.getMountFromPath("/mnt/my card/a").getMountPoint());

			// Of the five calls below, only the first and the fourth run a command: the card is
			// already rw, /system was never made rw here, and the last call finds /system/app
			// already back to ro.
			int before = logSince(0).size();
			assertTrue(Remounter.remount("/system/app/x.apk", "rw"));
			assertTrue(Remounter.remount("/mnt/my card/a", "rw")); // already writable
			assertTrue(Remounter.remount("/system/b", "ro")); // never made writable here
			assertTrue(Remounter.remount("/system/app/y", "ro"));
			assertTrue(Remounter.remount("/system/app/y", "ro")); // already set back
			assertEquals(Arrays.asList("mount -o remount,rw /system/app", "mount -o remount,ro /system/app"),
					logSince(before));

			// An unreadable mounts file gives no mount, and remount reports failure.
			Remounter.sMountsFile = new File(tmp.getRoot(), "missing").getAbsolutePath();
			assertNull(Remounter.getMountFromPath("/system"));
			assertFalse(Remounter.remount("/system", "rw"));
		} finally {
			// Restored even when an assertion fails, because the field is static and later tests
			// read it.
			Remounter.sMountsFile = "/proc/mounts";
		}
	}

	@Test
	public void sqliteHelperReadsTableNamesAndAlignedColumns() throws Exception {
		File db = new File(tmp.getRoot(), "test.db");
		// The second table's name holds a space and doubled quotes, and the note column holds a
		// NULL and a value with a newline.
		String sql = "CREATE TABLE notes(id INTEGER, note TEXT); CREATE TABLE \"a \"\"b\"\"\"(x);"
				+ "INSERT INTO notes VALUES (1, NULL), (2, 'two' || char(10) || 'lines'), (3, 'c');";
		// The database is built with the sqlite3 command-line tool, which must be on the PATH.
		assertEquals(0, new ProcessBuilder("sqlite3", db.getPath(), sql).start().waitFor());
		SqliteHelper helper = new SqliteHelper(db);

		// Table names come back sorted and without the SQL quoting.
		assertEquals(Arrays.asList("a \"b\"", "notes"), helper.getTables());
		// The second argument caps the rows read, here 2 of 3, and each column becomes a map
		// holding "name" and a "values" array.
		List<HashMap<String, Object>> table = helper.getTable("notes", 2);
		assertEquals(2, table.size());
		assertEquals("id", table.get(0).get("name"));
		assertArrayEquals(new String[] {"1", "2"}, (String[]) table.get(0).get("values"));
		assertEquals("note", table.get(1).get("name"));
		// NULL comes back as the text NULL, and the newline inside a value is kept.
		assertArrayEquals(new String[] {"NULL", "two\nlines"}, (String[]) table.get(1).get("values"));
		assertEquals("x", helper.getTable("a \"b\"", 500).get(0).get("name"));

		// An unknown table gives an empty list, and a file that is not a database gives null for
		// its tables.
		assertTrue(helper.getTable("no_such_table", 500).isEmpty());
		assertNull(new SqliteHelper(write("not.db", "plain text, not a database")).getTables());
	}
}
