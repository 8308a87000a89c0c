/*
 * Makes a symlink at a free name derived from mLink that points at mTarget, using busybox ln -s.
 * On success it adds the link to the FileList; on failure it shows a toast.
 */
package com.valdaza.file.manager.actions;

import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.roothelper.CMDProcessor;
import com.valdaza.roothelper.Remounter;
import com.valdaza.roothelper.RootHelper;

import java.io.File;

/**
 * Creates a symbolic link to a file or folder, through su when the link's folder is not writable.
 */
public class Shortcut {

	private FileList mFileList;
	private File mTarget;
	private File mLink;

	public Shortcut(FileList fileList, File target, File link) {
		mFileList = fileList;
		mTarget = target;
		mLink = link;
	}

	public void create() {
		// A link next to its target, or to a name already taken, gets a free name instead.
		File link = FileUtils.getCopyName(mLink.getAbsolutePath(), "Link");
		// When the parent folder is not writable, it is remounted read-write and the link is made
		// as root; otherwise the app's own shell is used.
		boolean writable = FileUtils.canWrite(link.getParent());
		if (!writable) {
			Remounter.remount(link.getParent(), "rw");
		}
		CMDProcessor cmd = new CMDProcessor();
		String busybox = new RootHelper(mFileList.mContext).getUtilPath("busybox");
		// Both paths are shell-quoted, so names with spaces or quotes reach ln unchanged.
		boolean created = (writable ? cmd.sh : cmd.su).runWaitFor(busybox + " ln -s "
				+ FileUtils.shellQuote(mTarget.getAbsolutePath()) + " "
				+ FileUtils.shellQuote(link.getAbsolutePath())).success();
		if (created) {
			mFileList.addFileToList(link.getAbsolutePath());
		} else {
			Toast.makeText(mFileList.mContext, R.string.tst_operation_failed, Toast.LENGTH_LONG).show();
		}
	}
}
