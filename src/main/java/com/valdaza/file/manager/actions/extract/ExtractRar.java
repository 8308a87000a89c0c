/*
 * Replaces ExtractTar's counting and extraction steps with RAR ones. getFileCount sizes the
 * progress, extractTar unpacks with junrar, and extractTarWithRoot runs unrar through su for
 * folders the app cannot write. Progress and list updates go back as Messages through the
 * inherited handler, by way of send.
 */
package com.valdaza.file.manager.actions.extract;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;
import com.valdaza.file.manager.archives.util.RarUtil;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.roothelper.CMDProcessor;
import com.valdaza.roothelper.Remounter;
import com.valdaza.roothelper.RootHelper;

import java.io.File;

/**
 * Extracts a RAR archive into a directory with junrar, falling back to the root shell's unrar. The
 * progress dialog, messages and list update are ExtractTar's.
 */
public class ExtractRar extends ExtractTar {

	private static final String TAG = "ExtractRar";

	public ExtractRar(FileList fl, File rarFile, File outputDir) {
		super(fl, rarFile, outputDir);
	}

	@Override
	protected int getFileCount() {
		// Counts only file entries, which matches the one progress message sent per extracted
		// file; on a read error, the count reached so far is returned.
		int count = 0;
		Archive rar = null;
		try {
			rar = new Archive(mTarFile);
			for (FileHeader fh : rar.getFileHeaders())
				if (!fh.isDirectory()) count++;
		} catch (Exception e) {
			Log.e(TAG, "Failed reading " + mTarFile, e);
		} finally {
			try {
				if (rar != null) rar.close();
			} catch (Exception ignored) {}
		}
		return count;
	}

	@Override
	public boolean extractTar() {
		Archive rar = null;
		try {
			rar = new Archive(mTarFile);
			if (!mOutputDir.exists()) {
				mOutputDir.mkdirs();
				// Only a newly made output folder is announced to the list.
				send(MSG_ADD_FILE_TO_LIST, KEY_PATH, mOutputDir.getAbsolutePath());
			}
			for (FileHeader fh : rar.getFileHeaders()) {
				if (isCancelled) break;
				File file = new File(mOutputDir, RarUtil.getName(fh));
				// Encrypted entries, and names whose path would end outside mOutputDir (such as
				// ../x), are skipped with a warning.
				if (fh.isEncrypted() || !isInsideDir(mOutputDir, file)) {
					Log.w(TAG, "Skipping entry " + file);
					continue;
				}
				if (fh.isDirectory()) {
					// Folder entries only create their folder; file entries make their own parent
					// folders in RarUtil.extract.
					file.mkdirs();
					continue;
				}
				RarUtil.extract(rar, fh, file);
				// No progress text is sent while the dialog is minimized.
				if (!isMinimized) send(MSG_UPDATE_PROGRESS, KEY_MESSAGE, file.getName());
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Failed extracting " + mTarFile, e);
		} finally {
			try {
				if (rar != null) rar.close();
			} catch (Exception ignored) {}
		}
		// Reached only when an exception was caught.
		return false;
	}

	@Override
	public boolean extractTarWithRoot() {
		if (isCancelled) return false;
		Remounter.remount(mOutputDir.getAbsolutePath(), "rw");
		String unrar = new RootHelper(mContext).getUtilPath("unrar");
		// mkdir -p makes the folder first, and the && keeps unrar from running if that fails. The
		// x command with -o+ extracts and overwrites existing files.
		boolean extracted = new CMDProcessor().su.runWaitFor("mkdir -p " + FileUtils.shellQuote(mOutputDir.getAbsolutePath())
				+ " && " + unrar + " x -o+ " + FileUtils.shellQuote(mTarFile.getAbsolutePath()) + " "
				+ FileUtils.shellQuote(mOutputDir.getAbsolutePath() + "/")).success();
		// The mount goes back to read-only whatever the result.
		Remounter.remount(mOutputDir.getAbsolutePath(), "ro");
		if (extracted) send(MSG_ADD_FILE_TO_LIST, KEY_PATH, mOutputDir.getAbsolutePath());
		return extracted;
	}

	private void send(int what, String key, String value) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		msg.setData(bundle);
		msg.sendToTarget();
	}
}
