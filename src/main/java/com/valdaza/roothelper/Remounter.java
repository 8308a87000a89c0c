/*
 * Finds the mount that holds a path by reading the mounts file, then remounts it rw or ro with
 * CMDProcessor's su. remount canonicalizes the path and looks the mount up with getMountFromPath.
 * Each mount point it turns rw is recorded in sMadeWritable, so a later ro call only undoes its
 * own changes.
 */
package com.valdaza.roothelper;

import static com.valdaza.roothelper.CMDProcessor.quote;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes the mount holding a path writable for a root write, and read-only again afterwards: only
 * mounts that this class made writable are set back.
 */
public class Remounter {

	/**
	 * Package-private and not final, so code in the same package can point the lookup at another
	 * file.
	 */
	static String sMountsFile = "/proc/mounts";

	/**
	 * Shared by all callers; only remount touches it, and remount is synchronized.
	 */
	private static final Set<String> sMadeWritable = new HashSet<String>();

	private static final Pattern OCTAL_ESCAPE = Pattern.compile("\\\\([0-7]{3})");

	public static class Mount {

		private final String mMountPoint;
		private final String mOptions;

		Mount(String mountPoint, String options) {
			mMountPoint = mountPoint;
			mOptions = options;
		}

		public String getMountPoint() {
			return mMountPoint;
		}

		boolean hasOption(String option) {
			// Wrapping both sides in commas matches whole options only: in "rw,errors=remount-ro",
			// "rw" matches but "ro" does not.
			return ("," + mOptions + ",").contains("," + option + ",");
		}
	}

	/** Remounts the mount holding path "rw" or "ro"; false when that fails or no mount holds it. */
	public static synchronized boolean remount(String path, String mode) {
		try {
			path = new File(path).getCanonicalPath();
		} catch (IOException e) {
			// The path is taken as given.
		}
		Mount mount = getMountFromPath(path);
		if (mount == null)
			return false;
		String mountPoint = mount.getMountPoint();
		// For "ro", a mount point not in sMadeWritable is left alone and reported as a success;
		// one that is in the set is removed from it and remounted. For any other mode, a mount
		// that already lists the option returns true without being recorded, so it is never set
		// back.
		if ("ro".equals(mode) ? !sMadeWritable.remove(mountPoint) : mount.hasOption(mode))
			return true;
		boolean success = new CMDProcessor().su.runWaitFor(
				"mount -o remount," + mode + " " + quote(mountPoint)).success();
		// Only a successful rw remount is recorded, so a failed attempt is never later set to ro.
		if (success && "rw".equals(mode))
			sMadeWritable.add(mountPoint);
		return success;
	}

	/** The mount with the longest mount point holding path (the last one listed on a tie), or null. */
	public static Mount getMountFromPath(String path) {
		Mount found = null;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(sMountsFile));
			try {
				for (String line; (line = reader.readLine()) != null;) {
					// In a mounts line, fields[1] is the mount point and fields[3] the
					// comma-separated option list.
					String[] fields = line.split(" ");
					if (fields.length < 4)
						continue;
					String mountPoint = unescape(fields[1]);
					// Adding "/" before the prefix test keeps mount point "/sys" from holding
					// "/system/a". The root "/" holds every path.
					boolean holds = path.equals(mountPoint) || mountPoint.equals("/")
							|| path.startsWith(mountPoint + "/");
					// Using >= lets a later line for the same mount point win. For
					// /system/app/a.apk, "/" (1 character) gives way to "/system" (7).
					if (holds && (found == null || mountPoint.length() >= found.mMountPoint.length()))
						found = new Mount(mountPoint, fields[3]);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// Any read error gives null, even when a mount was already found.
			return null;
		}
		return found;
	}

	/** Mount points in /proc/mounts write a space as \040, and other such characters alike. */
	private static String unescape(String field) {
		Matcher matcher = OCTAL_ESCAPE.matcher(field);
		StringBuffer result = new StringBuffer();
		// Each backslash escape becomes the character of its octal code, for example \040 is 32, a
		// space. quoteReplacement keeps a decoded backslash or '$' from being read as replacement
		// syntax.
		while (matcher.find())
			matcher.appendReplacement(result, Matcher.quoteReplacement(
					String.valueOf((char) Integer.parseInt(matcher.group(1), 8))));
		matcher.appendTail(result);
		return result.toString();
	}
}
