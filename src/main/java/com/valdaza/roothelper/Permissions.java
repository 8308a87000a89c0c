/*
 * Lists a path with ls through CMDProcessor's su, first as toolbox ls and then as the appBusybox
 * ls, and parses the owner and group columns out of the output. getPermissions keeps only the
 * flags from that listing. getMode turns any flag string into a four-digit octal mode after
 * stripPermissions has cut it to nine flags.
 */
package com.valdaza.roothelper;

import static com.valdaza.roothelper.CMDProcessor.quote;

import com.valdaza.roothelper.CMDProcessor.CommandResult;
import com.valdaza.roothelper.CMDProcessor.SH;

/** Reads a file's permissions and owner as root, and turns ls-style permissions into octal modes. */
public class Permissions {

	/**
	 * Holds the flags, already cut to nine characters, with the owner and group columns exactly as
	 * ls printed them.
	 */
	public static class Permission {

		private final String mPermissions;
		private final String mUid;
		private final String mGid;

		Permission(String permissions, String uid, String gid) {
			mPermissions = permissions;
			mUid = uid;
			mGid = gid;
		}

		public String getMode() {
			return Permissions.getMode(mPermissions);
		}

		public String getUid() {
			return mUid;
		}

		public String getGid() {
			return mGid;
		}
	}

	/**
	 * The octal mode of ls-style permissions, e.g. "rwsr-xr-x" gives "4755". A leading type
	 * character and a trailing '.' or '+' are dropped; anything else but nine flags gives "".
	 */
	public static String getMode(String permissions) {
		String flags = stripPermissions(permissions);
		if (flags.length() != 9)
			return "";
		int mode = 0;
		for (int i = 0; i < 9; i++) {
			char c = flags.charAt(i);
			// Any flag but '-', 'S' and 'T' sets its slot's bit 0400 >> i, so slot 0 gives 0400
			// and slot 8 gives 01. The capital letters mark a special bit without execute. A
			// letter in slot i also sets 04000 >> (i / 3): setuid from slot 2, setgid 02000 from
			// slot 5, sticky 01000 from slot 8.
			if (c != '-' && c != 'S' && c != 'T')
				mode |= 0400 >> i;
			// s, S, t and T stand in the execute slots: setuid, setgid, sticky.
			if (c == 's' || c == 'S' || c == 't' || c == 'T')
				mode |= 04000 >> (i / 3);
		}
		// Or-ing 010000 forces five octal digits, and dropping the first digit keeps the leading
		// zero. For example, "rw-r--r--" prints as "10644" and gives "0644", while "rwsr-xr-x"
		// gives "4755".
		return Integer.toOctalString(010000 | mode).substring(1);
	}

	/** The nine permission flags of the path, as ls shows them, or null when it cannot be listed. */
	public static String getPermissions(String path) {
		Permission permission = getPermission(path);
		return permission == null ? null : permission.mPermissions;
	}

	/** The path's permissions with its owner and group names, or null when it cannot be listed. */
	public static Permission getPermission(String path) {
		SH su = new CMDProcessor().su;
		// toolbox ls shows the owner right after the permissions; busybox puts the link count first.
		int owner = 1;
		CommandResult result = su.runWaitFor("toolbox ls -l -d " + quote(path));
		// If toolbox fails or prints nothing, busybox is tried instead. Busybox lists the link
		// count before the owner, so owner moves to column 2.
		if (!result.success() || result.stdout == null) {
			owner = 2;
			result = su.runWaitFor(RootHelper.appBusybox + " ls -l -d " + quote(path));
		}
		if (!result.success() || result.stdout == null)
			return null;
		String[] columns = result.stdout.trim().split("\\s+");
		// There must be owner + 2 columns so that both owner and group exist. The first column
		// must hold a type character plus nine flags.
		if (columns.length <= owner + 1 || columns[0].length() < 10)
			return null;
		return new Permission(stripPermissions(columns[0]), columns[owner], columns[owner + 1]);
	}

	private static String stripPermissions(String permissions) {
		if (permissions == null)
			return "";
		// The marker is dropped before the length test, so "drwxr-xr-x." becomes ten characters
		// and then nine flags.
		if (permissions.endsWith(".") || permissions.endsWith("+"))
			permissions = permissions.substring(0, permissions.length() - 1);
		return permissions.length() == 10 ? permissions.substring(1) : permissions;
	}
}
