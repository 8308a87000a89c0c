/*
 * Each method builds one shell command line, quotes paths with CMDProcessor.quote and runs it
 * through su in a new CMDProcessor. Success means exit value 0. The busybox helper puts
 * RootHelper.appBusybox in front of the applet name.
 */
package com.valdaza.roothelper;

import static com.valdaza.roothelper.CMDProcessor.quote;

import java.io.File;

import com.valdaza.roothelper.CMDProcessor.CommandResult;

/**
 * File commands run as root, for files the app itself cannot reach. Tools that the device's toolbox
 * lacks come from busybox.
 */
public final class Commands {

	private Commands() {
	}

	private static CommandResult su(String command) {
		return new CMDProcessor().su.runWaitFor(command);
	}

	private static boolean busybox(String applet, String args) {
		// applet may carry options, as in "cp -rf"; args must already be quoted.
		return su(RootHelper.appBusybox + " " + applet + " " + args).success();
	}

	public static boolean touch(File file) {
		return busybox("touch", quote(file.getAbsolutePath()));
	}

	public static boolean mkdir(String path) {
		return busybox("mkdir -p", quote(path));
	}

	public static boolean chmod(String path, String mode) {
		// mode is passed unquoted, so it must be a single word such as 755 or u+x.
		return su("chmod " + mode + " " + quote(path)).success();
	}

	public static boolean chown(String path, String owner) {
		return su("chown " + quote(owner) + " " + quote(path)).success();
	}

	public static boolean chgrp(String path, String group) {
		return busybox("chgrp", quote(group) + " " + quote(path));
	}

	/** Copies a file or a whole folder. */
	public static boolean copy(File source, File destination) {
		// -r copies folders whole, and -f is cp's force option for existing destinations.
		return busybox("cp -rf", quote(source.getAbsolutePath()) + " " + quote(destination.getAbsolutePath()));
	}

	/** Overwrites the destination's content, keeping its owner and mode. */
	public static boolean copyFile(File source, File destination) {
		return su("cat " + quote(source.getAbsolutePath()) + " > " + quote(destination.getAbsolutePath())).success();
	}

	public static boolean mv(File source, File destination) {
		return busybox("mv -f", quote(source.getAbsolutePath()) + " " + quote(destination.getAbsolutePath()));
	}

	public static boolean delete(File file) {
		// -rf removes folders with their contents and reports success even when the file does not
		// exist.
		return busybox("rm -rf", quote(file.getAbsolutePath()));
	}

	/** The first lines of the file, or null when it cannot be read or is empty. */
	public static String head(File file, int lines) {
		return output(su(RootHelper.appBusybox + " head -n " + lines + " " + quote(file.getAbsolutePath())));
	}

	/** The whole file as it is, or null when it cannot be read or is empty. */
	public static String cat(File file) {
		return output(su("cat " + quote(file.getAbsolutePath())));
	}

	private static String output(CommandResult result) {
		// A failed command gives null even if it printed something, and a successful command with
		// no output also gives null.
		return result.success() ? result.stdout : null;
	}
}
