/*
 * Resolves the paths of the busybox, zip and sqlite3 tools into static fields, which Permissions
 * and SqliteHelper build their commands from.
 */
package com.valdaza.roothelper;

import android.content.Context;

import java.io.File;

/**
 * Finds the helper tools: the copy the app downloaded into its files folder when there is one,
 * else the tool of that name on the shell's PATH.
 */
public class RootHelper {

	/**
	 * These hold bare names until init runs, so commands rely on the shell's PATH. init overwrites
	 * all three fields.
	 */
	public static String appBusybox = "busybox";
	public static String appZip = "zip";
	public static String appSqlite = "sqlite3";

	private final Context mContext;

	public RootHelper(Context context) {
		mContext = context;
	}

	/** Points the static tool paths at the downloaded copies that exist. */
	public void init() {
		appBusybox = getUtilPath("busybox");
		appZip = getUtilPath("zip");
		appSqlite = getUtilPath("sqlite3");
	}

	public void load() {
		init();
	}

	public String getUtilPath(String util) {
		File file = new File(mContext.getFilesDir(), util);
		// A missing file keeps the bare name rather than failing.
		return file.exists() ? file.getAbsolutePath() : util;
	}
}
